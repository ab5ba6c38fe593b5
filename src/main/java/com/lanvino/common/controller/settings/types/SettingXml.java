package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Type;

/**
 * An XML fragment held as text. Objects that can write and read themselves as XML (see
 * ISettingXmlData) are assigned through composeXml and converted back through parseXml.
 */
public class SettingXml extends SimpleSettingValue {

	/**
	 * Data kept in an XML setting.
	 */
	public interface ISettingXmlData {
		String composeXml();
		void parseXml(String xml);
	}

	private static final String _NULL_ = "_null_";

	private String mValue;

	public SettingXml(SettingType type) {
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
	public void assign(Object value) {
		if (value == null) {
			mValue = null;
		}
		else if (value instanceof String) {
			mValue = (String) value;
		}
		else if (value instanceof ISettingXmlData) {
			mValue = ((ISettingXmlData) value).composeXml();
		}
		else {
			String err = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingXml", err);
			throw new IllegalArgumentException(err);
		}
	}

	@Override
	public SettingValue clone() {
		SettingXml s = new SettingXml(mType);
		s.mValue = mValue;
		return s;
	}

	@Override
	public boolean equals(SettingValue setting) {
		if (!(setting instanceof SettingXml)) {
			return false;
		}
		SettingXml s = (SettingXml) setting;
		return mValue == null ? s.mValue == null : mValue.equals(s.mValue);
	}

	@Override
	public Object convert(Object converTo, Type... types) {
		if (mValue == null) {
			return null;
		}
		if (converTo instanceof ISettingXmlData) {
			((ISettingXmlData) converTo).parseXml(mValue);
			return converTo;
		}
		if (types == null || types.length == 0 || String.class.equals(types[0])) {
			return mValue;
		}
		Class<?> c = (Class<?>) types[0];
		if (ISettingXmlData.class.isAssignableFrom(c)) {
			try {
				ISettingXmlData data = (ISettingXmlData) c.newInstance();
				data.parseXml(mValue);
				return data;
			} catch (InstantiationException e) {
				throw new RuntimeException("Can not create " + c.getName() + ": " + e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Can not create " + c.getName() + ": " + e);
			}
		}
		String err = "Can not convert " + getClass().getName() + " to " + c.getName() + ".";
		Log.e("SettingXml", err);
		throw new RuntimeException(err);
	}

	@Override
	public String[] serialize() {
		return new String[] { mValue == null ? _NULL_ : mValue };
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null || value.length == 0) {
			Log.e("SettingXml", "deserialize(String[] value) - Value can not be null or empty.");
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		mValue = _NULL_.equals(value[0]) ? null : value[0];
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[] { value });
	}

	@Override
	public String toString() {
		return mValue != null ? mValue : "";
	}
}
