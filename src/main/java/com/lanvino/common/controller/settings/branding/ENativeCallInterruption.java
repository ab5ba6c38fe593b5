package com.lanvino.common.controller.settings.branding;

/**
 * What the remote party hears while a native (GSM) call interrupts a VoIP call.
 */
public enum ENativeCallInterruption {
	Silence,
	Tones,
	Announcement;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ENativeCallInterruption valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ENativeCallInterruption e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
