/*
 * Stores a string setting like its parent, but writes it through SettingsStringEncoder.encrypt and
 * reads it back with decrypt. A null value is written as the encrypted text "_null_", so
 * deserialize turns both a plain and a decrypted "_null_" back into null.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

public class SettingEncryptedString extends SettingString {

	public SettingEncryptedString(SettingType type) {
		super(type);
	}

	@Override
	public SettingValue clone() {
    	// Building the copy with this subclass keeps the encrypted serialization on the clone.
    	SettingString ss = new SettingEncryptedString(mType);
    	ss.setValue(getValue());
    	return ss;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
    		String msg = "deserialize(String[] value) - Value can not be null or empty.";
    		Log.e("SettingEncryptedString", msg);
    		throw new IllegalArgumentException("Value can not be null or empty");
    	}
    	
    	String line = value[0];
    	
    	// The raw line "_null_", or a line that decrypts to "_null_", gives null; any other line is decrypted.
    	if (line.equals("_null_")) {
    		setValue(null);
    	}
    	else {
    		String text = SettingsStringEncoder.decrypt(line);
    		setValue("_null_".equals(text) ? null : text);
    	}
    	
    	
		if (value.length > 1) {
    		String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
    		Log.w("SettingEncryptedString", msg);
    	}
	}

	@Override
	public String[] serialize() {
		String text;
		if (getValue() == null) {
			text = "_null_";
		}
		else {
			text = getValue();
		}
		return new String[] {SettingsStringEncoder.encrypt(text)};
	}

}
