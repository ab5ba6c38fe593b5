/*
 * Holds one account's settings as an EnumMap from EAccSetting to simple values. A null map means
 * no account, and it serializes to the single line "_null_"; otherwise each entry becomes its own
 * KEY:value line. assign and convert copy between this map and Account objects or plain maps,
 * cloning values in most paths. deserialize rebuilds the map from those lines.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

public class SettingAccount extends SettingValue {

	/* Support simple settings for account settings types... */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings;
	
	public SettingAccount(SettingType type) {
		super(type);
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	}

	/**
	 * Accepts Account objects as well as raw maps of account settings.
	 */
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		if(value == null) {
			// Null becomes the "no account" state, which serialize writes as "_null_" and convert
			// returns as null.
			mAccSettings = null;
		}
		else if(value instanceof Account) {
			// The account is cloned before its settings map is taken.
			mAccSettings = ((Account)value).clone().getAccountSettings();
		}
		else if(value instanceof Map) {			
			Map<EAccSetting, SimpleSettingValue> settingsMap = (Map<EAccSetting, SimpleSettingValue>)value;
			Object[] keys = settingsMap.keySet().toArray();
			if(mAccSettings == null) {
				mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			}
			// Existing entries are dropped, so the map ends up holding exactly the caller's keys.
			// A null value in the caller's map makes clone() throw.
			mAccSettings.clear();
			for(int i = 0; i < keys.length; i++) {
				mAccSettings.put((EAccSetting)keys[i],
					(SimpleSettingValue)settingsMap.get(keys[i]).clone());
			}
		}
		else {
			final String errorMsg = "Can not assign " + value.getClass().getName() +
					" to the " + getClass().getName() + ".";
			Log.e("SettingAccount", errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
	}

	@Override
	public SettingValue clone() {
		final SettingAccount ret = new SettingAccount(mType);
		// The null state is kept as null rather than turned into an empty map, so clone and equals
		// agree with the original.
		if(mAccSettings == null) {
			ret.mAccSettings = null;
			return ret;
		}
		ret.mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		final EnumMap<EAccSetting, SimpleSettingValue> copy = ret.mAccSettings;
		for(Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
			copy.put(e.getKey(), (SimpleSettingValue)e.getValue().clone());
		}
		return ret;
	}

	/**
	 * Converts to a map of account settings or to an Account; returns null when no account is set.
	 */
	@Override
	public Object convert(Object oValue, Type ... types) {
		// Check for null - null
		Object ret = null;
		// With no account set, null is returned whatever arguments are passed.
		if(mAccSettings == null) {
			ret = null;
		}
		else if(oValue == null && (types == null || types.length == 0)) {
			final EnumMap<EAccSetting, SimpleSettingValue> copy =
					new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for(Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
				copy.put(e.getKey(), (SimpleSettingValue)e.getValue().clone());
			}
			ret = copy;
		}
		else if(oValue != null && oValue instanceof Account) {
			Account acc = (Account)oValue;
			// The live map is passed to the account without a clone here.
			acc.copyValuesFromMap(mAccSettings);
			ret = acc;
		}
		else if(oValue != null && oValue instanceof Map) {
			Map<EAccSetting, SimpleSettingValue> settingsMap = (Map<EAccSetting, SimpleSettingValue>)oValue;
			// The caller's map is emptied and refilled with cloned values, then returned.
			settingsMap.clear();
			for(Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
				settingsMap.put(e.getKey(), (SimpleSettingValue)e.getValue().clone());
			}
			ret = settingsMap;
		}
		else if(Account.class.isAssignableFrom((Class<?>)types[0])) {
			// Constructs the Account from the live map without a clone here.
			ret = new Account(mAccSettings);
		}
		else if(Map.class.isAssignableFrom((Class<?>)types[0])) {
			final EnumMap<EAccSetting, SimpleSettingValue> copy =
					new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for(Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
				copy.put(e.getKey(), (SimpleSettingValue)e.getValue().clone());
			}
			ret = copy;
		}
		else {
			final String errorMsg = "Can not convert " + this.getClass().getName() + " to "
					+ ((Class<?>)types[0]).getName() + ".";
			Log.e("SettingAccount", errorMsg);
			throw new RuntimeException(errorMsg);	
		}
		return ret;
	}

	@Override
	public void deserialize(String[] value) {
		// Check for null or empty
		if(value == null || value.length == 0) {
			final String errorMsg = "deserialize(String[] value) - Value can not be null or empty.";
			Log.e("SettingAccount", errorMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Count number of actual lines with data
		int count = 0;
		// Empty and null lines are ignored. For example, {"", null} gives count 0 and leaves an
		// empty map, distinct from the null "_null_" state.
		for(int i = 0; i < value.length; i++) {
			if(!TextUtils.isEmpty(value[i])) {
				++count;
			}
		}
		if(mAccSettings == null) {
			mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		}
		mAccSettings.clear();
		// All lines of data are empty -- we are connected to no account.
		if(count == 0) {
			
		}
		else if(count == 1 && value[0].equals("_null_")) {
			// Only value[0] is checked. A lone "_null_" at a later index falls into the parsing
			// branch, and it has no colon.
			mAccSettings = null;
		}
		else {					
			for(int i = 0; i < value.length; i++) {
				if(!TextUtils.isEmpty(value[i])) {
					// The split happens at the first colon, so values may contain colons. The key
					// part must be an EAccSetting constant name, which serialize writes with
					// name().
					int colonIndex = value[i].indexOf(":");
					EAccSetting accSetting = EAccSetting.valueOf(value[i].substring(0, colonIndex));
					SimpleSettingValue settingValue = (SimpleSettingValue)accSetting.getType().getInstance();
					settingValue.deserializeSimple(value[i].substring(colonIndex + 1));
					mAccSettings.put(accSetting, settingValue);
				}
			} 
		}
	}

	@Override
	public boolean equals(SettingValue other) {
		boolean ret = false;
		if(other instanceof SettingAccount) {
			SettingAccount sa = (SettingAccount)other;
			// When either side is null, they are equal only if both are null. The setting type is
			// not part of this comparison.
			if(mAccSettings == null || sa.mAccSettings == null) {
				ret = mAccSettings == sa.mAccSettings;
			}
			else if(mAccSettings.size() == sa.mAccSettings.size()) {
				ret = true;
				for(Map.Entry<EAccSetting, SimpleSettingValue> entry : mAccSettings.entrySet()) {
					// Equal sizes plus every key found with an equal value in the other map means
					// the key sets match.
					SimpleSettingValue otherValue = sa.mAccSettings.get(entry.getKey());
					if(null == otherValue || 
							(!(entry.getValue() == null ? otherValue == null : entry.getValue().equals(otherValue)))) {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String[] serialize() {
		String[] ret;
		if(mAccSettings == null) {
			ret = new String[] {"_null_"};
		}
		else {
			// An empty map yields a zero-length array. deserialize rejects an empty array, but it
			// restores the empty state from lines that are all empty.
			ret = new String[mAccSettings.size()];
			int i = 0;
			for(Map.Entry<EAccSetting, SimpleSettingValue> e : mAccSettings.entrySet()) {
				// Two entries give two lines such as KEY1:v1 and KEY2:v2, in enum declaration
				// order.
				ret[i] = e.getKey().name() + ":" + e.getValue().serializeSimple();
				i++;
			}
		}
		return ret;
	}
}
