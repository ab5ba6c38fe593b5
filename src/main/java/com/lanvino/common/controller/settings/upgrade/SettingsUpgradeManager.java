package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.google.GoogleBillingItemMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SettingsUpgradeManager
{
	private static final String	TAG	= "SettingsUpgradeManager";

	private Context			mContext;
	private IController			mController;
	private Branding			mBranding;
	private SharedPreferences	mDefaultSharedPrefs;

	private boolean				mIsNewInstall;
	private boolean				mIsUpgrade;
	private int					mOldSettingsVersion;
	private int					mNewSettingsVersion;
	private int					mOldAccSettingsVersion;
	private int					mNewAccSettingsVersion;
	private boolean 			mIsAccUpgrade;
	private boolean 			mIsNewBuildRevision;
	private String 				mOldBuildRevision;
	private String 				mNewBuildRevision;
	
	private int 	mOldBuildRevisionInt = -1;
	private int 	mNewBuildRevisionInt = -1;
	

	public SettingsUpgradeManager(Context aContext, IController aController, Branding aBranding)
	{
		mContext = aContext;
		mController = aController;
		mBranding = aBranding;

		mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mOldSettingsVersion = 0;
		if (SettingsPersister.isPersisted(ESetting.SettingsRevision))
			mOldSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.SettingsRevision).get(0));
		mNewSettingsVersion = ESetting.getSettingsVersion();

		// Settings revision 0 means none was persisted. The "Ringtone_PrefKey" preference tells a
		// pre-revision install, treated as an upgrade, apart from a fresh install.
		if (mOldSettingsVersion == 0)
		{
			if (mDefaultSharedPrefs.contains("Ringtone_PrefKey"))
			{
				mIsNewInstall = false;
				mIsUpgrade = true;
			}
			else
			{
				mIsNewInstall = true;
				mIsUpgrade = false;
			}
		}
		else
		{
			mIsNewInstall = false;
			mIsUpgrade = (mOldSettingsVersion != mNewSettingsVersion);
		}

		mOldAccSettingsVersion = 0;
		if (SettingsPersister.isPersisted(ESetting.AccSettingsRevision))
			mOldAccSettingsVersion = Integer.parseInt(SettingsPersister.readRaw(ESetting.AccSettingsRevision).get(0));
		mNewAccSettingsVersion = EAccSetting.getAccSettingsVersion();
		// Computed alongside the other flags, but no method of this class reads it.
		mIsAccUpgrade = (mOldAccSettingsVersion != mNewAccSettingsVersion);
		
		mOldBuildRevision = "0";
		if (SettingsPersister.isPersisted(ESetting.BuildRevision))
			mOldBuildRevision = SettingsPersister.readRaw(ESetting.BuildRevision).get(0);
		mNewBuildRevision = Utils.getRevision();
		// A fresh install also counts as a new build revision, since the default "0" differs from
		// the current revision. Callers check isNewInstall separately.
		mIsNewBuildRevision = (mOldBuildRevision.equals(mNewBuildRevision) == false);
		
		// try to parse build revisions
		try
		{
			// If parsing fails, the field that failed stays -1, and so does the new one when the
			// old one fails first. With a new value of -1, no build-revision upgrade threshold is
			// ever reached. A missing old revision reads as "0", which parses to 0.
			mOldBuildRevisionInt = Integer.parseInt(mOldBuildRevision);
			mNewBuildRevisionInt = Integer.parseInt(mNewBuildRevision);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Invalid build revision format!");						
		}		
	}


	/**
	 * Tells if this is new installation of the client.
	 * 
	 * @return true if this is new installation, false otherwise.
	 */
	public boolean isNewInstall()
	{
		return mIsNewInstall;
	}

	public boolean isUpgrade()
	{
		return mIsUpgrade;
	}

	public boolean isNewBuildRevision()
	{
		return mIsNewBuildRevision;
	}	
	
	public int getOldSettingsRevision()
	{
		return mOldSettingsVersion;
	}

	public int getNewSettingsRevision()
	{
		return mNewSettingsVersion;
	}

	public int getOldAccSettingsRevision()
	{
		return mOldAccSettingsVersion;
	}

	public int getNewAccSettingsRevision()
	{
		return mNewAccSettingsVersion;
	}

	/**
	 * Upgrades accounts to current account settings revision.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	public void upgradeAccounts(ISettings<ESetting> settings)
	{
		if (mIsNewInstall)
		{
			Log.d(TAG, "upgradeAccounts - new installation, nothing to upgrade.");
			settings.set(ESetting.AccSettingsRevision, mNewAccSettingsVersion);
			mOldAccSettingsVersion = mNewAccSettingsVersion;
		}
		else
		{
			// The steps form a chain in this order. Each step advances mOldAccSettingsVersion so
			// the next condition matches. For example, old 1 and new 4 run 1to2, 2to3 and 3to4 in
			// one call.
			if ((mOldAccSettingsVersion == 0) && (mNewAccSettingsVersion >= 1))
			{
				Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
				upgradeAccounts0to1(settings);
			}

			if ((mOldAccSettingsVersion == 1) && (mNewAccSettingsVersion >= 2))
			{
				Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
				upgradeAccounts1to2(settings);
			}

			if ((mOldAccSettingsVersion == 2) && (mNewAccSettingsVersion >= 3))
			{
				Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
				upgradeAccounts2to3(settings);
			}

			if ((mOldAccSettingsVersion == 3) && (mNewAccSettingsVersion >= 4))
			{
				Log.d(TAG, "Upgrading accounts version from " + mOldAccSettingsVersion + " to " + mNewAccSettingsVersion);
				upgradeAccounts3to4(settings);
			}			
		}
	}

	/**
	 * Upgrades settings to current settings revision, one revision step at a time.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	public void upgradeSettings(ISettings<ESetting> settings)
	{
		// A new install only records the current revisions. applyAudioApiChange still runs because
		// nothing else sets AudioApiType here.
		if (mIsNewInstall)
		{
			Log.d(TAG, "upgradeSettings - new installation, nothing to upgrade.");
			settings.set(ESetting.SettingsRevision, mNewSettingsVersion);
			mOldSettingsVersion = mNewSettingsVersion;

			applyAudioApiChange( settings );
		}
		else
		{
			// build revision specific upgrades for existing settings
			if(mOldSettingsVersion > 0)
			{
				// Build-revision migrations run only for installs that already had a settings
				// revision, and before the revision steps. Each one fires only when the stored
				// build is below its threshold and the current build is at or above it.
				if ((mOldBuildRevisionInt < 51903) && (mNewBuildRevisionInt >= 51903))
				{
					upgradeForRev51903(settings);
				}

				if ((mOldBuildRevisionInt < 52854) && (mNewBuildRevisionInt >= 52854))
				{
					upgradeForRev52854(settings);
				}
				
				if ((mOldBuildRevisionInt < 65738) && (mNewBuildRevisionInt >= 65738))
				{
					upgradeForRev65738(settings);
				}
			}
			
			// Same chaining as the account upgrades: every step sets the next revision, so one
			// call walks from the stored revision up to mNewSettingsVersion.
			if ((mOldSettingsVersion == 0) && (mNewSettingsVersion >= 1))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings0to1(settings);
			}

			if ((mOldSettingsVersion == 1) && (mNewSettingsVersion >= 2))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings1to2(settings);
			}

			if ((mOldSettingsVersion == 2) && (mNewSettingsVersion >= 3))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings2to3(settings);
			}

			if ((mOldSettingsVersion == 3) && (mNewSettingsVersion >= 4))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings3to4(settings);
			}

			if ((mOldSettingsVersion == 4) && (mNewSettingsVersion >= 5))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings4to5(settings);
			}
			if ((mOldSettingsVersion == 5) && (mNewSettingsVersion >= 6))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings5to6(settings);
			}
			if ((mOldSettingsVersion == 6) && (mNewSettingsVersion >= 7))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings6to7(settings);
			}
			if ((mOldSettingsVersion == 7) && (mNewSettingsVersion >= 8))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings7to8(settings);
			}
			if ((mOldSettingsVersion == 8) && (mNewSettingsVersion >= 9))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings8to9(settings);
			}
			if ((mOldSettingsVersion == 9) && (mNewSettingsVersion >= 10))
			{
				Log.d(TAG, "Upgrading settings version from " + mOldSettingsVersion + " to " + mNewSettingsVersion);
				upgradeSettings9to10(settings);
			}		
		}
	}

	/**
	 * Method for upgrading settings from revision 0 to revision 1. Old settings are migrated using SettingsMigrationHelper.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeSettings0to1(ISettings<ESetting> settings)
	{
		new SettingsMigrationHelper(mContext).migrateOldSettings(settings);

		settings.set(ESetting.SettingsRevision, 1);
		mOldSettingsVersion = 1;
		Log.d(TAG, "upgradeSettings0to1 - done.");
	}

	/**
	 * Method for upgrading settings from revision 1 to revision 2. Password settings are read from the old storage and set again so that they
	 * are stored as encrypted strings: - ProvisioningPassword - ItspServerPassword - LdapPassword - BroadWorksXsiPassword
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeSettings1to2(ISettings<ESetting> settings)
	{
		String setting;

		// for each of above mentioned settings read and encrypt

		setting = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.ProvisioningPassword).get(0);
		// Reading from the old storage and setting again stores each password as an encrypted
		// string.
		settings.set(ESetting.ProvisioningPassword, setting);

		setting = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.ItspServerPassword).get(0);
		settings.set(ESetting.ItspServerPassword, setting);

		setting = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.LdapPassword).get(0);
		settings.set(ESetting.LdapPassword, setting);

		setting = SettingsPersister.OldGlobalSetitngsPersister.readRaw(ESetting.BroadWorksXsiPassword).get(0);
		settings.set(ESetting.BroadWorksXsiPassword, setting);

		settings.set(ESetting.SettingsRevision, 2);
		mOldSettingsVersion = 2;
		Log.d(TAG, "upgradeSettings1to2 - done.");
	}

	private void upgradeSettings2to3(ISettings<ESetting> settings)
	{
		settings.set(ESetting.SettingsRevision, 3);
		mOldSettingsVersion = 3;
		Log.d(TAG, "upgradeSettings2to3 - done.");
	}

	private void upgradeSettings3to4(ISettings<ESetting> settings)
	{
		settings.set(ESetting.SettingsRevision, 4);
		mOldSettingsVersion = 4;
		Log.d(TAG, "upgradeSettings3to4 - done.");
	}

	private void upgradeSettings4to5(ISettings<ESetting> settings)
	{
		settings.set(ESetting.SettingsRevision, 5);
		mOldSettingsVersion = 5;
		Log.d(TAG, "upgradeSettings4to5 - done.");
	}

	private void upgradeSettings5to6(ISettings<ESetting> settings)
	{
		// Completes the priority maps so every codec type has a priority.
		fixCodecPriorities(settings);
		
		settings.set(ESetting.SettingsRevision, 6);
		mOldSettingsVersion = 6;
		Log.d(TAG, "upgradeSettings5to6 - done.");
	}

	private void upgradeSettings6to7(ISettings<ESetting> settings)
	{
		applyAudioApiChange( settings );

		settings.set(ESetting.SettingsRevision, 7);
		mOldSettingsVersion = 7;
		Log.d(TAG, "upgradeSettings6to7 - done.");
	}
	
	private void upgradeSettings7to8(ISettings<ESetting> settings)
	{
		// Only the tablet app gets AudioApiType recalculated at this step.
		if(Utils.isTabletApp())
		{
			applyAudioApiChange( settings );
		}
		
		settings.set(ESetting.SettingsRevision, 8);
		mOldSettingsVersion = 8;
		Log.d(TAG, "upgradeSettings7to8 - done.");
	}
	
	private void upgradeSettings8to9(ISettings<ESetting> settings)
	{
		//migrating purchased items
		final String purchasedItems = (String)(SettingsPersister.OldGlobalSetitngsPersister.readRaw("InAppBilling_InAppBPurchasedItems",  true)).get(0);
		// Nothing is written when the old value is empty, so BillingPurchasedItems keeps its
		// current value.
		if(!TextUtils.isEmpty(purchasedItems))
		{
			//replacing Google product ids with EBillingItem names
			String newVal = purchasedItems;
			// String.replace swaps every occurrence. A product id that appears inside another id
			// would also be replaced inside it.
			for(EBillingItem item : EBillingItem.values())
				newVal = newVal.replace(GoogleBillingItemMap.getProductId(item),item.name());
			
			settings.set(ESetting.BillingPurchasedItems, newVal);
		}
		
		settings.set(ESetting.SettingsRevision, 9);
		mOldSettingsVersion = 9;
		Log.d(TAG, "upgradeSettings8to9 - done.");
	}
	
	private void upgradeSettings9to10(ISettings<ESetting> settings)
	{
		settings.set(ESetting.SettingsRevision, 10);
		mOldSettingsVersion = 10;
		Log.d(TAG, "upgradeSettings9to10 - done.");
	}

	/**
	 * Method for upgrading accounts from revision 0 to revision 1. Accounts and their visibility settings are moved from the database to
	 * settings, the database is deleted and the primary account's nickname is moved from preferences to settings.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeAccounts0to1(ISettings<ESetting> settings)
	{
		Log.d(TAG, "upgradeAccounts0to1 - migrating accounts from database.");

		AccountsDbHelper dbHelper = new AccountsDbHelper(mContext, mBranding);
		ArrayList<AccountsDbHelper.AccountDb> accountsList = dbHelper.getAllAccounts();

		// migrate accounts. Set new or delete accounts which are not in the database
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;
			String accountVisibilityName = "Account" + i + "_GuiVisibilities";
			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			ESetting accountVisibilityEnum = ESetting.valueOf(accountVisibilityName);
			// Slots beyond the migrated accounts are cleared to null. Later passes stop at the
			// first null slot, so accounts must stay packed from slot 0.
			if (i < accountsList.size())
			{
				Log.d(TAG, "upgradeAccounts0to1 - migrating account: " + accountsList.get(i).account.getNickname());
				settings.set(accountEnum, accountsList.get(i).account.getAccountSettings());
				settings.set(accountVisibilityEnum, accountsList.get(i).visibilities);
			}
			else
			{
				settings.set(accountEnum, (Map)null);
				settings.set(accountVisibilityEnum, (Map)null);
			}
		}

		// remove database
		dbHelper.deleteDatabase();
		Log.d(TAG, "upgradeAccounts0to1 - database deleted.");

		// migrate primary account nickname
		String nickname = mDefaultSharedPrefs.getString("PrimaryAccountNick", "");
		settings.set(ESetting.PrimaryAccountNickname, nickname);
		// The nickname is removed only after it has been written to settings. commit writes
		// synchronously.
		mDefaultSharedPrefs.edit().remove("PrimaryAccountNick").commit();
		Log.d(TAG, "upgradeAccounts0to1 - primary account nickname migrated: " + nickname);

		settings.set(ESetting.AccSettingsRevision, 1);
		mOldAccSettingsVersion = 1;
		Log.d(TAG, "upgradeAccounts0to1 - done.");
	}

	/**
	 * Method for upgrading accounts from revision 1 to revision 2. The account name is set from the nickname and the DTMF type is taken from the
	 * old global setting. We will also have to go through GUI visibilities for accounts and remove obsolete and upgrade existing ones.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeAccounts1to2(ISettings<ESetting> settings)
	{
		// Visibility fixes run in this order: toKeyMap drops keys unknown to the branding, missing
		// keys are filled next, then account-type requirements are applied on top.
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;
			String accountVisibilityName = "Account" + i + "_GuiVisibilities";
			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			ESetting accountVisibilityEnum = ESetting.valueOf(accountVisibilityName);

			Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accountEnum, EAccSetting.class, SimpleSettingValue.class);

			/* Stop at the first empty account slot */
			if (accSettings == null)
			{
				break;
			}

			Account account = new Account(accSettings);

			account.setAccountName(account.getNickname());

			// The same old global DTMF value is applied to every account. An unparseable value is
			// logged, and the account keeps its current DtmfType.
			String oldDtmfType = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CallSettings_DtmfType",  true).get(0);
			try {
				account.set(EAccSetting.DtmfType, EDtmfType.valueOfIgnoreCase( oldDtmfType ));
			} catch (Exception e) {
				Log.w(TAG, "upgradeAccounts1to2 - invalid DtmfType value: " + oldDtmfType);
			}
			// update account
			settings.set(accountEnum, account.getAccountSettings());

			/**
			 * Now update visibilities.
			 */
			Map<String, EGuiVisibility> visibilities = settings.getMap(accountVisibilityEnum, String.class, EGuiVisibility.class);

			// remove obsolete visibilities
			Map<IGuiKey, EGuiVisibility> keyVisibilities = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), visibilities);

			// set visibility for new keys
			VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), account, mBranding, keyVisibilities);

			// set account type specific visibility requirements
			VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), account, mBranding, keyVisibilities);

			// update visibilities
			settings.set(accountVisibilityEnum, VisibilitiesHelper.toStringMap(keyVisibilities));
		}

		settings.set(ESetting.AccSettingsRevision, 2);
		mOldAccSettingsVersion = 2;
		Log.d(TAG, "upgradeAccounts1to2 - done.");
	}

	/**
	 * Method for upgrading accounts from revision 2 to revision 3. There was change in the way we store passwords. Accounts now have encrypted passwords. => EAccSetting.BwPassword setting is
	 * now stored as SettingEncryptedString. We just need to create SettingEncryptedString instance and assign EAccSetting.BwPassword value.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeAccounts2to3(ISettings<ESetting> settings)
	{
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;

			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accountEnum, EAccSetting.class, SimpleSettingValue.class);

			/* Stop at the first empty account slot */
			if (accSettings == null)
			{
				break;
			}

			// Assumes BwPassword is still held as a SettingString. The clear text is wrapped in a
			// SettingEncryptedString and put back into the map.
			String clearText = ((SettingString)accSettings.get(EAccSetting.BwPassword)).getValue();
			SettingEncryptedString enryptedVal = new SettingEncryptedString(SettingType.EncryptedString());
			enryptedVal.assign(clearText);
			accSettings.put(EAccSetting.BwPassword, enryptedVal);
			settings.set(accountEnum, accSettings);
		}

		settings.set(ESetting.AccSettingsRevision, 3);
		mOldAccSettingsVersion = 3;
		Log.d(TAG, "upgradeAccounts2to3 - done.");
	}
	
	/**
	 * Method for upgrading accounts from revision 3 to revision 4. Accounts get EAccSetting.MediaIce and EAccSetting.MediaIce3G from the global
	 * ESetting.UseIce and ESetting.UseIce3G values, and their GUI visibilities are updated.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	private void upgradeAccounts3to4(ISettings<ESetting> settings)
	{
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;
			String accountVisibilityName = "Account" + i + "_GuiVisibilities";
			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			ESetting accountVisibilityEnum = ESetting.valueOf(accountVisibilityName);

			Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accountEnum, EAccSetting.class, SimpleSettingValue.class);

			/* Stop at the first empty account slot */
			if (accSettings == null)
			{
				break;
			}
			
			Account account = new Account(accSettings);
			
			// The global ICE flags are copied into every account, and its visibilities are
			// recomputed as in upgradeAccounts1to2.
			account.set( EAccSetting.MediaIce, settings.getBool( ESetting.UseIce) );
			account.set( EAccSetting.MediaIce3G, settings.getBool( ESetting.UseIce3G) );
			
			// update account
			settings.set(accountEnum, account.getAccountSettings());

			/**
			 * Now update visibilities.
			 */
			Map<String, EGuiVisibility> visibilities = settings.getMap(accountVisibilityEnum, String.class, EGuiVisibility.class);

			// remove obsolete visibilities
			Map<IGuiKey, EGuiVisibility> keyVisibilities = VisibilitiesHelper.toKeyMap(mBranding.getGuiKeyMap(), visibilities);

			// set visibility for new keys
			VisibilitiesHelper.fixMissingAccountVisibilities(mBranding.getGuiKeyMap(), account, mBranding, keyVisibilities);

			// set account type specific visibility requirements
			VisibilitiesHelper.fixAccountTypeVisibilities(mBranding.getGuiKeyMap(), account, mBranding, keyVisibilities);

			// update visibilities
			settings.set(accountVisibilityEnum, VisibilitiesHelper.toStringMap(keyVisibilities));
		}

		settings.set(ESetting.AccSettingsRevision, 4);
		mOldAccSettingsVersion = 4;
		Log.d(TAG, "upgradeAccounts3to4 - done.");
	}	

	private void upgradeForRev51903(ISettings<ESetting> settings)
	{
		String strategy = SettingsPersister.OldGlobalSetitngsPersister.readRaw("TravStrategySettings_TravStrategy", true).get(0);
		if (!TextUtils.isEmpty(strategy))
			settings.set(ESetting.NetworkTravStrategy, strategy);
	}

	private void upgradeForRev52854(ISettings<ESetting> settings)
	{

		ESetting codecEnums[] = { ESetting.G711uCell, ESetting.G711aCell, ESetting.GSMCell, ESetting.ILBCCell, ESetting.G729Cell, ESetting.G722Cell, ESetting.SILKNBCell, ESetting.SILKWBCell,
				ESetting.AMRWBCell, ESetting.G711uWifi, ESetting.G711aWifi, ESetting.GSMWifi, ESetting.ILBCWifi, ESetting.G729Wifi, ESetting.G722Wifi, ESetting.SILKNBWifi, ESetting.SILKWBWifi,
				ESetting.AMRWBWifi, ESetting.H264Wifi, ESetting.VP8Wifi, ESetting.H264Cell, ESetting.VP8Cell };

		for (ESetting codecSetting : codecEnums)
		{
			String codecEnabled = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CodecSettings_" + codecSetting.getName(), true).get(0);

			if (!TextUtils.isEmpty(codecEnabled))
			{
				try
				{
					// An empty old value leaves the current setting untouched. A value the boolean
					// Variant rejects is logged and skipped.
					settings.set(codecSetting, new Variant(Variant.EVariantType.eBoolean, codecEnabled));
				}
				catch (Exception e)
				{
					Log.e(TAG, "upgradeForRev52854 - Invalid format for setting: " + codecSetting.getName());
				}
			}
		}

		ESetting codecPrioEnums[] = { ESetting.CodecPrioritiesCell, ESetting.CodecPrioritiesWifi, ESetting.VideoCodecPrioritiesCell, ESetting.VideoCodecPrioritiesWifi };

		for (ESetting codecPrioSetting : codecPrioEnums)
		{
			String codecPrio = SettingsPersister.OldGlobalSetitngsPersister.readRaw("CodecSettings_" + codecPrioSetting.getName(), true).get(0);

			if (!TextUtils.isEmpty(codecPrio))
			{
				// Each priority setting is rebuilt through its own type so the old string is
				// parsed in that type's format.
				SettingValue settingVal = codecPrioSetting.getType().getInstance();
				try
				{
					settingVal.deserialize(new String[] { codecPrio });
					settings.set(codecPrioSetting, settingVal);
				}
				catch (Exception e)
				{
					Log.e(TAG, "upgradeForRev52854 - Invalid format for setting: " + codecPrioSetting.getName());
				}
			}
		}
	}

	private void upgradeForRev65738(ISettings<ESetting> settings)
	{
		String batterySaverMode = SettingsPersister.OldGlobalSetitngsPersister.readRaw("General_BatterySaverMode", true).get(0);
		String showNotificationsSetting = SettingsPersister.OldGlobalSetitngsPersister.readRaw("General_ShowNotifications", true).get(0);
		
		// derive battery saver mode from the old battery saver and notification settings
		if(batterySaverMode != null && batterySaverMode.equalsIgnoreCase( "true" ))
		{
			// The old battery saver flag takes precedence. Only without it does "onlyonwifi" map
			// to MobileNetwork, and any other combination becomes Never.
			settings.set( ESetting.BatterySaver, EBatterySaverMode.Always );
		}
		else if(showNotificationsSetting != null && showNotificationsSetting.equalsIgnoreCase( "onlyonwifi" ))
		{
			settings.set( ESetting.BatterySaver, EBatterySaverMode.MobileNetwork );
		}
		else
		{
			settings.set( ESetting.BatterySaver, EBatterySaverMode.Never );
		}
	}
	
	/**
	 * @param aSetting
	 *            Setting that needs upgrade.
	 * @param aValue
	 *            Array of string containing a setting value to be upgraded.
	 * @return True if this setting was modified. False otherwise.
	 */
	public boolean upgradeSettingOnRead(ESetting aSetting, ArrayList<String> aValue)
	{
		/*
		 * In version 4 we started using different encryption key. We have to use the old one here, and start using the new one after the last version which uses the old key.
		 */
		if (mOldSettingsVersion < 4 && mNewSettingsVersion >= 4)
			SettingsStringEncoder.useOldKey();

		// Each step below compares against mOldSettingsVersion as it is at call time. Once
		// upgradeSettings has moved that field forward, later reads no longer apply these
		// conversions. Version 3 values are parsed under the old key set above, and every path
		// that crosses version 4 or 5 leaves the encoder on the new key.
		boolean aModified = false;

		/* Upgrade for version 3 */
		if (mOldSettingsVersion < 3 && mNewSettingsVersion >= 3)
			aModified = upgradeSettingOnReadForVer3(aSetting, aValue);

		/* Upgrade for version 4 */
		if (mOldSettingsVersion < 4 && mNewSettingsVersion >= 4)
		{
			// The upgrade call sits left of "||" so it always runs. With aModified first, Java's
			// short-circuit would skip the version 4 re-encoding whenever the version 3 step had
			// already returned true.
			aModified = upgradeSettingOnReadForVer4(aSetting, aValue) || aModified;
			SettingsStringEncoder.useNewKey();
		}

		/* Upgrade for version 5 */
		if (mOldSettingsVersion < 5 && mNewSettingsVersion >= 5)
		{
			aModified = upgradeSettingOnReadForVer5(aSetting, aValue) || aModified;
			SettingsStringEncoder.useNewKey();
		}

		/* Upgrade for version 10 */
		if (mOldSettingsVersion < 10 && mNewSettingsVersion >= 10)
		{
			aModified = upgradeSettingOnReadForVer10(aSetting, aValue) || aModified;
		}

		// replace ProvisioningServerType with the branding value if it is not a valid integer
		if (aSetting == ESetting.ProvisioningServerType)
		{
			try
			{
				// Any value that is not an integer, including a missing element, is replaced with
				// the branding value.
				Integer.parseInt(aValue.get(0));
			}
			catch (Exception e)
			{
				aValue.clear();
				aValue.add( Integer.valueOf( mBranding.getInt(ESetting.ProvisioningServerType) ).toString() );
				aModified = true;
			}
		}

		
		// replace EULA HTML with new one from branding
		if(mIsNewBuildRevision)
		{
			// The EULA is overwritten from branding on every new build revision, whatever the
			// stored value.
			if(aSetting == ESetting.HtmlEula)
			{
				String[] serialized = mBranding.getSettingValue(ESetting.HtmlEula).serialize();
				aValue.clear();
				for (String s : serialized)
				{
					aValue.add(s);
				}
				aModified = true;
			}
		}	
		
		return aModified;
	}

	
	private boolean upgradeSettingOnReadForVer5(ESetting aSetting, ArrayList<String> aValue)
	{
		boolean aModified = false;

		// startsWith also matches any setting whose name begins with either priorities name.
		if (aSetting.name().startsWith(ESetting.CodecPrioritiesCell.name()) || aSetting.name().startsWith(ESetting.CodecPrioritiesWifi.name()))
		{
			// ArrayList.toString yields "[a, b]". Several elements collapse into one string joined
			// by ", ", and the result is stored back as a single element.
			String value = aValue.toString();
			value = RemoveUnSupportedCodec(value, "OPUSSWB");
			value = RemoveUnSupportedCodec(value, "OPUSWB");
			value = RemoveUnSupportedCodec(value, "OPUSNB");

			// For example, "[A|OPUSNB|B]" becomes "[A|B]" after removal, then "A|B" here. This
			// relies on the brackets from toString being the first and last characters.
			value = RemoveBracket(value);

			aValue.clear();
			aValue.add(value.toString());

			aModified = true;

		}

		return aModified;
	}

	private String RemoveUnSupportedCodec(String value, String codecToRemove)
	{
		int index = value.indexOf(codecToRemove);
		if (index != -1)
		{
			// Deletes from the codec name through the next "|" inclusive, so the following entry
			// keeps its position. Only the first occurrence of the name is removed.
			int endIndex = value.indexOf("|", index);
			StringBuffer str = new StringBuffer(value);
			if (endIndex == -1)
				str.delete((index > 0 && value.charAt(index - 1) == '|') ? index - 1 : index, value.length() - 1);
			else
				str.delete(index, endIndex + 1);
			value = str.toString();
		}
		return value;
	}

	private String RemoveBracket(String value)
	{
		int index = value.length();
		StringBuffer str = new StringBuffer(value);
		str.deleteCharAt(index - 1);
		str.deleteCharAt(0);
		return str.toString();
	}

	private boolean upgradeSettingOnReadForVer4(ESetting aSetting, ArrayList<String> aValue)
	{
		boolean aModified = false;

		// decode encrypted values with the old key and encode them again with the new one
		if (aSetting.getType().equals(SettingType.EncryptedString()) || aSetting.getType().equals(SettingType.Account()))
		{
			// Encrypted and Account values are decoded with the old key and serialized again under
			// the new one. The key switch must happen between deserialize and serialize.
			SettingsStringEncoder.useOldKey();

			SettingValue settingVal = aSetting.getType().getInstance();
			settingVal.deserialize(aValue.toArray(new String[aValue.size()]));

			SettingsStringEncoder.useNewKey();

			String[] serialized = settingVal.serialize();
			aValue.clear();
			for (String s : serialized)
				aValue.add(s);

			aModified = true;
		}

		return aModified;
	}

	private boolean upgradeSettingOnReadForVer3(ESetting aSetting, ArrayList<String> aValue)
	{
		boolean aModified = false;

		// "Account" is 7 characters, so length < 10 admits Account0 through Account99 and excludes
		// slots such as "Account0_GuiVisibilities".
		if (aSetting.name().startsWith("Account") && aSetting.name().length() < 10)
		{
			/* Upgrade helper */
			SettingValue settingVal = SettingType.List(SettingType.KeyValuePair(SettingType.Enum(EAccSetting.class), SettingType.Container())).getInstance();
			settingVal.deserialize(aValue.toArray(new String[aValue.size()]));

			@SuppressWarnings("unchecked")
			Map<EAccSetting, SimpleSettingValue> settingsMap = (Map<EAccSetting, SimpleSettingValue>)(settingVal).convert(null, Map.class, EAccSetting.class, SimpleSettingValue.class);

			// store the account settings as Account setting type
			SettingValue gsav = SettingType.Account().getInstance();
			gsav.assign(settingsMap);

			aValue.clear();
			String[] serialized = gsav.serialize();
			for (String s : serialized)
				aValue.add(s);

			aModified = true;
		}

		return aModified;
	}
	

    //----------------------------------------------------------------

    /**
     * Sets AudioApiType depending on platform API level and device manufacturer.
     * 
     * @param settings
     */
    private void applyAudioApiChange( ISettings<ESetting> settings )
    {
    	// Level 14 or higher on a non-ZTE device gives 1, everything else 0.
    	if (Utils.getApiLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Utils.getDevice().getManufacturer() != Device.EManufacturer.ZTE)
    	{
    		settings.set( ESetting.AudioApiType, 1 );
    	}
    	else
    	{
    		settings.set( ESetting.AudioApiType, 0 );
    	}
    }
    
    //----------------------------------------------------------------
    
	private void fixCodecPriorities(ISettings<ESetting> settings)
	{
	//Fill all codecs in the priority map.
		Map<String, Integer> gsmPriorityMap = settings.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);
		Map<String, Integer> celullarPriorityMap = settings.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);
		
		//get codec priorities from branding settings
		Map<String, Integer> newWifiMap = mBranding.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);
		Map<String, Integer> newCellMap = mBranding.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);
		
		// Stored priorities win. A codec missing from them takes the branding priority, else 0, so
		// afterwards every ECodecType has an entry in both maps.
		for (ECodecType codecType : ECodecType.values())
		{
			Integer prio = gsmPriorityMap.get(codecType.name());
			if (prio == null)
				prio = newWifiMap.get(codecType.name());
			
			//if still not defined we need to set it to 0
			if (prio ==null)
				prio = 0;
			
			gsmPriorityMap.put(codecType.name(), prio);
			
			prio = celullarPriorityMap.get(codecType.name());
			if (prio == null)
				prio = newCellMap.get(codecType.name());
			
			//if still not defined we need to set it to 0
			if (prio ==null)
				prio = 0;
			
			celullarPriorityMap.put(codecType.name(), prio);
		}
		
		settings.set(ESetting.CodecPrioritiesWifi, gsmPriorityMap);
		settings.set(ESetting.CodecPrioritiesCell, celullarPriorityMap);
	}

	//====================================================================
	// Branding support
	
	/**
	 * Forces setting values from branding on a new build revision or a settings upgrade.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	public void applyForcedSettingValuesFromBranding(ISettings<ESetting> settings)
	{
		// New installs already start from branding values, so nothing is forced.
		if (isNewInstall())
			return;

		// Always and Upgrade lists may overlap. The EnumSet keeps one entry per setting.
		EnumSet<ESetting> forcedSettings = EnumSet.noneOf(ESetting.class);
		
		if(mIsNewBuildRevision)
		{			
			for (ESetting forced : mBranding.getForcedSettings(Branding.EForceType.Always))
				forcedSettings.add(forced);
			
			// Codec priorities are completed on every new build revision, not only on revision
			// upgrades.
			fixCodecPriorities(settings);
						
		}		

		if (isUpgrade())
			for (ESetting forced : mBranding.getForcedSettings(Branding.EForceType.Upgrade))
			{
				// Upgrade settings are forced only with force data present. Data without a version
				// applies on any settings upgrade, while a versioned entry, for example 9, applies
				// only when the new settings revision is exactly 9.
				Branding.ForceData forceData = mBranding.getForceData(forced);
				
				// add if its versionless or with this exact version
				if
				(
					(forceData != null) &&
					(
						(forceData.getForceInVersion() == null) ||
						(forceData.getForceInVersion().intValue() == mNewSettingsVersion)
					)				
				)
					forcedSettings.add(forced);
							
			}

		Log.d(TAG, "applyForcedSettingValuesFormBranding - forcing " + forcedSettings.size() + " settings.");
		for (ESetting forced : forcedSettings)
		{
			settings.set(forced, mBranding.getSettingValue(forced));
		}
	}
	

	/*
	 * Forces account setting values from the branding account template on a new build revision or a settings upgrade.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	public void applyForcedAccountSettingValuesFormBranding(ISettings<ESetting> settings)
	{
		if (isNewInstall())
			return;

		AccTemplate forcedTemplate;

		// process accounts
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;
			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			Map<EAccSetting, SimpleSettingValue> accSettingsMap = settings.getMap(accountEnum, EAccSetting.class, SimpleSettingValue.class);

			/* Stop at the first empty account slot */
			if (accSettingsMap == null)
			{
				break;
			}

			Account account = new Account(accSettingsMap);

			// get appropriate template from branding
			List<AccTemplate> templates = mBranding.getAccountTemplates(account.getType(), account.getTemplateType());
			// Only the first matching template is used. Accounts without one are still written
			// back unchanged.
			if (null != templates && templates.size() > 0)
			{
				forcedTemplate = templates.get(0);
			}
			else
			{
				forcedTemplate = null;
			}

			// force values only if a template was found
			if (forcedTemplate != null)
			{
				EnumSet<EAccSetting> forcedSettings = EnumSet.noneOf(EAccSetting.class);

				if(mIsNewBuildRevision)
				{
					// first of all always forced
					for (EAccSetting forced : forcedTemplate.getForcedSettings(Branding.EForceType.Always))
						forcedSettings.add(forced);
				}						

				// Uses the same version rule as the global forced settings, compared against the
				// settings revision rather than the account settings revision.
				if (isUpgrade())
					for (EAccSetting forced : forcedTemplate.getForcedSettings(Branding.EForceType.Upgrade))
					{
						Branding.ForceData forceData = forcedTemplate.getForceData(forced);
						
						// add if its versionless or with this exact version
						if
						(
							(forceData != null) &&
							(
								(forceData.getForceInVersion() == null) ||
								(forceData.getForceInVersion().intValue() == mNewSettingsVersion)
							)				
						)
							forcedSettings.add(forced);
			
					}

				Log.d(TAG, "applyForcedAccountSettingValuesFormBranding - forcing " + forcedSettings.size() + " account settings for account: " + account.getAccountName());
				// go through template and get all forced settings
				for (EAccSetting forcedSetting : forcedSettings)
				{
					account.set(forcedSetting, forcedTemplate.getSettingValue(forcedSetting));
				}
			}

			// update setting
			settings.set(accountEnum, account.getAccountSettings());
		}
	}

	/**
	 * Forces account specific gui visibilities from branding template.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 * @param actions
	 *            Needed for settings access.
	 */
	public void forceAllAccountGuiVisibilitiesFormBranding(ISettings<ESetting> settings, ISettingsCtrlActions actions)
	{
		// Runs only on a new build revision of an existing install.
		if ( !isNewInstall() && mIsNewBuildRevision)
		{
			Log.d(TAG, "forceAllAccountGuiVisibilitiesFormBranding - forcing all acount GUI visibilities.");
			VisibilitiesHelper.forceVisibilitiesFromBrandingOnAllExistingAccounts(settings, actions);
		}
	}

	/**
	 * Adds values for account settings missing from saved accounts, taken from the branding template or the hardcoded defaults.
	 * 
	 * @param settings
	 *            SettingsCtrl class instance.
	 */
	public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings)
	{
		// Missing account settings are filled only on a new build revision of an existing install.
		if (isNewInstall() || mIsNewBuildRevision==false)
			return;

		Log.d(TAG, "addMissingAccSettingDefaultValuesFromBranding executing.");

		AccTemplate forcedTemplate;

		// process accounts
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++)
		{
			String accountSettingName = "Account" + i;
			ESetting accountEnum = ESetting.valueOf(accountSettingName);
			Map<EAccSetting, SimpleSettingValue> accSettingsSet = settings.getMap(accountEnum, EAccSetting.class, SimpleSettingValue.class);

			/* Stop at the first empty account slot */
			if (accSettingsSet == null)
			{
				break;
			}

			Account account = new Account(accSettingsSet);

			// get appropriate template from branding
			List<AccTemplate> templates = mBranding.getAccountTemplates(account.getType(), account.getTemplateType());
			if (null != templates && templates.size() > 0)
			{
				forcedTemplate = templates.get(0);
			}
			else
			{
				// Without a specific template the generic one for the account type is used. With
				// neither, the account is left as it is.
				forcedTemplate = mBranding.getGenericTemplate(account.getType());
			}

			if (forcedTemplate != null)
			{
				/* Check if some value is missing */
				for (EAccSetting accSetting : EAccSetting.values())
				{
					if (!accSettingsSet.containsKey(accSetting))
					{
						SimpleSettingValue value;
						// missing settings which branding template contains
						if (forcedTemplate.containsSetting(accSetting))
						{
							// Cloned so the account does not share a value instance with the
							// branding template.
							value = (SimpleSettingValue)forcedTemplate.getSettingValue(accSetting).clone(); // need new instance
						}
						else
						{
							// missing setting not contained in branding template
							// use the hardcoded default if there is one
							value = (SimpleSettingValue)accSetting.getType().getInstance();

							// Without a hardcoded default the setting keeps the type's fresh
							// instance value.
							if (accSetting.hasHardcodedDefaultValue())
							{
								value.assign(accSetting.getHardcodedDefaultValue());
							}
						}

						account.set(accSetting, value);
					}
					settings.set(accountEnum, account.getAccountSettings());
				}
			}
		}
	}

	/**
	 * Replaces the old "IfPossible" audio encryption value in account settings with EEncryptAudio.Optionally.
	 * 
	 * @param aValue
	 *            Array of string containing a setting value to be upgraded.
	 * @return True if this setting was modified. False otherwise.
	 */
	private boolean upgradeSettingOnReadForVer10(ESetting aSetting, ArrayList<String> aValue)
	{
		boolean aModified = false;

		// Upgrade encryption setting
		if (!aSetting.name().startsWith("Account") || aSetting.name().length() >= 10)
			return false; // skip

		for (int i = 0; i < aValue.size(); i++)
		{
			String aSettingStr = aValue.get(i);
			if (TextUtils.isEmpty(aSettingStr))
				continue;

			int sep = aSettingStr.indexOf(":");
			// Entries have the form "Name:value". A missing colon (-1) or an empty name (0) skips
			// the entry.
			if (sep <= 0)
				continue;

			// A name before the colon that is not an EAccSetting constant makes valueOf throw
			// IllegalArgumentException.
			EAccSetting aSType = EAccSetting.valueOf(aSettingStr.substring(0, sep));

			if (aSType == EAccSetting.EncryptAudio)
			{
				if (aSettingStr.contains("IfPossible"))
				{
					String updatedValue = aSettingStr.replace("IfPossible", EEncryptAudio.Optionally.name());
					// The entry is replaced at the same index, so the order of the other entries
					// is kept.
					aValue.remove(i);
					aValue.add(i, updatedValue);
					aModified = true;
				}

				// Only the first EncryptAudio entry is examined. The loop stops there whether or
				// not it changed.
				break;
			}
		}

		return aModified;
	}	
	
	
}
