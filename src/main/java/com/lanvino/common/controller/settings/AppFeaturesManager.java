package com.lanvino.common.controller.settings;

import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decides whether purchasable features are usable on this build and device. Settings that depend
 * on a feature, such as codec enable flags, are forced to false when that feature is unavailable.
 */
public class AppFeaturesManager {

	private IController mCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	
	/** Container to store features control data. */
	private EnumMap<ESetting, AppFeature> mAppFeatures
		 = new EnumMap<ESetting, AppFeaturesManager.AppFeature>(ESetting.class);
	
	/** Holds a map where key is feature setting, value is set of dependant settings.
	 * In other words key depends on values from value */
	private EnumMap<ESetting, EnumSet<ESetting>> mAppFeatureDependantSettings
		= new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);
	
	/** Holds a map where key is one of the dependant settings, value is set of features 
	 * that use this setting. In other words key setting values depend on value features. */
	private EnumMap<ESetting, EnumSet<ESetting>> mDependantSettingAppFeatures
		= new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);
	
	/**
	 * Features are defined before dependants, and the inverted lookup is filled from the forward
	 * map. Both are complete before any check can run.
	 */
	public AppFeaturesManager(IController aCtrl, ISettingsCtrlActions aSettingsCtrl)
	{
		mCtrl = aCtrl;
		mSettingsCtrl = aSettingsCtrl;
		
		//Define app features
		defineAppFeatures();
		//Define app features dependant settings
		defineDependantSettings();
	}
	
	/**
	 * A later call with the same feature setting replaces the earlier definition. aPurchaseLicense
	 * should be an EBillingItem or an ELicenseType.
	 */
	private void addFeature(ESetting aFeatureSetting, EnumSet<EBaseLicenseType> aPurchasedBuilds, 
			Object aPurchaseLicense, ESetting aAutoPurchaseLicenseSetting, ESetting aUserSetting, 
			Integer aMinSDK)
	{
		AppFeature feature = new AppFeature(aFeatureSetting, aPurchasedBuilds,
				aPurchaseLicense, aAutoPurchaseLicenseSetting, aUserSetting, aMinSDK);
		mAppFeatures.put(aFeatureSetting, feature);
	}
	
	/** Define dependent settings that have custom validation logic.
	 * Aka. that can not be handled generically by this class. */
	private Boolean customValideateDependantSetting(ESetting aSetting, SettingValue aValue)
	{
		// This always returns null, so every setting goes through the generic feature check in
		// valideateDependantSetting.
		return null;
	}
	
	/** Define all of the supported app features here. */
	private void defineAppFeatures()
	{
		//******* Adding features:
		//We have feature setting, to purchase license, auto-purchase license, whether feature allowed by user, and minSDK 
		//G729 - purchase of G729 built-in Codec
		addFeature(ESetting.FeatureG729, EnumSet.of(EBaseLicenseType.eTrial), ELicenseType.eG729License, 
				ESetting.FeatureAutoBuyG729, null, null);
		//AMRWB - purchase of AMRWB built-in codec
		addFeature(ESetting.FeatureAmrwb, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.AMRWBCodec, 
				ESetting.FeatureAutoBuyAmrwb, null, null);
		//IMPS - purchase of IMPS feature
		addFeature(ESetting.FeatureImps, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.IMPSFeature, 
				ESetting.FeatureAutoBuyImps, null,  null);
		//Video - purchase of video calling feature
		if(Utils.isBriaStretto()){
			//Android Market and trial Stretto builds have Video calling without purchase.
			addFeature(ESetting.FeatureVideo, EnumSet.of(EBaseLicenseType.eAndroidMarket, EBaseLicenseType.eTrial), EBillingItem.VideoFeature, 
				ESetting.FeatureAutoBuyVideo, null,  Build.VERSION_CODES.FROYO);
		}
		else{
			//Other versions of Bria just have separate purchase for Video.
			addFeature(ESetting.FeatureVideo, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.VideoFeature, 
					ESetting.FeatureAutoBuyVideo, null,  Build.VERSION_CODES.FROYO);
		}
	}
	

	/** Define settings that depend on some feature, so that 
	 * timing dependencies can be resolved during setting val validation. */
	private void defineDependantSettings()
	{
		//Define used static settings for specific features, so that we know value 
		//of which settings should not be checked during initial Settings validation.
		
		//######### Codecs
		//G729 Cell & Wifi sound codec enabled support
		mAppFeatureDependantSettings.put(ESetting.FeatureG729, EnumSet.of(
				ESetting.G729Cell, ESetting.G729Wifi));
		//AMRWB Cell & Wifi sound codec enabled support
		mAppFeatureDependantSettings.put(ESetting.FeatureAmrwb, EnumSet.of(
				ESetting.AMRWBCell, ESetting.AMRWBWifi));
		
		//**** Convert all defined settings data into dependant settings
		for (Map.Entry<ESetting, EnumSet<ESetting>> featureDependantSettingsEntry: mAppFeatureDependantSettings.entrySet()) {
			// Inverts the feature-to-settings map. For example, FeatureG729 with {G729Cell,
			// G729Wifi} gives G729Cell -> {FeatureG729} and G729Wifi -> {FeatureG729}. A setting
			// listed under two features gets both.
			for (ESetting setting : featureDependantSettingsEntry.getValue()) {
				EnumSet<ESetting> dependantFeatures = mDependantSettingAppFeatures.get(setting);
				
				if (dependantFeatures == null) {
					// EnumSet.of returns a new mutable set, so features met later are added to it
					// in place.
					dependantFeatures = EnumSet.of(featureDependantSettingsEntry.getKey());
					mDependantSettingAppFeatures.put(setting, dependantFeatures);
				}
				else {
					dependantFeatures.add(featureDependantSettingsEntry.getKey());
				}
			}
		}
	}
	
	/** Check specific feature availability based on:
	 * 		- feature setting,
	 * 		- purchase,
	 * 		- min sdk,
	 * 		- user settings (presence & value, applied when feature is purchased).
	 * 		
	 * @param aFeatureSetting - setting that corresponds to feature on which to perform check
	 * @return true - if feature available for use, false - otherwise.
	 */
	public boolean checkFeature(ESetting aFeatureSetting)
	{
		// Stays false without any purchase query when the feature flag is off or the SDK is too
		// old.
		boolean available = false;
		
		AppFeature feature = mAppFeatures.get(aFeatureSetting);
		// Throws for any setting not registered in defineAppFeatures, so callers must pass only
		// feature settings.
		if (feature == null){
			String err = "AppFeature not defined for ESetting." + aFeatureSetting.name();
			Log.e("AppFeaturesManager", err);
			throw new RuntimeException(err);
		}
		
		// A null minimum SDK means no limit. Video needs FROYO (API 8), so a device at API 7
		// reports video as unavailable.
		int apiLevel = Utils.getApiLevel();
		//Check minimal sdk version
		boolean minSDK = ((feature.mMinSDK == null) || (feature.mMinSDK <= apiLevel)) ? true : false;
		
		//Check feature purchased only if user settings enabled this particular feature.
		//Albeit that shouldn't matter for validation, we don't want to be doing purchase validations
		//for features that are turned off by user.
		if (mSettingsCtrl.getBool(aFeatureSetting) && minSDK){
			//Check for appropriate build type, auto-purchase settings, purchase
			EBaseLicenseType buildType = LicenseUtil.getAppBaseLicenseType();
			// Precedence is build type first, then the auto-purchase setting, then the recorded
			// purchase or license. Only the last step queries billing or licensing.
			if ((feature.mAlwaysPurchasedInBuildTypes != null) && 
					feature.mAlwaysPurchasedInBuildTypes.contains(buildType)) {
				//When buildType contains ANY item, no additional check is required.
				available = true;
			}
			else if(mSettingsCtrl.getBool(feature.mAutoPurchaseLicenseSetting))
			{
				//Override if auto turned on, return auto-purchase value.
				available = true;
			}
			else if(feature.mPurchaseLicense != null){
				//Check against purchased license.
				boolean wasPurchased = false;
				
				// A purchase object of any other type leaves wasPurchased false.
				if(feature.mPurchaseLicense instanceof EBillingItem){
					wasPurchased = ((IBillingCtrlActions)mCtrl.getBillingCtrl().getEvents()).isPurchased(
							(EBillingItem)feature.mPurchaseLicense);
				}
				else if(feature.mPurchaseLicense instanceof ELicenseType){
					wasPurchased = ((ILicenseCtrlActions) mCtrl.getLicenseCtrl().getEvents()).isLicensed(
							(ELicenseType)feature.mPurchaseLicense);
				}
				available = wasPurchased;
			}
			
			//If use purchased the feature, check whether setting allows it to be used.
			if (available && (feature.mUserSetting != null))
			{
				// The user setting can only turn off a feature that passed the purchase checks. It
				// never turns one on.
				available = mSettingsCtrl.getBool(feature.mUserSetting);
			}
		}
		
		return available;
	}
	
	/** Force all of the dependant settings values to match 
	 * expected values according to features settings.
	 * @param apSettings - Settings storage into which to 
	 * 		write forcefully new values.
	 **/
	public void forceDependantSettingsValues(ISettings<ESetting> apSettings)
	{
		for (Map.Entry<ESetting, EnumSet<ESetting>> dependantFeaturesList : mDependantSettingAppFeatures.entrySet()) {
			ESetting depSetting = dependantFeaturesList.getKey();

			// valideateDependantSetting assigns false into val when a feature check fails, so
			// writing val back stores that forced value. Values that pass are not written.
			SettingValue val = apSettings.getSettingValue(depSetting); 
			if (!valideateDependantSetting(depSetting, val))
			{
				Log.i("AppFeaturesManager", "Forcing dependant setting value for setting: " + depSetting.name());
				apSettings.set(depSetting, val);
			}
		}
	}
	
	/** Check specific feature availability based on:
	 * 		- feature setting,
	 * 		- min sdk.
	 * 		
	 * @param aFeatureSetting - setting that corresponds to feature on which to perform check
	 * @return true - if feature available for use, false - otherwise.
	 */
	public boolean isFeatureAvailable(ESetting aFeatureSetting)
	{
		// Unlike checkFeature, this skips the build-type, auto-purchase, purchase and user-setting
		// checks. Only the feature flag and SDK level count.
		boolean available = true;
		
		AppFeature feature = mAppFeatures.get(aFeatureSetting);
		if (feature == null){
			String err = "AppFeature not defined for ESetting." + aFeatureSetting.name();
			Log.e("AppFeaturesManager", err);
			throw new RuntimeException(err);
		}
		
		int apiLevel = Utils.getApiLevel();
		//Check minimal sdk version
		boolean minSDK = ((feature.mMinSDK == null) || (feature.mMinSDK <= apiLevel)) ? true : false;
		//Local changes avoid purchase check.
		if (!mSettingsCtrl.getBool(aFeatureSetting) || (!minSDK)){
			available = false;
		}
		
		return available;
	}

	/** Validate feature related settings, to be sure there is a valid setting value.
	 * @param aSetting - setting for which to perform validation.
	 * @param aValue - proposed new setting value.
	 * @return true if setting value conforms to feature availability, 
	 * false if setting value has to be overriden. */
	public boolean valideateDependantSetting(ESetting aSetting, SettingValue aValue) 
	{
		boolean ok = true;
		
		Boolean customResult = customValideateDependantSetting(aSetting, aValue);
		if (customResult != null)
		{
			ok = customResult;
		}
		else
		{
			//Make sure feature available for dependant setting values
			EnumSet<ESetting> featuresList = mDependantSettingAppFeatures.get(aSetting);
			// A setting that no feature depends on is accepted unchanged.
			if ((featuresList != null) && (featuresList.size() != 0))
			{
				//Note: all of the current dependent settings are boolean type,
				//but will error if in future different, so it would not ring unexpected.
				if (aSetting.getType() != SettingType.Boolean()) {
					String err = "Can't validate dependant setting that is not of boolean type - " + aSetting.name();
					Log.e("AppFeaturesManager", err);
					throw new RuntimeException(err);
				}
				
				//Stop at the first feature for which checkFeature(feature) == false
				for (ESetting feature : featuresList) 
				{
					// checkFeature throws for a feature with no definition. The setting is forced
					// off if any one of its features is unavailable, and the loop stops at the
					// first failure.
					if (!checkFeature(feature)) {
						ok = false;
						//Override original setting value to false
						Log.w("AppFeaturesManager", "Dependant setting validation failed for setting "  + aSetting.name() + " on feature " + feature.name());
						// This changes the caller's SettingValue object in place, which
						// forceDependantSettingsValues relies on.
						aValue.assign(false);
						break;
					
					}
				}
			}
		}
		
		return ok;
	}
	
	/********************************************************
	 ******** HELPER CLASSES 								*
	 *******************************************************/
	private class AppFeature {
		private ESetting mFeatureSetting;
		/**
		 * Build types in which the feature counts as purchased with no billing or license query.
		 * Null means none.
		 */
		private EnumSet<EBaseLicenseType> mAlwaysPurchasedInBuildTypes;
		private Object mPurchaseLicense;
		private ESetting mAutoPurchaseLicenseSetting;
		private ESetting mUserSetting;
		private Integer mMinSDK;

		public AppFeature(ESetting aFeatureSetting, EnumSet<EBaseLicenseType> aPurchasedBuilds,
				Object aPurchaseLicense, ESetting aAutoPurchaseLicenseSetting, ESetting aUserSetting, 
				Integer aMinSDK)
		{
			mFeatureSetting = aFeatureSetting;
			mAlwaysPurchasedInBuildTypes = aPurchasedBuilds;
			mPurchaseLicense = aPurchaseLicense;
			mAutoPurchaseLicenseSetting = aAutoPurchaseLicenseSetting;
			mUserSetting = aUserSetting;
			mMinSDK = aMinSDK;
		}
	}
}
