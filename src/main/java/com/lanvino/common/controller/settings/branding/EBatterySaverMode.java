package com.lanvino.common.controller.settings.branding;

/**
 * When the battery saver is on: never, on mobile networks only, or always.
 */
public enum EBatterySaverMode {
	Never,
	MobileNetwork,
	Always;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static EBatterySaverMode valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (EBatterySaverMode e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
