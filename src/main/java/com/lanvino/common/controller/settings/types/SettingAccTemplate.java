/*
 * Holds an account template as one setting value: five text fields, per-template account settings,
 * global setting overrides and two maps of GUI visibilities. serialize packs all of it into a
 * single string of name:value elements joined by "|", with prefixes _AS_, _GS_, _VA_ and _VE_
 * marking map entries. deserialize resets the object and parses that string back. assign and
 * convert move the data to and from AccTemplate objects.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class SettingAccTemplate extends SimpleSettingValue {

	private String mName;
	private String mIconUrl;
	private String mRegisterUrl;
	private String mMoreInfo;
	private String mShortNote;
	
	/**
	 * EnumMap keeps keys in enum declaration order, so serialize emits these entries in a fixed
	 * order.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings;
	private EnumMap<ESetting, SettingValue> mGlobalSettings;
	
	/**
	 * Keys are GUI element names. HashMap iteration order is unspecified, so the _VA_ and _VE_
	 * elements may come out in any order.
	 */
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForAdd;
	private HashMap<String, EGuiVisibility> mGuiVisibilitiesForEdit;
	
	public SettingAccTemplate(SettingType type) {
		super(type);
		initialize();
	}


	// - Methods
	
	private void initialize() {
		mName = "";
		mIconUrl = "";
		mRegisterUrl = "";
		mMoreInfo = "";
		mShortNote = "";
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
		mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
		mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
	}
	
	/**
	 * Each name:value pair is passed through SettingsStringEncoder.encodeSeparator with "|" and
	 * "%%" before it is joined. deserialize applies decodeSeparator with the same arguments after
	 * splitting.
	 */
	private void serializeElement(StringBuilder sb, String name, String value) {
		// Append separator if we already have data...
		if(sb.length() > 0) {
			sb.append("|");
		}
		// Append data
		sb.append(SettingsStringEncoder.encodeSeparator((name + ":" + value), "|", "%%"));
	}
	
	/**
	 * Hands this object's maps and setting values to the template without cloning them here.
	 */
	private void setValuesToAccTemplate(AccTemplate template) {
		template.setName(mName);
		template.setIconUrl(mIconUrl);
		template.setRegisterUrl(mRegisterUrl);
		template.setMoreInfo(mMoreInfo);
		template.setShortNote(mShortNote);
		for(Map.Entry<EAccSetting, SimpleSettingValue> setting : mAccSettings.entrySet()) {
			template.set(setting.getKey(), setting.getValue());
		}
		for(Map.Entry<ESetting, SettingValue> setting : mGlobalSettings.entrySet()) {
			template.setGlobal(setting.getKey(), setting.getValue());
		}
		template.setVisibilitiesForAdd(mGuiVisibilitiesForAdd);
		template.setVisibilitiesForEdit(mGuiVisibilitiesForEdit);
	}
	
	/**
	 * Splits on the literal separator and keeps empty pieces, trailing ones included. For example,
	 * "a|b|" gives "a", "b" and "": after "b" the start index lands at the end of the string, and
	 * the final substring is empty.
	 */
	private String[] splitOnSeparator(String string, String sep) {
		ArrayList<String> ret = new ArrayList<String>();
		
		int start = 0, sepIndex = 0;
		while(-1 != (sepIndex = string.indexOf(sep, start))) {
			ret.add(string.substring(start, sepIndex));
			start = sepIndex + sep.length();
		}
		ret.add(string.substring(start, string.length()));
		
		return ret.toArray(new String[ret.size()]);
	}
	
	// - Override SettingValue implementation
	
	@Override
	public void assign(Object value) throws IllegalArgumentException {
		// Check for null -- will reset the template
		if(value == null) {
			// A null argument restores the empty strings and empty maps of a new instance.
			initialize();
		}
		else if(value instanceof AccTemplate) {
			AccTemplate at = (AccTemplate)value;
			mName = at.getName();
			mIconUrl = at.getIconUrl();
			mRegisterUrl = at.getRegisterUrl();
			mMoreInfo = at.getMoreInfo();
			mShortNote = at.getShortNote();
			mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
			for(EAccSetting accSetting : at.getAccSettings()) {
				// Account setting values are cloned, so later changes to the template's values do
				// not reach this object.
				mAccSettings.put(accSetting, (SimpleSettingValue)at.getSettingValue(accSetting).clone());
			}
			mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
			for(ESetting glbSetting : at.getGlobalOverrides()) {
				// Global values are stored as returned by the template, without a clone here.
				mGlobalSettings.put(glbSetting, at.getGlobalSettingValue(glbSetting));
			}
			mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
			for(String key : at.getGuiKeysForAdd()) {
				mGuiVisibilitiesForAdd.put(key, at.getVisibilityForAdd(key));
			}
			mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
			for(String key : at.getGuiKeysForEdit()) {
				mGuiVisibilitiesForEdit.put(key, at.getVisibilityForEdit(key));
			}
		}
		else {
			// Any other type is rejected after logging.
			final String errorMsg = "Can not assign " + value.getClass().getName() +
					" to the " + getClass().getName() + ".";
			Log.e("SettingAccTemplate", errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
	}

	@Override
	public SettingValue clone() {
		// The constructor already creates empty maps, which are then filled. Setting values are
		// cloned one by one. The visibility maps take a HashMap.clone, which is shallow, but their
		// values are enum constants.
		SettingAccTemplate ret = new SettingAccTemplate(mType);
		ret.mName = mName;
		ret.mIconUrl = mIconUrl;
		ret.mRegisterUrl = mRegisterUrl;
		ret.mMoreInfo = mMoreInfo;
		ret.mShortNote = mShortNote;
		for(Map.Entry<EAccSetting, SimpleSettingValue> accSetting : mAccSettings.entrySet()) {
			ret.mAccSettings.put(
					accSetting.getKey(), (SimpleSettingValue)accSetting.getValue().clone());
		}
		for(Map.Entry<ESetting, SettingValue> glbSetting : mGlobalSettings.entrySet()) {
			ret.mGlobalSettings.put(
					glbSetting.getKey(), glbSetting.getValue().clone());
		}
		ret.mGuiVisibilitiesForAdd = (HashMap<String, EGuiVisibility>)mGuiVisibilitiesForAdd.clone();
		ret.mGuiVisibilitiesForEdit = (HashMap<String, EGuiVisibility>)mGuiVisibilitiesForEdit.clone();
		return ret;
	}

	/**
	 * Converts to an AccTemplate: fills the passed one, or creates a new one when no value
	 * or an AccTemplate-compatible type is given.
	 */
	@Override
	public Object convert(Object oValue, Type ... types) {
		Object ret = null;
		// With no value and no target type, a new AccTemplate is returned.
		if(oValue == null && (types == null || types.length == 0)) {
			AccTemplate templ = new AccTemplate();
			setValuesToAccTemplate(templ);
			ret = templ;
		}
		else if(oValue != null && oValue instanceof AccTemplate) {
			AccTemplate templ = (AccTemplate)oValue;
			setValuesToAccTemplate(templ);
			ret = templ;
		}
		else if(AccTemplate.class.isAssignableFrom((Class<?>)types[0])) {
			AccTemplate templ = new AccTemplate();
			setValuesToAccTemplate(templ);
			ret = templ;
		}
		else {
			final String errorMsg = "Can not convert " + this.getClass().getName() + " to "
					+ ((Class<?>)types[0]).getName() + ".";
			Log.e("SettingAccTemplate", errorMsg);
			throw new RuntimeException(errorMsg);	
		}
		return ret;
	}

	@Override
	public void deserialize(String[] value) {
		// Check for null or empty
		if(value == null || value.length == 0) {
			final String errorMsg = "deserialize(String[] value) - Value can not be null or empty.";
			Log.e("SettingAccTemplate", errorMsg);
			throw new IllegalArgumentException("Value can not be null or empty");
		}
		// Check to see if its null
		else if(value[0].equals("_null_")) {
			initialize();
		}
		// Parse out
		else {
			int i = 0;
			// Only value[0] is parsed. For example, "Name:A|_VA_x:HIDDEN" splits into two elements
			// before decoding.
			String[] split = splitOnSeparator(value[0], "|");
			String elementValue, elementName;
			
			// Reset before parsing
			initialize();
			
			for(i = 0; i < split.length; i++) {
				elementValue = SettingsStringEncoder.decodeSeparator(split[i], "|", "%%");
				// The split happens at the first colon, so values may contain colons. An element
				// with no colon makes substring(0, -1) throw.
				int index = elementValue.indexOf(":");
				elementName = elementValue.substring(0, index);
				elementValue = elementValue.substring(index + 1);
				// Elements with an empty name are skipped, and any name not matched below is
				// silently ignored.
				if(!TextUtils.isEmpty(elementName)) {
					if("Name".equals(elementName)) {
						mName = elementValue;
					}
					else if("IconUrl".equals(elementName)) {
						mIconUrl = elementValue;
					}
					else if("RegisterUrl".equals(elementName)) {
						mRegisterUrl = elementValue;
					}
					else if("MoreInfo".equals(elementName)) {
						mMoreInfo = elementValue;
					}
					else if("ShortNote".equals(elementName)) {
						mShortNote = elementValue;
					}
					// AccSettings
					else if(elementName.startsWith("_AS_")) {
						// The four-character prefix is stripped and the rest must be an
						// EAccSetting constant name, or valueOf throws IllegalArgumentException.
						EAccSetting accSetting = EAccSetting.valueOf(elementName.substring(4));
						SimpleSettingValue dt = (SimpleSettingValue)accSetting.getType().getInstance();
						dt.deserializeSimple(elementValue);
						mAccSettings.put(accSetting, dt);
					}
					// GlobalSettings
					else if(elementName.startsWith("_GS_")) {
						ESetting globalSetting = ESetting.valueOf(elementName.substring(4));
						// A global setting gets only one line back, matching serialize, which
						// writes only serialize()[0].
						SettingValue dt = globalSetting.getType().getInstance();
						dt.deserialize(new String[]{elementValue});
						mGlobalSettings.put(globalSetting, dt);
					}
					// Visibilities for adds
					else if(elementName.startsWith("_VA_")) {
						String name = elementName.substring(4);
						// Visibility text is matched with valueOfIgnoreCase, so the case written
						// by name() need not be kept.
						EGuiVisibility vis = EGuiVisibility.valueOfIgnoreCase(elementValue);
						mGuiVisibilitiesForAdd.put(name, vis);
					}
					// Visibilities for edits
					else if(elementName.startsWith("_VE_")) {
						String name = elementName.substring(4);
						EGuiVisibility vis = EGuiVisibility.valueOfIgnoreCase(elementValue);
						mGuiVisibilitiesForEdit.put(name, vis);
					}
				}
			}
			// Any extra lines have already been ignored; this only logs a warning.
			if(value.length > 1) {
				Log.w("SettingAccTemplate", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
			}
		}
	}

	@Override
	public void deserializeSimple(String value) {
		deserialize(new String[]{value});
	}

	@Override
	public boolean equals(SettingValue other) {
		boolean ret = false;
		if(other instanceof SettingAccTemplate) {
			SettingAccTemplate oat = (SettingAccTemplate)other;
			// Text fields use TextUtils.equals, which treats two nulls as equal. The maps are
			// compared with their own equals.
			ret = mType.equals(oat.getType()) &&
				TextUtils.equals(mName, oat.mName) &&
				TextUtils.equals(mIconUrl, oat.mIconUrl) &&
				TextUtils.equals(mRegisterUrl, oat.mRegisterUrl) &&
				TextUtils.equals(mMoreInfo, oat.mMoreInfo) &&
				TextUtils.equals(mShortNote, oat.mShortNote) &&
				mAccSettings.equals(oat.mAccSettings) &&
				mGlobalSettings.equals(oat.mGlobalSettings) &&
				mGuiVisibilitiesForAdd.equals(oat.mGuiVisibilitiesForAdd) &&
				mGuiVisibilitiesForEdit.equals(oat.mGuiVisibilitiesForEdit);
		}
		return ret;
	}

	@Override
	public String[] serialize() {
		StringBuilder sb = new StringBuilder();
		serializeElement(sb, "Name", mName);
		serializeElement(sb, "IconUrl", mIconUrl);
		serializeElement(sb, "RegisterUrl", mRegisterUrl);
		serializeElement(sb, "MoreInfo", mMoreInfo);
		serializeElement(sb, "ShortNote", mShortNote);
		// The five fixed fields always come first, followed by account settings, global settings,
		// add visibilities and edit visibilities, in the prefix order that deserialize recognises.
		for(Map.Entry<EAccSetting, SimpleSettingValue> accSetting : mAccSettings.entrySet()) {
			serializeElement(sb, "_AS_" + accSetting.getKey().getName(), accSetting.getValue().serializeSimple());
		}
		for(Map.Entry<ESetting, SettingValue> gloSetting : mGlobalSettings.entrySet()) {
			serializeElement(sb, "_GS_" + gloSetting.getKey().getName(), gloSetting.getValue().serialize()[0]);
		}
		for(Map.Entry<String, EGuiVisibility> visa : mGuiVisibilitiesForAdd.entrySet()) {
			serializeElement(sb, "_VA_" + visa.getKey(), visa.getValue().name());
		}
		for(Map.Entry<String, EGuiVisibility> vise : mGuiVisibilitiesForEdit.entrySet()) {
			serializeElement(sb, "_VE_" + vise.getKey(), vise.getValue().name());
		}
		// The whole template is one string, so serializeSimple simply returns element 0.
		return new String[]{sb.toString()};
	}

	@Override
	public String serializeSimple() {
		return serialize()[0];
	}
}
