/*
 * Builds a Branding object from a branding XML document as a SAX content handler. startElement
 * sets a boolean flag for the section being entered and endElement clears it, so processSetting
 * and processVisibility route each setting, feature or visibility by its enclosing section: the
 * Branding itself, the current account template, or that template's global overrides. A setting's
 * value comes from its value attribute, its text, or the list_item children of a nested list, and
 * text and list values are only processed when the element closes. Before storing, enum-like
 * values are normalized to enum constant names, and dial plans and codec priorities are
 * reserialized. An invalid name or value is logged with the parser's line and column and rethrown
 * as a RuntimeException, which ends the parse.
 */
package com.lanvino.common.controller.settings.branding;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingKeyValuePair;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BrandingXmlHandler  extends DefaultHandler {

	// GUI Key string -> GUI key map
	private IGuiKeyMap mGuiKeyMap = null;
	
	// branding parsed from XML file using this handler
	private Branding mBranding = null;
	
	// we can disable settings and/or visibility parsing as per caller's request
	private boolean mParseSettings = true;
	/**
	 * When false, visibility elements are ignored entirely, including the GUI key lookup.
	 */
	private boolean mParseVisibilities = true;
	
	// XML parsing state
	private boolean mParsingGlobalSettings = false;
	/**
	 * Section flags: each is set by its matching *_list start tag and cleared by the end tag, and
	 * a setting found outside every settings section is dropped by processSetting.
	 */
	private boolean mParsingGlobalVisibilities = false;
	private boolean mParsingApplicationFeatures = false;
	/**
	 * True between account_template tags; the acc_type, icon, auto_enable, register_url, more_info
	 * and short_note elements only take effect while it is set.
	 */
	private boolean mParsingAccountTemplate = false;
	private boolean mParsingAccountSettings = false;
	private boolean mParsingGlobalSettingsOverrides = false;
	private boolean mParsingAccountVisibilities = false;
	/**
	 * True inside a list element; while set, the setting is finished at the end of the list rather
	 * than at the end of the setting, and dial plan preprocessing takes its list branch.
	 */
	private boolean mParsingList = false;
	/**
	 * True after a setting or feature start tag without a value attribute, until its end tag or a
	 * nested list; while set, characters collects text into mValue.
	 */
	private boolean mParsingSettingValue = false;
	/**
	 * True inside a list_item without a value attribute; its text is collected into mValue and
	 * added to mListValue when the item closes.
	 */
	private boolean mParsingListItemValue = false;

	// current setting name and value
	private Branding.EForceType mSettingForceType;
	/**
	 * Null when the element has no force_ver attribute.
	 */
	private Integer mSettingForceVersion;
	/**
	 * Name kept from the start tag for settings whose value only arrives later, as text or as a
	 * list.
	 */
	private String mSettingName;
	/**
	 * Recreated at each setting or list item start, so text from an earlier element never carries
	 * over.
	 */
	private StringBuilder mValue;
	
	// used for list item setting parsing
	private ArrayList<String> mListValue;
	
	// current account template
	private AccTemplate mCurrentAccountTemplate = null;
	
	// XML location tracker
	private Locator mLocator;
	
	// attributes other than 'name' and 'value'
	private Map<String,String> mOtherAttributes;
	
	/***********************************************************************************
	 * Construction
	 ***********************************************************************************/
	
	public BrandingXmlHandler() {
		// No preset Branding, so one is created at the branding element; settings are parsed and
		// visibilities skipped, which is why no GUI key map is needed.
		this(null, true, false, null);
	}
	
	/**
	 * When parseVisibilities is true, guiKeyMap must be non-null, because every <visibility>
	 * element is looked up in it.
	 */
	public BrandingXmlHandler(Branding branding, boolean parseSettings, boolean parseVisibilities, IGuiKeyMap guiKeyMap) {
		mListValue = new ArrayList<String>();
		mParseSettings = parseSettings;
		mParseVisibilities = parseVisibilities;
		mGuiKeyMap = guiKeyMap;
		mBranding = branding;
	}
	
	/***********************************************************************************
	 * Private helper methods
	 ***********************************************************************************/
	
	private void logError(String error) {
		// Reads the Locator stored by setDocumentLocator, so the reported line and column are
		// those of the SAX event being handled.
		Log.e("BrandingXmlHandler", error + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >");
	}
	
	/**
	 * Normalizes an account setting's raw value before AccTemplate.parse: enum settings get the
	 * constant name of a case-insensitively matched value, and dial plans are rewritten into a
	 * serialized array of key-value pairs. Other settings pass through unchanged. Any exception is
	 * logged and rethrown, so an unknown enum value ends the parse.
	 */
	private String[] preProcessSettingValue(EAccSetting setting, String[] value, Map<String,String> otherAttributes) {
		try {
			// These settings carry a single value, so only the first element is normalized.
			if(setting == EAccSetting.SipTransport) {
				value[0] = ESipTransportType.valueOfIgnoreCase(value[0]).name(); 
			}
			else if(setting == EAccSetting.EncryptAudio) {
				value[0] = EEncryptAudio.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == EAccSetting.DtmfType) {
				value[0] = EDtmfType.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == EAccSetting.CallDisposition) {
				value[0] = ECallDispositionMode.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == EAccSetting.DialPlan1 || setting == EAccSetting.DialPlan2 || setting == EAccSetting.DialPlan3 || setting == EAccSetting.DialPlan4 || setting == EAccSetting.DialPlan5 || setting == EAccSetting.DialPlan6 || setting == EAccSetting.DialPlan7 || setting == EAccSetting.DialPlan8 ||
					setting == EAccSetting.CdDialPlan1 || setting == EAccSetting.CdDialPlan2 || setting == EAccSetting.CdDialPlan3 || setting == EAccSetting.CdDialPlan4 || setting == EAccSetting.CdDialPlan5 || setting == EAccSetting.CdDialPlan6 || setting == EAccSetting.CdDialPlan7 || setting == EAccSetting.CdDialPlan8) {
				
				// dial plan has 2 versions: default (single <setting> tag with dial plan attributes)
				// and custom (<list_item> entries)
				// branding dial plan - single <setting> tag 
				if(!mParsingList && value[0].equals("")) {
					// Default form: outside a list with empty text, the dial plan comes from the
					// match, remove, add and numberToTest attributes of the setting tag, and a
					// missing attribute becomes an empty string so all four keys are present.
					Map<EDialPlanElem,String> dial_plan = new EnumMap<EDialPlanElem,String>(EDialPlanElem.class);
					String match = otherAttributes.get("match");
					String remove = otherAttributes.get("remove");
					String add = otherAttributes.get("add");
					String test = otherAttributes.get("numberToTest");
					
					dial_plan.put(EDialPlanElem.Match, (match == null) ? "" : match);
					dial_plan.put(EDialPlanElem.Remove, (remove == null) ? "" : remove);
					dial_plan.put(EDialPlanElem.Add, (add == null) ? "" : add);
					dial_plan.put(EDialPlanElem.NumberToTest, (test == null) ? "" : test);
					
					// transform XML value to account settings data
					SettingArray<Map<EDialPlanElem,String>> dpa = 
							new SettingArray<Map<EDialPlanElem,String>>(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class),SettingType.String())));
					// The attribute map is assigned to an array-of-key-value setting, and value is
					// replaced by that setting's serialized form.
					dpa.assign(dial_plan);
					value = dpa.serialize();
				}
				// custom dial plan - multiple <list_item> tags
				else {
					// Custom form: the list items are deserialized into plain strings first so
					// each key:value entry can be normalized on its own.
					SettingArray<String[]> sa = new SettingArray<String[]>(SettingType.Array(SettingType.String()));
					sa.deserialize(value);
					String[] da = sa.convert(null, String[].class );
					String[] possible_names = {"match", "remove", "add", "numberToTest"};
					for(int i = 0; i < da.length; i++) {
						// fill in empty parameters with an empty value
						if(da[i] == null || da[i].equals("")) {
							// An empty entry is filled by position, e.g. an empty third item
							// becomes "add:" with an empty value.
							da[i] = possible_names[i] + ":";
						}
						
						// take care of enum elements
						SettingKeyValuePair<String,String> kvp_tmp = new SettingKeyValuePair<String,String>(SettingType.KeyValuePair(SettingType.String(),SettingType.String()));
						kvp_tmp.deserializeSimple(da[i]);
						SettingString ss_tmp = (SettingString) kvp_tmp.getKey();
						// The key is looked up with EDialPlanElem.valueOfIgnoreCase and replaced
						// by the constant's name; an unknown key throws and is reported as an
						// invalid value.
						ss_tmp.setValue(EDialPlanElem.valueOfIgnoreCase(ss_tmp.getValue()).name());
						da[i] = kvp_tmp.serializeSimple();
					}
					// The normalized strings replace the array contents, and value becomes its
					// serialized form.
					sa.assign(da);
					value = sa.serialize();
				}
			}
		} catch(Exception e) {
			// Any exception from the branches above, including an unknown enum name, becomes one
			// logged RuntimeException naming the setting.
			String error = "Invalid value \"" + Arrays.toString(value) + "\" for setting \"" + setting.getName() + "\".";
			logError(error);
			throw new RuntimeException(error);
		}
		return value;
	}
	
	/**
	 * Global counterpart of the account version: normalizes enum settings to constant names,
	 * rewrites codec priority keys to codec constant names and prefixes each custom GUI view with
	 * its name; other settings pass through unchanged.
	 */
	private String[] preProcessSettingValue(ESetting setting, String[] value, Map<String,String> otherAttributes) {
		try {
			if(setting == ESetting.CallIntercept) {
				value[0] = EInterceptType.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.NetworkTravStrategy) {
				value[0] = ETravStrategy.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.AutoRecordCalls) {
				value[0] = ECallRecordingType.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.RingbackTone) {
				value[0] = ERingbackToneType.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.VideoQualityLevel) {
				value[0] = EVideoQualityLevel.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.VideoRenderingMode) {
				value[0] = EVideoRenderingMode.valueOfIgnoreCase(value[0]).name();
			}
			else if(setting == ESetting.CodecPrioritiesCell || setting == ESetting.CodecPrioritiesWifi) {
				// transform branding value to global settings data
				SettingArray<Map<String,Integer>> sa = new SettingArray<Map<String,Integer>>(
				SettingType.Array( SettingType.KeyValuePair(SettingType.String(), SettingType.Integer())));
				// The value is an array of codec:priority pairs, converted to a map so each codec
				// key can be normalized.
				sa.deserialize(value);
				Map<String, Integer> tm = sa.convert(null, Map.class, String.class, Integer.class );
				
				// A new map is filled instead of changing tm while iterating it; if two keys
				// normalize to the same codec, the later put replaces the earlier entry.
				Map<String,Integer> new_tm = new HashMap<String,Integer>();
				for (Map.Entry<String, Integer> entry : tm.entrySet()) {
					// get the internal value of the codec name
					String new_key =  ECodecType.valueOfIgnoreCase(entry.getKey()).name();
					new_tm.put(new_key, entry.getValue());
				}
				
				// transform global data back to serialized format
				sa.assign(new_tm);
				value = sa.serialize();
			}
			else if(setting == ESetting.CustomGuiViews) {
				
				// preprocess custom GUI views
				for(int i = 0; i < value.length; i++) {
					// Every element is trimmed, even one that is not a view definition.
					String val = value[i].trim();
					
					// prefix the value with the custom GUI view name
					if(val.startsWith("<gui_custom_view")) {
						// Adding 6 skips the six characters of name=" so the substring is just the
						// attribute value; e.g. <gui_custom_view name="Help" ...> becomes
						// Help:<gui_custom_view name="Help" ...>.
						int name_start = val.indexOf( "name=\"" ) + 6;
						int name_end = val.indexOf( "\"", name_start );
						String name = val.substring(name_start,name_end);
						val = name + ":" + val;
					}				
					
					value[i] = val;
				}
			}
			else if(setting == ESetting.LdapSearchScope) {
				value[0] = ELdapSearchScope.valueOfIgnoreCase(value[0]).name();
			}
			
		} catch(Exception e) {
			String error = "Invalid value \"" + Arrays.toString(value) + "\" for setting \"" + setting.getName() + "\".";
			logError(error);
			throw new RuntimeException(error);
		}
		return value;
	}
	
	/**
	 * Resolves setting_name to an enum constant for the current section and stores the
	 * preprocessed value: global and application feature settings go into mBranding, account
	 * settings and global overrides into mCurrentAccountTemplate. Force data is recorded only for
	 * a force type other than Never, and only in the first two sections. Unknown names and parse
	 * failures are logged and rethrown.
	 */
	private void processSetting(String setting_name, String[] value, Branding.EForceType force_type, Integer force_ver, Map<String,String> other_attributes) {
		
		if(mParseSettings) {
			// Names are trimmed because enum valueOf needs an exact, case-sensitive match, unlike
			// the value normalization.
			setting_name = setting_name.trim();
			// Application features use the same setting enum and storage as global settings; only
			// the section tag differs.
			if(mParsingGlobalSettings || mParsingApplicationFeatures) {
				ESetting gs_tmp = null;
				try {
					gs_tmp = ESetting.valueOf(setting_name);
				} catch (Exception e) {	
					String error = "Unknown global setting: " + setting_name;
					logError(error);
					throw new RuntimeException(error);
				}
				
				String[] branding_value = preProcessSettingValue(gs_tmp, value, other_attributes);
				
				try {
					mBranding.parse(gs_tmp, branding_value);
				} catch (Exception e) {
					String error = "Error while parsing global setting " + gs_tmp.getName() + ": " + e;
					logError(error);
					throw new RuntimeException(error);
				}
				if(force_type != Branding.EForceType.Never) {
					Branding.ForceData force_data = new Branding.ForceData(force_type, force_ver);
					mBranding.setForceData(gs_tmp, force_data);
				}
			}		
			else if(mParsingAccountSettings) {
				EAccSetting acc_setting_tmp = null;
				try {
					acc_setting_tmp = EAccSetting.valueOf(setting_name);
				} catch (Exception e) {	
					String error = "Unknown account setting: " + setting_name;
					logError(error);
					throw new RuntimeException(error);
				}
				
				String[] branding_value = preProcessSettingValue(acc_setting_tmp, value, other_attributes);
				
				try {
					mCurrentAccountTemplate.parse(acc_setting_tmp, branding_value);
				} catch (Exception e) {
					String error = "Error while parsing account setting " + acc_setting_tmp.getName() + ": " + e;
					logError(error);
					throw new RuntimeException(error);
				}
				if(force_type != Branding.EForceType.Never) {
					Branding.ForceData force_data = new Branding.ForceData(force_type, force_ver);
					mCurrentAccountTemplate.setForceData(acc_setting_tmp, force_data);
				}
				// some extra work for Nickname setting
				if(acc_setting_tmp == EAccSetting.Nickname) {
					// A Nickname value is also stored as AccountName, so both settings receive the
					// same value.
					mCurrentAccountTemplate.parse(EAccSetting.AccountName, branding_value);
				}
			}
			else if(mParsingGlobalSettingsOverrides) {
				ESetting gso_tmp = null;
				try {
					gso_tmp = ESetting.valueOf(setting_name);
				} catch (Exception e) {	
					String error = "Unknown global setting: " + setting_name;
					logError(error);
					throw new RuntimeException(error);
				}
				
				String[] branding_value = preProcessSettingValue(gso_tmp, value, other_attributes);
				
				try {
					// Overrides are stored on the template through parseGlobal, and no force data
					// is kept for them.
					mCurrentAccountTemplate.parseGlobal(gso_tmp, branding_value);
				} catch (Exception e) {
					String error = "Error while parsing global setting override " + gso_tmp.getName() + ": " + e;
					logError(error);
					throw new RuntimeException(error);
				}
			}
		}
	}
	
	/**
	 * Looks up the GUI key by its trimmed name and stores a visibility either globally or on the
	 * current account template. Global entries take one value; account entries use value for both
	 * add and edit modes, or separate add and edit values when value is missing or empty. Unknown
	 * keys or visibility names are logged and rethrown.
	 */
	private void processVisibility(String guikey_name, String value_name, String add, String edit) {
		if(mParseVisibilities) {
			
			// The key is checked before the section, so an unknown key fails even outside both
			// visibility lists.
			IGuiKey guiKey = mGuiKeyMap.getGuiKeyByName(guikey_name.trim());
			
			if(guiKey == null) {
				String error = "Unknown GUI key: " + guikey_name;
				logError(error);
				throw new RuntimeException(error);
			}
			
			if(mParsingGlobalVisibilities) {
				// just a sanity test. Can have only one attribute: value = {visible, invisible, readonly}
				EGuiVisibility guiVisibility = null;
				try {
					guiVisibility = EGuiVisibility.valueOfIgnoreCase(value_name.trim());
				} catch (Exception e) {
					String error = "Unknown GUI visibility: " + value_name + " ( GUI key: " + guikey_name + " )"; 
					logError(error);
					throw new RuntimeException(error);
				}
				mBranding.setGuiVisibility(guiKey, guiVisibility);
			}	
			else if(mParsingAccountVisibilities) {
				
				// Without a value, add and edit must both be given; a missing one throws on trim
				// inside the try and is reported as an unknown visibility.
				if(value_name == null || value_name.equals("")) {
					// A value was not specified so there must be an "add" and "edit" value that we should use instead
					EGuiVisibility addVisibility = null;
					try {
						addVisibility = EGuiVisibility.valueOfIgnoreCase(add.trim());
					} catch (Exception e) {
						String error = "Unknown GUI visibility: " + add + " ( GUI key: " + guikey_name + " )"; 
						logError(error);
						throw new RuntimeException(error);
					}
					EGuiVisibility editVisibility = null;
					try {
						editVisibility = EGuiVisibility.valueOfIgnoreCase(edit.trim());
					} catch (Exception e) {
						String error = "Unknown GUI visibility: " + edit + " ( GUI key: " + guikey_name + " )"; 
						logError(error);
						throw new RuntimeException(error);
					}
					mCurrentAccountTemplate.setVisibility(guiKey, addVisibility, editVisibility);
				} else {
					// There was only one value specified so setup both add and edit visibility to the same thing
					EGuiVisibility guiVisibility = null;
					try {
						guiVisibility = EGuiVisibility.valueOfIgnoreCase(value_name.trim());
					} catch (Exception e) {
						String error = "Unknown GUI visibility: " + value_name + " ( GUI key: " + guikey_name + " )"; 
						logError(error);
						throw new RuntimeException(error);
					}
					mCurrentAccountTemplate.setVisibility(guiKey, guiVisibility, guiVisibility);
				}
			}
		}
	}
	
	/***********************************************************************************
	 * Overrides
	 ***********************************************************************************/
	
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so the chunks are appended to mValue
		// rather than assigned.
		if(mParsingSettingValue || mParsingListItemValue) {
			// collect the raw text; it is trimmed once the element ends
			mValue.append(new String(ch, start, length));
		}
	}
	
	/**
	 * Clears the flag of a closing section, or completes a pending value: a list at its end tag, a
	 * text list item at its end tag, or a text value at the end of a setting or feature.
	 */
	public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException {
	
		if(localName.equalsIgnoreCase("global_settings_list")) { 
			mParsingGlobalSettings = false;
		}
		else if(localName.equalsIgnoreCase("global_visibilities_list")) {
			mParsingGlobalVisibilities = false;
		}
		else if(localName.equalsIgnoreCase("application_features_list")) {		
			mParsingApplicationFeatures = false;
		}
		else if(localName.equalsIgnoreCase("account_template")) { 
			mParsingAccountTemplate = false;
			
			// add the template to the list - only if entry hasn't already been added
			if(mBranding.getAccountTemplateByName(mCurrentAccountTemplate.getName()) == null) {
				// A template reused from an earlier element of the same name is already in
				// mBranding, so only new ones are added and template names stay unique.
				mBranding.addAccountTemplate(mCurrentAccountTemplate);
			}
		}
		else if(localName.equalsIgnoreCase("account_settings_list")) {
			mParsingAccountSettings = false;
		}
		else if(localName.equalsIgnoreCase("global_settings_overrides_list")) {
			mParsingGlobalSettingsOverrides = false;
		}
		else if(localName.equalsIgnoreCase("account_visibilities_list")) {
			mParsingAccountVisibilities = false;
		}
		else if(localName.equalsIgnoreCase("list")) {
			if(mParsingList) {
				// processSetting runs before mParsingList is cleared, because dial plan
				// preprocessing reads that flag to choose its list branch.
				processSetting(mSettingName, mListValue.toArray(new String[mListValue.size()]), mSettingForceType, mSettingForceVersion, mOtherAttributes);
				mParsingList = false;
			}
		}
		else if(localName.equalsIgnoreCase("list_item")) {
			if(mParsingListItemValue) {
				// Each text item is trimmed, and items keep document order.
				mListValue.add(mValue.toString().trim());
				mParsingListItemValue = false;
			}
		}
		else if(localName.equalsIgnoreCase("setting") || localName.equalsIgnoreCase("feature")) {
			// only if we are not parsing a <list>
			if(mParsingSettingValue) {
				// Reached only when the value was text: a setting with a value attribute was
				// processed at its start tag, and one with a list had this flag cleared by the
				// list.
				String[] value = new String[1];
				value[0] = mValue.toString().trim();
				processSetting(mSettingName, value, mSettingForceType, mSettingForceVersion, mOtherAttributes);
				mParsingSettingValue = false;
			}
		}
		
	}

	/**
	 * SAX parsers that report locations call this before the document events; logError reads the
	 * stored locator.
	 */
	public void setDocumentLocator(Locator locator) {
		mLocator = locator;
	}
	
	/**
	 * Sets section flags, starts or reuses account templates and captures setting attributes;
	 * settings with a value attribute and all visibilities are processed at once, while text and
	 * list values wait for endElement.
	 */
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws SAXException {		
		if(localName.equalsIgnoreCase("branding")) {
			// Branding may be given through the object's constructor. 
			// Otherwise, we are initializing it here
			if(mBranding == null) {
				// Only created when no Branding was passed to the constructor, so a supplied
				// Branding is filled in place.
				mBranding = new Branding();
			}
		}
		else if(localName.equalsIgnoreCase("global_settings_list")) { 
			mParsingGlobalSettings = true;
		}
		else if(localName.equalsIgnoreCase("global_visibilities_list")) {
			mParsingGlobalVisibilities = true;
		}
		else if(localName.equalsIgnoreCase("application_features_list")) {		
			mParsingApplicationFeatures = true;
		}
		else if(localName.equalsIgnoreCase("account_template")) { 
			// The type and name attributes are required: a missing one throws on trim, and an
			// unknown type throws from valueOfIgnoreCase.
			String type = atts.getValue("type").trim();
			String acc = atts.getValue("name").trim();

			EAccTemplateType acc_type = EAccTemplateType.valueOfIgnoreCase(type);
			
			mParsingAccountTemplate = true;
			// Looking the name up first lets several account_template elements with the same name
			// add to one template.
			mCurrentAccountTemplate = mBranding.getAccountTemplateByName(acc);	 		
			// If the template already exists, we are appending to it
			if(mCurrentAccountTemplate == null) {
				mCurrentAccountTemplate = new AccTemplate();
				mCurrentAccountTemplate.setTemplateType(acc_type);
				mCurrentAccountTemplate.setName(acc);
			} else if(mCurrentAccountTemplate.getTemplateType() != acc_type) {
				// Template already exist but we are about to override specified with a different template type!
				String error = "Inconsistent account template type in branding for account template: " + acc;
				logError(error);
				throw new RuntimeException(error);
			}
		}
		else if(localName.equalsIgnoreCase("account_settings_list")) {
			mParsingAccountSettings = true;
		}
		else if(localName.equalsIgnoreCase("global_settings_overrides_list")) {
			mParsingGlobalSettingsOverrides = true;
		}
		else if(localName.equalsIgnoreCase("account_visibilities_list")) {
			mParsingAccountVisibilities = true;
		}
		else if(localName.equalsIgnoreCase("list")) {
			// Items from any earlier list are discarded.
			mListValue.clear();
			
			// The setting value comes from the list items, so the
			// enclosing setting's own text value must not be processed.
			
			mParsingList = true;
			mParsingSettingValue = false;
		}
		else if(localName.equalsIgnoreCase("list_item")) {
			// the actual item can be given either as attribute value, or as a text line
			String val_attr = atts.getValue("value");
			// Text items are collected by characters and added when the item closes; an attribute
			// item is added at once.
			if(val_attr == null) {
				mParsingListItemValue = true;
				mValue = new StringBuilder();
			}
			else {
				mListValue.add(val_attr.trim());
			}
		}
		else if(localName.equalsIgnoreCase("setting") || localName.equalsIgnoreCase("feature")) {
			String setting_name = atts.getValue("name");
			String value = atts.getValue("value");
			String force_value = atts.getValue("force");
			Branding.EForceType force_type = Branding.EForceType.Never;
			// A null or empty force attribute means Never; a non-empty one is matched to an
			// EForceType name ignoring case.
			if ( !TextUtils.isEmpty(force_value) ) {
				force_type = Branding.EForceType.valueOfIgnoreCase(force_value.trim());
			}
			String force_ver_str = atts.getValue("force_ver");
			Integer force_version = null;
			if ( !TextUtils.isEmpty(force_ver_str) ) {
				// A non-numeric force_ver throws NumberFormatException straight out of
				// startElement, without passing through logError.
				force_version = Integer.parseInt(force_ver_str.trim());
			}
			
			// A new map for each setting; absent attributes are stored as null, and only dial plan
			// preprocessing reads them.
			mOtherAttributes = new HashMap<String,String>();
			
			mOtherAttributes.put("match", atts.getValue("match"));
			mOtherAttributes.put("remove", atts.getValue("remove"));
			mOtherAttributes.put("add", atts.getValue("add"));
			mOtherAttributes.put("numberToTest", atts.getValue("numberToTest"));
			
			// Without a value attribute the name and force data wait in fields until the end tag
			// supplies the text; with one, the setting is processed at once and any text content
			// is ignored.
			if(value == null) {
				mParsingSettingValue = true;
				mSettingName = setting_name;
				mValue = new StringBuilder();
				mSettingForceType = force_type;
				mSettingForceVersion = force_version;
			}
			else {
				String[] value_arr = new String[1];
				value_arr[0] = value; 
				processSetting(setting_name, value_arr, force_type, force_version, mOtherAttributes);
			}
		}
		else if(localName.equalsIgnoreCase("visibility")) {
			// value, add and edit may each be null; processVisibility decides which of them are
			// required.
			String guikey_name = atts.getValue("guikey");
			String value_name = atts.getValue("value");
			String value_add = atts.getValue("add");
			String value_edit = atts.getValue("edit");
			processVisibility(guikey_name, value_name, value_add, value_edit);
		}
		else if(localName.equalsIgnoreCase("acc_type")) {
			String acc_type = atts.getValue("value");
			// The type is parsed before the template check, so an invalid value fails even outside
			// a template.
			EAccountType atype = EAccountType.valueOfIgnoreCase(acc_type);
			if( mParsingAccountTemplate ) {
				mCurrentAccountTemplate.setAccountType(atype);
			}
		}
		else if(localName.equalsIgnoreCase("icon")) {
			String acc_icon = atts.getValue("value");
			if( mParsingAccountTemplate ) {
				mCurrentAccountTemplate.setIconUrl(acc_icon);
			}
		}
		else if(localName.equalsIgnoreCase("auto_enable")) {
			String acc_auto_enable = atts.getValue("value");
			if( mParsingAccountTemplate ) {
				// The attribute text is converted through Variant's boolean type.
				boolean auto_enable = new Variant(Variant.EVariantType.eBoolean, acc_auto_enable).getBoolean();
				mCurrentAccountTemplate.setAutoEnable(auto_enable);
			}
		}
		else if(localName.equalsIgnoreCase("register_url")) {
			String acc_register_url = atts.getValue("value");
			if( mParsingAccountTemplate ) {
				mCurrentAccountTemplate.setRegisterUrl(acc_register_url);
			}
		}
		else if(localName.equalsIgnoreCase("more_info")) {
			String acc_more_info = atts.getValue("value");
			if( mParsingAccountTemplate ) {
				mCurrentAccountTemplate.setMoreInfo(acc_more_info);
			}
		}
		else if(localName.equalsIgnoreCase("short_note")) {
			String acc_short_note = atts.getValue("value");
			if( mParsingAccountTemplate ) {
				mCurrentAccountTemplate.setShortNote(acc_short_note);
			}
		}
	}
}
