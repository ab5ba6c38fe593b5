package com.lanvino.common.controller.settings.branding;

/**
 * Transport of the TSM tunnel (its ordinal goes to the SIP stack).
 */
public enum ETsmTransportType {
	NONE,
	UDP,
	TCP,
	TLS;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ETsmTransportType valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ETsmTransportType e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
