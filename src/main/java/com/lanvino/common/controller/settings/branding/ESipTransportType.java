package com.lanvino.common.controller.settings.branding;

/**
 * Defines possible values for SIP transport.
 */
public enum ESipTransportType {

	UDP,
	TCP,
	TLS;
	
	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static ESipTransportType valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();
		
        // Compares against the constant name, so "tls" gives TLS. Null and unmatched names both
        // throw IllegalArgumentException.
        for(ESipTransportType val : ESipTransportType.values()) {
            if(val.name().equalsIgnoreCase(value))
              return val;
        }
        throw new IllegalArgumentException();
	}
	
}
