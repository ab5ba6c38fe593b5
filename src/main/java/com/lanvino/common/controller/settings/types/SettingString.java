/*
 * Holds one String setting that starts empty and may be null, with conversions to and from other
 * types and a one-line text form. SettingType.String() creates instances of it. assign accepts
 * text, Variants and enum constants, keeping constants by name. convert can turn that text back
 * into a constant of a requested enum class. serialize and deserialize use a fixed marker string
 * to carry null.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingString extends SimpleSettingValue{

	private String mValue;


	public SettingString(SettingType type) {
		super(type);
		mValue = "";
	}


	public String getValue() {
		return mValue;
	}


	public void setValue(String value) {
		mValue = value;
	}


	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value == null) {
			// null is a valid value.
			mValue = null;
		}
		else if(value instanceof String) {
    		mValue = (String)value;
    	}
    	else if(value instanceof Variant){
    		Variant v = (Variant)value;
    		mValue = v.getString();
    	}
		else if(value.getClass().isEnum()){
			mValue = ((Enum<?>) value).name();
		}
    	else {
    		String err = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
    		Log.e("SettingString",err);
    		throw new IllegalArgumentException(err);
    	}

	}


	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object converTo, Type ... types) {

		Object val = null;

		// A null value returns null before any target or type is examined, so no enum lookup or
		// conversion error happens for it.
		if(mValue == null) {
			val = null;
		}
		else if( converTo == null && (types == null || types.length == 0)) {
			val = mValue;
		}
		else {
			if(converTo != null && converTo instanceof Variant)
			{
				((Variant)converTo).set(mValue);
				val = converTo;
			}
			else if(types != null && (types[0]).equals(String.class)) {
				val = mValue;
			}
			else if(types != null && (types[0]).equals(Variant.class)) {
				val = new Variant(mValue);
			}
			else if(types != null && ((Class<?>)types[0]).isEnum()) {
				Class<Enum<?>> c = (Class<Enum<?>>)types[0];
				for(Enum<?> e : c.getEnumConstants()) {
					if(e.name().equals(mValue)) {
						val = e;
						break;
					}
				}

				if(val == null) {
					String err = "Could not find enum constant in \""+c.getName()+"\" that represent string \""+mValue+"\"";
					Log.e("SettingString",err);
		    		throw new RuntimeException(err);
				}
			}
			else {
				String err = "Can not convert " + getClass().getName() + " to " + ((Class<?>)types[0]).getName() + ".";
				Log.e("SettingString", err);
				throw new RuntimeException(err);
			}
		}

		return val;
	}


	@Override
	public SettingValue clone() {
		SettingString s = new SettingString(mType);
		s.setValue(mValue);
		return s;
	}

	@Override
	public boolean equals(SettingValue setting) {
		boolean ret = false;
		if (setting instanceof SettingString) {
			SettingString s = (SettingString)setting;
			if (mValue == null ) {
				ret = (s.mValue == null);
			}
			else {
				ret = mValue.equals(s.mValue);
			}
		}
		return ret;
	}


	/**
	 * serialize writes this in place of a null value, and deserialize reads it back as null.
	 */
	private static final String _NULL_ = "_null_";

	@Override
	public String[] serialize() {
		if(mValue == null) {
			String[] ret = new String[1];
			ret[0] = _NULL_;
			return ret;
		} else {
			String[] ret = new String[1];
			ret[0] = mValue;
			return ret;
		}
	}


	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingString","deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}

		if(value[0].equals(_NULL_)) {
			mValue = null;
		}
		else {
			// Only the first line is kept; any further lines are ignored after the warning below.
			mValue = value[0];
		}

		if (value.length > 1) {
			Log.w("SettingString","deserialize(String[] value) - Not expected more than one line of text to deserialize.");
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
		return mValue != null ? mValue.toString() : "";
	}

}
