/*
 * Backs the app's main settings screen. It loads the preference tree from XML, binds each widget
 * to a typed setting, and keeps dependent items enabled or hidden based on feature flags, checkbox
 * state and call state. Reads go straight to the settings controller through getBoolValue and
 * getStringValue. Writes from setBoolValue and setStringValue go into a transaction that onStop
 * opens before the base class stops and commits afterwards. Once the UI controller connects,
 * onConnected sets the initial enable states, fills the sync summary, checks the Wi-Fi sleep
 * policy and registers as a phone observer so the video items follow call state; onDestroy
 * unregisters it.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Of the observer callbacks declared here, only onPhoneStatusChanged does any work. Every other
 * one has an empty body.
 */
public class PreferencesAct extends SettingsActivityBase implements IPhoneUIObserver {
    /**
     * Guards adjustWifiAwakeCheckbox. onConnected and onResume set it from that method's return
     * value, so it stays false while the box is unchecked and the check runs again. onStop and
     * onDestroy clear it, so each new visible session rechecks the Wi-Fi policy.
     */
    private boolean mWifiAwakeAdjusted = false;
    private Preference mLogoutButton;

    private CheckBoxPreference mUseWhenAvailableButton;
    private CheckBoxPreference mAllowVoipCallsButton;

    private CheckBoxPreference mGlobalImPresButton;
    private CheckBoxPreference mGlobalSmsButton;
    private CheckBoxPreference mVideoEnabledButton;
    /**
     * Holds the four video detail items (landscape sending, front camera default, quality level,
     * rendering mode), which changeVideoSettingsState enables or disables together. An entry is
     * null if its key is missing from the XML.
     */
    private Preference[] mVideoSubPreferences;

    private CheckBoxPreference mForwardCalls;
    private CheckBoxPreference mWifiAwake;
    private EditTextPreference mForwardToNumber;
    private CustomListPreference mContactSortOrder;
    private CustomListPreference mContactDisplayOrder;
    private CheckBoxPreference mPhoneticSortingButton;

    private CheckBoxPreference mNotificationsEnabled;
    private CheckBoxPreference mNotificationsActiveCallEnabled;
    private CheckBoxPreference mNotificationsMissedCallEnabled;
    private CheckBoxPreference mNotificationsVoicemailEnabled;
    private CheckBoxPreference mNotificationsIMEnabled;
    private CheckBoxPreference mNotificationsSMSEnabled;

    private CheckBoxPreference mMessagingAlertSoundEnabled;
    private CheckBoxPreference mMessagingAlertVibrationEnabled;
    private CheckBoxPreference mMessagingFocusTab;
    private CustRingtonePref2 mMessagingAlertTextTone;
    private CustRingtonePref2 mRingtone;
    private CustomListPreference mBatterySaverMode;

    private CheckBoxPreference mCustomPrefixCallingEnabled;
    private EditTextPreference mCustomPrefixCallingNumber;
    private CheckBoxPreference mAutomaticNabSync;

    private CheckBoxPreference mIMAPSyncEnabled;
    private EditTextPreference mIMAPSyncMailbox;
    private EditTextPreference mIMAPSyncPassword;
    private EditTextPreference mIMAPSyncHost;
    /**
     * Only the contact sync prompt is kept here. This lets onStop dismiss it, and uncheck the box,
     * if the user leaves without answering.
     */
    private AlertDialog mNabSyncAlertDialog;

    /**
     * Opened in onStop just before super.onStop(). setBoolValue and setStringValue write into it,
     * so they expect onStop to have created it first.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;

    /**
     * Reconciles the Wi-Fi lock checkbox with the system Wi-Fi sleep policy on API 17 and above.
     * If the box is checked but the policy is anything other than never-sleep, it unchecks the box
     * and shows a cancelable info dialog. It returns the checkbox state read before any change, so
     * a box that was checked and then cleared still counts as adjusted. Below API 17 it only
     * returns that state.
     */
    private boolean adjustWifiAwakeCheckbox() {
        boolean bDisable = false;
        boolean mChecked = mWifiAwake.isChecked();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentResolver cr = Utils.getContext().getContentResolver();
            // The policy is compared only when the box is checked, so an unchecked box never
            // raises the dialog.
            if (mChecked && null != cr) {
			/*	get current WiFi sleep policy	*/
                int wifi_policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d("PreferencesAct", "Current System WiFi sleep policy - " + wifi_policy);
                // Any policy other than never-sleep counts as a conflict. This includes the
                // default that getInt returns when the system setting is absent.
                if (wifi_policy != Settings.System.WIFI_SLEEP_POLICY_NEVER)
                    bDisable = true;
            }
            // This second read feeds only the log line. The value stays -1 when there is no
            // resolver or the read throws.
            int new_wifi_policy = -1;
            if (null != cr){
                try {
                    new_wifi_policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);

                } catch (Exception ex) {
                    Log.e("PreferencesAct", "Wifi policy get error: " + ex);
                }
            }

            Log.d("PreferencesAct", "Current WiFi sleep policy (after relase) is " + new_wifi_policy);

            if (bDisable)  //show alert dialog
            {
                String titleStr = LocalString.getStr(R.string.tNabSyncAutoDlgTitle);
                String msgStr = LocalString.getStr(R.string.tInformWiFiChange, LocalString.getStr(R.string.tWifiLock));
                // The box is cleared before the dialog appears, so it already shows the conflict
                // even if the user just dismisses the dialog.
                mWifiAwake.setChecked(false);
                // A null key means the OK button only dismisses. Only the dialog raised from
                // wifiRadioAwakeChanged opens the Wi-Fi settings screen.
                showAlertDialog(titleStr, msgStr, true, getString(R.string.tOk), null, null);
            }
        }
        return mChecked;
    }


    /**
     * The base class calls this with the setting object bound to a preference. A null object
     * throws with the preference name, and an object of another type fails the cast with
     * ClassCastException.
     */
    @Override
    protected boolean getBoolValue(Object settingObject, String settingName) {
        ESetting s = (ESetting) settingObject;

        if (s == null) {
            throw new RuntimeException("Invalid setting object: " + settingName);
        }
        return mSettingsUiCtrl.getBool(s);
    }

    /**
     * Starts from the controller's visibility map and marks keys Hidden for each feature that is
     * switched off, then hides groups left without visible children. As a side effect it enables
     * or disables the video detail items. updateVideoPreferencesState calls it again on every
     * phone state change.
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        IGuiKeyMap map = mSettingsUiCtrl.getGuiKeyMap();
        Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUiCtrl.getGuiVisibilities();

        // Video needs the feature flag and a device model other than the one excluded model.
        // Otherwise the whole video category is hidden and its detail items are disabled.
        if (mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) && !Utils.getDeviceModel().equals("GT-S7560M")) {
            changeVideoSettingsState(true);
        } else {
            changeVideoSettingsState(false);
            visibilities.put(map.getGuiKey(R.string.VideoSettingsCateg_PrefKey), EGuiVisibility.Hidden);
        }

        // Without the IM feature, six keys are hidden: the messaging category, the presence and
        // SMS switches, and the sound, vibration and text tone alerts. The focus-tab item is not
        // in this list.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)) {
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertSound_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertVibration_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertTextTone_PrefKey)), EGuiVisibility.Hidden);
        }

        // Besides hiding the category, the enable box is disabled so it cannot be clicked to
        // toggle its three child fields.
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync)) {
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncCateg_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncMailbox_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncPassword_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncHost_PrefKey)), EGuiVisibility.Hidden);
            mIMAPSyncEnabled.setEnabled(false);
        }

        Log.d("PreferencesAct", "FeatureLdap Value:" + mSettingsUiCtrl.getBool(ESetting.FeatureLdap));
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureLdap))
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.LdapSettingsCateg_PrefKey)), EGuiVisibility.Hidden);

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync))
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.NabSyncCateg_PrefKey)), EGuiVisibility.Hidden);

        if (!mSettingsUiCtrl.callRecordingEnabled())
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.CallRecordingCateg_PrefKey)), EGuiVisibility.Hidden);

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureCustomPrefixCalling)) {
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingCateg_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingNumber_PrefKey)), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureAudioMeters))
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ShowAudioMeters_PrefKey)), EGuiVisibility.Hidden);

        // Two flags decide the login options. With both on, the three login keys are forced to
        // Enabled. With provisioning off but login options on, they are Hidden. With login options
        // off, the controller's own values stand. The logout key is overwritten just below, so
        // only the auto-login pair keeps the result of this branch.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            visibilities.put(map.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Enabled);
            visibilities.put(map.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Enabled);
            visibilities.put(map.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Enabled);

        } else if (!mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            visibilities.put(map.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);
        }

        if (!mSettingsUiCtrl.getBool(ESetting.FeatureChromecast)) {
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastCateg_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastEnabled_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastLocalIp_PrefKey)), EGuiVisibility.Hidden);
            visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastRemoteIp_PrefKey)), EGuiVisibility.Hidden);
        }

        // The logout setting is always hidden here.
        visibilities.put(map.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);
        // Runs last so that any group emptied by the rules above, such as a category whose
        // children were all hidden, is removed as well.
        VisibilitiesHelper.hideEmptyGroups(map, map.getGlobalRoots(), visibilities);

        return visibilities;
    }

    /**
     * Same lookup and null rule as getBoolValue, but for text settings. The value comes live from
     * the controller, not from any pending transaction.
     */
    @Override
    protected String getStringValue(Object settingObject, String settingName) {
        ESetting s = (ESetting) settingObject;

        if (s == null) {
            throw new RuntimeException("Invalid setting object: " + settingName);
        }
        return mSettingsUiCtrl.getStr(s);
    }

    /**
     * Supplies the XML tree. Every findPreference call in onCreate depends on keys defined there.
     */
    @Override
    protected void loadPreferencesFromResource() {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onConnected(IUIController controller) {
        super.onConnected(controller);

        // A branding flag swaps the title of the use-when-available box.
        if (mSettingsUiCtrl.genbandEnabled()) this.mUseWhenAvailableButton.setTitle(R.string.tUseWhenAvailable);
        // The allow-VoIP box is usable only while use-when-available is checked. onPreferenceClick
        // repeats this check each time that box is clicked.
        mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
        enableCallForwardItems();
        enablePrefixCallingItems();
        enableNotificationItems();
        enableContactOrderItems();
        enableMessagingItems();
        enableIMAPSyncItems();

        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync)) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getText(R.string.NabSyncEnabled_PrefKey));
            // A last sync time of 0 means no sync has run, and the summary shows the "never" text.
            // Otherwise the millisecond value is formatted with the device's date and time formats
            // and the two are joined with one space.
            long lastSyncProfileTime = mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime();
            if (lastSyncProfileTime != 0) {
                Date date = new Date(lastSyncProfileTime);
                String strDate = DateFormat.getDateFormat(Utils.getContext()).format(date);
                String strTime = DateFormat.getTimeFormat(Utils.getContext()).format(date);
                pref.setSummary(LocalString.getStr(R.string.tNabSyncLastDate, String.format("%s %s", strDate, strTime)));
            } else {
                pref.setSummary(LocalString.getStr(R.string.tNabSyncNever));
            }
        }

        // Skipped when the check already ran in onResume of this session.
        if (!mWifiAwakeAdjusted)
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();

        // color logout button if any
        try {
            // getView(null, null) builds a fresh row view only so it can be colored. Any failure,
            // including a null field when the key is absent, is logged and ignored.
            ViewGroup view = (ViewGroup) mLogoutButton.getView(null, null);
            List<ColoringData> cd = new ArrayList<ColoringData>();
            cd.add(new ColoringData(R.id.btnPreference, null, null, ColoringHelper.EColoringMode.LoginButton, true));
            ColoringHelper.colorViews(view, cd);
        } catch (Exception ignore) {
            Log.w("PreferencesAct", "Logout button not colored!");
        }
        updateVideoPreferencesState();
        // Paired with detachObserver in onDestroy. From here on, each phone state change reruns
        // updateVideoPreferencesState.
        mUiController.getPhoneUICBase().getObservable().attachObserver(this);
    }

    /**
     * Caches typed references to preferences by key. Each cast assumes the XML declares that key
     * with the matching widget type. A key missing from the tree leaves its field null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PreferencesAct", "PreferencesAct::onCreate()");
        super.onCreate(savedInstanceState);
        // On one build flavor, an SDK singleton must be initialized with this activity.
        if(Utils.isGoodDynamicsBuild()) {
            GDAndroid gd = GDAndroid.getInstance();
            gd.activityInit(this);
        }

        // Set before any LocalString lookup, since onPreferenceClick compares keys against
        // localized strings.
        LocalString.setContext(getApplicationContext());
        // Every key that has a branch in onPreferenceClick appears here. The battery saver key is
        // also listed but has no branch, so its click returns false after the base handler runs.
        setClickablePreferences(new int[]{R.string.ProvisionLogout_PrefKey,
                R.string.Allow3gCalls_PrefKey,
                R.string.GlobalIMPres_PrefKey, R.string.GlobalSMS_PrefKey,
                R.string.VideoEnabled_PrefKey, R.string.ViewRecordings_PrefKey, R.string.DeleteRecordings_PrefKey,
                R.string.CustomColor_PrefKey, R.string.AudioGain_PrefKey, R.string.ForwardCalls_PrefKey,
                R.string.CustomPrefixCallingEnabled_PrefKey, R.string.NotificationsEnabled_PrefKey,
                R.string.BatterySaverMode_PrefKey, R.string.NabSyncEnabled_PrefKey, R.string.UsePhoneticSorting_PrefKey,
                R.string.WifiLock_PrefKey, R.string.IMAPSyncEnabled_PrefKey
        });

        // The Allow3gCalls key is the one bound to the use-when-available field.
        mUseWhenAvailableButton = (CheckBoxPreference) findPreference((getText(R.string.Allow3gCalls_PrefKey)));
        mAllowVoipCallsButton = (CheckBoxPreference) findPreference((getText(R.string.AllowVoipCalls_PrefKey)));
        mGlobalImPresButton = (CheckBoxPreference) findPreference((getText(R.string.GlobalIMPres_PrefKey)));
        mGlobalSmsButton = (CheckBoxPreference) findPreference((getText(R.string.GlobalSMS_PrefKey)));
        mVideoEnabledButton = (CheckBoxPreference) findPreference((getText(R.string.VideoEnabled_PrefKey)));
        mPhoneticSortingButton = (CheckBoxPreference) findPreference((getText(R.string.UsePhoneticSorting_PrefKey)));
        mLogoutButton = findPreference(getText(R.string.ProvisionLogout_PrefKey));

        // The size is fixed at 4 to match the four video keys looked up below.
        mVideoSubPreferences = new Preference[4];
        mVideoSubPreferences[0] = findPreference((getText(R.string.VideoSendLandscape_PrefKey)));
        mVideoSubPreferences[1] = findPreference((getText(R.string.DefaultCameraFront_PrefKey)));
        mVideoSubPreferences[2] = findPreference((getText(R.string.VideoQualityLevel_PrefKey)));
        mVideoSubPreferences[3] = findPreference((getText(R.string.VideoRenderingMode_PrefKey)));

        mForwardCalls = (CheckBoxPreference) findPreference(getText(R.string.ForwardCalls_PrefKey));
        mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
        mForwardToNumber = (EditTextPreference) findPreference(getText(R.string.ForwardToNumber_PrefKey));
        mCustomPrefixCallingEnabled = (CheckBoxPreference) findPreference(getText(R.string.CustomPrefixCallingEnabled_PrefKey));
        mCustomPrefixCallingNumber = (EditTextPreference) findPreference(getText(R.string.CustomPrefixCallingNumber_PrefKey));

        mIMAPSyncEnabled = (CheckBoxPreference) findPreference(getText(R.string.IMAPSyncEnabled_PrefKey));
        mIMAPSyncMailbox = (EditTextPreference) findPreference(getText(R.string.IMAPSyncMailbox_PrefKey));
        mIMAPSyncPassword = (EditTextPreference) findPreference(getText(R.string.IMAPSyncPassword_PrefKey));
        mIMAPSyncHost = (EditTextPreference) findPreference(getText(R.string.IMAPSyncHost_PrefKey));

        mNotificationsEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsEnabled_PrefKey));
        mNotificationsActiveCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsActiveCallEnabled_PrefKey));
        mNotificationsMissedCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsMissedCallEnabled_PrefKey));
        mNotificationsVoicemailEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsVoicemailEnabled_PrefKey));
        mNotificationsIMEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsIMEnabled_PrefKey));
        mNotificationsSMSEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsSMSEnabled_PrefKey));

        mContactSortOrder = (CustomListPreference) findPreference((getText(R.string.ContactSortOrder_PrefKey)));
        mContactDisplayOrder = (CustomListPreference) findPreference((getText(R.string.ContactDisplayOrder_PrefKey)));

        mMessagingAlertSoundEnabled = (CheckBoxPreference) findPreference((getText(R.string.ImAlertSound_PrefKey)));
        mMessagingAlertVibrationEnabled = (CheckBoxPreference) findPreference((getText(R.string.ImAlertVibration_PrefKey)));
        mMessagingFocusTab = (CheckBoxPreference) findPreference((getText(R.string.ImFocusTab_PrefKey)));
        mMessagingAlertTextTone = (CustRingtonePref2) findPreference((getText(R.string.ImAlertTextTone_PrefKey)));
        mBatterySaverMode = (CustomListPreference) findPreference((getText(R.string.BatterySaverMode_PrefKey)));
        mAutomaticNabSync = (CheckBoxPreference) findPreference((getText(R.string.NabSyncEnabled_PrefKey)));
        mRingtone = (CustRingtonePref2) findPreference((getText(R.string.Ringtone_PrefKey)));
    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {

    }

    /**
     * Detaches the observer that onConnected attached, then clears the Wi-Fi flag so a recreated
     * instance checks again.
     */
    @Override
    protected void onDestroy() {
        mUiController.getPhoneUICBase().getObservable().detachObserver(this);
        super.onDestroy();
        mWifiAwakeAdjusted = false;
    }

    @Override
    public void onGoodQualityProven() {
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData) {

    }


    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {
    }

    /**
     * The base class handles the click first, then the method branches on the preference key. For
     * checkboxes, Android has already toggled the state by the time this runs, so isChecked gives
     * the new value. It returns true when a branch handled the click. The video branch returns
     * false when no camera exists. The Wi-Fi branch returns whatever wifiRadioAwakeChanged
     * returns.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        boolean status = false;
        super.onPreferenceClick(preference);
        String keyName = preference.getKey();
        Log.d("PreferencesAct", "OnPreferenceClick() preference = " + keyName);

        if (keyName.equals(LocalString.getStr(R.string.ProvisionLogout_PrefKey))) {
            CustomToast.makeCustText(this, getString(R.string.tLogoutLocationChanged), Toast.LENGTH_LONG).show();
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.Allow3gCalls_PrefKey))) {
            mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.GlobalIMPres_PrefKey))) {
            enableMessagingItems();
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.GlobalSMS_PrefKey))) {
            // Turning SMS on may show a non-cancelable notice when the ShowPreferenceSMSDialog
            // setting asks for it. Analytics record the enable or disable in both cases, and the
            // messaging items are refreshed afterwards.
            if (mGlobalSmsButton.isChecked()) {
                if(mSettingsUiCtrl.getBool(ESetting.ShowPreferenceSMSDialog) ){
                    String title = LocalString.getStr(R.string.tPreferenceSMSDialogTitle);
                    String message = LocalString.getStr(R.string.tPreferenceSMSDialogMsessage);
                    this.showAlertDialog(title, message, false, getString(R.string.tOk), null, keyName);
                }

                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_SMS);
            } else {
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_SMS);
            }
            enableMessagingItems();
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.VideoEnabled_PrefKey))) {
            // With no camera, the click is reverted: the box is unchecked, the detail items are
            // disabled, a short toast is shown, and status stays false.
            if (CameraRecorder.getNumberOfCameras() < 1) {
                mVideoEnabledButton.setChecked(false);
                changeVideoSettingsState(false);
                CustomToast.makeCustText(this, getResources().getString(R.string.tCameraNotAvailable), Toast.LENGTH_SHORT).show();
            } else {
                if (mVideoEnabledButton.isChecked()) {
                    changeVideoSettingsState(true);
                    sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_Video);
                } else {
                    changeVideoSettingsState(false);
                    sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_Video);
                }

                status = true;
            }
        } else if (keyName.equals(LocalString.getStr(R.string.ViewRecordings_PrefKey))) {
            RecordingUtils.viewAll(this);
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.DeleteRecordings_PrefKey))) {
            RecordingUtils.deleteAll(this);
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.CustomColor_PrefKey))) {
            // Save-on-stop is switched off before launching the color picker, which stops this
            // activity.
            super.setSaveSettingsOnStop(false);
            Intent intent = new Intent(this, CustomColorPickerPreferenceActivity.class);
            startActivity(intent);
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.AudioGain_PrefKey))) {
            new AudioGainDialog(this).show();
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.ForwardCalls_PrefKey))) {
            enableCallForwardItems();
            status = true;
        } else if (keyName.equals(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey))) {
            enablePrefixCallingItems();
            status = true;
        } else if (keyName.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
            if (wifiRadioAwakeChanged(keyName))
                status = true;
        } else if (keyName.equals(LocalString.getStr(R.string.NotificationsEnabled_PrefKey))) {
            enableNotificationItems();
            status = true;
        } else if (keyName.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
            // Turning sync on asks for confirmation only when no sync has ever run (last time 0).
            // Answering No unchecks the box through showAlertDialog, and onStop does the same if
            // the screen closes while the prompt is open.
            if (mAutomaticNabSync.isChecked()) {
                if (mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime() == 0) {
                    String title = LocalString.getStr(R.string.tNabSyncAutoDlgTitle);
                    String message = LocalString.getStr(R.string.tNabSyncAutoDlgDescr);
                    showAlertDialog(title, message, false, LocalString.getStr(R.string.tYes), LocalString.getStr(R.string.tNo), keyName);
                }
            }
            status = true;

        } else if (keyName.equals(LocalString.getStr(R.string.UsePhoneticSorting_PrefKey))) {
            // Only turning phonetic sorting on shows the OK-only notice; turning it off shows
            // nothing.
            if (mPhoneticSortingButton.isChecked()) {
                String title = LocalString.getStr(R.string.tEnablingPhoneticTitle);
                String message = LocalString.getStr(R.string.tEnablingPhoneticMessage);
                showAlertDialog(title, message, false, LocalString.getStr(R.string.tOk), null, keyName);
            }

            status = true;
        } else if (keyName.equals(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey))) {
            enableIMAPSyncItems();
            status = true;
        }

        return status;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller can still be null on a resume that comes before connection. In that case
        // onConnected runs the Wi-Fi check instead.
        if (mUiController != null)
            mUiController.apkGoesToForeground();

        // Because onStop cleared the flag, returning from the system Wi-Fi screen that the dialog
        // opened rechecks the policy here.
        if (!mWifiAwakeAdjusted)
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState newStatus) {
    }

    @Override
    protected void onStop() {
        // A pending sync prompt is treated as No before saving, so the unchecked value is what
        // gets stored.
        if (mNabSyncAlertDialog != null && mNabSyncAlertDialog.isShowing()) {
            mAutomaticNabSync.setChecked(false);
            mNabSyncAlertDialog.dismiss();
        }
        // Opened before super.onStop so that any setter calls made during the base stop land in
        // it. commitUpdates returning true triggers the "settings updated" toast.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();
        super.onStop();
        if (mTransaction.commitUpdates())
            CustomToast.makeCustText(this, getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();

        if (mUiController != null)
            mUiController.apkGoesToBackground(false);
        mWifiAwakeAdjusted = false;

        mRingtone.activityStopped();
        mMessagingAlertTextTone.activityStopped();
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean bConnected) {
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onNewCommLog(ICommLog commlog) {
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newState, Object[] callData) {
        // Every phone state change, whether a call starts, ends or something else, re-evaluates
        // whether the video items can be edited.
        updateVideoPreferencesState();
    }

    @Override
    public void onPktLossInfo(int pktLostRatio) {
    }

    @Override
    public void onPhoneUIShutdown() {
    }

    @Override
    public void onPoorNetworkQuality(boolean bInCall) {

    }

    @Override
    public void onSetAddCallPhoneNumber(String callNumber) {

    }

    @Override
    public void onSetPhoneNumber(String phoneNumber) {

    }

    /**
     * Staged in mTransaction rather than applied, so the value takes effect only when onStop
     * commits. A null setting object throws just as in the getters.
     */
    @Override
    protected void setBoolValue(Object settingObject, String settingName,
                                boolean value) {
        ESetting s = (ESetting) settingObject;
        if (s == null) {
            throw new RuntimeException("Invalid setting object: " + settingName);
        }
        mTransaction.set(s, value);
    }

    @Override
    protected void setStringValue(Object settingObject, String settingName,
                                  String value) {
        ESetting s = (ESetting) settingObject;
        if (s == null) {
            throw new RuntimeException("Invalid setting object: " + settingName);
        }
        mTransaction.set(s, value);
    }

    @Override
    public void onNativeCallTerminated() {
    }

    /**
     * The forward-to number is editable only while forwarding is checked. Runs at connect and on
     * each click of the forwarding box.
     */
    private void enableCallForwardItems() {
        boolean forwardCallsEnabled = mForwardCalls.isChecked();
        mForwardToNumber.setEnabled(forwardCallsEnabled);
    }

    /**
     * The null check covers a tree without the prefix-calling box. The number field is then
     * assumed present whenever the box is.
     */
    private void enablePrefixCallingItems() {

        if (null != mCustomPrefixCallingEnabled) {
            boolean preFixCallEnabled = mCustomPrefixCallingEnabled.isChecked();
            mCustomPrefixCallingNumber.setEnabled(preFixCallEnabled);
        }

    }

    /**
     * The master switch gates the five per-type notification boxes. Only their enabled state
     * changes; their checked values are left alone.
     */
    private void enableNotificationItems() {
        boolean notifEnabled = mNotificationsEnabled.isChecked();
        mNotificationsActiveCallEnabled.setEnabled(notifEnabled);
        mNotificationsMissedCallEnabled.setEnabled(notifEnabled);
        mNotificationsVoicemailEnabled.setEnabled(notifEnabled);
        mNotificationsIMEnabled.setEnabled(notifEnabled);
        mNotificationsSMSEnabled.setEnabled(notifEnabled);
    }

    /**
     * Driven by a stored setting rather than a checkbox, and called only from onConnected.
     */
    private void enableContactOrderItems() {
        boolean listEnabled = mSettingsUiCtrl.getBool(ESetting.EnableContactOrderButtons);
        mContactSortOrder.setEnabled(listEnabled);
        mContactDisplayOrder.setEnabled(listEnabled);
    }

    /**
     * The four messaging alert items are enabled when either SMS or IM presence is on. Both values
     * come from the checkboxes, not from the stored settings.
     */
    private void enableMessagingItems() {
        boolean imPresEnabled = mGlobalImPresButton.isChecked();
        boolean smsEnabled = mGlobalSmsButton.isChecked();
        mMessagingAlertSoundEnabled.setEnabled(smsEnabled || imPresEnabled);
        mMessagingAlertVibrationEnabled.setEnabled(smsEnabled || imPresEnabled);
        mMessagingFocusTab.setEnabled(smsEnabled || imPresEnabled);
        mMessagingAlertTextTone.setEnabled(smsEnabled || imPresEnabled);
    }

    /**
     * The mailbox, password and host fields are editable only while IMAP sync is checked.
     */
    private void enableIMAPSyncItems() {
        boolean mboxenabled = mIMAPSyncEnabled.isChecked();
        mIMAPSyncMailbox.setEnabled(mboxenabled);
        mIMAPSyncPassword.setEnabled(mboxenabled);
        mIMAPSyncHost.setEnabled(mboxenabled);
    }

    /**
     * Accepts a null array, which happens before onCreate assigns it, and skips null entries for
     * keys missing from the tree.
     */
    private void changeVideoSettingsState(boolean enabled) {
        if (mVideoSubPreferences != null) {
            for (Preference mVideoSubPreference : mVideoSubPreferences) {
                if (mVideoSubPreference != null)
                    mVideoSubPreference.setEnabled(enabled);
            }
        }
    }

    /**
     * Locks video while a call is active. Otherwise the switch follows whether its key is Enabled
     * in the visibility map (a missing key reads as not Enabled), and the detail items follow the
     * stored VideoEnabled setting rather than the checkbox. Calling getPreferenceVisibilities
     * recomputes the whole map and toggles the items once; the lines below then set their final
     * state.
     */
    private void updateVideoPreferencesState() {
        IPhoneUIEvents.EPhoneUIState status = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
        IGuiKeyMap map = mSettingsUiCtrl.getGuiKeyMap();
        boolean visibleStateValue = getPreferenceVisibilities().get(map.getGuiKey(R.string.VideoEnabled_PrefKey)) == EGuiVisibility.Enabled;
        boolean videoEnabled = mSettingsUiCtrl.getBool(ESetting.VideoEnabled);
        int activeCalls = mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount();
        // Both conditions must hold to lock video. For example, a non-idle state with 0 calls
        // falls through to the unlocked branch.
        if (status != IPhoneUIEvents.EPhoneUIState.eIdle && activeCalls != 0) {
            mVideoEnabledButton.setEnabled(false);
            changeVideoSettingsState(false);
        } else {
            mVideoEnabledButton.setEnabled(visibleStateValue);
            changeVideoSettingsState(videoEnabled);
        }
    }

    /**
     * Back does not just pop the stack. It starts the main activity with a fixed action string and
     * then finishes this one.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, com.lanvino.voip.ui.MainActivity.class);
        intent.setAction("ACTION_WIDGET_SMP_SETTINGS");
        startActivity(intent);
        this.finish();
    }

    /**
     * Click handler for the Wi-Fi lock box. On API 17 and above it returns true. When the box is
     * now checked and the system policy is not never-sleep, it shows a Yes/No dialog: Yes opens
     * the advanced Wi-Fi settings screen, No unchecks the box and shows a toast. Unlike
     * adjustWifiAwakeCheckbox, it leaves the box checked while the dialog is open. Below API 17 it
     * returns false and does nothing.
     */
    private boolean wifiRadioAwakeChanged(String key) {
        boolean bAssertDialog = false;
        boolean bReturnValue = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentResolver cr = Utils.getContext().getContentResolver();
            if (mWifiAwake.isChecked() && null != cr) {
			/*	get current WiFi sleep policy	*/
                int wifi_policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d("PreferencesAct", "Current System WiFi sleep policy - " + wifi_policy);
                if (wifi_policy != Settings.System.WIFI_SLEEP_POLICY_NEVER)
                    bAssertDialog = true;
            }
            // True on API 17 and above whether or not a dialog is shown.
            bReturnValue = true;
            int new_wifi_policy = -1;
            if (null != cr){
                try {
                    new_wifi_policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);

                } catch (Exception ex) {
                    Log.e("PreferencesAct", "Wifi policy get error: " + ex);
                }
            }

            Log.d("PreferencesAct", "Current WiFi sleep policy (after relase) is " + new_wifi_policy);

            if (bAssertDialog) {
                String msgStr = LocalString.getStr(R.string.tRequestWiFiChange);
                showAlertDialog(null, msgStr, false, this.getString(R.string.tYes), this.getString(R.string.tNo), key);
            }
        }
        return bReturnValue;
    }

    /**
     * Builds and shows a dialog, adding each button only when its label is non-empty. The key
     * decides what the buttons do. With the Wi-Fi lock key, the positive button opens Wi-Fi
     * settings and the negative one unchecks the box with a toast. With the contact sync key, the
     * negative button unchecks sync. Any other key, or null, gives buttons that only dismiss.
     */
    private void showAlertDialog(String title,String message,boolean cancelable,String positiveBtn,String negativeBtn,final String key) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Callers pass a null title to get a dialog with only a message, as wifiRadioAwakeChanged
        // does.
        if (!TextUtils.isEmpty(title))
            dialogBuilder.setTitle(title);

        dialogBuilder.setMessage(message).setCancelable(
                cancelable).setIcon(
                R.drawable.icon);
        if (!TextUtils.isEmpty(positiveBtn)) {
            dialogBuilder.setPositiveButton(positiveBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (!TextUtils.isEmpty(key) && key.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
                                PreferencesAct.this.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
                            }
                            dialog.dismiss();
                        }
                    });
        }
        if (!TextUtils.isEmpty(negativeBtn)) {
            dialogBuilder.setNegativeButton(negativeBtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (!TextUtils.isEmpty(key) && key.equals(LocalString.getStr(R.string.WifiLock_PrefKey))) {
                                mWifiAwake.setChecked(false);
                                String msgStr = LocalString.getStr(R.string.tWifiRemainsSame, LocalString.getStr(R.string.tWifiLock));
                                CustomToast.makeCustText(Utils.getContext(), msgStr, Toast.LENGTH_LONG).show();
                            } else if (!TextUtils.isEmpty(key) && key.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
                                mAutomaticNabSync.setChecked(false);
                            }
                            dialog.dismiss();
                        }

                    });
        }
        // Only the sync dialog is stored, so onStop can find and dismiss it. Each new sync prompt
        // replaces the earlier reference.
        if (!TextUtils.isEmpty(key) && key.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey))) {
            mNabSyncAlertDialog = dialogBuilder.create();
            mNabSyncAlertDialog.show();
        } else {
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }
}
