/*
 * Wraps one setting value of any registered type and keeps its type id with it, so the value can
 * be rebuilt later without its type being known in advance. assign and clone each store a clone of
 * the wrapped value. serialize writes "[typeId]text", or "_null_" for an empty container.
 * deserialize looks the id up with SettingType.getType, makes a fresh instance and lets it parse
 * the rest of the text.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingContainer extends SimpleSettingValue {
	/**
	 * May hold any SimpleSettingValue; null means the container is empty.
	 */
	private SimpleSettingValue mValue = null;
	
	public SettingContainer(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object other) throws IllegalArgumentException {
		if (other instanceof SimpleSettingValue) {
			SimpleSettingValue otherValue = (SimpleSettingValue) other;
			// A clone is stored, so later changes to the caller's value do not show here.
			mValue = ((SimpleSettingValue) otherValue.clone());
		}
		else {
			String msg = "Can not assign " + other.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingContainer", msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public SettingValue clone() {
    	SettingContainer sc = new SettingContainer(mType);
    	sc.setValue(mValue == null ? null : (SimpleSettingValue) mValue.clone());
    	return sc;
	}

	@Override
	public Object convert(Object outValue, Type... types) {
		Object retValue = null;
    	
		if (outValue == null && (types == null || types.length == 0)) {
    		// convert always returns a clone and never the held value. The only target type it
    		// takes is SimpleSettingValue, and any other throws.
    		retValue = mValue == null ? null : mValue.clone();
    	}
        else {
        	Class outClass = (Class) types[0];
	        if (outClass.equals(SimpleSettingValue.class)) {
	            retValue = mValue == null ? null : mValue.clone();
	        }
	        else {
	        	String msg = "Can not convert " + this.getClass().getName() + " to " + outClass.getName() + ".";
	        	Log.e("SettingContainer", msg);
	        	throw new RuntimeException(msg);
	        }
        }
    	return retValue;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
    		String msg = "deserialize(String[] value) - Value can not be null or empty.";
    		Log.e("SettingContainer", msg);
    		throw new IllegalArgumentException("Value can not be null or empty");
    	}
    	
    	String line = value[0];
    	
    	if (line.equals("_null_")) {
    		mValue = null;
    	}
    	else {
    		if(!line.startsWith("[")) {
    			String msg = "deserialize(String[] value) - type id not found.";
    			Log.e("SettingContainer", msg);
    			throw new RuntimeException(msg);
    		}
    		
    		String typeId = "";
    		String valueText = "";
    		// The id ends at the first "]". For example, "[X]a]b" gives the id "X" and the value
    		// text "a]b".
    		int index = line.indexOf("]");
    		if(index == -1) {
    			String msg = "deserialize(String[] value) - type id not found.";
    			Log.e("SettingContainer", msg);
    			throw new RuntimeException(msg);
    		}
    		else {
    			typeId = line.substring(1, index);
    			valueText = line.substring(index + 1);
    		}
    		
    		SettingType type = SettingType.getType(typeId);
    		// An unknown type id throws, and the container keeps its previous value.
    		if(type == null) {
    			String msg = "deserialize(String[] value) - setting type \"" + typeId + "\" not found.";
    			Log.e("SettingContainer", msg);
    			throw new RuntimeException(msg);
    		}
    		
    		mValue =  ((SimpleSettingValue) type.getInstance());
    		mValue.deserializeSimple(valueText);
    		
    		if (value.length > 1) {
        		String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
        		Log.w("SettingContainer", msg);
        	}
    	}
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}

	@Override
	public boolean equals(SettingValue other) {
		boolean result = false;
		
		if (other instanceof SettingContainer) {
    		SettingContainer otherObj = (SettingContainer) other;
    		
    		if (mValue == null) {
    			result = otherObj.mValue == null;
    		}
    		else {
    			result = mValue.equals(otherObj.mValue);
    		}
    	}
    	
    	return result;
	}

	@Override
	public String[] serialize() {
		String[] output;
		
		if (mValue == null) {
			output = new String[] {"_null_"};
		}
		else {
			// The id written here is what SettingType.getType must resolve when the text is read
			// back.
			String typeId = mValue.getType().getTypeId();
			String text = mValue.serializeSimple();
			
			output = new String[] {"[" + typeId + "]" + text};
		}
		
		return output;
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	/**
	 * Stores the given object as it is, without the clone that assign makes.
	 */
	public void setValue(SimpleSettingValue object) {
		mValue = object;
	}

}
