package com.lanvino.common.controller.settings.types;

import java.lang.reflect.Type;

public abstract class SettingValue {


	protected SettingType mType;


	public SettingValue(SettingType type){
		mType = type;
	}


	/**
	 * Returns the setting value type.
	 * @return Setting value type object.
	 */
	public SettingType getType(){
		return mType;
	}


	/**
	 * Assigns the specified value of any type to the current setting.
	 * @param value - value of any type to be assigned to the current setting.
	 */
	public abstract void assign(Object value);


	public abstract SettingValue clone();


	public abstract boolean equals(SettingValue setting);


	public abstract String[] serialize();


	public abstract void deserialize(String[] value);


	/**
	 * When neither a target nor a type is given, subclasses return the stored value. They fill a
	 * Variant target in place, and otherwise convert to types[0].
	 */
	public abstract Object convert(Object converTo, Type ... types);

}
