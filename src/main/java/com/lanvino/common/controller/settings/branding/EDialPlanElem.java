package com.lanvino.common.controller.settings.branding;

/**
 * Parts of a dial plan rule.
 */
public enum EDialPlanElem {
	Match,
	Remove,
	Add,
	NumberToTest;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static EDialPlanElem valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (EDialPlanElem e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
