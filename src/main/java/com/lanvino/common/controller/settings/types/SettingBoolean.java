/*
 * Holds one Boolean setting that starts as false and becomes null only by deserializing "_null_".
 * Values come in as a Boolean or a Variant through assign, or as a boolean through setValue.
 * convert gives back the Boolean, a Variant or a String. serialize writes the Boolean's text or
 * "_null_" as one line, and deserialize reads it back through Variant's boolean conversion.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

public class SettingBoolean extends SimpleSettingValue {
	private Boolean mValue = false;
	
	public SettingBoolean(SettingType type) {
		super(type);
	}

	@Override
	public void assign(Object other) throws IllegalArgumentException {
		// Only Boolean and Variant inputs are accepted; any other type throws.
		if (other instanceof Boolean) {
			mValue = (Boolean) other;
		}
		else if (other instanceof Variant) {
			mValue = ((Variant) other).getBoolean();
		}
		else {
			String msg = "Can not assign " + other.getClass().getName() + " to the " + this.getClass().getName() + ".";
			Log.e("SettingBoolean", msg);
			throw new IllegalArgumentException(msg);
		}
		
	}

	@Override
	public SettingValue clone() {
		SettingBoolean sb = new SettingBoolean(mType);
    	sb.mValue = mValue;
    	return sb;
	}

	@Override
	public Object convert(Object outValue, Type... types) {
		Object retValue = null;
    	
		// With no target and no types the stored Boolean is returned. A Variant target is set and
		// returned. Otherwise types[0] must be Boolean, Variant or String, and any other class
		// throws.
		if (outValue == null && (types == null || types.length == 0)) {
			retValue = mValue;
		}
        else if (outValue != null && (outValue instanceof Variant)) {
            ((Variant) outValue).set(mValue.booleanValue());
            retValue = outValue;
        }
        else {
        	Class outClass = (Class) types[0];
        	if (outClass.equals(Boolean.class)) {
	        	retValue = mValue;
	        }
	        else if (outClass.equals(Variant.class)) {
	        	retValue = new Variant(mValue.booleanValue());
	        }
	        else if (outClass.equals(String.class)) {
	    		retValue = mValue.toString();
	    	}
	        else {
	        	String msg = "Can not convert " + this.getClass().getName() + " to " + outClass.getName() + ".";
	        	Log.e("SettingBoolean", msg);
	        	throw new RuntimeException(msg);
	        }
        }
    	
    	return retValue;
	}
	
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
    		String msg = "deserialize(String[] value) - Value can not be null or empty.";
    		Log.e("SettingBoolean", msg);
    		throw new IllegalArgumentException("Value can not be null or empty.");
    	}

		// Parsing uses Variant's boolean conversion of the first line; extra lines are only
		// logged. "_null_" is what serialize writes for a value never set.
		mValue = value[0].equals("_null_") ? null : new Variant(Variant.EVariantType.eBoolean, value[0]).getBoolean();
		
    	if (value.length > 1) {
    		String msg = "deserialize(String[] value) - Not expected more than one line of text to deserialize.";
    		Log.w("SettingBoolean", msg);
    	}
	}
	
	public void deserializeSimple(String value) {
		deserialize(new String[] {value});
	}
	
	public boolean equals(SettingValue other) {
		boolean result = false;
		
		if(other instanceof SettingBoolean) {
			SettingBoolean tother = (SettingBoolean)other;
			// Null equals only null; a SettingBoolean never equals another setting type.
			if (mValue == null) {
				result = tother.mValue == null;
			}
			else {
				result = mValue.equals(tother.mValue);
			}
		}
		
		return result;
	}
	
	public String[] serialize() {
		return new String[] {mValue == null ? "_null_" : mValue.toString()};
	}
	
	public String serializeSimple() {
		return serialize()[0];
	}
	
	public void setValue(boolean mValue) {
		this.mValue = mValue;
	}

	public String toString() {
		return mValue != null? mValue.toString() : "";
	}

}
