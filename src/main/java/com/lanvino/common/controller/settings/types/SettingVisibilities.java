package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * GUI visibilities by GUI key name. A null map means none are stored and serializes as "_null_";
 * otherwise there is one "name:visibility" line per key.
 */
public class SettingVisibilities extends SettingValue {

	private static final String _NULL_ = "_null_";

	private HashMap<String, EGuiVisibility> mVisibilities;

	public SettingVisibilities(SettingType type) {
		super(type);
		mVisibilities = new HashMap<String, EGuiVisibility>();
	}

	@Override
	public void assign(Object value) {
		if (value == null) {
			mVisibilities = null;
		}
		else if (value instanceof Map) {
			HashMap<String, EGuiVisibility> map = new HashMap<String, EGuiVisibility>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Object v = e.getValue();
				map.put(e.getKey().toString(), v instanceof EGuiVisibility ? (EGuiVisibility) v
						: EGuiVisibility.valueOfIgnoreCase(v.toString()));
			}
			mVisibilities = map;
		}
		else {
			String err = "Can not assign " + value.getClass().getName() + " to the " + getClass().getName() + ".";
			Log.e("SettingVisibilities", err);
			throw new IllegalArgumentException(err);
		}
	}

	@Override
	public SettingValue clone() {
		SettingVisibilities s = new SettingVisibilities(mType);
		s.mVisibilities = mVisibilities == null ? null : new HashMap<String, EGuiVisibility>(mVisibilities);
		return s;
	}

	@Override
	public boolean equals(SettingValue setting) {
		if (!(setting instanceof SettingVisibilities)) {
			return false;
		}
		SettingVisibilities s = (SettingVisibilities) setting;
		return mVisibilities == null ? s.mVisibilities == null : mVisibilities.equals(s.mVisibilities);
	}

	/**
	 * Converts to a new map of name to visibility; the caller's map is refilled when one is given.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Object converTo, Type... types) {
		if (mVisibilities == null) {
			return null;
		}
		if (converTo instanceof Map) {
			Map<String, EGuiVisibility> map = (Map<String, EGuiVisibility>) converTo;
			map.clear();
			map.putAll(mVisibilities);
			return map;
		}
		if (types == null || types.length == 0 || Map.class.isAssignableFrom((Class<?>) types[0])) {
			return new HashMap<String, EGuiVisibility>(mVisibilities);
		}
		String err = "Can not convert " + getClass().getName() + " to " + ((Class<?>) types[0]).getName() + ".";
		Log.e("SettingVisibilities", err);
		throw new RuntimeException(err);
	}

	@Override
	public String[] serialize() {
		if (mVisibilities == null) {
			return new String[] { _NULL_ };
		}
		String[] ret = new String[mVisibilities.size()];
		int i = 0;
		for (Map.Entry<String, EGuiVisibility> e : mVisibilities.entrySet()) {
			ret[i++] = e.getKey() + ":" + e.getValue().name();
		}
		return ret;
	}

	@Override
	public void deserialize(String[] value) {
		if (value == null) {
			Log.e("SettingVisibilities", "deserialize(String[] value) - Value can not be null.");
			throw new IllegalArgumentException("Value can not be null");
		}
		if (value.length > 0 && _NULL_.equals(value[0])) {
			mVisibilities = null;
			return;
		}
		mVisibilities = new HashMap<String, EGuiVisibility>();
		for (String line : value) {
			if (TextUtils.isEmpty(line)) {
				continue;
			}
			int sep = line.lastIndexOf(':');
			mVisibilities.put(line.substring(0, sep), EGuiVisibility.valueOfIgnoreCase(line.substring(sep + 1)));
		}
	}

	@Override
	public String toString() {
		return mVisibilities != null ? mVisibilities.toString() : "";
	}
}
