package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * SettingValue class that represents type integer.
 * Integers also used to represent enumerations too.
 * Could be assigned with instances of {@link Variant},
 * integers, string or enumerations.
 * Could be converted to {@link Variant}, integers, 
 * strings or enumerations.
 * 
 */
public class SettingInteger extends SimpleSettingValue {

	/**
	 * The value starts at 0, so serialize, convert and toString work before any assign.
	 */
	private Integer 			mValue = 0;

	/**
	 * Constructor of the SettingInteger instance.
	 * 
	 * @param type is a {@link SettingType} associated with the instance being constructed.
	 */
	public SettingInteger(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if (value instanceof Integer) {
			mValue = (Integer) value;
		} else if (value instanceof Variant) {
			mValue = ((Variant)value).getInt();
		} else if (value.getClass().isEnum()) {
			mValue = ((Enum<?>)value).ordinal();
		} else if (value instanceof String) {
			// parseInt accepts only an optional sign and decimal digits. Input such as "1.0" or "
			// 5" throws NumberFormatException.
			mValue = Integer.parseInt((String)value);
		} else {
			String message = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingInteger", message);
			throw new IllegalArgumentException(message);
		}
	}

	@Override
	public SettingValue clone() {
		SettingInteger value = new SettingInteger(mType);
		value.mValue = mValue;
		return value;
	}

	@Override
	public Object convert(Object value, Type... args) {
		Object result = null;
		// With no value and no target, the boxed Integer itself is returned.
		if (value == null && (args == null || args.length == 0)){
			result = mValue;
		} else if (value != null &&  (value instanceof Variant)) {
			((Variant)value).set(mValue.intValue());
			// A Variant that is passed in is filled in place and then returned, so the caller's
			// object is changed.
			result = value;
		} else {
			Class<?> c = (Class<?>)args[0];
			if (c.equals(Integer.class)) {
				result = mValue;
			} else if (c.equals(Variant.class)) {
				result = new Variant(mValue.intValue());
			} else if (c.isEnum()) {
				// The stored ordinal is mapped back to an enum constant. A value outside
				// 0..count-1 throws ArrayIndexOutOfBoundsException.
				result = (Enum<?>) c.getEnumConstants()[mValue];
			} else if (c.equals(String.class)) {
				result = mValue.toString();
			} else {
				String message = "Can not convert " + getClass().getName() + " to " + c.getName() + ".";
				Log.e("SettingInteger", message);
				throw new RuntimeException(message);
			}
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingInteger", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Only the first line is parsed. Extra lines are logged and ignored. "_null_" is what
		// serialize writes for a value never set.
		mValue = value[0].equals("_null_") ? null : Integer.parseInt(value[0]);
        if (value.length > 1) {
            Log.w("SettingInteger", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }
	}
	
	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

    @Override
    public boolean equals(SettingValue obj) {
		boolean result = false;
		if(obj instanceof SettingInteger) {
			SettingInteger settingInteger = (SettingInteger)obj;
			if(mValue == null) {
				result = settingInteger.mValue == null;
			} else {
				result = mValue.equals(settingInteger.mValue);
			}
		}
		return result;
	}

	@Override
	public String[] serialize() {
		return new String[] {mValue == null ? "_null_" : mValue.toString()};
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	public void setValue(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue != null ? mValue.toString() : "";
	}

}
