/*
 * Moves each listed old key from the app's default SharedPreferences into the ISettings<ESetting>
 * store passed in, then deletes that old key. migrateOldSettings opens a single Editor and passes
 * it to a type-specific helper for each key. Each helper checks that the key exists, reads it with
 * the matching getter, writes it to the new setting and queues the removal on the shared editor.
 * String values first go through preProcessStrValue, which rewrites the old CallIntercept and
 * NetworkTravStrategy values into enum names. A final commit writes all queued removals in one
 * step.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.util.Log;

/**
 * Migrates old settings from the default shared preferences to the ESetting based settings.
 */
public class SettingsMigrationHelper {

    /**
     * Log tag shared by every warning and error written during migration.
     */
    private final static String TAG = "SettingsMigrationHelper";

    // Old prefs reference
    private SharedPreferences mDefaultSharedPrefs;
    
    /**
     * All helpers read through this one instance, so the migration reads from the same default
     * preferences file whose keys it removes.
     */
    public SettingsMigrationHelper(Context ctx) {
        mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
    /**
     * An absent key only logs a warning and leaves both stores unchanged. A present key is always
     * written and then queued for removal, even when one of the two steps fails. If the stored
     * value is not a boolean, getBoolean throws ClassCastException, which is caught here, so false
     * is written in its place.
     */
    private void migrateSettingBool(ISettings<ESetting> settings, Editor oldPrefsEditor, String oldSettingKey, ESetting newSetting) {

        boolean val = false;
        // Checking presence first keeps a key the user never set from being written to the new
        // store with the default false.
        boolean contains = mDefaultSharedPrefs.contains(oldSettingKey);
        if(contains) {
            try {
                val = mDefaultSharedPrefs.getBoolean(oldSettingKey, false);
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingBool - not an boolean preference: " + oldSettingKey, e);
            }

            try {
                // A failure here is only logged, and the removal below still runs, so the old key
                // is dropped even though the new store did not take the value.
                settings.set(newSetting, val);
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingBool - Could not set value \"" + val + "\" to setitng \"" + newSetting.getName() + "\".", e);
            }

            // Remove the old preference
            oldPrefsEditor.remove(oldSettingKey);
        } else {
            Log.w(TAG, "migrateSettingBool - preference not found: " + oldSettingKey);
        }
    }
    
    /**
     * Follows the same flow as the boolean helper, with 0 as the value written when the stored
     * entry cannot be read as an int.
     */
    private void migrateSettingInt(ISettings<ESetting> settings, Editor oldPrefsEditor, String oldSettingKey, ESetting newSetting) {
        
        int val = 0;
        boolean contains = mDefaultSharedPrefs.contains(oldSettingKey);
        if(contains) {
            try {
                val = mDefaultSharedPrefs.getInt(oldSettingKey, 0);
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingInt - no an int preference: " + oldSettingKey, e);
            }
            
            try {
                settings.set(newSetting, val);
            } catch (Exception e) {
                // Unlike the boolean and string helpers, this log call passes no exception, so
                // only the message is recorded.
                Log.e(TAG, "migrateSettingInt - " + "Could not set value \"" + val + "\" to setitng \"" + newSetting.getName() + "\".");
            }
            
            // Remove the old preference
            oldPrefsEditor.remove(oldSettingKey);
        } else {
            Log.w(TAG, "migrateSettingInt - preference not found: " + oldSettingKey);
        }
    }

    /**
     * Follows the same flow for long values such as timestamps and intervals. An entry stored
     * under another type makes getLong throw, which is caught here, and 0 is written instead.
     */
    private void migrateSettingLong(ISettings<ESetting> settings, Editor oldPrefsEditor, String oldSettingKey, ESetting newSetting) {

        long val = 0;
        boolean contains = mDefaultSharedPrefs.contains(oldSettingKey);
        if(contains) {
            try {
                val = mDefaultSharedPrefs.getLong(oldSettingKey, 0);
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingLong - no an long preference: " + oldSettingKey, e);
            }

            try {
                settings.set(newSetting, val);
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingLong - " + "Could not set value \"" + val + "\" to setitng \"" + newSetting.getName() + "\".");
            }

            // Remove the old preference
            oldPrefsEditor.remove(oldSettingKey);
        } else {
            Log.w(TAG, "migrateSettingLong - preference not found: " + oldSettingKey);
        }
    }

    /**
     * Follows the same flow for strings, using "" as the fallback, and passes every value through
     * preProcessStrValue before storing it.
     */
    private void migrateSettingStr(ISettings<ESetting> settings, Editor oldPrefsEditor, String oldSettingKey, ESetting newSetting) {
        String val = "";
        boolean contains = mDefaultSharedPrefs.contains(oldSettingKey);
        if(contains) {
            try {
                val = mDefaultSharedPrefs.getString(oldSettingKey, "");
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingStr - not an string preference: " + oldSettingKey, e);
            }
            
            try {
                // preProcessStrValue runs inside this try block, so an exception from mapping the
                // value and an exception from set both land in the catch below. In either case the
                // new setting keeps whatever it had before, yet the old key is still removed.
                settings.set(newSetting, preProcessStrValue(newSetting, val));
            } catch (Exception e) {
                Log.e(TAG, "migrateSettingStr - Could not set value \"" + val + "\" to setitng \"" + newSetting.getName() + "\".", e);
            }

            // Remove the old preference
            oldPrefsEditor.remove(oldSettingKey);
        } else {
            Log.w(TAG, "migrateSettingStr - preference not found: " + oldSettingKey);
        }
    }

    /**
     * Transform old settings into new ones.
     */
    public void migrateOldSettings(ISettings<ESetting> aNewSettings) {
        // Removals made through this editor take effect only at the commit after the last helper
        // call. Until then, every later contains and get call still sees all the old keys.
        Editor oldPrefsEditor = mDefaultSharedPrefs.edit();

        // Item keys
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Allow3gCalls_PrefKey", ESetting.Allow3gCall);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "PlayRingtone_PrefKey", ESetting.PlayRingtone);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Vibrate_PrefKey", ESetting.Vibrate);
        // Ringtone is stored as a string and passes through preProcessStrValue unchanged, since
        // only two settings are rewritten there.
        migrateSettingStr (aNewSettings, oldPrefsEditor, "Ringtone_PrefKey", ESetting.Ringtone);
        // special case, 1:1 enum names is not on place, we need to map it directly
        migrateSettingStr(aNewSettings, oldPrefsEditor, "CallIntercept_PrefKey", ESetting.CallIntercept);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "WifiLock_PrefKey", ESetting.WifiLock);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AutoStart", ESetting.AutoStartOnBoot);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "ShowLossInCall", ESetting.ShowPacketLoss);

        migrateSettingBool(aNewSettings, oldPrefsEditor, "GlobalIMPres_PrefKey", ESetting.ImPresence);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "GlobalSMS_PrefKey", ESetting.Sms);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AutoLogin", ESetting.ProvisioningAutoLogin);
        
        // Media entry keys
        migrateSettingStr(aNewSettings, oldPrefsEditor, "TravStrategy_PrefKey", ESetting.NetworkTravStrategy);
        // STUN and ICE each have one old key for the general case and a separate "3G" key, and
        // each maps to its own setting.
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Stun_PrefKey", ESetting.UseStun);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Stun3G_PrefKey", ESetting.UseStun3G);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "ICE_PrefKey", ESetting.UseIce);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "ICE3G_PrefKey", ESetting.UseIce3G);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "DnsSrv_PrefKey", ESetting.DnsSrv);
        migrateSettingStr(aNewSettings, oldPrefsEditor, "StunSrv_PrefKey", ESetting.StunSrv);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Vad_PrefKey", ESetting.Vad);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "Qos_PrefKey", ESetting.Qos);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "NoiseReduction_PrefKey", ESetting.NoiseReduction);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "EchoCancellation_PrefKey", ESetting.EchoCancellation);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AutoGainControl_PrefKey", ESetting.AutoGainControl);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "LowLatencyControl_PrefKey", ESetting.LowLatencyControl);
        // Gains are migrated as strings, so the new store receives exactly the text held under the
        // old key.
        migrateSettingStr(aNewSettings, oldPrefsEditor, "MicrophoneGain_PrefKey", ESetting.MicrophoneGain);
        migrateSettingStr(aNewSettings, oldPrefsEditor, "SpeakerGain_PrefKey", ESetting.SpeakerGain);

        // Old codec keys without a "_Wifi" suffix map to the Cell variants. G711_PrefKey maps to
        // the u-law setting and SILK_PrefKey maps to SILKNB.
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G711_PrefKey", ESetting.G711uCell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G711a_PrefKey", ESetting.G711aCell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G722_PrefKey", ESetting.G722Cell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "GSM_PrefKey", ESetting.GSMCell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "ILBC_PrefKey", ESetting.ILBCCell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G729_PrefKey", ESetting.G729Cell);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "SILK_PrefKey", ESetting.SILKNBCell);
         migrateSettingBool(aNewSettings, oldPrefsEditor, "AMRWB_PrefKey", ESetting.AMRWBCell);

        // The "_Wifi" keys are the Wi-Fi counterparts of the Cell block above and follow the same
        // codec mapping.
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G711_Wifi_PrefKey", ESetting.G711uWifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G711a_Wifi_PrefKey", ESetting.G711aWifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G722_Wifi_PrefKey", ESetting.G722Wifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "GSM_Wifi_PrefKey", ESetting.GSMWifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "ILBC_Wifi_PrefKey", ESetting.ILBCWifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "G729_Wifi_PrefKey", ESetting.G729Wifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "SILK_Wifi_PrefKey", ESetting.SILKNBWifi);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AMRWB_Wifi_PrefKey", ESetting.AMRWBWifi);

        migrateSettingBool(aNewSettings, oldPrefsEditor, "ForceSpeakerphoneFix_PrefKey", ESetting.ForceSpeakerFix);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AlertInBG_PrefKey", ESetting.ShowRegIssueAlert);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "SupportRport_PrefKey", ESetting.UseRport);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "SupportPrack_PrefKey", ESetting.UsePrack);

        migrateSettingBool(aNewSettings, oldPrefsEditor, "VerboseLogging_PrefKey", ESetting.VerboseLogging);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "EulaDontShow_PrefKey", ESetting.EulaDontShow);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "EulaAccepted_PrefKey", ESetting.EulaAccepted);
        
        // Billing keys
        migrateSettingStr(aNewSettings, oldPrefsEditor, "AmInAppBillingPurchasedItems_PrefKey", ESetting.BillingPurchasedItems);
        // The purchased-items list is migrated as a string, and the restored flag as a boolean.
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AmInAppBillingTransactionsRestored_PrefKey", ESetting.BillingGoogleTransactionsRestored);

        // Licensing keys
        migrateSettingInt(aNewSettings, oldPrefsEditor, "BaseLicenseState_PrefKey", ESetting.BaseLicenseState);
        // Each license key must be read with the helper that matches the type it was saved with.
        // Using the wrong helper would write 0 while still deleting the original value.
        migrateSettingInt(aNewSettings, oldPrefsEditor, "G729LicenseState_PrefKey", ESetting.G729LicenseState);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "BaseLastTimeOfLicenseCheck_PrefKey", ESetting.BaseTimeOfLastLicenseCheck);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "G729LastTimeOfLicenseCheck_PrefKey", ESetting.G729TimeOfLastLicenseCheck);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "BaseInitialCheckDelaySeconds_PrefKey", ESetting.BaseInitialCheckDelaySeconds);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "G729InitialCheckDelaySeconds_PrefKey", ESetting.G729InitialCheckDelaySeconds);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "BaseMinimumCheckIntervalSeconds_PrefKey", ESetting.BaseMinimumCheckIntervalSeconds);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "G729MinimumCheckIntervalSeconds_PrefKey", ESetting.G729MinimumCheckIntervalSeconds);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "BaseCheckIntervalRangePercent_PrefKey", ESetting.BaseCheckIntervalRangePercent);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "G729CheckIntervalRangePercent_PrefKey", ESetting.G729CheckIntervalRangePercent);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "BaseExpireTime_PrefKey", ESetting.BaseExpireTime);
        migrateSettingLong(aNewSettings, oldPrefsEditor, "G729ExpireTime_PrefKey", ESetting.G729ExpireTime);
        // Entered license keys are strings, so they pass through preProcessStrValue, which returns
        // them unchanged.
        migrateSettingStr (aNewSettings, oldPrefsEditor, "BaseEnteredKey_PrefKey", ESetting.BaseEnteredKey);
        migrateSettingStr (aNewSettings, oldPrefsEditor, "G729EnteredKey_PrefKey", ESetting.G729EnteredKey);
        
        // Rating keys
        migrateSettingStr(aNewSettings, oldPrefsEditor, "AppVersionRated_PrefKey", ESetting.AppVersionRated);
        
        // Audio device
        migrateSettingBool(aNewSettings, oldPrefsEditor, "AudioInputSourceFixApplied_PrefKey", ESetting.AudioSourceFixApplied);
        // The audio source and clock rate are strings, and each is paired with a boolean flag
        // saying whether its fix was applied.
        migrateSettingStr(aNewSettings, oldPrefsEditor, "AudioInputSource_PrefKey", ESetting.AudioSource);
        migrateSettingBool(aNewSettings, oldPrefsEditor, "SampleClockRateFixApplied_PrefKey", ESetting.ClockRateFixApplied);
        migrateSettingStr(aNewSettings, oldPrefsEditor, "SampleClockRate_PrefKey", ESetting.ClockRate);
        
        // Flush
        oldPrefsEditor.commit();
    }

    /**
     * Public so it can map a single value on its own. For any setting other than CallIntercept and
     * NetworkTravStrategy, the value comes back unchanged.
     */
    public String preProcessStrValue(ESetting key, String val) {
        if(key == ESetting.CallIntercept) {
            // The old CallIntercept text is matched case-insensitively by
            // EInterceptType.valueOfIgnoreCase, and that constant's name() is stored, so for
            // example an input in lower case comes back spelled as the enum constant.
            val = EInterceptType.valueOfIgnoreCase(val).name();
        } else if(key == ESetting.NetworkTravStrategy) {
            // Map old traversal strategy values to ETravStrategy names
            Log.d(TAG, "value: "+val);
            // The comparisons are exact and case-sensitive. "mixed", "custom", "default" and "usr"
            // all become Custom, "app" becomes Application and "server" becomes Server. For
            // example, "usr" returns "Custom", while "Server" matches no branch and is returned
            // unchanged.
            if(val.equals("mixed")) {
                val = ETravStrategy.Custom.name();
            } else if(val.equals("app")) {
                val = ETravStrategy.Application.name();
            } else if(val.equals("server")) {
                val = ETravStrategy.Server.name();
            } else if(val.equals("custom")) {
                val = ETravStrategy.Custom.name();
            } else if(val.equals("default")) {
                val = ETravStrategy.Custom.name();
            } else if(val.equals("usr")) {
                val = ETravStrategy.Custom.name();
            }
        }
        // The returned string is what migrateSettingStr writes to the new setting.
        return val;
    }
}
