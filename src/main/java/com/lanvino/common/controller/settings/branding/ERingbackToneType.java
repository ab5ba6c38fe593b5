package com.lanvino.common.controller.settings.branding;

/**
 * Ringback tone played while an outgoing call rings (its ordinal goes to the SIP stack).
 */
public enum ERingbackToneType {
	Local,
	Remote,
	None;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ERingbackToneType valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ERingbackToneType e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
