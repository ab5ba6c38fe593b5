/*
 * Holds one account template: display strings and an icon, typed account settings, overrides of
 * global settings, per-setting force data, and GUI visibilities for the add and edit screens. A
 * template can link to a generic template. Account settings, global overrides and single
 * visibilities not found locally are read from that generic template, and visibility maps merge
 * its entries under the local ones. Typed setters create the value object from the tag's type on
 * first use, then assign into it, and most of them notify an optional change observer.
 * initGuiKeyMap must be called before the map-returning visibility getters, because they turn
 * stored key names back into key objects.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.drawable.BitmapDrawable;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Branding.EForceType;
import com.lanvino.common.controller.settings.branding.Branding.ForceData;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AccTemplate implements ISettingsReader<EAccSetting> {
	
	/**
	 * Display strings start as empty strings rather than null, so their getters return "" until
	 * set.
	 */
	private String mName = "";
	private String mIconUrl = "";
	private BitmapDrawable mIcon = null;
	private String mRegisterUrl = "";
	private String mMoreInfo = "";
	private String mShortNote = "";
	
	/**
	 * Null unless the section-header constructor was used; isSectionHeader tests only this field.
	 */
	private String mSectionHeader;
	
	/**
	 * Fallback for lookups, set by the copying constructor or later through setGenericTemplate.
	 */
	private AccTemplate mGenericTemplate = null;
	/**
	 * Only this template's own account values; a tag missing here is looked up in the generic
	 * template.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings =  new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	private EnumMap<EAccSetting, Branding.ForceData> mAccSettingsForceData =  new EnumMap<EAccSetting, Branding.ForceData>(EAccSetting.class);
	/**
	 * Index from force type to tags, rebuilt from the two maps above by
	 * generateSettingsByForceTypeMap and not updated between rebuilds.
	 */
	private EnumMap<Branding.EForceType, ArrayList<EAccSetting>> mAccSettingsByForceType =  new EnumMap<Branding.EForceType, ArrayList<EAccSetting>>(Branding.EForceType.class);
	private EnumMap<ESetting, SettingValue> mGlobalSettings =  new EnumMap<ESetting, SettingValue>(ESetting.class);
	/**
	 * Visibilities are keyed by GUI key name rather than key object; the map-returning getters
	 * convert names back through mGuiKeyMap.
	 */
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForAdd =  new HashMap<String, EGuiVisibility>();
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
	
	private IGuiKeyMap mGuiKeyMap =  null;
	
	private IObjectChangedObserver mObjectChangedObserver =  null;
	
	
	public AccTemplate() {
		
	}
	
	
	/**
	 * Global values are copied by reference, so both templates hold the same SettingValue objects.
	 * A later assign through setGlobal(ESetting, Object) or parseGlobal on a copied tag first
	 * gives this template its own value object, so the generic template's value is kept. Account
	 * settings are not copied; they are resolved through the fallback at read time.
	 */
	public AccTemplate(AccTemplate genericTemplate) {
		mGenericTemplate = genericTemplate;
		
		//copy global settings from the generic template
		if(mGenericTemplate != null && mGenericTemplate.mGlobalSettings != null) {
			for(ESetting setting : mGenericTemplate.mGlobalSettings.keySet()) {
				SettingValue value = mGenericTemplate.mGlobalSettings.get(setting);
				if(value != null) {
					mGlobalSettings.put(setting, value);
				}
			}
		}
	}
	
	
	/**
	 * Stores the header text and records SectionHeader as the template type through set; no
	 * observer can be registered yet at this point, so nothing is notified.
	 */
	public AccTemplate(String sectionHeader, boolean isSectionHeader) {
		mSectionHeader = sectionHeader;
		
		setTemplateType(EAccTemplateType.SectionHeader);
	}
	
	
	/**
	 * The observer is optional; with none registered, changes go unreported.
	 */
	private void fireOnObjectChanged() {
		if(mObjectChangedObserver != null) {
			mObjectChangedObserver.onObjectChanged(this);
		}
	}
	
	
	/**
	 * Groups each tag that has an own value under its force type, with Never for a tag that has no
	 * force data. Force data for tags without an own value is left out, as are the generic
	 * template's settings. Example: own values for A and B, with A forced Always, give {Always:
	 * [A], Never: [B]}.
	 */
	private void generateSettingsByForceTypeMap() {
		mAccSettingsByForceType.clear();
		Iterator<EAccSetting> iter = mAccSettings.keySet().iterator();
		while(iter.hasNext()) {
			EAccSetting setting = iter.next();
			EForceType forcedType = EForceType.Never;
			ForceData forceData = mAccSettingsForceData.get(setting);
			if(forceData != null) {
				forcedType = forceData.getForceType();
			}
			
			ArrayList<EAccSetting> settingsList = mAccSettingsByForceType.get(forcedType);
			if(settingsList == null) {
				settingsList = new ArrayList<EAccSetting>();
				mAccSettingsByForceType.put(forcedType, settingsList);
			}
			settingsList.add(setting);
		}
	}
	
	
	//must-have setting type
	@SuppressWarnings("unchecked")
	private <T> T get(EAccSetting tag, Type[] keyValueTypes) {
		// Resolves the value through getSettingValue, so a tag missing both here and in the
		// generic template throws RuntimeException before any conversion; the result is cast
		// unchecked to the caller's type.
		return (T) getSettingValue(tag).convert(null, keyValueTypes);
	}
	
	//must-have setting type
	private void set(EAccSetting tag, Object value) {
		
		// Only an own value is reused. A value found only in the generic template is left
		// untouched, and a new own object is created that shadows it from then on.
		SimpleSettingValue setting = mAccSettings.get(tag);
		if(setting == null) {
			
			//instantiate new setting value
			setting = (SimpleSettingValue) tag.getType().getInstance();
			mAccSettings.put(tag, setting);
			
		}
		
		// The value is assigned before the observer is notified, so the observer sees the new
		// state.
		setting.assign(value);
		
		fireOnObjectChanged();
	}
	
	
	/**
	 * This template's own value object for the tag: a missing one, or one still shared with the
	 * generic template, is replaced by a new one first.
	 */
	private SettingValue ownGlobalSetting(ESetting tag) {
		SettingValue setting = mGlobalSettings.get(tag);
		// This is an identity comparison, so a separate object with equal content is treated as
		// already owned and is reused.
		if(setting == null || (mGenericTemplate != null && setting == mGenericTemplate.mGlobalSettings.get(tag))) {
			
			//instantiate new setting value
			setting = tag.getType().getInstance();
			mGlobalSettings.put(tag, setting);
			
		}
		return setting;
	}
	
	private void setGlobal(ESetting tag, Object value) {
		
		SettingValue setting = ownGlobalSetting(tag);
		
		setting.assign(value);
		
		fireOnObjectChanged();
	}
	
	
	public boolean containsSetting(EAccSetting tag) {
		// Unlike getSettingValue, this walks the whole chain of generic templates recursively.
		return mAccSettings.containsKey(tag) || (mGenericTemplate != null && mGenericTemplate.containsSetting(tag));
	}
	
	
	/**
	 * Returns only this template's own tags, in enum declaration order as EnumMap keeps them;
	 * inherited tags are not included.
	 */
	public EAccSetting[] getAccSettings() {
		Set<EAccSetting> ks =  mAccSettings.keySet();
		EAccSetting[] result =  new EAccSetting[ks.size()];
		result = ks.toArray(result);
		return result;
	}

	
	public EAccountType getAccountType() {
		// Falls back to the generic template and throws RuntimeException when neither template
		// defines Type.
		return get(EAccSetting.Type, new Type[]{EAccountType.class});
	}
	
	
	public boolean getAutoEnable() {
		return getBool(EAccSetting.Enabled);
	}
	
	
	@Override
	public boolean getBool(EAccSetting tag) {
		// The unboxing cast throws NullPointerException if the converted value is null; the same
		// holds for getFloat, getInt and getLong.
		return (Boolean)get(tag, new Type[]{Boolean.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Enum<?>> T getEnum(EAccSetting tag, Type type) {
		return get(tag, new Type[]{type});
	}
	
	
	@Override
	public float getFloat(EAccSetting tag) {
		return (Float)get(tag, new Type[]{Float.class});
	}
	
	
	public ForceData getForceData(EAccSetting tag) {
		// A tag with no force data gets a fresh Never entry with a null version, which is not
		// stored in the map.
		ForceData fd = mAccSettingsForceData.get(tag);
		if(fd == null) {
			fd = new ForceData(EForceType.Never, null);
		}
		return fd;
	}
	
	
	/**
	 * The index is rebuilt on each call, so changes made by set, parse or setForceData are seen.
	 */
	public EAccSetting[] getForcedSettings(EForceType forceType) {
		generateSettingsByForceTypeMap();
		ArrayList<EAccSetting> settings = mAccSettingsByForceType.get(forceType);
		if(settings == null) {
			settings = new ArrayList<EAccSetting>();
		}
		return settings.toArray(new EAccSetting[settings.size()]);
	}
	
	
	public ESetting[] getGlobalOverrides() {
		// Includes the entries copied from the generic template by the copying constructor, not
		// only those set on this template.
		ESetting[] result =  new ESetting[mGlobalSettings.size()];
		result = mGlobalSettings.keySet().toArray(result);
		return result;
	}
	
	
	public SettingValue getGlobalSettingValue(ESetting tag) {
		SettingValue value = mGlobalSettings.get(tag);
		// Only one level of fallback: the generic template's own map is read directly, not its own
		// generic template.
		if(value == null && mGenericTemplate != null) {
			value = mGenericTemplate.mGlobalSettings.get(tag);
		}
		if(value == null) {
			String message =  "Global setting override not defined for: " + tag.getName();
			Log.e("AccountTemplate", message);
			throw new RuntimeException(message);
		}
		return value;
	}
	
	
	public String[] getGuiKeysForAdd() {
		String[] guiKeys = new String[mGuiVisibilitiesForAdd.size()];
		// The order follows HashMap iteration and is not defined.
		mGuiVisibilitiesForAdd.keySet().toArray(guiKeys);
		return guiKeys;
	}
	
	
	public String[] getGuiKeysForEdit() {
		String[] guiKeys = new String[mGuiVisibilitiesForEdit.size()];
		mGuiVisibilitiesForEdit.keySet().toArray(guiKeys);
		return guiKeys;
	}
	
	
	public BitmapDrawable getIcon() {
		return mIcon;
	}
	
	
	public String getIconUrl() {
		return mIconUrl;
	}
	
	
	@Override
	public int getInt(EAccSetting tag) {
		return (Integer)get(tag, new Type[]{Integer.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(EAccSetting tag, Type type) {
		// Passes List.class and the element type to convert, whereas get passes only the target
		// types.
		return (List<T>)getSettingValue(tag).convert(null, List.class, type);
	}
	
	
	@Override
	public long getLong(EAccSetting tag) {
		return (Long)get(tag, new Type[]{Long.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getMap(EAccSetting tag, Type keyType, Type valueType) {
		return (Map<K, V>)getSettingValue(tag).convert(null, Map.class, keyType, valueType);
	}
	
	
	public String getMoreInfo() {
		return mMoreInfo;
	}
	
	
	public String getName() {
		return mName;
	}
	
	
	public String getRegisterUrl() {
		return mRegisterUrl;
	}
	
	
	public String getSectionHeader() {
		return mSectionHeader;
	}
	
	
	@Override
	public SimpleSettingValue getSettingValue(EAccSetting tag) {
		SimpleSettingValue value = mAccSettings.get(tag);
		// The fallback reads only the generic template's own map, one level deep.
		if(value == null && mGenericTemplate != null) {
			value = mGenericTemplate.mAccSettings.get(tag);
		}
		if(value == null) {
			String message =  "Account setting default value not defined for: " + tag.getName();
			Log.e("AccountTemplate", message);
			throw new RuntimeException(message);
		}
		return value;
	}
	
	
	public String getShortNote() {
		return mShortNote;
	}
	
	
	@Override
	public String getStr(EAccSetting tag) {
		return get(tag, new Type[]{String.class});
	}
	
	
	public EAccTemplateType getTemplateType() {
		return get(EAccSetting.TemplateType, new Type[]{EAccTemplateType.class});
	}
	
	
	public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForAdd() {
		HashMap<IGuiKey, EGuiVisibility> result = null;	
		// Returns null, not an empty map, when no key map was set, so callers must check for null.
		if(mGuiKeyMap == null) {
			result = null;
			Log.e("AccountTemplate", "getVisibilitiesForAdd - GUI key map not initialized!");
		} else {
			result = new HashMap<IGuiKey, EGuiVisibility>();
			// Generic entries go in first and own entries are put after them, so a local
			// visibility overrides the inherited one for the same key. The generic's result is
			// iterated without a null check, so initGuiKeyMap must have given it a key map.
			if(mGenericTemplate != null) {
				HashMap<IGuiKey, EGuiVisibility> genericVisibs =  mGenericTemplate.getVisibilitiesForAdd();
				Iterator<Entry<IGuiKey, EGuiVisibility>> iter =  genericVisibs.entrySet().iterator();
				while(iter.hasNext()) {
					Entry<IGuiKey, EGuiVisibility> entry =  iter.next();
					result.put(entry.getKey(), entry.getValue());
				}
			}
			Iterator<Entry<String, EGuiVisibility>> iters =  mGuiVisibilitiesForAdd.entrySet().iterator();
			while(iters.hasNext()) {
				Entry<String, EGuiVisibility> entry = iters.next();
				// Each stored name is mapped back to its key object through the key map.
				result.put(mGuiKeyMap.getGuiKeyByName(entry.getKey()), entry.getValue());
			}
		}
		return result;
	}
	
	
	/**
	 * Same merge as getVisibilitiesForAdd, applied to the edit map.
	 */
	public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForEdit() {
		HashMap<IGuiKey, EGuiVisibility> result = null;	
		if(mGuiKeyMap == null) {
			result = null;
			Log.e("AccountTemplate", "getVisibilitiesForEdit - GUI key map not initialized!");
		} else {
			result = new HashMap<IGuiKey, EGuiVisibility>();
			if(mGenericTemplate != null) {
				HashMap<IGuiKey, EGuiVisibility> genericVisibs =  mGenericTemplate.getVisibilitiesForEdit();
				Iterator<Entry<IGuiKey, EGuiVisibility>> iter =  genericVisibs.entrySet().iterator();
				while(iter.hasNext()) {
					Entry<IGuiKey, EGuiVisibility> entry =  iter.next();
					result.put(entry.getKey(), entry.getValue());
				}
			}
			Iterator<Entry<String, EGuiVisibility>> iters =  mGuiVisibilitiesForEdit.entrySet().iterator();
			while(iters.hasNext()) {
				Entry<String, EGuiVisibility> entry = iters.next();
				result.put(mGuiKeyMap.getGuiKeyByName(entry.getKey()), entry.getValue());
			}
		}
		return result;
	}
	
	
	public EGuiVisibility getVisibilityForAdd(String guiKeyName) {
		EGuiVisibility result = null;
		// Uses containsKey rather than a null test, so a null stored locally is returned and does
		// not fall through to the generic template.
		if(mGuiVisibilitiesForAdd.containsKey(guiKeyName)) {
			result = mGuiVisibilitiesForAdd.get(guiKeyName);
		} else if(mGenericTemplate != null) {
			result = mGenericTemplate.getVisibilityForAdd(guiKeyName);
		} else {
			// With no local entry and no generic template, the result is null after logging.
			result = null;
			Log.e("AccountTemplate", "GUI visibility not defined for GUI key: " + guiKeyName);
		}
		return result;
	}
	
	
	/**
	 * Same lookup as getVisibilityForAdd over the edit map; the generic template resolves
	 * recursively through its own chain.
	 */
	public EGuiVisibility getVisibilityForEdit(String guiKeyName) {
		EGuiVisibility result = null;
		if(mGuiVisibilitiesForEdit.containsKey(guiKeyName)) {
			result = mGuiVisibilitiesForEdit.get(guiKeyName);
		} else if(mGenericTemplate != null) {
			result = mGenericTemplate.getVisibilityForEdit(guiKeyName);
		} else {
			result = null;
			Log.e("AccountTemplate", "GUI visibility not defined for GUI key: " + guiKeyName);
		}
		return result;
	}
	
	
	public void initGuiKeyMap(IGuiKeyMap map) {
		mGuiKeyMap = map;
		// The map is passed down only when the generic template has none, so a key map already set
		// on a shared generic template is kept.
		if(mGenericTemplate != null && mGenericTemplate.mGuiKeyMap == null) {
			mGenericTemplate.initGuiKeyMap(mGuiKeyMap);
		}
	}
	
	
	public boolean isSectionHeader() {
		// Depends only on the header text, not on the stored template type.
		return mSectionHeader != null;
	}
	
	
	/**
	 * Creates an own value from the tag's type on first use, then fills it from the parsed
	 * strings; no observer is notified.
	 */
	public void parse(EAccSetting tag, String[] value) {
		SimpleSettingValue setting = mAccSettings.get(tag);
		if(setting == null) {
			
			//instantiate new setting value
			setting = (SimpleSettingValue) tag.getType().getInstance();
			mAccSettings.put(tag, setting);
			
		}
		
		// Encrypted strings take only the first element through assign, so value needs at least
		// one element; other types deserialize the whole array.
		if(setting instanceof SettingEncryptedString) {
			setting.assign(value[0]);
		} else {
			setting.deserialize(value);
		}
	}
	
	
	/**
	 * Deserializes without the encrypted-string case that parse has, and notifies no observer.
	 */
	public void parseGlobal(ESetting tag, String[] value) {
		SettingValue setting = ownGlobalSetting(tag);
		
		setting.deserialize(value);
	}
	
	
	/**
	 * Boxes the int to Integer so that the Object overload handles it.
	 */
	public void set(EAccSetting tag, int value) {
		set(tag, (Integer)value);
	}
	
	
	/**
	 * Stores the given object itself, replacing any own value, without notifying the observer;
	 * later set calls for this tag assign into that same object.
	 */
	public void set(EAccSetting tag, SimpleSettingValue value) {
		mAccSettings.put(tag, value);
	}
	
	
	public void set(EAccSetting tag, Boolean value) {
		set(tag, (Object)value);
	}
	
	
	public <T extends Enum<?>> void set(EAccSetting tag, T value) {
		set(tag, (Object)value);
	}
	
	
	public void set(EAccSetting tag, String value) {
		set(tag, (Object)value);
	}
	
	
	public <K, V> void set(EAccSetting tag, Map<K, V> value) {
		set(tag, (Object)value);
	}
	
	
	public void setAccountType(EAccountType accountType) {
		set(EAccSetting.Type, accountType);
	}
	
	
	public void setAutoEnable(boolean autoEnable) {
		set(EAccSetting.Enabled, Boolean.valueOf(autoEnable));
	}
	
	
	/**
	 * getForcedSettings sees this change at its next call, because it rebuilds the index each
	 * time.
	 */
	public void setForceData(EAccSetting tag, ForceData forceData) {
		mAccSettingsForceData.put(tag, forceData);
		fireOnObjectChanged();
	}
	
	
	/**
	 * Only replaces the link; global values already copied from an earlier generic template stay.
	 */
	public void setGenericTemplate(AccTemplate template) {
		mGenericTemplate = template;
	}
	
	
	/**
	 * Stores the given object directly and replaces any entry, including one shared with the
	 * generic template, whose value stays unchanged. No observer is notified.
	 */
	public void setGlobal(ESetting tagOverride, SettingValue override) {
		mGlobalSettings.put(tagOverride, override);
	}
	
	
	public void setGlobal(ESetting tagOverride, Boolean override) {
		setGlobal(tagOverride, (Object)override);
	}
	
	
	public void setGlobal(ESetting tagOverride, String override) {
		setGlobal(tagOverride, (Object)override);
	}
	
	
	public void setIcon(BitmapDrawable icon) {
		// Unlike the URL setter, this notifies no observer.
		mIcon = icon;
	}
	
	
	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
		fireOnObjectChanged();
	}
	
	
	public void setMoreInfo(String moreInfo) {
		mMoreInfo = moreInfo;
		fireOnObjectChanged();
	}
	
	
	public void setName(String name) {
		mName = name;
		fireOnObjectChanged();
	}
	
	
	/**
	 * Package-private, so only this package can register the single observer, replacing any
	 * earlier one.
	 */
	void setObjectChangedObserver(IObjectChangedObserver observer) {
		mObjectChangedObserver = observer;
	}
	
	
	public void setRegisterUrl(String registerUrl) {
		mRegisterUrl = registerUrl;
		fireOnObjectChanged();
	}
	
	
	public void setShortNote(String shortNote) {
		mShortNote = shortNote;
		fireOnObjectChanged();
	}
	
	
	public void setTemplateType(EAccTemplateType templateType) {
		set(EAccSetting.TemplateType, templateType);
	}
	
	
	public void setVisibilitiesForAdd(Map<String, EGuiVisibility> visibilities) {
		mGuiVisibilitiesForAdd.clear();
		Iterator<Entry<String, EGuiVisibility>> iter =  visibilities.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, EGuiVisibility> entry =  iter.next();
			mGuiVisibilitiesForAdd.put(entry.getKey(), entry.getValue());
		}
	}
	
	
	public void setVisibilitiesForEdit(Map<String, EGuiVisibility> visibilities) {
		mGuiVisibilitiesForEdit.clear();
		Iterator<Entry<String, EGuiVisibility>> iter =  visibilities.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, EGuiVisibility> entry =  iter.next();
			mGuiVisibilitiesForEdit.put(entry.getKey(), entry.getValue());
		}
	}
	
	
	/**
	 * Applies the same visibility to both the add and the edit screen.
	 */
	public void setVisibility(IGuiKey guiKey, EGuiVisibility visibility) {
		setVisibility(guiKey, visibility, visibility);
	}
	
	
	public void setVisibility(IGuiKey guiKey, EGuiVisibility visibilityAdd, EGuiVisibility visibilityEdit) {
		// Keys are stored by name, so two key objects with the same name share one entry.
		mGuiVisibilitiesForAdd.put(guiKey.getName(), visibilityAdd);
		mGuiVisibilitiesForEdit.put(guiKey.getName(), visibilityEdit);
		fireOnObjectChanged();
	}
	
	
	public void setVisibilityForAdd(IGuiKey guiKey, EGuiVisibility visibility) {
		mGuiVisibilitiesForAdd.put(guiKey.getName(), visibility);
		fireOnObjectChanged();
	}
	
	
	public void setVisibilityForEdit(IGuiKey guiKey, EGuiVisibility visibility) {
		mGuiVisibilitiesForEdit.put(guiKey.getName(), visibility);
		fireOnObjectChanged();
	}

}
