/*
 * Holds one constant of the enum class kept as the setting type's tag, or null. The value can be
 * set from a constant of exactly that class, from its name, or from its ordinal, and convert gives
 * back the constant, its name or its ordinal. serialize writes the constant's name, and
 * deserialize matches names ignoring case, so the written text reads back as the same constant.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingEnum extends SimpleSettingValue {
	private Enum<?> mValue = null;
	/**
	 * Field initializers run after the super constructor, so mType is already set when the tag is
	 * read here.
	 */
	private Class<? extends Enum<?>> mEnumClass = (Class<? extends Enum<?>>) mType.getTag();

	public SettingEnum(SettingType type) {
		super(type);
	}

	public void assign(Object other) throws IllegalArgumentException {
		boolean ok = false;
		
		if (other == null) {
			mValue = null;
		}
		else if (other.getClass().equals(mEnumClass)) {
			mValue = (Enum<?>) other;
		}
		else if (other instanceof String) {
			for (Enum<?> en : mEnumClass.getEnumConstants()) {
				// Names match with case here, unlike in deserialize.
				if (en.name().equals(other)) {
					mValue = en;
					ok = true;
					break;
				}
			}
			if(!ok) {
				String msg = "Can not assign string \"" + other.toString() + "\" to the " + mType.getTypeId() + ".";
				Log.e("SettingEnum", msg);
				throw new IllegalArgumentException(msg);
			}
		}
		else if (other instanceof Integer) {
			// Ordinals index getEnumConstants in declaration order: 0 gives the first constant,
			// and an index equal to the constant count throws.
			int index = (Integer) other;
			Enum<?>[] enumValues = mEnumClass.getEnumConstants();
			
			if (index < 0 || index >= enumValues.length) {
				String msg = "Can not assign integer \"" + other.toString() + "\" to the " + mType.getTypeId() + ".";
				Log.e("SettingEnum", msg);
				throw new IllegalArgumentException(msg);
			}
			mValue = enumValues[index];
		}
		else
		{
			String msg = "Can not assign " + other.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingEnum", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	public SettingValue clone() {
		SettingEnum clone = new SettingEnum(mType);
    	clone.mValue = mValue;
    	return clone;
	}

	public Object convert(Object outValue, Type... types) {
		Object result;
    	
		// A null value gives null whatever the target.
		if (mValue == null) {
    		result = null;
    	}
        else if (outValue == null && (types == null || types.length == 0)) {
            result = mValue;
        }
        else {
	        Class outClass = (Class) types[0];
	        if(outClass.equals(mEnumClass)) {
	        	result = mValue;
	        }
	        else if(outClass.equals(String.class)) {
	    		result = mValue.name();
	    	}
	        else if(outClass.equals(Integer.class)) {
	        	// An Integer target gives the ordinal, which assign with that Integer turns back
	        	// into the same constant.
	        	result = mValue.ordinal();
	        }
	        else {
	        	String msg = "Can not convert " + this.getClass().getName() + " to " + outClass.getName() + ".";
	        	Log.e("SettingEnum", msg);
	        	throw new RuntimeException(msg);
	        }
        }
    	
    	return result;
	}
	
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
    		String msg = "deserialize(String[] value) - Value can not be null or empty.";
    		Log.e("SettingEnum", msg);
    		throw new IllegalArgumentException("Value can not be null or empty");
    	}
    	
    	String line = value[0];
    	
    	if (line.equals("_null_")) {
    		mValue = null;
    	}
    	else
    	{
        	boolean ok = false;
    		for (Enum<?> en : mEnumClass.getEnumConstants())
    		{
    			// Case is ignored, so "red" reads as a constant named RED, and the first match in
    			// declaration order wins.
    			if (en.name().equalsIgnoreCase(line))
    			{
    				mValue = en;
    				ok = true;
    				break;
    			}
    		}
    		if(!ok)
    		{
    			String msg = "Can not deserialize string \"" + line + "\" to the " + mType.getTypeId() + ".";
        		Log.e("SettingEnum", msg);
    			throw new IllegalArgumentException(msg);
    		}
    	}
    	
    	if (value.length > 1) {
    		String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
    		Log.w("SettingEnum", msg);
    	}
	}

	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

	public boolean equals(SettingValue other) {
		boolean result = false;
		
		if (other instanceof SettingEnum) {
    		SettingEnum otherEnum = (SettingEnum) other;
    		
    		// Values of different setting types are never equal, even if they hold the same
    		// constant.
    		if (mType.equals(otherEnum.getType())) {
    			if (mValue == null) {
    				result = otherEnum.mValue == null;
    			}
    			else {
    				result = mValue.equals(otherEnum.mValue);
    			}
    		}
    	}
    	
    	return result;
	}

	public String serializeSimple() {
		return serialize()[0];
	}

	public String toString() {
		String text = "";
		
		if(mValue != null)
		{
			text = mValue.toString();
		}
		
		return text;
	}

	@Override
	public String[] serialize() {
		String[] result;
		
		if (mValue == null) {
			result = new String[] {"_null_"};
		}
		else
		{
			result = new String[] {mValue.name()};
		}
		
		return result;
	}
	
}
