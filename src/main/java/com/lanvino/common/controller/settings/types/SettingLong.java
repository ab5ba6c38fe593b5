/*
 * Holds one Long setting, starting at zero, and translates it to and from other Java types and a
 * one-line text form. SettingType.Long() creates instances through its getInstance override.
 * assign widens incoming values into the Long, and convert narrows or formats it for a requested
 * target. serialize and deserialize carry it as one string, and the simple pair wraps them for a
 * bare string.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingLong extends SimpleSettingValue{

	/**
	 * Can become null through setValue or through deserialize of the null marker; equals,
	 * serialize and toString each handle that case.
	 */
	private Long mValue;


	public SettingLong(SettingType type) {
		super(type);
		mValue = (long) 0;
	}

	public void setValue(Long value) {
		mValue = value;
	}


	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// The runtime class alone picks the branch. A null argument matches none of them and
		// reaches value.getClass() in the last branch, which throws NullPointerException.
		if(value instanceof Long) {
			mValue = (Long)value;
		}
		else if(value instanceof Integer){
			mValue = (long)(Integer)value;
		}
		else if(value instanceof Variant){
			Variant v = (Variant)value;
			// The Variant is read as an int and widened, so a value assigned this way always stays
			// inside the int range.
			mValue = (long)v.getInt();
		}
		else if(value instanceof String){
			// Text that is not a decimal long makes parseLong throw NumberFormatException before
			// the field is written, so the old value stays.
			mValue = Long.parseLong((String)value);
		}
		else {
			String err = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
			Log.e("SettingLong",err);
			throw new IllegalArgumentException(err);
		}

	}


	@Override
	public Object convert(Object converTo, Type ... types) {
		Object val = null;

		if( converTo == null && (types == null || types.length == 0)) {
			val = mValue;
		}
		else {
			// A Variant target is filled and returned, and it takes precedence over any types;
			// after that only types[0] is examined. Narrowing uses intValue, which keeps the low
			// 32 bits, so 4294967297L becomes 1.
			if(converTo != null && converTo instanceof Variant)
			{
				((Variant)converTo).set(mValue.intValue());
				val = converTo;
			}
			else if(types != null && (types[0]).equals(Long.class)) {
				val = mValue;
			}
			else if(types != null && (types[0]).equals(Integer.class)) {
				val = (Integer)(mValue.intValue());
			}
			else if(types != null && (types[0]).equals(Variant.class)) {
				val = new Variant(mValue.intValue());
			}
			else if(types != null && (types[0]).equals(String.class)) {
				val = mValue.toString();
			}
			else {
				String err = "Can not convert " + getClass().getName() + " to " + ((Class)types[0]).getName() + ".";
				Log.e("SettingLong", err);
				throw new RuntimeException(err);
			}
		}

		return val;
	}


	@Override
	public SettingValue clone() {
		SettingLong s = new SettingLong(mType);
		s.setValue(mValue);
		return s;
	}

	@Override
	public boolean equals(SettingValue setting) {
		boolean ret = false;
		if (setting instanceof SettingLong) {
			SettingLong s = (SettingLong)setting;
			// Two null values match, while a null and a number do not. The parameter is
			// SettingValue, so this overloads Object.equals rather than overriding it.
			if (mValue == null ) {
				ret = (s.mValue == null);
			}
			else {
				ret = mValue.equals(s.mValue);
			}
		}
		return ret;
	}


	@Override
	public String[] serialize() {
		String[] ret = new String[1];
		ret[0] = mValue == null ? "_null_" : mValue.toString();
		return ret;
	}


	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingLong","deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}

		// Parsing comes before the extra-line warning, so a bad first line throws before anything
		// is logged. "_null_" is what serialize writes for a value never set.
		mValue = value[0].equals("_null_") ? null : Long.parseLong(value[0]);

		if (value.length > 1) {
			Log.w("SettingLong","deserialize(String[] value) - Not expected more than one line of text to deserialize.");
		}
	}


	@Override
	public String serializeSimple() {
		return serialize()[0];
	}


	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}


	@Override
	public String toString() {
		// Unlike serialize, this prints a null value as an empty string.
		return mValue != null ? mValue.toString() : "";
	}

}
