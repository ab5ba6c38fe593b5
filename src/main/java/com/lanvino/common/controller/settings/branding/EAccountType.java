package com.lanvino.common.controller.settings.branding;

/**
 * Defines possible types of account.
 */
public enum EAccountType {
	Sip,
	Xmpp;

	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static EAccountType valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();

		// Compares against the constant name, so "sip" and "SIP" both give Sip. Null and unknown
		// names throw IllegalArgumentException.
		for(EAccountType val : EAccountType.values()) {
			if(val.name().equalsIgnoreCase(value))
				return val;
		}
		throw new IllegalArgumentException();
	}
}
