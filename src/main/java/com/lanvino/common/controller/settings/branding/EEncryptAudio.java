package com.lanvino.common.controller.settings.branding;

/**
 * Defines possible values for audio encryption setting.
 */
public enum EEncryptAudio
{
	Never,
	Optionally,
	Always,
	BestEffort;
	
	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static EEncryptAudio valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();
		
        // Compares against the constant name, so "besteffort" gives BestEffort. Both null and an
        // unmatched name throw IllegalArgumentException without a message.
        for(EEncryptAudio val : EEncryptAudio.values()) {
            if(val.name().equalsIgnoreCase(value))
              return val;
        }
        throw new IllegalArgumentException();
	}
}
