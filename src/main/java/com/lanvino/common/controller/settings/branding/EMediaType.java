package com.lanvino.common.controller.settings.branding;

/**
 * Media a codec carries.
 */
public enum EMediaType {
	Audio,
	Video;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static EMediaType valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (EMediaType e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
