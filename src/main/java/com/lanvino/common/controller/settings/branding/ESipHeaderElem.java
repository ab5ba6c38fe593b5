package com.lanvino.common.controller.settings.branding;

/**
 * Parts of a custom SIP header rule.
 */
public enum ESipHeaderElem {
	Name,
	Value,
	Methods,
	Action,
	Headers;

	/**
	 * @param value name of the constant, in any case
	 * @return the constant with that name
	 * @throws IllegalArgumentException for null or an unknown name
	 */
	public static ESipHeaderElem valueOfIgnoreCase(String value) {
		if (value == null)
			throw new IllegalArgumentException();
		for (ESipHeaderElem e : values())
			if (e.name().equalsIgnoreCase(value))
				return e;
		throw new IllegalArgumentException();
	}
}
