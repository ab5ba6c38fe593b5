/*
 * Holds one nullable Double setting and moves it between Java types and text. assign widens
 * Double, Float, Long and Integer input or parses a String. convert narrows the stored value to
 * the boxed type named by its first type argument. serialize and deserialize exchange a single
 * line, with "_null_" standing for an unset value, so the two round-trip.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * Setting type that represents type Float.
 * Could be assign with double, single float, long or integer.
 * Converts to types double, float, long, integer or string.
 * 
 */
public class SettingFloat extends SimpleSettingValue {
	
	/**
	 * Starts as null because there is no initializer, so serialize returns "_null_" until assign,
	 * setValue or deserialize runs.
	 */
	private Double						mValue;
	
	/**
	 * Constructor of SettingFloat instance.
	 * 
	 * @param type is a SettingType associated with the instance being constructed.
	 */
	public SettingFloat(SettingType type) {
		super(type);
	}

    @Override
    public void assign(Object val) throws IllegalArgumentException {
		if (val instanceof Double) {
			mValue = (Double)val;
		} else if (val instanceof Float) {
			mValue = ((Float)val).doubleValue();
		} else if (val instanceof Long) {
			mValue = ((Long)val).doubleValue();
		} else if (val instanceof Integer) {
			mValue = ((Integer)val).doubleValue();
		} else if (val instanceof String) {
			// Text goes through Double.parseDouble, so input such as "2.5" or "1e3" is accepted.
			// Malformed text throws NumberFormatException before the stored value changes.
			mValue = Double.parseDouble((String)val);
		} else {
			String message = "Can not assign " + val.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingFloat", message);
			throw new IllegalArgumentException(message);
		}
	}

    @Override
    public SettingValue clone() {
		SettingFloat value = new SettingFloat(mType);
		value.mValue = mValue;
		return value;
	}

    @Override
    public Object convert(Object value, Type... args) {
		Object result = null;
		if (value == null && (args == null || args.length == 0)) {
			// With neither a target object nor a type argument, the stored Double is returned as
			// is, and it may be null.
			result = mValue;
		} else {
			Class<?> c = (Class<?>)args[0];
			if (c.equals(Double.class)) {
				result = mValue;
			} else if (c.equals(Float.class)) {
				result = mValue == null ? null : mValue.floatValue();
			} else if (c.equals(Long.class)) {
				// Long and Integer results use Java narrowing, which truncates toward zero, so 3.7
				// becomes 3 and -3.7 becomes -3. Values beyond the target range saturate at its
				// minimum or maximum.
				result = mValue == null ? null : mValue.longValue();
			} else if (c.equals(Integer.class)) {
				result = mValue == null ? null : mValue.intValue();
			} else if (c.equals(String.class)) {
				result = mValue == null ? null : mValue.toString();
			} else {
				String message = "Can not convert " + getClass().getName() + " to " + c.getName() + ".";
				Log.e("SettingFloat", message);
				throw new RuntimeException(message);
			}
		}
		return result;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingFloat", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Only the first line is parsed. Extra lines are logged and ignored. "_null_" is what
		// serialize writes for a value never set.
		mValue = value[0].equals("_null_") ? null : Double.parseDouble(value[0]);
        if (value.length > 1) {
            Log.w("SettingFloat", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
        }
	}
	
	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

    @Override
    public boolean equals(SettingValue obj) {
		boolean result = false;
		if(obj instanceof SettingFloat) {
			SettingFloat settingFloat = (SettingFloat)obj;
			// Two unset values count as equal. Double.equals compares bit patterns, so NaN equals
			// NaN while 0.0 and -0.0 differ.
			if(mValue == null) {
				result = settingFloat.mValue == null;
			} else {
				result = mValue.equals(((SettingFloat)obj).mValue);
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

	public void setValue(double value) {
		mValue = value;
	}

	@Override
	public String toString() {
		// Unlike serialize, an unset value prints as an empty string rather than "_null_".
		return mValue != null ? mValue.toString() : "";
	}

}
