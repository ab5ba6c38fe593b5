package com.lanvino.common.controller.settings.branding;

/**
 * Defines enumeration for video quality levels and their integer values.
 */
public enum EVideoQualityLevel {

	/**
	 * The numbers are not ordinals: Medium has ordinal 2 but getIntValue() returns 12.
	 */
	Automatic(0),
	Low(11),
	Medium(12),
	High(13);
	
	private int mIntValue;
	
	EVideoQualityLevel(int pIntValue) {
		mIntValue = pIntValue;
	}
	
	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static EVideoQualityLevel valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();
		
        // Matches on the constant name, not the number. Null or unknown names throw
        // IllegalArgumentException.
        for(EVideoQualityLevel var : EVideoQualityLevel.values()) {
            if(var.name().equalsIgnoreCase(value))
              return var;
        }
        throw new IllegalArgumentException();
	}
	
	/**
	 * Gets integer value.
	 * @return Integer value.
	 */
	public int getIntValue() {
		return mIntValue;
	}
}
