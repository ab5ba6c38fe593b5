/*
 * Backs the advanced settings screen: it loads preferences from XML, hides entries the device,
 * license or app features do not support, and keeps dependent audio, STUN, QoS and DNS controls
 * enabled or disabled as their controlling preferences change. Once the controller connects,
 * onConnected narrows codec and traversal choices and sets the first enabled states; after that,
 * onPreferenceChange and onPreferenceClick keep them in step. Writes from the base class go
 * through setBoolValue and setStringValue into mTransaction, which onStop opens, fills with codec
 * priorities and commits. The DNS servers 1 and 2 bypass that transaction and are written directly
 * from system properties.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.phone.CallStatisticsDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsAct extends SettingsActivityBase implements Preference.OnPreferenceChangeListener {

    /**
     * Codec checkboxes for the cellular and Wi-Fi lists; onConnected unchecks and disables them
     * when the codec is not licensed or the feature is off.
     */
    private CheckBoxPreference mAMRWBPreference;
    private CheckBoxPreference mG729Preference;
    private CheckBoxPreference mAMRWBWifiPreference;
    private CheckBoxPreference mG729WifiPreference;

    /**
     * Last send-log helper created by the SendLog click; onPause and onResume use it to reopen its
     * alert dialog.
     */
    private BriaSendLog mBsl;
    /**
     * Set in onPause to true only when a send-log exists and its alert dialog button was not
     * pressed; onResume then restarts the upload so the dialog comes back.
     */
    private boolean mReturnAlertDialogToForeground;
    /**
     * Opened in onStop; setBoolValue and setStringValue write into it, so they need it to be
     * non-null when they are called.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;

    private CheckBoxPreference mEchoCancelationEnabled;
    private ListPreference mAudioApiPreference;
    private ListPreference mAECPreference;
    private CheckBoxPreference mLowLatencyFeatureEnabled;
    /**
     * Shared by all instances, and public and mutable: this is the tail length restored into the
     * tail-length field when the AEC mode becomes "2".
     */
    public static String sECTailWBRTC = "20"; // default value
    private CheckBoxPreference mVerifyTLS;
    private boolean bInitialVerifyTLS = false;

    /**
     * First it picks the value to restore, based on the AEC mode still stored. If that mode is
     * "2", the field's current text is kept. Otherwise the value is "10" with low latency checked
     * and "20" without it. If the new mode aecMode is "2", that value is written and the field is
     * enabled. Any other mode writes "0" and disables the field. Example: the stored mode is "0",
     * low latency is checked and aecMode is "2", so the field becomes "10" and is enabled.
     */
    private void ArrangeAECTailLengthValues(String aecMode) {
        CustomEditTextPreference ectailLen = (CustomEditTextPreference) findPreference(LocalString
                .getStr(R.string.ECTailLen_PrefKey));
        String defaultECTailLen = "0";
        if (ectailLen != null) {
            // mAECPreference still holds the previous value here, because onPreferenceChange runs
            // before the new value is saved.
            if (mAECPreference.getValue().matches("2")) {
                sECTailWBRTC = ectailLen.getText();
            }
            else {
                if (mLowLatencyFeatureEnabled != null) {
                    if (mLowLatencyFeatureEnabled.isChecked()) {
                        sECTailWBRTC = "10";
                    } else {
                        sECTailWBRTC = "20";
                    }
                }
            }

            if (aecMode.matches("2")) {
                defaultECTailLen = sECTailWBRTC;
                ectailLen.setText(defaultECTailLen);
                ectailLen.setEnabled(true);
            } else {
                ectailLen.setText(defaultECTailLen);
                ectailLen.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds the AEC choices for the selected audio API. Index 1 always uses the OSL arrays; it
     * maps a current AEC value of "1" to "0", disables the preference under the AutoGainControl
     * key and enables low latency. Any other index uses the full AEC arrays only when the platform
     * echo canceler is available, and the OSL arrays otherwise; it keeps the current value,
     * enables the AutoGainControl preference and disables low latency.
     */
    private void ArrangeAudioApiTypeList(String audioApiMode) {
        int audioApiIndex = mAudioApiPreference.findIndexOfValue(audioApiMode);
        CheckBoxPreference noiseSup = (CheckBoxPreference) findPreference(LocalString
                .getStr(R.string.AutoGainControl_PrefKey));
        String aecValue = mAECPreference.getValue();

        if (audioApiIndex == 1) { // OpenSl is selected
            mAECPreference.setEntries(R.array.AECTypeChoiceOSL);
            mAECPreference.setEntryValues(R.array.AECTypeValuesOSL);
            if (aecValue != null) {
                // The OSL value set is used here, and an existing "1" is replaced with "0" before
                // it is assigned.
                aecValue = aecValue.matches("1") ? "0" : aecValue;
                mAECPreference.setValue(aecValue);
            }
            if (noiseSup != null) {
                noiseSup.setEnabled(false);
            }
            mLowLatencyFeatureEnabled.setEnabled(true);
        } else {
            if (SoundManager.isAcousticEchoCancelerAvailable()) {
                mAECPreference.setEntries(R.array.AECTypeChoice);
                mAECPreference.setEntryValues(R.array.AECTypeValues);
                if (aecValue != null) {
                    mAECPreference.setValue(aecValue);
                }
            } else {
                mAECPreference.setEntries(R.array.AECTypeChoiceOSL);
                mAECPreference.setEntryValues(R.array.AECTypeValuesOSL);
                if (aecValue != null) {
                    mAECPreference.setValue(aecValue);
                }
            }
            if (noiseSup != null) {
                noiseSup.setEnabled(true);
            }
            mLowLatencyFeatureEnabled.setEnabled(false);
        }
    }

    private static final String TAG = "AdvancedSettingsAct";

    /**
     * Status-bar events are reached through mUiController, so this only works after onConnected
     * has supplied the controller.
     */
    private IStBarUICtrlEvents getStBarUICtrlEvents() {
        return mUiController.getStatusBarUICBase().getUICtrlEvents();
    }

    @Override
    protected void onConnected(IUIController aUiController) {
        Log.d(TAG, "onConnected()");
        super.onConnected(aUiController);

        // If G729 is not licensed disable G729 checkbox and selection for wifi
        if (!mUiController.getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eG729License)) {
            mG729Preference.setChecked(false);
            mG729Preference.setEnabled(false);
            mG729WifiPreference.setChecked(false);
            mG729WifiPreference.setEnabled(false);
        }

        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb)) {
            mAMRWBPreference.setChecked(false);
            mAMRWBPreference.setEnabled(false);
            mAMRWBWifiPreference.setChecked(false);
            mAMRWBWifiPreference.setEnabled(false);
        }

        // Without the tunnel feature, each traversal-strategy entry whose value parses to Tsm is
        // removed; entries and entryValues stay aligned by index.
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
            ListPreference travStratPref = (ListPreference) findPreference(getText(R.string.NetworkTravStrategy_PrefKey));
            if (travStratPref != null) {
                CharSequence[] entries = travStratPref.getEntries();
                CharSequence[] entryValues = travStratPref.getEntryValues();

                List<CharSequence> filteredEntries = new ArrayList<CharSequence>();
                List<CharSequence> filteredEntryValues = new ArrayList<CharSequence>();

                for (int i = 0; i < entryValues.length; i++) {
                    final ETravStrategy strat = ETravStrategy.valueOfIgnoreCase(entryValues[i].toString());
                    if (strat != ETravStrategy.Tsm) {
                        filteredEntries.add(entries[i]);
                        filteredEntryValues.add(entryValues[i]);
                    }
                }

                // A new array of exactly the filtered size is produced from the empty-array
                // argument.
                travStratPref.setEntries(filteredEntries.toArray(new CharSequence[0]));
                travStratPref.setEntryValues(filteredEntryValues.toArray(new CharSequence[0]));
            }
        }

        // Records the TLS verification checkbox state as it was when the controller connected.
        bInitialVerifyTLS = mVerifyTLS.isChecked();

        SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);

        // The AEC mode can only be edited while echo cancellation is checked.
        if (!mEchoCancelationEnabled.isChecked()) {
            mAECPreference.setEnabled(false);
        } else {
            mAECPreference.setEnabled(true);
        }
        // Order matters: the audio API step can rewrite the AEC value from "1" to "0", and the
        // tail-length step then reads that updated value.
        ArrangeAudioApiTypeList(mAudioApiPreference.getValue());
        ArrangeAECTailLengthValues(mAECPreference.getValue());

        // Applies the starting enabled state of the STUN server and DSCP fields; clicks on their
        // checkboxes update it later.
        updateStunSrvVisibility();
        updateQosDscpValuesVisibility();
    }

    @Override
    public void onBackPressed() {
        // Instead of going back to the previous activity, it starts MainActivity with a settings
        // action and finishes this one.
        Intent mainAct = new Intent(this, MainActivity.class);
        mainAct.setAction("ACTION_WIDGET_SMP_SETTINGS");
        startActivity(mainAct);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Good Dynamics activity initialisation is done only in builds flagged for it.
        if (Utils.isGoodDynamicsBuild()) {
            GDAndroid.getInstance().activityInit(this);
        }
        // Must run before the LocalString.getStr lookups below, which resolve preference keys
        // through this context.
        LocalString.setContext(getApplicationContext());

        mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));
        mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
        mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
        mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));

        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunSrv_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortStart_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosSipDscpValue_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosSipDscpValue);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosRtpDscpValue_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosRtpDscpValue);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.ECTailLen_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eTailLenInterval);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer3_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);
        ((CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer4_PrefKey)))
                .setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);

        // These keys are routed to onPreferenceClick.
        setClickablePreferences(new int[] { R.string.SendLog_PrefKey, R.string.DeleteLog_PrefKey,
                R.string.CallStatistics_PrefKey, R.string.Stun3G_PrefKey, R.string.Stun_PrefKey, R.string.Qos_PrefKey,
                R.string.DnsSrv_PrefKey, R.string.DnsServers_PrefKey,
        });

        mVerifyTLS = (CheckBoxPreference) findPreference(getText(R.string.VerifyTLSCert_PrefKey));

        // Only these four preferences send changes to onPreferenceChange in this class.
        mEchoCancelationEnabled = (CheckBoxPreference) findPreference(getText(R.string.EchoCancellation_PrefKey));
        mEchoCancelationEnabled.setOnPreferenceChangeListener(this);
        mAudioApiPreference = (ListPreference) findPreference(LocalString.getStr(R.string.AudioApiType_PrefKey));
        mAudioApiPreference.setOnPreferenceChangeListener(this);
        mAECPreference = (ListPreference) findPreference(LocalString.getStr(R.string.AECMode_PrefKey));
        mAECPreference.setOnPreferenceChangeListener(this);
        mLowLatencyFeatureEnabled = (CheckBoxPreference) findPreference(getText(R.string.LowLatencyControl_PrefKey));
        mLowLatencyFeatureEnabled.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUiController != null) {
            // Tells the controller the app is leaving the foreground; onResume sends the matching
            // foreground call.
            mUiController.apkGoesToBackground(false);
        }
        mReturnAlertDialogToForeground = (mBsl == null) ? false : !mBsl.isAlertDialogButtonTriggered();
    }

    @Override
    public boolean onPreferenceChange(Preference aPreference, Object aNewValue) {
        String prefKey = aPreference.getKey();
        boolean result = false;

        if (prefKey.equals(LocalString.getStr(R.string.AudioApiType_PrefKey))) {
            ArrangeAudioApiTypeList(aNewValue.toString());
            result = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.AECMode_PrefKey))) {
            ArrangeAECTailLengthValues(aNewValue.toString());
            result = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.EchoCancellation_PrefKey))) {
            // isChecked still shows the old state, so when it was checked (and is now being
            // unchecked) the AEC mode gets disabled.
            if (mEchoCancelationEnabled.isChecked()) {
                mAECPreference.setEnabled(false);
            } else {
                mAECPreference.setEnabled(true);
            }
            result = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.LowLatencyControl_PrefKey))) {

            CustomEditTextPreference ectailLen = (CustomEditTextPreference) findPreference(LocalString
                    .getStr(R.string.ECTailLen_PrefKey));

            // A missing tail-length field still accepts the low-latency change.
            if (ectailLen == null) {
                return true;
            }

            // The new value is a Boolean for a checkbox; true sets the tail length to "10", while
            // false or any other value sets it to "20".
            if (Boolean.TRUE.equals(aNewValue)) {
                ectailLen.setText("10");
            }
            else {
                ectailLen.setText("20");
            }
            result = true;
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The base handler always runs first; the result returned is decided only by the branches
        // below.
        super.onPreferenceClick(preference);

        String prefKey = preference.getKey();
        Log.d(TAG, "OnPreferenceClick() preference = " + prefKey);

        boolean bResult = false;

        if (prefKey.equals(LocalString.getStr(R.string.SendLog_PrefKey))) {
            // The stored verbose-logging setting is the fallback; if the checkbox is on screen,
            // its current state is used instead.
            boolean verbose = mSettingsUiCtrl.getBool(ESetting.VerboseLogging);
            CheckBoxPreference verbosePrefKey = (CheckBoxPreference) findPreference(LocalString
                    .getStr(R.string.VerboseLogging_PrefKey));
            if (verbosePrefKey != null) {
                verbose = verbosePrefKey.isChecked();
            }

            IStBarUICtrlEvents stbarEvents = getStBarUICtrlEvents();
            // Kept in mBsl so the pause/resume logic can restart this upload.
            mBsl = new BriaSendLog(this, mUiController, stbarEvents, verbose);
            mBsl.uploadFile();
            setBriaSendLog(mBsl);
            bResult = true;

        } else if (prefKey.equals(LocalString.getStr(R.string.DeleteLog_PrefKey))) {
            IStBarUICtrlEvents stbarEvents = getStBarUICtrlEvents();
            // The outcome of deleting the log file is reported on the status bar as a status
            // message or as an error.
            if (Log.deleteFile()) {
                stbarEvents.sendNewStatusMsg(LocalString.getStr(R.string.tStatusBarMessageLogDeleted),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            } else {
                stbarEvents.sendNewErrorMsg(LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog),
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
            }
            bResult = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.CallStatistics_PrefKey))) {
            new CallStatisticsDialog(this).show();
            bResult = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.Stun3G_PrefKey))
                || prefKey.equals(LocalString.getStr(R.string.Stun_PrefKey))) {
            updateStunSrvVisibility();
            bResult = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.Qos_PrefKey))) {
            updateQosDscpValuesVisibility();
            bResult = true;
        } else if (prefKey.equals(LocalString.getStr(R.string.DnsSrv_PrefKey))) {
            // Enables the DNS servers screen only while DNS SRV is checked; a missing checkbox
            // counts as unchecked. This branch leaves bResult false.
            CheckBoxPreference dnssrv = (CheckBoxPreference) findPreference(getText(R.string.DnsSrv_PrefKey));
            PreferenceScreen dnssrvsPref = (PreferenceScreen) findPreference(getText(R.string.DnsServers_PrefKey));

            boolean bDnsSrv = false;
            if (dnssrv != null) {
                bDnsSrv = dnssrv.isChecked();
            }

            if (dnssrvsPref != null) {
                dnssrvsPref.setEnabled(bDnsSrv);
            }
        } else if (prefKey.equals(LocalString.getStr(R.string.DnsServers_PrefKey))) { // DNS Servers
            // Opening the DNS servers screen refreshes servers 1 and 2 from the system; bResult
            // stays false.
            updateSystemDnsServers();
        }

        return bResult;
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (mUiController != null) {
            mUiController.apkGoesToForeground();
        }

        // The upload restarts only when onPause found the send-log dialog still open.
        if (mReturnAlertDialogToForeground) {
            mBsl.uploadFile();
            setBriaSendLog(mBsl);
        }
    }

    @Override
    protected void onStop() {

        // Opened before super.onStop so that settings written back during stop go into the same
        // transaction that is committed below.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();

        // Codec Priorities
        updateCodecPriorities(R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell, mTransaction);
        updateCodecPriorities(R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi, mTransaction);
        updateCodecPriorities(R.string.CellVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesCell, mTransaction);
        updateCodecPriorities(R.string.WiFiVideoCodecsScreen_PrefKey, ESetting.VideoCodecPrioritiesWifi, mTransaction);

        super.onStop();
        // The "settings updated" toast appears only when commitUpdates returns true.
        if (mTransaction.commitUpdates()) {
            CustomToast.makeCustText(this, getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The STUN server field is enabled when STUN is checked for 3G or Wi-Fi; a missing checkbox
     * counts as unchecked.
     */
    private void updateStunSrvVisibility() {
        CheckBoxPreference stun3G = (CheckBoxPreference) findPreference(getText(R.string.Stun3G_PrefKey));
        CheckBoxPreference stunWiFi = (CheckBoxPreference) findPreference(getText(R.string.Stun_PrefKey));
        EditTextPreference stunSrv = (EditTextPreference) findPreference(getText(R.string.StunSrv_PrefKey));

        boolean bValue3G = false;
        if (stun3G != null) {
            bValue3G = stun3G.isChecked();
        }

        boolean bValueWiFi = false;
        if (stunWiFi != null) {
            bValueWiFi = stunWiFi.isChecked();
        }

        if (stunSrv != null) {
            stunSrv.setEnabled(bValue3G || bValueWiFi);
        }
    }

    /**
     * Turns the on-screen order of a codec list into priority values: each sortable codec gets the
     * negated preference order. Example: orders 0, 1 and 2 give priorities 0, -1 and -2, so the
     * top of the list has the highest value. Codecs not on the screen keep their stored values. A
     * hidden screen is skipped entirely, and nothing is written for its setting.
     */
    private void updateCodecPriorities(int aPrefScrRes, ESetting aCodecPriorities,
            ISettings<ESetting> aCurrentTransaction) {

        PreferenceGroup priorityCat = (PreferenceGroup) findPreference(LocalString.getStr(aPrefScrRes));
        if (priorityCat == null) {
            Log.w(TAG, "codec screen with prefKey==" + LocalString.getStr(aPrefScrRes) + " is hidden");
            return;
        }

        Map<ECodecType, Integer> value = mSettingsUiCtrl.getMap(aCodecPriorities, ECodecType.class, Integer.class);

        int count = priorityCat.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            Preference pref = priorityCat.getPreference(i);
            if (pref instanceof SortableCheckBoxPref) {
                // The codec setting is found by turning the preference key into its GUI key and
                // reading that key's ESetting tag.
                ESetting codecSetting = (ESetting) mSettingsUiCtrl.getGuiKeyMap()
                        .getGuiKeyByPrefName(pref.getKey()).getTag();
                ECodecType type = ECodecType.getCodecType(codecSetting);
                int order = pref.getOrder();
                value.put(type, -order);
            }
        }
        aCurrentTransaction.set(aCodecPriorities, value);
    }

    /**
     * Both DSCP fields follow the QoS checkbox. They are changed only when both fields exist; a
     * missing QoS checkbox counts as disabled.
     */
    private void updateQosDscpValuesVisibility() {
        CheckBoxPreference qos = (CheckBoxPreference) findPreference(getText(R.string.Qos_PrefKey));
        EditTextPreference sip = (EditTextPreference) findPreference(getText(R.string.QosSipDscpValue_PrefKey));
        EditTextPreference rtp = (EditTextPreference) findPreference(getText(R.string.QosRtpDscpValue_PrefKey));

        boolean isQosEnabled = false;

        if (qos != null) {
            isQosEnabled = qos.isChecked();
        }
        if (sip != null && rtp != null) {
            sip.setEnabled(isQosEnabled);
            rtp.setEnabled(isQosEnabled);
        }
    }

    private void updateSystemDnsServers() {

        List<String> systemDnsServers = new ArrayList<String>();
        String dns1Server = "8.8.8.8"; // To keep default ones Google
        String dns2Server = "8.8.4.4";

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");

            // Found method with signature: 'public static String get(String key)'
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);

            String[] propertyList = { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };

            for (String property : propertyList) {

                // A static method, so the target argument is null.
                String dns = (String) getMethod.invoke(null, property);
                if (dns != null && !dns.equals("")) {
                    if (!systemDnsServers.contains(dns))
                        systemDnsServers.add(dns);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Check the size of returned Dns servers

        if (!systemDnsServers.isEmpty()) {
            // Each slot is checked on its own: an invalid first entry leaves server 1 at its
            // default, but a valid second entry is still used for server 2.
            if (Validator.isValidIpAddress(systemDnsServers.get(0)))
                dns1Server = systemDnsServers.get(0);
            // If we have more that one
            if (systemDnsServers.size() > 1) {
                if (Validator.isValidIpAddress(systemDnsServers.get(1)))
                    dns2Server = systemDnsServers.get(1);
            }

        }

        // Written straight to the settings controller and not through mTransaction, and only when
        // the value differs; setStringValue ignores these two settings so the screen fields cannot
        // overwrite them.
        if (!mSettingsUiCtrl.getStr(ESetting.DnsServer1).equals(dns1Server))
            mSettingsUiCtrl.set(ESetting.DnsServer1, dns1Server);

        if (!mSettingsUiCtrl.getStr(ESetting.DnsServer2).equals(dns2Server))
            mSettingsUiCtrl.set(ESetting.DnsServer2, dns2Server);

    }

    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        Map<IGuiKey, EGuiVisibility> guiVisibilities;

        if (mSettingsUiCtrl == null) {
            Log.w(TAG, "mSettingsUiCtrl is null");
            guiVisibilities = null;
        } else {

            IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
            guiVisibilities = mSettingsUiCtrl.getGuiVisibilities();

            // Hide the video codec screen if video feature is not allowed
            if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo)
                    || Utils.getDeviceModel().equals("GT-S7560M")) {
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.WiFiVideoCodecsScreen_PrefKey),
                        EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.CellVideoCodecsScreen_PrefKey),
                        EGuiVisibility.Hidden);
            }

            // Hide Tsm if app doesn't have proper feature
            if (!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel))
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.TsmCateg_PrefKey), EGuiVisibility.Hidden);

            // Runs before the later entries are added, so groups left empty by the hiding below
            // are not handled by this call.
            VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getGlobalRoots(), guiVisibilities);
            // When the platform provides both the audio effects API and a noise suppressor, the
            // outgoing noise-reduction option is hidden.
            if (SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable()) {
                guiVisibilities.put(mSettingsUiCtrl.getGuiKeyMap().getGuiKey(R.string.NoiseReductionOut_PrefKey),
                        EGuiVisibility.Hidden);
                Log.d(TAG, "Audio Effects API available, not displaying NR Tx");
            } else {
                Log.d(TAG, "Audio Effects API not available, using existing visibility setting to display NR Tx");
            }

            // The tail-length field is always hidden; the AEC logic still sets its text and
            // enabled state.
            guiVisibilities.put(guiKeyMap.getGuiKey(R.string.ECTailLen_PrefKey), EGuiVisibility.Hidden);
            if (!SoundManager.isAutomaticGainControlAvailable()) {
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.AutoGainControl_PrefKey), EGuiVisibility.Hidden);
            }

            if (!SoundManager.isLowLatencyFeatureAvailable()) {
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.LowLatencyControl_PrefKey), EGuiVisibility.Hidden);
            }

            // SILKHD, SILKWB and OPUSFB should only be enabled on very fast devices
            if (!Utils.isVeryFastCPU()) {
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey), EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey), EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.SILKHD_PrefKey), EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey), EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.SILKWB_PrefKey), EGuiVisibility.Hidden);
                guiVisibilities.put(guiKeyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey), EGuiVisibility.Hidden);
            }

            // Explicitly sets both cellular codec screens, Enabled with a SIM and Hidden without
            // one, replacing any earlier entry for those keys.
            EGuiVisibility cellScreenVis = Utils.isSIMcardAvailable() ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
            guiVisibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CellCodecsScreen_PrefKey)),
                    cellScreenVis);
            guiVisibilities.put(
                    guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CellVideoCodecsScreen_PrefKey)),
                    cellScreenVis);

        }
        return guiVisibilities;
    }

    @Override
    protected void loadPreferencesFromResource() {
        addPreferencesFromResource(R.xml.advanced_settings);
    }

    @Override
    protected boolean getBoolValue(Object aSettingTag, String aFieldName) {

        boolean value = false;
        ESetting uiSetting = (ESetting) aSettingTag;
        if (uiSetting != null) {
            value = mSettingsUiCtrl.getBool(uiSetting);
        } else {
            throw new RuntimeException("Invalid setting object: " + aFieldName);
        }

        return value;
    }

    @Override
    protected String getStringValue(Object aSettingTag, String aFieldName) {
        String value = null;

        ESetting uiSetting = (ESetting) aSettingTag;

        if (uiSetting != null) {
            value = mSettingsUiCtrl.getStr(uiSetting);

        } else {
            throw new RuntimeException("Invalid setting object: " + aFieldName);
        }

        return value;
    }

    @Override
    protected void setBoolValue(Object aSettingTag, String aFieldName, boolean aValue) {

        ESetting uiSetting = (ESetting) aSettingTag;
        if (uiSetting != null) {
            mTransaction.set(uiSetting, aValue);
        } else {
            throw new RuntimeException("Invalid setting object: " + aFieldName);
        }

    }

    @Override
    protected void setStringValue(Object aSettingTag, String aFieldName, String aValue) {

        ESetting uiSetting = (ESetting) aSettingTag;

        // DnsServer1 and DnsServer2 are set by updateSystemDnsServers()
        if (uiSetting == ESetting.DnsServer1 || uiSetting == ESetting.DnsServer2)
            return;

        if (uiSetting != null) {
            mTransaction.set(uiSetting, aValue);
        } else {
            throw new RuntimeException("Invalid setting object: " + aFieldName);
        }
    }

}
