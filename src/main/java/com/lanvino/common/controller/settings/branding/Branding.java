/*
 * Holds the global branding: setting values parsed from strings, per-setting force data, GUI
 * visibilities, and the list of account templates. Typed getters resolve a setting through
 * getSettingValue and convert it, and they throw RuntimeException for a setting that was never
 * parsed. addAccountTemplate checks the template's name first. It then either registers the
 * template as the generic one for its account type or links it to the generic template already
 * registered for that type. Generic templates must therefore be added before the other templates
 * of their type.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Branding implements ISettingsReader<ESetting> {
	
	private IGuiKeyMap mGuiKeyMap;
	private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	private EnumMap<ESetting, ForceData> mSettingsForceData = new EnumMap<ESetting, ForceData>(ESetting.class);
	/**
	 * Lazily built index from force type to settings; getForcedSettings decides when it is
	 * rebuilt.
	 */
	private EnumMap<EForceType, ArrayList<ESetting>> mSettingsByForceType = new EnumMap<EForceType, ArrayList<ESetting>>(EForceType.class);
	private HashMap<IGuiKey, EGuiVisibility> mGuiVisibilities = new HashMap<IGuiKey, EGuiVisibility>();
	/**
	 * Holds one generic template per account type; a later generic template of the same type
	 * replaces the entry here, while both stay in mAccountTemplates.
	 */
	private HashMap<EAccountType, AccTemplate> mGenericTemplates =  new HashMap<EAccountType, AccTemplate>();
	private ArrayList<AccTemplate> mAccountTemplates =  new ArrayList<AccTemplate>();
	
	
	public enum EForceType {
		Never,
		Upgrade,
		Always;
		
		
		/**
		 * @param text name of the constant, in any case
		 * @return case insensitively found enum
		 */
		public static EForceType valueOfIgnoreCase(String text) {
			// Throws IllegalArgumentException for null or for text that matches no constant; for
			// example, "always" gives Always.
			if(text == null)
	            throw new IllegalArgumentException();
	            
	        for(EForceType e : values())
	            if(e.name().equalsIgnoreCase(text))
	                return e;
	        
	        throw new IllegalArgumentException();
		}
		
	}
	
	
	/**
	 * Immutable pair of a force type and an optional version number, which may be null.
	 */
	public static class ForceData {
		
		private EForceType mForceType;
		private Integer mForceInVersion;
		
		
		public ForceData() {
			this(EForceType.Never, null);
		}
		
		
		public ForceData(EForceType forceType, Integer forceInVersion) {
			super();
			
			mForceType = forceType;
			mForceInVersion = forceInVersion;
		}


		public Integer getForceInVersion() {
			return mForceInVersion;
		}


		public EForceType getForceType() {
			return mForceType;
		}
		
	}
	
	
	/**
	 * Same grouping as in AccTemplate: each parsed setting goes under its force type, or under
	 * Never when it has no force data.
	 */
	private void generateSettingsByForceTypeMap() {
		mSettingsByForceType.clear();
		Iterator<ESetting> iter = mSettings.keySet().iterator();
		while(iter.hasNext()) {
			ESetting setting = iter.next();
			EForceType forcedType = EForceType.Never;
			ForceData forceData = mSettingsForceData.get(setting);
			if(forceData != null) {
				forcedType = forceData.getForceType();
			}
			
			ArrayList<ESetting> settingsList = mSettingsByForceType.get(forcedType);
			if(settingsList == null) {
				settingsList = new ArrayList<ESetting>();
				mSettingsByForceType.put(forcedType, settingsList);
			}
			settingsList.add(setting);
		}
	}
	
	
	//must-have setting type
	@SuppressWarnings("unchecked")
	private <T> T get(ESetting tag, Type[] keyValueTypes) {
		// A setting that was never parsed throws from getSettingValue before conversion; the cast
		// is unchecked.
		return (T) getSettingValue(tag).convert(null, keyValueTypes);
	}
	
	
	private void setGenericTemplate(AccTemplate template) {
		// Reads the account type through the template, so Type must be defined on it.
		mGenericTemplates.put(template.getAccountType(), template);
	}
	
	
	private String validateAccountTemplate(AccTemplate template) {
		String error = null;
		
		// Returns null when the template is acceptable; the duplicate check compares names
		// exactly, and case-sensitively, against templates already added.
		if(template.getName() == null || template.getName().equals("")) {
			error =  "Account template must have defined name.";
		} else if(getAccountTemplateByName(template.getName()) != null) {
			error =  "Account template with name \"" + template.getName() + "\" already exists.";
		}
		
		return error;
	}
	
	
	public void addAccountTemplate(AccTemplate template) {
		
		String error =  validateAccountTemplate(template);
		if(error != null) {
			Log.e("Branding", error);
			throw new RuntimeException(error);
		}
		
		// getTemplateType and getAccountType throw when the template defines neither value itself
		// or through a generic template linked earlier.
		if(template.getTemplateType() ==  EAccTemplateType.Generic) {
			setGenericTemplate(template);
			// A generic template is detached from any fallback, so it resolves only its own
			// values.
			template.setGenericTemplate(null);
		} else {
			AccTemplate genericTemplate =  getGenericTemplate(template.getAccountType());
			// A missing generic template is only logged; the template is still added with a null
			// link, and lookups it cannot answer itself will throw.
			if(genericTemplate == null) {
				Log.e("Branding", "addAccountTemplates - generic template not defined for account type: " + template.getAccountType().toString());
			}
			template.setGenericTemplate(genericTemplate);
		}
		
		mAccountTemplates.add(template);
	}
	
	
	public boolean containsSetting(ESetting tag) {
		return mSettings.containsKey(tag);
	}
	
	
	public AccTemplate getAccountTemplateByName(String name) {
		
		for(int i = 0; i < mAccountTemplates.size(); i++) {
			// Returns the first match in insertion order.
			if(mAccountTemplates.get(i).getName().equals(name)) {
				return mAccountTemplates.get(i);
			}
		}
		
		return null;
	}
	
	
	public ArrayList<AccTemplate> getAccountTemplates() {
		// Returns the internal list itself, so changes made through it skip the checks in
		// addAccountTemplate.
		return mAccountTemplates;
	}
	
	
	public ArrayList<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateType) {
		ArrayList<AccTemplate> list =  new ArrayList<AccTemplate>();
		
		for(AccTemplate tpl : mAccountTemplates) {
			// For Provisioned, any template of the account type matches whatever its own type is;
			// otherwise both types must match. Example: asking for (X, Provisioned) returns X's
			// Generic and Provisioned templates alike.
			if((templateType == EAccTemplateType.Provisioned && tpl.getAccountType() == accountType)
					|| (tpl.getAccountType() == accountType && tpl.getTemplateType() == templateType)) {
				list.add(tpl);
			}
		}
		
		return list;
	}
	
	
	@Override
	public boolean getBool(ESetting tag) {
		return (Boolean)get(tag, new Type[]{Boolean.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Enum<?>> T getEnum(ESetting tag, Type type) {
		return get(tag, new Type[]{type});
	}
	
	
	@Override
	public float getFloat(ESetting tag) {
		return (Float)get(tag, new Type[]{Float.class});
	}
	
	
	public ForceData getForceData(ESetting tag) {
		ForceData fd = mSettingsForceData.get(tag);
		if(fd == null) {
			fd = new ForceData(EForceType.Never, null);
		}
		return fd;
	}
	
	
	public ESetting[] getForcedSettings(EForceType forceType) {
		// A list already in the index is returned as is. The index is rebuilt only when the type
		// has no list, so a list reflects the settings and force data present at the rebuild that
		// created it.
		ArrayList<ESetting> settings = mSettingsByForceType.get(forceType);
		if(settings == null) {
			generateSettingsByForceTypeMap();
			settings = mSettingsByForceType.get(forceType);
			if(settings == null) {
				settings = new ArrayList<ESetting>();
			}
		}
		return settings.toArray(new ESetting[settings.size()]);
	}
	
	
	public AccTemplate getGenericTemplate(EAccountType accountType) {
		return mGenericTemplates.get(accountType);
	}
	
	
	public IGuiKeyMap getGuiKeyMap() {
		return mGuiKeyMap;
	}
	
	
	public IGuiKey[] getGuiKeys() {
		IGuiKey[] guiKeys = new IGuiKey[mGuiVisibilities.size()];
		// The order follows HashMap iteration and is not defined.
		mGuiVisibilities.keySet().toArray(guiKeys);
		return guiKeys;
	}
	
	
	public HashMap<String, EGuiVisibility> getGuiVisibilities() {
		HashMap<String, EGuiVisibility> result =  new HashMap<String, EGuiVisibility>();
		IGuiKey[] guiKeys =  getGuiKeys();
		for(int i = 0; i < guiKeys.length; i++) {
			// Each key is replaced by its name, so keys that share a name collapse to one entry.
			result.put(guiKeys[i].getName(), getGuiVisibility(guiKeys[i]));
		}
		return result;
	}
	
	
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		// Throws instead of returning null when a key has no visibility.
		EGuiVisibility v = mGuiVisibilities.get(guiKey);
		if(v == null) {
			String message = "GUI visibility for \"" + guiKey.getName() + "\" is not defined in branding.";
			Log.e("Branding", message);
			throw new RuntimeException(message);
		} else {
			return v;
		}
	}
	
	
	@Override
	public int getInt(ESetting tag) {
		return (Integer)get(tag, new Type[]{Integer.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(ESetting tag, Type valueType) {
		return (List<T>)getSettingValue(tag).convert(null, List.class, valueType);
	}
	
	
	@Override
	public long getLong(ESetting tag) {
		return (Long)get(tag, new Type[]{Long.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getMap(ESetting tag, Type keyType, Type valueType) {
		return (Map<K, V>)getSettingValue(tag).convert(null, Map.class, keyType, valueType);
	}
	
	
	@Override
	public SettingValue getSettingValue(ESetting tag) {
		SettingValue value = mSettings.get(tag);
		if(value == null) {
			String message = "Setting \"" + tag.getName() + "\" is not defined in branding.";
			Log.e("Branding", message);
			throw new RuntimeException(message);
		} else {
			return value;
		}
	}
	
	
	@Override
	public String getStr(ESetting tag) {
		return get(tag, new Type[]{String.class});
	}
	
	
	public void parse(ESetting tag, String[] value) {
		SettingValue setting = mSettings.get(tag);
		if(setting == null) {
			
			//instantiate new setting value
			setting = tag.getType().getInstance();
			mSettings.put(tag, setting);
		}
		
		// Encrypted strings take only the first element through assign, so value must not be
		// empty.
		if(setting instanceof SettingEncryptedString) {
			setting.assign(value[0]);
		} else {
			setting.deserialize(value);
		}
	}
	
	
	public void setForceData(ESetting tag, ForceData forceData) {
		// Not reflected by getForcedSettings for force types whose list was already built.
		mSettingsForceData.put(tag, forceData);
	}
	
	
	public void setGuiKeyMap(IGuiKeyMap map) {
		mGuiKeyMap = map;
	}
	
	
	public void setGuiVisibility(IGuiKey guiKey, EGuiVisibility visibility) {
		
		// Removing first makes the map hold the new key object, since HashMap.put on an equal key
		// keeps the old key object and replaces only the value.
		mGuiVisibilities.remove(guiKey);
		mGuiVisibilities.put(guiKey, visibility);
	}

}
