package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent; provisioning gives the ordinal.
 */
public enum EDtmfType {
	RFC,
	INBAND,
	INFO;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static EDtmfType valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (EDtmfType e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
