package com.lanvino.common.controller.settings.branding;

/**
 * What to do with an incoming call (its ordinal goes to the call engine).
 */
public enum ECallDispositionMode {
	answer,
	sendVM,
	pushCell,
	reject;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ECallDispositionMode valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ECallDispositionMode e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
