package com.lanvino.common.controller.settings.types;

/**
 * A setting value that fits in one line of text, so it can be the element of a List, an Array or
 * a KeyValuePair, and an account setting.
 */
public abstract class SimpleSettingValue extends SettingValue {

	public SimpleSettingValue(SettingType type) {
		super(type);
	}

	/**
	 * @return The value as a single line of text.
	 */
	public abstract String serializeSimple();

	/**
	 * Reads the value back from the single line written by serializeSimple.
	 */
	public abstract void deserializeSimple(String value);

}
