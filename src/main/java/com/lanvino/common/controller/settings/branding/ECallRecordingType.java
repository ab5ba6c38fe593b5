package com.lanvino.common.controller.settings.branding;

/**
 * Which calls are recorded automatically (its ordinal goes to the SIP stack).
 */
public enum ECallRecordingType {
	None,
	Incoming,
	Outgoing,
	All;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ECallRecordingType valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ECallRecordingType e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
