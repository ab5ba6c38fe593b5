/*
 * Holds one account's configuration as an EnumMap from each EAccSetting to a SimpleSettingValue,
 * alongside runtime-only registration state such as status, error code, session ID and
 * subscription flag. The constructors fill the map with hardcoded defaults, with values cloned
 * from a template, or with values cloned from a supplied map, and each one derives the initial
 * status from the Enabled setting. Typed getters resolve a value through getSettingValue and
 * SettingValue.convert. Most setters funnel into the private set(EAccSetting, Object), which skips
 * immutable settings and keeps mAccountStatus in step with Enabled. Dial-plan rules 1 to 8 are
 * stored as maps keyed by EDialPlanElem and are edited through read, modify and store-back
 * helpers.
 */
package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Account implements ISettings<EAccSetting>{
	/**
	 * Live settings store. The public constructors put an entry for every EAccSetting constant, so
	 * getSettingValue throws only for an Account built by the skipInit constructor before its
	 * entries are filled.
	 */
	private EnumMap<EAccSetting, SimpleSettingValue> mAccSettings;

	/**
	 * Runtime status kept outside mAccSettings. It starts as TryingToRegister or Disabled
	 * according to Enabled, then changes through the private set on Enabled and through
	 * setAccountStatus.
	 */
	private EAccountStatus mAccountStatus;
	/**
	 * Runtime-only fields, absent from mAccSettings, so equals, copyValuesFromAccount and
	 * copyValuesToTemplate ignore them; clone copies only the error code and message.
	 */
	private boolean mUnregistering;
	private int mRegistrationErrorCode;
	private String mRegistrationErrorMessage;
	private boolean mBuddySubscribed;
	/**
	 * Stays null until setSessionID is called, so getSessionID can return null.
	 */
	private String mSessionId;
	
	
	/**
	 * Fills every setting from its hardcoded default. initialize() runs last because it overwrites
	 * mAccountStatus from the Enabled value it has just stored.
	 */
	public Account(){
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mAccountStatus = EAccountStatus.Disabled;
		mUnregistering = false;
		mRegistrationErrorCode = 0;
		mRegistrationErrorMessage = "";
		mBuddySubscribed = false;
		mSessionId = null;
		initialize();
	}
	
	/**
	 * @param accTemplate template whose settings are copied into the account
	 */
	public Account(AccTemplate accTemplate){
		// Runtime fields are reset first; initializeFromTemplate then supplies the settings and
		// recomputes the status.
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mAccountStatus = EAccountStatus.Disabled;
		mUnregistering = false;
		mRegistrationErrorCode = 0;
		mRegistrationErrorMessage = "";
		mBuddySubscribed = false;
		mSessionId = null;
		initializeFromTemplate(accTemplate);
	}
	
	/**
	 * @param accSettings map of SimpleSettingValue, with key = EAccSetting describing account data
	 */
	public Account(Map<EAccSetting, SimpleSettingValue> accSettings){
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mAccountStatus = EAccountStatus.Disabled;
		mUnregistering = false;
		mRegistrationErrorCode = 0;
		mRegistrationErrorMessage = "";
		mBuddySubscribed = false;
		mSessionId = null;
		// Each supplied value is stored as its clone() result rather than the caller's object, and
		// any key the map lacks gets the default.
		initializeFormSettings(accSettings);	
	}
	
	/**
	 * Constructor for internal use and clone(); settings are left empty when skipInit is true.
	 */
	private Account(boolean skipInit){
		mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		mAccountStatus = EAccountStatus.Disabled;
		mUnregistering = false;
		mRegistrationErrorCode = 0;
		mRegistrationErrorMessage = "";
		mBuddySubscribed = false;
		mSessionId = null;
		// With skipInit true the map stays empty and status stays Disabled, so any getter would
		// throw until entries are added; clone() relies on this to insert its own copies without
		// first building defaults.
		if (!skipInit) {
			initialize();
		}
	}
	
	
	
	/**
	 * Shared typed read. It looks up the stored value, throwing if it is absent, and hands the
	 * target type to convert. The cast to T is unchecked, so a mismatch only appears where the
	 * caller uses the result. In getBool, getInt, getLong and getFloat a null conversion result
	 * throws NullPointerException when it is unboxed.
	 */
	private <T> T get(EAccSetting setting, Type[] clazz){			
		SettingValue value = getSettingValue(setting);
		  
		return (T)value.convert(null, clazz);
	}
	
	@SuppressWarnings("unchecked")
	private void initialize(){
        SimpleSettingValue setting;
        for (EAccSetting item : EAccSetting.values()) {
        	setting = (SimpleSettingValue)item.getType().getInstance();
        	if (item.hasHardcodedDefaultValue()) {
				setting.assign(item.getHardcodedDefaultValue());			
        	}
  
			mAccSettings.put(item, setting);
        }
        
		if (getBool(EAccSetting.Enabled)) {
			mAccountStatus = EAccountStatus.TryingToRegister;
		} else {
			mAccountStatus = EAccountStatus.Disabled;
		}
	}

	@SuppressWarnings("unchecked")
	private void initializeFormSettings(Map<EAccSetting, SimpleSettingValue> accSettings){
		SimpleSettingValue tmpValue, foundValue;
		for (EAccSetting item : EAccSetting.values()) {
			foundValue = accSettings.get(item);
			
			if (foundValue!=null){
				tmpValue = (SimpleSettingValue) foundValue.clone();
			}else{
				tmpValue = (SimpleSettingValue)item.getType().getInstance();
				if (item.hasHardcodedDefaultValue()) {
					tmpValue.assign(item.getHardcodedDefaultValue());
				}
			}
			
			mAccSettings.put(item, tmpValue);
		}
		if (getBool(EAccSetting.Enabled)){
			mAccountStatus = EAccountStatus.TryingToRegister;
		}else{
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	/**
	 * Works like initializeFormSettings, but containsSetting on the template decides whether to
	 * clone the template's value or build a default.
	 */
	private void initializeFromTemplate(AccTemplate accTemplate){
		SimpleSettingValue tmpValue;
		
		for (EAccSetting item : EAccSetting.values()) {
			if (accTemplate.containsSetting(item)){
				tmpValue = (SimpleSettingValue) accTemplate.getSettingValue(item).clone();
			}else{
				tmpValue= (SimpleSettingValue) item.getType().getInstance();
				if (item.hasHardcodedDefaultValue()) {
					tmpValue.assign(item.getHardcodedDefaultValue());
				}
			}
			
			mAccSettings.put(item, tmpValue);
		}	
		// Status comes only from Enabled here; EnabledBefore is not consulted.
		if (getBool(EAccSetting.Enabled)){
			mAccountStatus = EAccountStatus.TryingToRegister;
		}else{
			mAccountStatus = EAccountStatus.Disabled;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void set(EAccSetting setting, Object value){
		if(setting.isImmutable()){
			Log.e("Account", "Can't change immutable account setting: " + setting.getName());
			return;
		}
		SimpleSettingValue settingVal = mAccSettings.get(setting);
		if (settingVal == null) {
			settingVal = (SimpleSettingValue) setting.getType().getInstance();
			mAccSettings.put(setting, settingVal);
		}
		
        settingVal.assign(value);

        // Only Enabled affects status. True gives TryingToRegister and false gives Disabled, so
        // writing true to an already registered account resets its status to TryingToRegister.
        if (setting == EAccSetting.Enabled) {
			if (((Boolean)settingVal.convert(null, Boolean.class)).booleanValue()) {
				mAccountStatus = EAccountStatus.TryingToRegister;
			} else {
				mAccountStatus = EAccountStatus.Disabled;
			}
		}
	}
	
	/**
	 * Stores "" in the Add, Match and Remove elements of rules 1 to 8 rather than removing them,
	 * and leaves NumberToTest as it was. Each setter first creates the rule map if getMap returns
	 * null.
	 */
	public void clearDialPlanRules() {
		setDpAddPrefix1("");
		setDpMatch1("");
		setDpRemovePrefix1("");
		setDpAddPrefix2("");
		setDpMatch2("");
		setDpRemovePrefix2("");
		setDpAddPrefix3("");
		setDpMatch3("");
		setDpRemovePrefix3("");
		setDpAddPrefix4("");
		setDpMatch4("");
		setDpRemovePrefix4("");
		setDpAddPrefix5("");
		setDpMatch5("");
		setDpRemovePrefix5("");
		setDpAddPrefix6("");
		setDpMatch6("");
		setDpRemovePrefix6("");
		setDpAddPrefix7("");
		setDpMatch7("");
		setDpRemovePrefix7("");
		setDpAddPrefix8("");
		setDpMatch8("");
		setDpRemovePrefix8("");
	}

	@Override
	public Account clone(){
		Account result = new Account(true);
         
		for (Map.Entry<EAccSetting, SimpleSettingValue> accEntry : this.mAccSettings.entrySet()) {
        	result.mAccSettings.put(accEntry.getKey(), (SimpleSettingValue)accEntry.getValue().clone());
        }
        
        result.mAccountStatus = this.mAccountStatus;	
        result.mRegistrationErrorCode = this.mRegistrationErrorCode;
        result.mRegistrationErrorMessage = this.mRegistrationErrorMessage;
                
		return result;
	}
	
	/**
	 * Overwrites only the keys present in source with clones and keeps the rest. Entries are put
	 * directly, so immutable settings are overwritten too, and mAccountStatus is not updated even
	 * if Enabled changes.
	 */
	public void copyValuesFromAccount(Account source){
		for (Map.Entry<EAccSetting, SimpleSettingValue> accEntry : source.mAccSettings.entrySet()) {
        	this.mAccSettings.put(accEntry.getKey(), (SimpleSettingValue)accEntry.getValue().clone());
        }
	}
	
	/**
	 * Same overwrite rules as copyValuesFromAccount; a null value in source throws
	 * NullPointerException at clone().
	 */
	public void copyValuesFromMap(Map<EAccSetting, SimpleSettingValue> source){
		for (Map.Entry<EAccSetting, SimpleSettingValue> accEntry : source.entrySet()) {
        	this.mAccSettings.put(accEntry.getKey(), (SimpleSettingValue)accEntry.getValue().clone());
        }
	}
	
	/**
	 * Pushes a clone of every setting through the template's own set and returns the same template
	 * object, which allows chaining.
	 */
	public AccTemplate copyValuesToTemplate(AccTemplate accTemplate){
		for (Map.Entry<EAccSetting, SimpleSettingValue> accEntry : this.mAccSettings.entrySet()) {
			accTemplate.set( accEntry.getKey(), (SimpleSettingValue) accEntry.getValue().clone());
		}
		return accTemplate;
		}
		 
	/**
	 * Package-private; going through setAccountStatus keeps Enabled and EnabledBefore in line with
	 * the new status.
	 */
	void disable(){
		setAccountStatus(EAccountStatus.Disabled);
	}
	
	void enable(){
		setAccountStatus(EAccountStatus.TryingToRegister);
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof Account)){
			return false;
		}
		if(obj==this){
			return true;
		}
		Account theAcc = (Account)obj;
		if(this.mAccountStatus != theAcc.mAccountStatus){
			return false;
		}
		if(this.mAccSettings.size() != theAcc.mAccSettings.size()){
			return false;
		}		

        // The sizes already match, so checking each of this account's keys in the other map covers
        // both directions.
        for (Map.Entry<EAccSetting, SimpleSettingValue> accEntry : this.mAccSettings.entrySet()) {
            SimpleSettingValue value = theAcc.mAccSettings.get(accEntry.getKey()); 
            if((value == null) || !value.equals(accEntry.getValue())){
            	return false;
            }
        }		
		return true;
	}
	
	public String getAccountName() {
		return getStr(EAccSetting.AccountName);
	}

	/**
	 * Returns the live map, not a copy; edits made through it bypass the immutability check and
	 * the Enabled status update.
	 */
	public EnumMap<EAccSetting, SimpleSettingValue> getAccountSettings() {
		return mAccSettings;
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}
	
	/**
	 * When the Utils check is true the stored flag is returned as is; otherwise its negation is
	 * returned, so a stored false reads as true.
	 */
	public boolean getAllow3gCallAcc() {
		if (Utils.isGenbandAny()) {
			return getBool(EAccSetting.Allow3gCallAcc);	
		} 
		return !getBool(EAccSetting.Allow3gCallAcc);
		
	}

	/**
	 * Same inversion rule as getAllow3gCallAcc, applied to AllowVoipCallsAcc.
	 */
	public boolean getAllowVoipCallAcc() {
		if (Utils.isGenbandAny()) {
			return getBool(EAccSetting.AllowVoipCallsAcc);
		} 
		return !getBool(EAccSetting.AllowVoipCallsAcc);
		
	}
	
	public String getAuthorizationName() {
		return getStr(EAccSetting.AuthName);
	}

	@Override
	public boolean getBool(EAccSetting setting) {
		return get(setting, new Type[] {Boolean.class});
	}

	public ECallDispositionMode getCallDispositionMode() {
		return get(EAccSetting.CallDisposition, new Type[] {ECallDispositionMode.class});
	}

	public boolean getCallNumberDisplayBlocking() {
		return getBool(EAccSetting.CallNumberDisplayBlocking);
	}

	/**
	 * The rule number goes through getContactDiscoveryDialPlanSetting, so an out-of-range rule
	 * reads rule 1. The result is null when the map is null or when it lacks the option.
	 */
	public String getCdDialPlanElement(byte rule, EDialPlanElem option) {
		if (getMap(getContactDiscoveryDialPlanSetting(rule), EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(getContactDiscoveryDialPlanSetting(rule), EDialPlanElem.class, String.class).get(option);
		}
	}
	
	public String getChairPin() {
		return getStr(EAccSetting.ChairpersonPIN);
	}

	public boolean getConnReuse(){
		return getBool(EAccSetting.ConnReuse);
	}
	
	/**
	 * Maps rule numbers 1 to 8 to their setting; any other value falls back to rule 1, for example
	 * 0 or 9 both give CdDialPlan1.
	 */
	public EAccSetting getContactDiscoveryDialPlanSetting(byte rule) {
		switch (rule) {
		case 1:
			return EAccSetting.CdDialPlan1;
		case 2:
			return EAccSetting.CdDialPlan2;
		case 3:
			return EAccSetting.CdDialPlan3;
		case 4:
			return EAccSetting.CdDialPlan4;
		case 5:
			return EAccSetting.CdDialPlan5;
		case 6:
			return EAccSetting.CdDialPlan6;
		case 7:
			return EAccSetting.CdDialPlan7;
		case 8:
			return EAccSetting.CdDialPlan8;
		default:
			return EAccSetting.CdDialPlan1;
		}
	}
	
	public String getDisplayName() {
		return getStr(EAccSetting.DisplayName);
	}

	public String getDomain() {
		return getStr(EAccSetting.Domain);
	}

	/**
	 * Each getDpAddPrefixN reads DialPlanN as a map from EDialPlanElem to String and calls getMap
	 * twice. It returns null both when the map is null and when the element is absent, so callers
	 * can't tell those cases apart.
	 */
	public String getDpAddPrefix1() {
		if (getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix2() {
		if (getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix3() {
		if (getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix4() {
		if (getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix5() {
		if (getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix6() {
		if (getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix7() {
		if (getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	public String getDpAddPrefix8() {
		if (getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Add);
		}
	}

	/**
	 * The Match getters follow the same pattern, reading the Match element of the rule map.
	 */
	public String getDpMatch1() {
		if (getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}

	public String getDpMatch2() {
		if (getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}


	public String getDpMatch3() {
		if (getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}

	public String getDpMatch4() {
		if (getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}


	public String getDpMatch5() {
		if (getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}


	public String getDpMatch6() {
		if (getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}

	public String getDpMatch7() {
		if (getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}

	public String getDpMatch8() {
		if (getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Match);
		}
	}

	/**
	 * NumberToTest has no setter in this class and clearDialPlanRules leaves it untouched, so its
	 * value comes from construction, copying or a whole-map set.
	 */
	public String getDpNumberToTest1() {
		if (getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest2() {
		if (getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest3() {
		if (getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest4() {
		if (getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest5() {
		if (getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest6() {
		if (getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest7() {
		if (getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	public String getDpNumberToTest8() {
		if (getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.NumberToTest);
		}
	}

	/**
	 * The Remove getters follow the same null rules, reading the Remove element.
	 */
	public String getDpRemovePrefix1() {
		if (getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix2() {
		if (getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix3() {
		if (getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix4() {
		if (getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix5() {
		if (getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix6() {
		if (getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix7() {
		if (getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}

	public String getDpRemovePrefix8() {
		if (getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class) == null){
			return null;
		}else{
			return (String) getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class).get(EDialPlanElem.Remove);
		}
	}
	
	public boolean getEnableIMS() {
		return getBool(EAccSetting.EnableIMS);
	}

	public EEncryptAudio getEncryptAudioType() {
		return get(EAccSetting.EncryptAudio, new Type[] {EEncryptAudio.class});
	}
	
	@Override
	public <T extends Enum<?>> T getEnum(EAccSetting setting, Type type) {
		return get(setting, new Type[] {type});		
	}
	
	@Override
	public float getFloat(EAccSetting setting) {
		return get(setting, new Type[] {Float.class});
	}
	
	public boolean getGlobalIp() {
		return getBool(EAccSetting.GlobalIP);
	}
	
	public boolean getGlobalIp3G() {
		return getBool(EAccSetting.GlobalIP3G);
	}
	
	public String getHandOffNumber() {
		return getStr(EAccSetting.HandOffNumber);
	}
	
	public int getId() {
		return getInt(EAccSetting.Id);
	}
	
	public boolean getIncomingCalls(){
		return getBool(EAccSetting.AllowIncomingCalls);
	}
	
	@Override
	public int getInt(EAccSetting setting) {
		return get(setting, new Type[] {Integer.class});
	}
	
	public boolean getIsIMPresence() {
		return getBool(EAccSetting.IsIMPresence);
	}
	
	public boolean getIsPresenceAgent() {
		return getBool(EAccSetting.IsPresenceAgent);
	}
	
	public boolean getIsSms() {
		return getBool(EAccSetting.IsSMS);
	}
	
	public int getKeepAlive3G() {
		return getInt(EAccSetting.KeepAlive3G);
	}
	
	public int getKeepAliveWifi() {
		return getInt(EAccSetting.KeepAliveWifi);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getList(EAccSetting setting, Type clazz){
		SettingValue value = getSettingValue(setting);
		return (List<T>) value.convert(null, List.class, clazz);
	}
	
	@Override
	public long getLong(EAccSetting setting) {
		return get(setting, new Type[] {Long.class});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyClass, Type valueClass){
		SettingValue value = getSettingValue(setting);	
		return (Map<K, V>) value.convert(null, Map.class, keyClass, valueClass);
	}
	
	public boolean getMediaIce(){
		return getBool(EAccSetting.MediaIce);
	}
	
	public boolean getMediaIce3G(){
		return getBool(EAccSetting.MediaIce3G);
	}
	
	public boolean getMediaPrivateIp(){
		return getBool(EAccSetting.MediaPrivateIP);
	}
	
	public boolean getMediaPrivateIp3G(){
		return getBool(EAccSetting.MediaPrivateIP3G);
	}
	
	/**
	 * Returns the first field in list order whose string is null or empty, or null when all are
	 * filled. For example, a Nickname "a" and an empty AccountName returns AccountName without
	 * checking the later fields.
	 */
	public EAccSetting getMissingMandatoryField() {
		EAccSetting[] mandatoryFields = {
				EAccSetting.Nickname,
				EAccSetting.AccountName,
				EAccSetting.UserName,
				EAccSetting.Password,
				EAccSetting.Domain};

		EAccountType accountType = getType();
		// For Xmpp accounts xmppMandatoryFields replaces the default list and is checked in the
		// same order.
		if (accountType == EAccountType.Xmpp) {			
			EAccSetting[] xmppMandatoryFields = {
					EAccSetting.Nickname,
					EAccSetting.AccountName,
					EAccSetting.UserName,
					EAccSetting.Password,
					EAccSetting.Domain};
			
			mandatoryFields = xmppMandatoryFields;			
		}
		
		for(EAccSetting index : mandatoryFields) {
			// Reads through getStr, so a field with no entry throws rather than being reported as
			// missing.
			String strVal = getStr(index);
			if (strVal == null || strVal.equals("")) {
				return index;
			}
		}
		return null;
	}

	
	public String getNickname() {
		return getStr(EAccSetting.Nickname);
	}

	public String getOutboundProxy(){
		return getStr(EAccSetting.OutProxy);
	}
	
	public String getPassword(){
		return getStr(EAccSetting.Password);
	}
	
	public String getPhytterPoints(){
		return getStr(EAccSetting.Points);
	}
	
	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	public String getRegistrationErrorMessage() {
		return mRegistrationErrorMessage;
	}
	
	public String getSessionID() {
		return mSessionId;
	}
	
	
	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting) {
		SimpleSettingValue value = mAccSettings.get(setting); 
		if (value == null) {
			String msg = "Account setting value not defined for: " + setting.getName();
			Log.e("Account", msg);
			throw new RuntimeException(msg);
		}
		
		return value;		
	}

	public boolean getSingleRegister(){
		return getBool(EAccSetting.SingleReg);
	}
	
	
	public int getSipRegistrationInterval(){
		return getInt(EAccSetting.RegInterval);
	}
	
	public int getSipRegistrationIntervalMobile(){
		return getInt(EAccSetting.RegIntervalMobile);
	}
	
	public ESipTransportType getSipTransportType() {
		return get(EAccSetting.SipTransport, new Type[] {ESipTransportType.class});
	}
	
	public boolean getSplitSMS(){
		return getBool(EAccSetting.SplitSMS);
	}

	@Override
	public String getStr(EAccSetting setting) {
		return get(setting, new Type[] {String.class});
	}
	
	public boolean getSubscribed() {
		return mBuddySubscribed;
	}


	public EAccTemplateType getTemplateType() {
		return get(EAccSetting.TemplateType, new Type[] {EAccTemplateType.class});
	}

	public EAccountType getType() {
		return get(EAccSetting.Type, new Type[] {EAccountType.class});
	}
	
	public boolean getUseTelUri(){
		return getBool(EAccSetting.TelUri);
	}

	public String getUserName(){
		return getStr(EAccSetting.UserName);
	}
	
	public String getVoiceMailNumber(){
		return getStr(EAccSetting.VMNumber);
	}
	
	public boolean getXmppKeepAliveUsePing() {
		return getBool(EAccSetting.XmppKeepAliveUsePing);
	}
	
	public int getXmppKeepalive() {
		return getInt(EAccSetting.XmppKeepalive);
	}

	public int getXmppPriority() {
		return getInt(EAccSetting.XmppPriority);
	}

	public String getXmppResource() {
		return getStr(EAccSetting.XmppResource);
	}
	
	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}

	public boolean isMatching(Account account) {
		// Delegates with the other account's type, domain and user name, so the same emptiness
		// rules apply to the other account's values.
		return isMatching(account.getType(), account.getDomain(), account.getUserName());
	}
	
	/**
	 * Type is compared by identity, while domain and userName must be non-empty and exactly equal
	 * (case-sensitive). For example, an empty domain returns false even when this account's domain
	 * is also empty.
	 */
	public boolean isMatching(EAccountType accType, String domain, String userName) {
		if(accType != getType()){
			return false;
		}
		if((TextUtils.isEmpty(domain)) || (domain.equals(getDomain()) == false)){
			return false;
		}
		if((TextUtils.isEmpty(userName)) || (userName.equals(getUserName()) == false)){
			return false;
		}	
		
		return true;
	}
	
	public boolean isRegistered() {
		// Derived from the runtime status, not from a stored setting, so it does not survive
		// copyValuesToTemplate.
		return mAccountStatus.isRegistered();
	}


	/**
	 * Unlike isRegistered, this reads a stored setting, so clones, copies and templates carry it.
	 */
	public boolean isSeenRegistered(){
		return getBool(EAccSetting.SeenRegistered);
	}

	@Override
	public void set(EAccSetting setting, int value) {
		// Boxes the value and casts it to Object so the call resolves to the private set, applying
		// the immutability and Enabled rules.
		this.set(setting, (Object)(Integer)value);
	}
	
	@Override
	public void set(EAccSetting setting, long value) {
		this.set(setting, (Object)(Long)value);
	}
	
	@Override
	public void set(EAccSetting setting, Variant variant) {
		// The Variant is stored through the private set's assign, not as a setting object of its
		// own.
		this.set(setting, (Object)variant);		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void set(EAccSetting setting, SettingValue value) {
		if (setting == null) {
			String msg = "set(EAccSetting setting, SettingValue value) - setting is null.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		if (value == null) {
			String msg = "set(EAccSetting setting, SettingValue value) - value is null.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		if (!setting.getType().equals(value.getType())) {
			String msg = "set(EAccSetting setting, SettingValue value) - incompatible setting types.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		if (!(value instanceof SimpleSettingValue)) {
			String msg = "set(EAccSetting setting, SettingValue value) - value must be simple setting value.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		
		
		mAccSettings.put(setting, (SimpleSettingValue)value);
	}
	
	/**
	 * Chosen when the argument's static type is SimpleSettingValue. It runs the same checks minus
	 * the instanceof test, and it also stores by reference without touching status.
	 */
	public void set(EAccSetting setting, SimpleSettingValue value) {
		if (setting == null) {
			String msg = "set(EAccSetting setting, SimpleSettingValue value) - setting is null.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		if (value == null) {
			String msg = "set(EAccSetting setting, SimpleSettingValue value) - value is null.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		if (!setting.getType().equals(value.getType())) {
			String msg = "set(EAccSetting setting, SimpleSettingValue value) - incompatible setting types.";
			Log.e("Account", msg);
			throw new RuntimeException(msg);			
		}
		
		mAccSettings.put(setting, value);
	}

	

	@Override
	public void set(EAccSetting setting, Boolean value) {
		// The cast to Object is needed: without it the call would resolve back to this overload
		// and recurse.
		this.set(setting, (Object)value);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<?>> void set(EAccSetting setting, T value) {
		// Same cast as the other forwarding overloads; an enum value is assigned through the
		// private set.
		this.set(setting, (Object)value);		
	}

	@Override
	public void set(EAccSetting setting, String value) {
		this.set(setting, (Object)value);
	}
	
	@Override
	public <T> void set(EAccSetting setting, List<T> value) {
		// Lists and maps are passed to assign, so the stored value is whatever assign makes of
		// them.
		this.set(setting, (Object)value);
	}
	
	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value) {
		this.set(setting, (Object)value);
	}

	public void setAccountName(String accountName) {
		// The explicit Object cast selects the private set directly rather than the String
		// overload; both end in the same place.
		this.set(EAccSetting.AccountName, (Object)accountName);
	}

	/**
	 * Order matters. Writing Enabled triggers the private set's status rule, for example true
	 * gives TryingToRegister, so mAccountStatus must be assigned last or a status such as a
	 * registered one would be overwritten. EnabledBefore mirrors Enabled.
	 */
	public void setAccountStatus(EAccountStatus accountStatus){
		this.set(EAccSetting.Enabled, accountStatus.isEnabled());
		this.set(EAccSetting.EnabledBefore, accountStatus.isEnabled());
		mAccountStatus = accountStatus;
	}
	
	public void setAuthorizationName(String AuthName) {
		this.set(EAccSetting.AuthName, (Object)AuthName);
	}

	public void setDisplayName(String sDisplayName) {
		this.set(EAccSetting.DisplayName, (Object)sDisplayName);
	}

	public void setDomain(String Domain){
		this.set(EAccSetting.Domain, (Object)Domain);
	}

	/**
	 * Each setDp*N setter reads the rule's map, creates an empty EnumMap if there is none, sets
	 * one element and stores the map back.
	 */
	public void setDpAddPrefix1(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			// Stores the new empty map at once so DialPlanN holds a map before the element is
			// added.
			this.set(EAccSetting.DialPlan1, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		// Writing the map back stores the edit whether getMap returned the stored map or a
		// converted one.
		this.set(EAccSetting.DialPlan1, (Object)dpMap);
	}

	public void setDpAddPrefix2(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan2, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan2, (Object)dpMap);
	}

	public void setDpAddPrefix3(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan3, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan3, (Object)dpMap);
	}

	public void setDpAddPrefix4(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan4, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan4, (Object)dpMap);
	}

	public void setDpAddPrefix5(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan5, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan5, (Object)dpMap);
	}

	public void setDpAddPrefix6(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan6, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan6, (Object)dpMap);
	}

	public void setDpAddPrefix7(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan7, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan7, (Object)dpMap);
	}

	public void setDpAddPrefix8(String addPrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan8, dpMap);
		}	
		dpMap.put(EDialPlanElem.Add, addPrefix);
		this.set(EAccSetting.DialPlan8, (Object)dpMap);
	}

	/**
	 * Match setters follow the same read, create, put and store-back sequence as the add-prefix
	 * setters.
	 */
	public void setDpMatch1(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan1, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan1, (Object)dpMap);
	}

	public void setDpMatch2(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan2, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan2, (Object)dpMap);
	}

	public void setDpMatch3(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan3, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan3, (Object)dpMap);
	}

	public void setDpMatch4(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan4, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan4, (Object)dpMap);
	}

	public void setDpMatch5(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan5, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan5, (Object)dpMap);
	}

	public void setDpMatch6(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan6, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan6, (Object)dpMap);
	}

	public void setDpMatch7(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan7, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan7, (Object)dpMap);
	}

	public void setDpMatch8(String match) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan8, dpMap);
		}	
		dpMap.put(EDialPlanElem.Match, match);
		this.set(EAccSetting.DialPlan8, (Object)dpMap);
	}

	/**
	 * Remove setters follow the same sequence; a null removePrefix is stored as a null element
	 * rather than removing it.
	 */
	public void setDpRemovePrefix1(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan1, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan1, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan1, (Object)dpMap);
	}

	public void setDpRemovePrefix2(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan2, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan2, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan2, (Object)dpMap);
	}

	public void setDpRemovePrefix3(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan3, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan3, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan3, (Object)dpMap);
	}

	public void setDpRemovePrefix4(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan4, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan4, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan4, (Object)dpMap);
	}

	public void setDpRemovePrefix5(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan5, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan5, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan5, (Object)dpMap);
	}

	public void setDpRemovePrefix6(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan6, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan6, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan6, (Object)dpMap);
	}

	public void setDpRemovePrefix7(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan7, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan7, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan7, (Object)dpMap);
	}

	public void setDpRemovePrefix8(String removePrefix) {
		Map<EDialPlanElem, String> dpMap = getMap(EAccSetting.DialPlan8, EDialPlanElem.class, String.class);
		if (dpMap == null){
			dpMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			this.set(EAccSetting.DialPlan8, dpMap);
		}	
		dpMap.put(EDialPlanElem.Remove, removePrefix);
		this.set(EAccSetting.DialPlan8, (Object)dpMap);
	}

	public void setEncryptAudio(EEncryptAudio encryptAudio) {
		this.set(EAccSetting.EncryptAudio, (Object)encryptAudio);
	}

	public void setGlobalIp(boolean globalIp){
		this.set(EAccSetting.GlobalIP, (Object)globalIp);
	}
	
	public void setGlobalIp3G(boolean globalIP3G){
		this.set(EAccSetting.GlobalIP3G, (Object)globalIP3G);
	}
	
	/**
	 * Package-private; assigns in place without the immutability check, so it can change Id even
	 * where the private set would refuse.
	 */
	void setId( int id ){
		SimpleSettingValue setting = mAccSettings.get(EAccSetting.Id);
		if (setting == null) {
			setting = (SimpleSettingValue) EAccSetting.Id.getType().getInstance();
			mAccSettings.put(EAccSetting.Id, setting);
		}
        setting.assign(id);
	}
	
	public void setIncomingCalls(boolean incomingCalls) {
		this.set(EAccSetting.AllowIncomingCalls, (Object)incomingCalls);
	}
	
	public void setIsIMPresence(boolean isIMPresence){
		this.set(EAccSetting.IsIMPresence, (Object)isIMPresence);
	}
	
	public void setIsPresenceAgent(boolean isPresAgent){
		this.set(EAccSetting.IsPresenceAgent, (Object)isPresAgent);
	}
	
	public void setIsSms(boolean isSms){
		this.set(EAccSetting.IsSMS, (Object)isSms);
	}
	
	public void setKeepAlive3G(int keepAlive3G) {
		// Passes the int to the int overload, which boxes it and forwards to the private set.
		this.set(EAccSetting.KeepAlive3G, keepAlive3G);
		
	}
	
	public void setKeepAliveWifi(int keepAliveWifi) {
		this.set(EAccSetting.KeepAliveWifi, keepAliveWifi);
		
	}

	// Package-private; assigns the value directly, bypassing the immutability check.
	void setNickname( String sNickname ){
		SimpleSettingValue setting = mAccSettings.get(EAccSetting.Nickname);
		if (setting == null) {
			setting = (SimpleSettingValue) EAccSetting.Nickname.getType().getInstance();
			mAccSettings.put(EAccSetting.Nickname, setting);
		}
        setting.assign(sNickname);
	}

	public void setOutboundProxy(String outboundProxy) {
		this.set(EAccSetting.OutProxy, (Object)outboundProxy);
	}
	
	public void setPassword(String Password) {
		this.set(EAccSetting.Password, (Object)Password);
	}
	
	public void setPhytterPoints(String points) {
		this.set(EAccSetting.Points, (Object)points);
	}

	/**
	 * Runtime-only; clone copies it, but equals and the copy helpers ignore it.
	 */
	void setRegistrationErrorCode(int registrationErrorCode) {
		mRegistrationErrorCode = registrationErrorCode;
	}

	void setRegistrationErrorMessage(String registrationErrorMessage) {
		mRegistrationErrorMessage = registrationErrorMessage;
	}


	public void setSeenRegistered(boolean seenRegistered){
		// Resolves to the Boolean overload and then to the private set, so an immutable
		// SeenRegistered is left unchanged.
		this.set(EAccSetting.SeenRegistered, seenRegistered);
	}

	
	public void setSessionID( String sessionId )
	{
		// Runtime-only; clone leaves the copy's session ID null.
		mSessionId = sessionId;
	}

	public void setSingleRegister(boolean singleRegister){
		// The boolean is boxed and forwarded to the private set like the other flag setters.
		this.set(EAccSetting.SingleReg, singleRegister);
	}
	
	
	public void setSipRegistrationInterval(int Interval){
		this.set(EAccSetting.RegInterval, Interval);
	}
	
	public void setSipTransport(ESipTransportType SipTransport){
		this.set(EAccSetting.SipTransport, (Object)SipTransport);
	}
	
	public void setSubscribed( boolean val ){
		// Runtime-only flag; clone leaves the copy's value false, and equals does not compare it.
		mBuddySubscribed = val;	
	}
	
	public void setTemplateType(EAccTemplateType tmplType){
		this.set(EAccSetting.TemplateType, (Object)tmplType);
	}
	
	public void setUnregisterInProgress(boolean unregistering){
		// Runtime-only flag; clone leaves the copy's value false, and it is not part of the
		// settings map.
		mUnregistering = unregistering;
	}

	

	public void setUseTelUri(boolean telUri){
		// Resolves through the private set, so an immutable TelUri setting is logged and kept.
		this.set(EAccSetting.TelUri, (Object)telUri);
	}
	
	public void setUserName(String UserName){
		this.set(EAccSetting.UserName, (Object)UserName);
	}
	
	public void setVoiceMail(String voiceNumber){
		this.set(EAccSetting.VMNumber, (Object)voiceNumber);
	}
	
	public void setXmppKeepalive(int xmppKeepalive) {
		// The int overload boxes the value before it reaches the private set.
		this.set(EAccSetting.XmppKeepalive, xmppKeepalive);
	}

	public void setXmppPriority(int xmppPriority) {
		this.set(EAccSetting.XmppPriority, xmppPriority);
	}

	public void setXmppResource(String resource) {
		// The Object cast goes straight to the private set, which skips immutable settings with a
		// log entry.
		this.set(EAccSetting.XmppResource, (Object)resource);
	}
	
	
}
