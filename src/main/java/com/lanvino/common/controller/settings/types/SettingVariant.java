/*
 * Holds one Variant setting and carries it to and from int, boolean and string values and a tagged
 * one-line text form. SettingType.Variant() creates instances. The constructor creates the held
 * Variant, and assign and deserialize write into it in place, while clone and convert hand out new
 * Variant objects built from it. serialize puts a bracketed type letter before the data, and
 * deserialize reads that letter back to decide how the data is set.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingVariant extends SimpleSettingValue{


	/**
	 * Replaced only by setValue; assign and deserialize change it through its set methods.
	 */
	private Variant mValue;


	public SettingVariant(SettingType type) {
		super(type);
		mValue = new Variant();
	}


	public void setValue(Variant value){
		mValue = value;
	}

	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value instanceof Variant) {
			// Writes into the held Variant through set rather than replacing the field.
			mValue.set((Variant)value);
		}
		else if(value instanceof Integer){
			mValue.set((int)(Integer)value);
		}
		else if(value instanceof Boolean){
			mValue.set((boolean)(Boolean)value);
		}
		else if(value instanceof String){
			mValue.set((String)value);
		}
		else {
			// Any other type, long and float included, is rejected here, and a null argument fails
			// at getClass().
			String err = "Can not assign "+value.getClass().getName()+" to the "+getClass().getName()+".";
			Log.e("SettingVariant",err);
			throw new IllegalArgumentException(err);
		}

	}


	@Override
	public Object convert(Object converTo, Type... types) {
		Object val = null;

		// With no target and no type, returns a new Variant built from the held one rather than
		// the field itself.
		if( converTo == null && (types == null || types.length == 0)) {
			val = new Variant(mValue);
		}
		else {
			// A Variant target takes precedence and is filled and returned; otherwise only
			// types[0] picks the result.
			if(converTo != null && converTo instanceof Variant)
			{
				((Variant)converTo).set(mValue);
				val = converTo;
			}
			else if(types != null && (types[0]).equals(Variant.class)) {
				val = new Variant(mValue);
			}
			else if(types != null && (types[0]).equals(Integer.class)) {
				val = (Integer)mValue.getInt();
			}
			else if(types != null && (types[0]).equals(Boolean.class)) {
				val = (Boolean)mValue.getBoolean();
			}
			else if(types != null && (types[0]).equals(String.class)) {
				val = mValue.getString();
			}
			else {
				String err = "Can not convert " + getClass().getName() + " to " + ((Class)types[0]).getName() + ".";
				Log.e("SettingVariant", err);
				throw new RuntimeException(err);
			}
		}

		return val;
	}


	@Override
	public SettingValue clone() {
		SettingVariant s = new SettingVariant(mType);
	    // The clone gets its own Variant built from this one, not the same object.
	    s.setValue(new Variant(mValue));
		return s;
	}


	@Override
	public boolean equals(SettingValue setting) {
		boolean ret = false;
		if (setting instanceof SettingVariant) {
			SettingVariant s = (SettingVariant)setting;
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
	 * Each value becomes one line of "[" + type letter + "]" + data. Int 42 gives "[I]42", true
	 * gives "[B]true", text abc gives "[S]abc", and an invalid Variant gives "[X]" with no data.
	 */
	@Override
	public String[] serialize() {
		// Set type.
		StringBuilder strBldr = new StringBuilder();
		String data = "";
		strBldr.append("[");
		switch (mValue.getType()) {
		case eBoolean:
			strBldr.append("B");
			data = String.valueOf(mValue.getBoolean());
			break;
		case eInt:
			strBldr.append("I");
			data = String.valueOf(mValue.getInt());
			break;
		case eString:
			strBldr.append("S");
			data = String.valueOf(mValue.getString());
			break;
		case eInvalid:
			strBldr.append("X");
			break;
		default:
			break;
		}
		strBldr.append("]");

		String[] ret = new String[1];
		ret[0] = strBldr.toString()+data;
		return ret;
	}


	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingVariant","deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}

		String typeData = value[0];

		if (!typeData.startsWith("[")) {
			Log.e("SettingVariant","deserialize(String[] value) - variant type tag not found.");
			throw new RuntimeException("deserialize(String[] value) - variant type tag not found.");
		}

	    // Only the first closing bracket ends the tag, so the data may itself contain brackets:
	    // "[S]a]b" yields tag S and data "a]b".
	    int endIndex = typeData.indexOf("]");
	    if(endIndex == -1){
	    	Log.e("SettingVariant","deserialize(String[] value) - variant type tag not found.");
	    	throw new RuntimeException("deserialize(String[] value) - variant type tag not found.");
	    }

	    String strType = typeData.substring(1, endIndex);
	    String strData = typeData.substring(endIndex+1);

	    Variant.EVariantType varType = Variant.EVariantType.eInvalid;
		// The tag letter must exactly match one that serialize writes; any other tag, an empty one
		// included, throws.
		if (strType.equals("B")) {
			varType = Variant.EVariantType.eBoolean;
		}
		else if (strType.equals("I")) {
			varType = Variant.EVariantType.eInt;
		}
		else if (strType.equals("S")) {
			varType = Variant.EVariantType.eString;
		}
		else if (strType.equals("X")) {
			varType = Variant.EVariantType.eInvalid;
		}
		else {
			Log.e("SettingVariant","deserialize(String[] value) - variant type tag not found.");
			throw new RuntimeException("deserialize(String[] value) - variant type tag not found.");
		}

		// Variant.set turns the data text into the typed value; serialize writes no data after an
		// X tag.
		mValue.set(varType, strData);

		if (value.length > 1) {
			Log.w("SettingVariant","deserialize(String[] value) - Not expected more than one line of text to deserialize.");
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

}
