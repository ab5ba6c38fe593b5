/*
 * Edits the settings of one voice account, either a new account built from a template or an
 * existing one being changed. onCreate finds the preference widgets and attaches validators and
 * change listeners. onConnected, which runs once the UI controller is available, takes the account
 * from the controller's current account action, lets the base class load and store values through
 * the get/set value overrides, and refreshes the widgets that depend on other widgets.
 * getPreferenceVisibilities decides what is shown, hidden or read-only, and eight dial-plan rules
 * are previewed live as they are typed. Every onStop writes the form back through the accounts
 * controller, and it re-initialises the network only when the mobile-data toggle asked for it.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.DialPlanHelper.DialPlan;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomEditTextPreference.EPreferenceValidationMethod;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//TODO Why do we modify accounts now everytime form is closed? Could save some work here
@SuppressWarnings("deprecation")
public class AccountDetailsAct extends SettingsActivityBase implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener, IAccountsUiCtrlObserver {
    private static final String TAG = "AccountDetailsAct";
    /**
     * Pairs a preference-key string resource with the validation method for that edit field. The
     * list is static, so _initializePreferValidPairs builds it once per process and every later
     * instance of the screen reuses it.
     */
    private static ArrayList<Pair<Integer, EPreferenceValidationMethod>> msCustomEditPrefKey_ValidationMethod_pairs = null;
    /**
     * Either eCreateNew or eEdit, read from the accounts controller in onConnected. It decides
     * where mAccount comes from, which visibility map is used, which fields stay editable, and
     * what saveChanges does. saveChanges moves it to eEdit after the first create, so later stops
     * update the account instead of creating another one.
     */
    private EAccountAction meAccountAction;
    /**
     * The account whose values the form shows and edits; the base class reads and writes it
     * through getBoolValue, getStringValue, setBoolValue and setStringValue. In edit mode it is
     * the account held by the edit action; in create mode it is a new Account built from the
     * action's template.
     */
    private Account mAccount;
    /**
     * Set by onPreferenceClick when the mobile-data calling checkbox changes while the device is
     * on mobile data and the account is enabled. onStop calls reInit once if it is set and then
     * clears it; onCreate and onDestroy also clear it.
     */
    private boolean shouldReinit = false;
    /**
     * The info dialog currently on screen, or null. Its OK handler clears the field, so onDestroy
     * only has a dialog to dismiss while one is still showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * Checkbox under the Allow3gCallsAcc key. Its checked state drives the entries of
     * mobileDataCallingModeList and whether mAllowVoipCallsButton can be used.
     */
    private CheckBoxPreference mUseWhenAvailableButton;
    private CheckBoxPreference mAllowVoipCallsButton;
    /**
     * Its entries and values are rebuilt by setupMobileDataCallingModes whenever mobile-data
     * calling is allowed or disallowed, so the choices offered always match the current flags.
     */
    private CustomListPreference mobileDataCallingModeList;
    /**
     * mEnableVideoChk gates the three video checkboxes below it in updateVideoPrefs.
     */
    private CheckBoxPreference mEnableVideoChk;
    private CheckBoxPreference mAlwaysOfferVideoChk;
    private CheckBoxPreference mAutoSendVideoChk;
    private CheckBoxPreference mAutoSpeakerOnChk;
    /**
     * mImAndPresChk gates the presence agent and the two refresh fields, and mSMSPresChk gates the
     * split SMS checkbox; see updateImPresPrefs and updateSMSPresPrefs.
     */
    private CheckBoxPreference mImAndPresChk;
    private CheckBoxPreference mSMSPresChk;
    private CheckBoxPreference mSplitSMSPresChk;
    private CheckBoxPreference mPresAgentChk;
    private CustomEditTextPreference mPublishRefreshEdit,
            mSubscribeRefreshEdit;
    /**
     * When the hide-TLS feature flag is set, onConnected replaces its entries with arrays that
     * leave out TLS.
     */
    private CustomListPreference mSipTransportList;
    /**
     * Eight dial-plan rules with five preferences each: number to test, result, match, remove
     * prefix and add prefix. The result fields only display the output of
     * DialPlanHelper.applyDialPlan. Keys starting with DialPlanResult are skipped by
     * getStringValue and setStringValue, so results are never stored in the account.
     */
    private CustomEditTextPreference mDialPlanNumberToTest1, mDialPlanResult1,
            mMatchNum1, mRemovePrefix1, mAddPrefix1, mDialPlanNumberToTest2,
            mDialPlanResult2, mMatchNum2, mRemovePrefix2, mAddPrefix2,
            mDialPlanNumberToTest3, mDialPlanResult3, mMatchNum3,
            mRemovePrefix3, mAddPrefix3, mDialPlanNumberToTest4,
            mDialPlanResult4, mMatchNum4, mRemovePrefix4, mAddPrefix4,
            mDialPlanNumberToTest5, mDialPlanResult5, mMatchNum5,
            mRemovePrefix5, mAddPrefix5, mDialPlanNumberToTest6,
            mDialPlanResult6, mMatchNum6, mRemovePrefix6, mAddPrefix6,
            mDialPlanNumberToTest7, mDialPlanResult7, mMatchNum7,
            mRemovePrefix7, mAddPrefix7, mDialPlanNumberToTest8,
            mDialPlanResult8, mMatchNum8, mRemovePrefix8, mAddPrefix8;

    /**
     * Accounts controller, set in onConnected. saveChanges and the reInit call in onStop both go
     * through it, so they need onConnected to have run first.
     */
    private IAccountsUiCtrlActions mAccountsUiCtrl;
    /**
     * Settings controller handle taken in onConnected. It is kept apart from the base class's
     * mSettingsUiCtrl, which the rest of the class reads; in this class only
     * disablePrefsForEnabledAccount uses this field.
     */
    private ISettingsUiCtrlActions mSettingUiCtrl;
    /**
     * Set by onNewIntent and consumed once by onDestroy to start a fresh instance of this screen.
     */
    private boolean mbStartAnotherInstanceOnDestroy = false;

    /**
     * Every key in the list must name a CustomEditTextPreference in the loaded preference
     * hierarchy, because onCreate casts the lookup result and calls it without a null check.
     * Several keys share one method: the three keepalive fields use eKeepAliveInterval, and
     * publish and subscribe refresh use ePublishSubscribeRefresh.
     */
    private void _initializePreferValidPairs() {
        msCustomEditPrefKey_ValidationMethod_pairs = new ArrayList<Pair<Integer, EPreferenceValidationMethod>>();
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Nickname_PrefKey, EPreferenceValidationMethod.eNickname));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.DisplayName_PrefKey, EPreferenceValidationMethod.eDisplayName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UserName_PrefKey, EPreferenceValidationMethod.eUserName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.Domain_PrefKey, EPreferenceValidationMethod.eDomain));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.OutProxy_PrefKey, EPreferenceValidationMethod.eOutboundProxy));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.AuthName_PrefKey, EPreferenceValidationMethod.eAuthName));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.VMNumber_PrefKey, EPreferenceValidationMethod.eVoiceMail));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.RegInterval_PrefKey, EPreferenceValidationMethod.eStrRegInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepalive3G_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.UdpKeepaliveWifi_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppPriority_PrefKey, EPreferenceValidationMethod.eXmppPriority));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.XmppKeepalive_PrefKey, EPreferenceValidationMethod.eKeepAliveInterval));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.PublishRefresh_PrefKey, EPreferenceValidationMethod.ePublishSubscribeRefresh));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.SubscribeRefresh_PrefKey, EPreferenceValidationMethod.ePublishSubscribeRefresh));
        msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(R.string.ChairmanPin_PrefKey, EPreferenceValidationMethod.eChairPIN));
    }

    /**
     * Computes all eight preview results from the values stored in the account, not from the
     * widgets, so the previews match the saved rules when the screen opens. Each rule gets its own
     * DialPlan built from its match, remove and add values, and that plan is applied to the rule's
     * number to test. The mDialPlanResult fields must have been looked up in onCreate before this
     * runs from onConnected.
     */
    private void applyTestDialPlan() {
        DialPlan dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch1();
        dialPlan.remove = mAccount.getDpRemovePrefix1();
        dialPlan.add = mAccount.getDpAddPrefix1();
        String getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest1(), dialPlan);
        mDialPlanResult1.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch2();
        dialPlan.remove = mAccount.getDpRemovePrefix2();
        dialPlan.add = mAccount.getDpAddPrefix2();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest2(), dialPlan);
        mDialPlanResult2.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch3();
        dialPlan.remove = mAccount.getDpRemovePrefix3();
        dialPlan.add = mAccount.getDpAddPrefix3();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest3(), dialPlan);
        mDialPlanResult3.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch4();
        dialPlan.remove = mAccount.getDpRemovePrefix4();
        dialPlan.add = mAccount.getDpAddPrefix4();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest4(), dialPlan);
        mDialPlanResult4.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch5();
        dialPlan.remove = mAccount.getDpRemovePrefix5();
        dialPlan.add = mAccount.getDpAddPrefix5();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest5(), dialPlan);
        mDialPlanResult5.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch6();
        dialPlan.remove = mAccount.getDpRemovePrefix6();
        dialPlan.add = mAccount.getDpAddPrefix6();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest6(), dialPlan);
        mDialPlanResult6.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch7();
        dialPlan.remove = mAccount.getDpRemovePrefix7();
        dialPlan.add = mAccount.getDpAddPrefix7();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest7(), dialPlan);
        mDialPlanResult7.setText(getResult);

        dialPlan = new DialPlan();
        dialPlan.match = mAccount.getDpMatch8();
        dialPlan.remove = mAccount.getDpRemovePrefix8();
        dialPlan.add = mAccount.getDpAddPrefix8();
        getResult = DialPlanHelper.applyDialPlan(
                mAccount.getDpNumberToTest8(), dialPlan);
        mDialPlanResult8.setText(getResult);
    }

    /**
     * Makes most account fields read-only while an enabled account is being edited, leaving a
     * fixed allow-list editable. The allow-list covers mobile-data calling, call disposition, the
     * conference PIN, the feature and advanced screens, all dial-plan inputs and rules, the
     * account-points buttons and IMAP sync. It changes the map it is given in place.
     */
    private void disablePrefsForEnabledAccount(Map<IGuiKey, EGuiVisibility> aPrefs) {
        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
        Set<IGuiKey> keysToLeaveEnabled = new HashSet<IGuiKey>();

        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Allow3gCallsAcc_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MobileDN_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MobileDataCallingMode_PrefKey));

        // With the vendor-mode flag on, the video options and call blocking also stay editable.
        // This matches updateVideoPrefs, which under the same flag enables the video checkboxes
        // whatever the account's state.
        if (mSettingUiCtrl.genbandEnabled()) {
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.VideoCallsCateg_PrefKey));
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AccVideoEnabled_PrefKey));
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AlwaysOfferVideo_PrefKey));
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AutoSendVideo_PrefKey));
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AutoSpeakerOn_PrefKey));
            keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.CallBlockingEnable_PrefKey));
        }

        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.CallDisposition_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.ChairmanPin_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule1_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule2_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule3_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule4_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule5_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule6_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule7_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.Rule8_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum1_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum2_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum3_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum4_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum5_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum6_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum7_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.MatchNum8_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix1_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix2_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix3_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix4_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix5_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix6_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix7_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.RemovePrefix8_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix1_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix2_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix3_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix4_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix5_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix6_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix7_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AddPrefix8_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest1_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest2_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest3_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest4_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest5_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest6_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest7_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.DialPlanNumberToTest8_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.PhytterSettings_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.PurchasePhytterPoints_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.CallDisposition_PrefKey));
        keysToLeaveEnabled.add(keyMap.getGuiKey(R.string.AccountIMAPSyncEnabled_PrefKey));

        // Only keys of type AccountRelatedPrefKey are touched. A missing entry counts as Enabled,
        // so a key absent from the map and not on the allow-list is added as Readonly. Hidden and
        // Readonly entries are left as they are, so this pass can never make a hidden preference
        // visible.
        for (IGuiKey key : keyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey)) {
            EGuiVisibility vis = aPrefs.get(key);
            if (vis == null || vis == EGuiVisibility.Enabled) {
                if (!keysToLeaveEnabled.contains(key)) {
                    aPrefs.put(key, EGuiVisibility.Readonly);
                }
            }
        }
    }

    /**
     * Each dial-plan setting stores one map from EDialPlanElem to String; this picks the element
     * from text inside the preference key. A key containing Remove maps to Remove, one containing
     * Add maps to Add, one containing DialPlanNumberToTest maps to NumberToTest, and any other key
     * maps to Match.
     */
    private String getDialPlanElemValue(EAccSetting aSetting, String aPrefKey) {
        Map<EDialPlanElem, String> dialPlanElems = mAccount.getMap(aSetting, EDialPlanElem.class, String.class);
        EDialPlanElem dialPlanElem = EDialPlanElem.Match;

        // The checks run in order. A key that contains both Remove and Add resolves to Remove, and
        // Remove and Add are tested before DialPlanNumberToTest.
        if (aPrefKey.contains("Remove")) {
            dialPlanElem = EDialPlanElem.Remove;
        } else if (aPrefKey.contains("Add")) {
            dialPlanElem = EDialPlanElem.Add;
        } else if (aPrefKey.contains("DialPlanNumberToTest")) {
            dialPlanElem = EDialPlanElem.NumberToTest;
        }

        // If the map holds no value for that element, Map.get returns null and the preference
        // receives null.
        return dialPlanElems.get(dialPlanElem);
    }

    /**
     * Runs on every onStop, so leaving the screen always writes it back, whether by back, by home
     * or by another activity covering it.
     */
    private void saveChanges() {
        switch (meAccountAction) {
            case eCreateNew:
                // A new AccTemplate is built from the action's template and filled with the form's
                // values, and the account is created from it.
                AccTemplate template = meAccountAction.getAccountTemplate();
                AccTemplate ct = new AccTemplate(template);
                mAccount.copyValuesToTemplate(ct);

                // The result details are cast to String and used as the id to fetch the created
                // account. The action is then switched to eEdit both here and on the controller,
                // with the new account attached. Because of that, the next onStop calls
                // changeAccount rather than creating a second account.
                EAccountResult result = mAccountsUiCtrl.createAccount(ct);
                meAccountAction = EAccountAction.eEdit;
                mAccount = mAccountsUiCtrl.getAccount((String) result.getResultDetails());
                EAccountAction.eEdit.setAccount(mAccount);
                mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);


                break;
            case eEdit:
                // Edit mode writes the working account back through the controller.
                mAccountsUiCtrl.changeAccount(mAccount, false);
                break;
        }
    }

    /**
     * Read-modify-write of one rule's map: it fetches the map for the setting, replaces the single
     * element chosen from the key text (same rules as getDialPlanElemValue), and stores the whole
     * map back with set. The other three elements of the rule keep their values.
     */
    private void setDialPlanElemValue(EAccSetting aSetting, String aPrefKey, String aValue) {
        Map<EDialPlanElem, String> dialPlanElems = mAccount.getMap(aSetting, EDialPlanElem.class, String.class);
        EDialPlanElem dialPlanElem = EDialPlanElem.Match;
        if (aPrefKey.contains("Remove")) {
            dialPlanElem = EDialPlanElem.Remove;
        } else if (aPrefKey.contains("Add")) {
            dialPlanElem = EDialPlanElem.Add;
        } else if (aPrefKey.contains("DialPlanNumberToTest")) {
            dialPlanElem = EDialPlanElem.NumberToTest;
        }

        dialPlanElems.put(dialPlanElem, aValue);
        mAccount.set(aSetting, dialPlanElems);
    }

    // Mode values: 0 none, 1 VoIP, 2 circuit switch, 100 single stage dialing, 101 click to call
    private void setupMobileDataCallingModes(boolean isAllow3gCallSetting, boolean shouldUpdateSelectedValue) {
        // Rebuilds the mobile-data calling list and, when asked or when the current mode is no
        // longer offered, picks a new selection. The first argument is the account's allowance and
        // is ANDed with the global Allow3gCall setting. When allowed, the list offers None, VoIP
        // if both VoIP flags permit it, circuit switch, and single stage and click to call if the
        // account enables them. When not allowed, only None and single stage are offered.
        List<String> entries = new ArrayList<String>();
        List<String> entriesValues = new ArrayList<String>();

        String none = LocalString.getStr(R.string.tNone);
        entries.add(none);
        entriesValues.add("0");

        // Used only to choose a replacement selection; any fallback below updates this local
        // variable and sets shouldUpdateSelectedValue, and the account's stored mode is not
        // changed here.
        Integer currentMode = mAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);

        // Non-short-circuit AND, so the global setting is read even when the account allowance is
        // false. The result also decides the final selection below.
        isAllow3gCallSetting = isAllow3gCallSetting & mSettingsUiCtrl.getBool(ESetting.Allow3gCall);

        if (isAllow3gCallSetting) {
            // VoIP is offered only if both the global and the account VoIP flags allow it. A saved
            // VoIP mode with VoIP disallowed falls back to single stage.
            if (!mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls) || !mAccount.getAllowVoipCallAcc()) {
                if (currentMode.intValue() == 1) {
                    currentMode = 100;
                    shouldUpdateSelectedValue = true;
                }
            } else {
                entries.add(LocalString.getStr(R.string.tUseVoip));
                entriesValues.add("1");
            }

            entries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
            entriesValues.add("2");

            // The fallbacks chain. Example: the saved mode is 1 and VoIP, single stage and click
            // to call are all off. 1 becomes 100 at the VoIP check, 100 becomes 101 here, and 101
            // becomes 2 at the click-to-call check, so circuit switch ends up selected.
            if (mAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
                entries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
                entriesValues.add("100");
            } else {
                if (currentMode.intValue() == 100) {
                    currentMode = 101;
                    shouldUpdateSelectedValue = true;
                }
            }

            if (mAccount.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
                entries.add(LocalString.getStr(R.string.tUseClickToCall));
                entriesValues.add("101");
            } else {
                if (currentMode.intValue() == 101) {
                    currentMode = 2;
                    shouldUpdateSelectedValue = true;
                }
            }
        } else {
            // Without mobile-data calling allowed, the list offers only None and single stage, and
            // if an update is requested, single stage is selected below.
            entries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
            entriesValues.add("100");
        }

        // The lists always hold at least None, so toArray returns an array sized exactly to the
        // list rather than the one-slot array passed in.
        String[] strEntries = (new ArrayList<>(entries)).toArray(new String[1]);
        String[] entryValues = (new ArrayList<>(entriesValues)).toArray(new String[1]);

        mobileDataCallingModeList.setEntries(strEntries);
        mobileDataCallingModeList.setEntryValues(entryValues);

        // The selection changes only when the caller asked for it or a fallback fired. With mobile
        // calls not allowed it is always 100, whatever currentMode holds.
        if (shouldUpdateSelectedValue) {
            if (!isAllow3gCallSetting) {
                mobileDataCallingModeList.setValue("100");
            } else {
                mobileDataCallingModeList.setValue(currentMode.toString());
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and has a single OK button. Only the latest dialog
     * is tracked: a second call replaces the reference in mAlertDialog. OK dismisses it and clears
     * the field.
     */
    private void showAlertDialog(String title, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(errorMsg)
                .setCancelable(false)
                .setIcon(R.drawable.icon)
                .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mAlertDialog = null;
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Applies branded titles and target URLs to up to three web buttons. Each one is null-checked
     * because the loaded preference XML may leave it out. Only the account-settings button also
     * receives the account's user name and password.
     */
    private void updateBrandedPreferenceTitles(Account account) {
        //Sign up button

        WebButtonPreference pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.SignUpForNewAccount_PrefKey));
        if (pref != null) {
            String title = pref.getTitle().toString();
            title = LocalString.getBrandedString(title);
            pref.setTitle(title);
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterRegisterUrl));
        }

        //PHytter settings button
        pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.PhytterSettings_PrefKey));
        if (pref != null) {
            String title = pref.getTitle().toString();
            title = LocalString.getBrandedString(title);
            pref.setTitle(title);
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterSettingsUrl));
            pref.setUsername(account.getUserName());
            pref.setPassword(account.getPassword());
        }

        pref = (WebButtonPreference) findPreference(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey));
        if (pref != null) {
            String title = pref.getTitle().toString();
            title = LocalString.getBrandedString(title);
            pref.setTitle(title);
            pref.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterPurchasePointsUrl));
        }
    }

    /**
     * The presence agent and refresh fields are editable when the IM box is checked and the
     * account is either new or not enabled. Example: editing an enabled account with the box
     * checked disables them; the same box checked on a new account enables them.
     */
    private void updateImPresPrefs() {
        boolean shouldEnable = mImAndPresChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled());

        //if checked and (new acc or not enabled acc)
        mPresAgentChk.setEnabled(shouldEnable);
        mPublishRefreshEdit.setEnabled(shouldEnable);
        mSubscribeRefreshEdit.setEnabled(shouldEnable);
    }

    private void updateSMSPresPrefs() {
        // Same rule as updateImPresPrefs, applied to the split SMS checkbox.
        boolean shouldEnable = mSMSPresChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled());

        //if checked and (new acc or not enabled acc)
        mSplitSMSPresChk.setEnabled(shouldEnable);
    }

    /**
     * The three video checkboxes follow mEnableVideoChk. Without the vendor-mode flag they
     * additionally need a new or disabled account, which mirrors disablePrefsForEnabledAccount
     * keeping video editable only under that flag.
     */
    private void updateVideoPrefs() {
        if (mSettingsUiCtrl.genbandEnabled()) {
            mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked());
            mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked());
            mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked());
        } else {
            mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
            mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
            mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
        }
    }

    /**
     * A null setting object means the preference has no account setting bound to it, and this
     * throws with the key in the message. A missing account is logged with the current action and
     * read as false instead of throwing.
     */
    @Override
    protected boolean getBoolValue(Object aSetting, String aPrefKey) {
        EAccSetting setting = (EAccSetting) aSetting;

        if (setting == null) {
            throw new RuntimeException("Invalid acc setting object: " + aPrefKey);
        }

        if (mAccount == null) {
            if (meAccountAction != null) {
                Log.e(TAG, "getBoolValue account is null. Action: " + meAccountAction.name() + ". Account form action: " + meAccountAction.getAccount());
            } else {
                Log.e(TAG, "getBoolValue account is null. Action is null.");
            }

            return false;
        } else {
            return mAccount.getBool(setting);
        }
    }

    /**
     * Builds the visibility map the base class applies. It starts from the controller's map for an
     * edited account, or from the template's add map for a new one. Feature, license and account
     * rules then override single keys, empty groups are hidden, and an enabled account under edit
     * is locked down. It returns null when the action or the new-account template is missing.
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        Map<IGuiKey, EGuiVisibility> prefVis = null;

        if (meAccountAction == EAccountAction.eEdit) {
            prefVis = mAccountsUiCtrl.getAccGuiVisibilities(mAccount);
        } else if (meAccountAction == EAccountAction.eCreateNew) {
            if (EAccountAction.eCreateNew.getAccountTemplate() == null) {
                Log.e(TAG, "Account template not defined for new account!");
                //TODO handle missing account template!!
                return null;
            }

            prefVis = EAccountAction.eCreateNew.getAccountTemplate().getVisibilitiesForAdd();
        } else {
            Log.e(TAG, "Account action not defined!");
            //TODO handle missing account action!!
            return null;
        }

        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();

        // Non-XMPP accounts get the IM/SMS, conference, call-disposition and call-blocking rules
        // below. XMPP accounts keep whatever the starting map holds for those keys.
        if (mAccount.getType() != EAccountType.Xmpp) {
            //IM/Presence and SMS visibility for non-XMPP accounts
            if (mSettingsUiCtrl.getBool(ESetting.FeatureImps)) {
                // Of these six reads, only the category value is used: the next lines replace all
                // six.
                EGuiVisibility imAndPresCategory = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)));
                EGuiVisibility imPresenceAllowed = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)));
                EGuiVisibility presenceAgentAllowed = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)));
                EGuiVisibility smsMessagingCategory = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)));
                EGuiVisibility smsPresenceAllowed = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)));
                EGuiVisibility splitSMSAllowed = prefVis.get(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)));

                // IM and Presence completely inactive (no setting) if IM category is hidden
                imAndPresCategory = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                // Every value derives from the category read above. Hidden gives Hidden for all
                // six; anything else, including Enabled or no entry, gives Readonly.
                imPresenceAllowed = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                presenceAgentAllowed = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;

                // SMS/MMS Messaging follows the IM category visibility as well
                smsMessagingCategory = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                smsPresenceAllowed = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
                splitSMSAllowed = imAndPresCategory == EGuiVisibility.Hidden ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;

                // Without the IMPS purchase and outside a trial license, the six keys get the
                // derived Hidden/Readonly values. With the purchase or a trial, they are hidden
                // only where the global ImPresence or Sms setting is off; otherwise the starting
                // map's values stand.
                if (!mUiController.getBillingUICBase().getUICtrlEvents().isPurchased(EBillingItem.IMPSFeature)
                        && LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial) {
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), imAndPresCategory);
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), imPresenceAllowed);
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), presenceAgentAllowed);
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), smsMessagingCategory);
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), smsPresenceAllowed);
                    prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), splitSMSAllowed);
                } else {
                    if (!mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);
                    }

                    if (!mSettingsUiCtrl.getBool(ESetting.Sms)) {
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
                        prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), EGuiVisibility.Hidden);
                    }
                }
            } else {
                // With the IMPS feature off, all six IM and SMS keys are hidden.
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), EGuiVisibility.Hidden);
            }


            // These three default to Hidden and can only become Enabled under the vendor-mode flag
            // and the matching account setting.
            EGuiVisibility meetMeConferenceVisibility = EGuiVisibility.Hidden;
            EGuiVisibility cccdVisibility = EGuiVisibility.Hidden;
            EGuiVisibility callBlockingVisibility = EGuiVisibility.Hidden;

            if (mSettingsUiCtrl.genbandEnabled()) {
                boolean meetMeConfEnabled = mAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
                boolean clidBlockingEnabled = mAccount.getBool(EAccSetting.GenbandAccEnableCallBlocking);
                boolean cccdEnabled = mAccount.getBool(EAccSetting.GenbandAccCCCDEnable);
                meetMeConferenceVisibility = meetMeConfEnabled ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
                cccdVisibility = cccdEnabled ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;

                // Call blocking is shown only if the account's restrict code is non-empty and
                // starts with an asterisk. Example: *5 enables it, while 5 or an empty code leaves
                // it hidden.
                if (clidBlockingEnabled) {
                    String clidCode = mAccount.getStr(EAccSetting.GenbandAccClidRestrictCode);
                    if (!TextUtils.isEmpty(clidCode) && clidCode.charAt(0) == '*') {
                        callBlockingVisibility = EGuiVisibility.Enabled;
                    }
                }
            }

            // Each visibility is applied to both a category key and the preference inside it, so
            // they always agree.
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallDisposition_PrefKey)), cccdVisibility);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ClientCallControlCateg_PrefKey)), cccdVisibility);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChairmanPin_PrefKey)), meetMeConferenceVisibility);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MeetMeConf_PrefKey)), meetMeConferenceVisibility);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallNumberDispBlockingCateg_PrefKey)), callBlockingVisibility);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallBlockingEnable_PrefKey)), callBlockingVisibility);
        }

        // The video category is hidden unless the video app feature is present and video is
        // enabled in settings.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || !mSettingsUiCtrl.getBool(ESetting.VideoEnabled)) {
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.VideoCallsCateg_PrefKey)), EGuiVisibility.Hidden);
        }

        // Account points are shown only for provisioned or branded templates. The points line is
        // updated only if it exists in the loaded XML.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints)) {
            if (mAccount.getTemplateType() == EAccTemplateType.Provisioned || mAccount.getTemplateType() == EAccTemplateType.Branded) {
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterSettings_PrefKey)), EGuiVisibility.Enabled);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey)), EGuiVisibility.Enabled);
                prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterPoints_PrefKey)), EGuiVisibility.Enabled);

                ReadOnlyTextPreference phytterPointsPref = (ReadOnlyTextPreference) findPreference(LocalString.getStr(R.string.PhytterPoints_PrefKey));

                if (phytterPointsPref != null) {
                    // Asks the controller to refresh the balance; the refreshed value reaches
                    // onAccountChangedDeletedOrAdded. Meanwhile the text shows the current value,
                    // or the not-available text when it is an empty string.
                    mAccountsUiCtrl.updateAccountPoints(mAccount);

                    //TODO get account from controller
                    mAccount.setPhytterPoints(mAccount.getPhytterPoints());
                    phytterPointsPref.setText(mAccount.getPhytterPoints().equals("") ? LocalString.getStr(R.string.tBalanceNotAvailable) : LocalString.getStr(R.string.tBalanceFormat, mAccount.getPhytterPoints()));
                }
            }
        }

        // Push options need both the feature flag and a non-empty push server URL; otherwise both
        // keys are hidden.
        if (mSettingsUiCtrl.getBool(ESetting.FeaturePush) && !TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl))) {
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)), EGuiVisibility.Enabled);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)), EGuiVisibility.Enabled);
        } else {
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)), EGuiVisibility.Hidden);
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)), EGuiVisibility.Hidden);
        }

        // IMAP sync follows its feature flag, becoming either Enabled or Hidden.
        if (!mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync)) {
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
        } else {
            prefVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)), EGuiVisibility.Enabled);
        }

        // Runs after every explicit put so it sees the final Hidden entries, and before the
        // read-only pass below.
        VisibilitiesHelper.hideEmptyGroups(keyMap, keyMap.getAccountRoots(), prefVis);

        // Only an enabled account under edit is locked down; new accounts and disabled accounts
        // keep their computed visibilities.
        if (meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()) {
            disablePrefsForEnabledAccount(prefVis);
        }

        return prefVis;
    }

    /**
     * Dial-plan result keys always read as empty because results are computed rather than stored.
     * The check on the key runs before the cast, so those keys never reach the setting lookup.
     */
    @Override
    protected String getStringValue(Object aSetting, String aPrefKey) {
        if (!TextUtils.isEmpty(aPrefKey) && aPrefKey.startsWith("DialPlanResult")) {
            return "";
        } else {
            EAccSetting setting = (EAccSetting) aSetting;
            String valueToReturn = "";

            if (setting == null) {
                throw new RuntimeException("Invalid acc setting object: " + aPrefKey);
            }

            // Settings whose enum name starts with DialPlan hold per-rule maps, so the key text
            // picks the element; see getDialPlanElemValue. This branch reads mAccount without the
            // null check used for plain settings.
            if (setting.name().startsWith("DialPlan")) {
                valueToReturn = getDialPlanElemValue(setting, aPrefKey);
            } else {
                if (mAccount == null) {
                    if (meAccountAction != null) {
                        Log.e(TAG, "getStringValue account is null. Action: " + meAccountAction.name() + ". Account form action: " + meAccountAction.getAccount());
                    } else {
                        Log.e(TAG, "getStringValue account is null. Action is null.");
                    }

                    valueToReturn = "";
                } else {
                    valueToReturn = mAccount.getStr(setting);
                }
            }

            return valueToReturn;
        }
    }

    /**
     * Vendor builds load a separate preference layout. Every key looked up in onCreate must exist
     * in whichever file is chosen.
     */
    @Override
    protected void loadPreferencesFromResource() {
        if (Utils.isGenbandAny()) {
            addPreferencesFromResource(R.xml.account_details_genband);
        } else {
            addPreferencesFromResource(R.xml.account_details);
        }
    }

    /**
     * Reacts only when the changed account has the same id as the one on screen. It copies just
     * the points balance into the working account and updates its text, so edits in progress are
     * kept.
     */
    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount) {
        if (aAccount.getId() == mAccount.getId()) {
            ReadOnlyTextPreference phytterPointsPref = (ReadOnlyTextPreference) findPreference(LocalString.getStr(R.string.PhytterPoints_PrefKey));

            if (phytterPointsPref != null) {
                mAccount.setPhytterPoints(aAccount.getPhytterPoints());
                phytterPointsPref.setText(aAccount.getPhytterPoints().equals("") ? LocalString.getStr(R.string.tBalanceNotAvailable) : LocalString.getStr(R.string.tBalanceFormat, aAccount.getPhytterPoints()));
            }
        }
    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus status, int statusCode, String statusText) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
    }

    /**
     * Returns to the main activity with the show-accounts action and finishes. Saving still
     * happens through onStop.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("INTENT_ACTION_SHOW_ACCOUNTS");
        startActivity(intent);
        AccountDetailsAct.this.finish();
    }

    /**
     * Positive finishes the screen and negative does nothing. Only dialogs that use this activity
     * as their listener reach here; showAlertDialog uses its own handler.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AccountDetailsAct.this.finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    /**
     * The order matters. The controllers and the action are read first, the observer is attached
     * (detached again in onDestroy), and mAccount is set before the base class runs, because the
     * value getters read mAccount. If the action is neither create nor edit, mAccount keeps its
     * previous value.
     */
    @Override
    protected void onConnected(IUIController aController) {
        Log.d(TAG, "onConnected()");
        mAccountsUiCtrl = aController.getAccountsUICBase().getUICtrlEvents();
        meAccountAction = mAccountsUiCtrl.getAccountAction();
        mSettingUiCtrl = aController.getSettingsUICBase().getUICtrlEvents();
        aController.getAccountsUICBase().getObservable().attachObserver(this);

        if (meAccountAction == EAccountAction.eCreateNew) {
            AccTemplate template = EAccountAction.eCreateNew.getAccountTemplate();
            mAccount = new Account(template);
        } else if (meAccountAction == EAccountAction.eEdit) {
            mAccount = meAccountAction.getAccount();
        }

        super.onConnected(aController);

        // Titles and credentials are applied after the base class has set up the preferences for
        // this account.
        updateBrandedPreferenceTitles(mAccount);

        // Asks for a points refresh only when editing an enabled branded or provisioned account
        // with the points feature on. The answer arrives later through
        // onAccountChangedDeletedOrAdded.
        if (meAccountAction == EAccountAction.eEdit && mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints) && mAccount.isEnabled() && (mAccount.getTemplateType() == EAccTemplateType.Branded || mAccount.getTemplateType() == EAccTemplateType.Provisioned)) {
            mAccountsUiCtrl.updateAccountPoints(mAccount);
        }

        // These read the checkbox states and the account, so they run after both are in place.
        updateVideoPrefs();
        updateImPresPrefs();
        updateSMSPresPrefs();

        if (mSettingsUiCtrl.getBool(ESetting.FeatureHideSipTransportTLS)) {
            mSipTransportList.setEntries(R.array.sipTransportEntriesWithoutTLS);
            mSipTransportList.setEntryValues(R.array.sipTransportEntrieValuesWithoutTLS);
        }

        // Runs last, once the dial-plan result widgets exist and the account is set, to fill the
        // eight previews.
        applyTestDialPlan();
    }

    /**
     * super.onCreate runs first, then LocalString gets the application context, because every key
     * lookup below goes through LocalString.getStr.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // For the secure-container build, the container SDK is initialised for this activity
        // before any preference work.
        if (Utils.isGoodDynamicsBuild()) {
            GDAndroid.getInstance().activityInit(this);
        }

        shouldReinit = false;


        LocalString.setContext(getApplicationContext());

        //Add validation for preferences
        if (msCustomEditPrefKey_ValidationMethod_pairs == null)
            _initializePreferValidPairs();
        // Builds the shared validator list on first use, then gives each listed edit field its
        // validation method. A key missing from the loaded XML makes findPreference return null,
        // and the call then throws.
        for (Pair<Integer, EPreferenceValidationMethod> prefKey_Method : msCustomEditPrefKey_ValidationMethod_pairs) {
            CustomEditTextPreference customEditPref = (CustomEditTextPreference) findPreference(LocalString.getStr(prefKey_Method.first));
            customEditPref.setPreferenceValidatonMethod(prefKey_Method.second);
        }

        // The keys whose clicks onPreferenceClick reacts to: video, IM/presence, mobile-data
        // calling, SMS and split SMS.
        int[] clickables = {R.string.AccVideoEnabled_PrefKey, R.string.AccountIMPres_PrefKey, R.string.Allow3gCallsAcc_PrefKey, R.string.AccountSMS_PrefKey, R.string.SplitSMS_PrefKey};
        setClickablePreferences(clickables);

        mEnableVideoChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccVideoEnabled_PrefKey));
        mAlwaysOfferVideoChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AlwaysOfferVideo_PrefKey));
        mAutoSendVideoChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AutoSendVideo_PrefKey));
        mAutoSpeakerOnChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AutoSpeakerOn_PrefKey));

        mImAndPresChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccountIMPres_PrefKey));
        mSMSPresChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.AccountSMS_PrefKey));
        mSplitSMSPresChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.SplitSMS_PrefKey));
        mPresAgentChk = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.PresAgent_PrefKey));
        mPublishRefreshEdit = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.PublishRefresh_PrefKey));
        mSubscribeRefreshEdit = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SubscribeRefresh_PrefKey));

        mUseWhenAvailableButton = (CheckBoxPreference) findPreference(getText(R.string.Allow3gCallsAcc_PrefKey));
        mAllowVoipCallsButton = (CheckBoxPreference) findPreference(getText(R.string.AllowVoipCallsAcc_PrefKey));
        mobileDataCallingModeList = (CustomListPreference) findPreference(getText(R.string.MobileDataCallingMode_PrefKey));
        mSipTransportList = (CustomListPreference) findPreference(getText(R.string.SipTransport_PrefKey));

        // Each rule's five fields are cached so that onPreferenceChange and applyTestDialPlan can
        // read the other inputs and write the result.
        mDialPlanResult1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult1_PrefKey));
        mMatchNum1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum1_PrefKey));
        mRemovePrefix1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix1_PrefKey));
        mAddPrefix1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix1_PrefKey));
        mDialPlanNumberToTest1 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey));

        mDialPlanResult2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult2_PrefKey));
        mMatchNum2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum2_PrefKey));
        mRemovePrefix2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix2_PrefKey));
        mAddPrefix2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix2_PrefKey));
        mDialPlanNumberToTest2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey));

        mDialPlanResult3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult3_PrefKey));
        mMatchNum3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum3_PrefKey));
        mRemovePrefix3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix3_PrefKey));
        mAddPrefix3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix3_PrefKey));
        mDialPlanNumberToTest3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey));

        mDialPlanResult4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult4_PrefKey));
        mMatchNum4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum4_PrefKey));
        mRemovePrefix4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix4_PrefKey));
        mAddPrefix4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix4_PrefKey));
        mDialPlanNumberToTest4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey));

        mDialPlanResult5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult5_PrefKey));
        mMatchNum5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum5_PrefKey));
        mRemovePrefix5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix5_PrefKey));
        mAddPrefix5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix5_PrefKey));
        mDialPlanNumberToTest5 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey));

        mDialPlanResult6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult6_PrefKey));
        mMatchNum6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum6_PrefKey));
        mRemovePrefix6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix6_PrefKey));
        mAddPrefix6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix6_PrefKey));
        mDialPlanNumberToTest6 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey));

        mDialPlanResult7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult7_PrefKey));
        mMatchNum7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum7_PrefKey));
        mRemovePrefix7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix7_PrefKey));
        mAddPrefix7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix7_PrefKey));
        mDialPlanNumberToTest7 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey));

        mDialPlanResult8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanResult8_PrefKey));
        mMatchNum8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.MatchNum8_PrefKey));
        mRemovePrefix8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RemovePrefix8_PrefKey));
        mAddPrefix8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.AddPrefix8_PrefKey));
        mDialPlanNumberToTest8 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey));

        // The 32 dial-plan input keys (eight rules times four inputs) get the change listener.
        // Result keys are left out because they only display output.
        int[] prefs = {
                R.string.DialPlanNumberToTest1_PrefKey,
                R.string.DialPlanNumberToTest2_PrefKey,
                R.string.DialPlanNumberToTest3_PrefKey,
                R.string.DialPlanNumberToTest4_PrefKey,
                R.string.DialPlanNumberToTest5_PrefKey,
                R.string.DialPlanNumberToTest6_PrefKey,
                R.string.DialPlanNumberToTest7_PrefKey,
                R.string.DialPlanNumberToTest8_PrefKey,
                R.string.MatchNum1_PrefKey,
                R.string.MatchNum2_PrefKey,
                R.string.MatchNum3_PrefKey,
                R.string.MatchNum4_PrefKey,
                R.string.MatchNum5_PrefKey,
                R.string.MatchNum6_PrefKey,
                R.string.MatchNum7_PrefKey,
                R.string.MatchNum8_PrefKey,
                R.string.RemovePrefix1_PrefKey,
                R.string.RemovePrefix2_PrefKey,
                R.string.RemovePrefix3_PrefKey,
                R.string.RemovePrefix4_PrefKey,
                R.string.RemovePrefix5_PrefKey,
                R.string.RemovePrefix6_PrefKey,
                R.string.RemovePrefix7_PrefKey,
                R.string.RemovePrefix8_PrefKey,
                R.string.AddPrefix1_PrefKey,
                R.string.AddPrefix2_PrefKey,
                R.string.AddPrefix3_PrefKey,
                R.string.AddPrefix4_PrefKey,
                R.string.AddPrefix5_PrefKey,
                R.string.AddPrefix6_PrefKey,
                R.string.AddPrefix7_PrefKey,
                R.string.AddPrefix8_PrefKey};
        for (int p : prefs) {
            Preference pref = findPreference(LocalString.getStr(p));
            pref.setOnPreferenceChangeListener(this);
        }

    }

    /**
     * Detaches the observer attached in onConnected and dismisses any dialog still shown before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        mUiController.getAccountsUICBase().getObservable().detachObserver(this);

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        super.onDestroy();
        shouldReinit = false;

        // The flag is cleared before the restart is posted, so one onNewIntent yields one new
        // instance. After 50 ms a new instance is started with no transition animation.
        if (mbStartAnotherInstanceOnDestroy) {
            mbStartAnotherInstanceOnDestroy = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AccountDetailsAct.this.overridePendingTransition(0, 0);
                    Intent intent = new Intent(AccountDetailsAct.this, AccountDetailsAct.class);
                    AccountDetailsAct.this.startActivity(intent);
                }

            }, 50L);
        }
    }

    /**
     * Instead of reusing this instance, it finishes; onDestroy then starts a new one, whose
     * onCreate and onConnected read the controller's current action again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mbStartAnotherInstanceOnDestroy = true;

        finish();
    }

    /**
     * Recomputes one rule's preview as the user types. Android calls this before storing the new
     * value, so the changed field's value comes from newVal and the other three come from the
     * widgets. Example: changing remove prefix of rule 3 takes newVal as the remove value and
     * reads number, match and add from rule 3's widgets.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newVal) {

        String sPrefId = preference.getKey();

        String numberToTest = "";
        String matchVal = "";
        String removePrVal = "";
        String addPrVal = "";

        // Returning true lets Android store the new value. Returning false rejects it, which
        // happens for any key that is not one of the 32 dial-plan inputs.
        boolean handled = true;
        DialPlan dp;

        if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest1_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum1_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix1_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix1_PrefKey))) {
            // Exactly one of the four ifs matches, because the outer test already limited the key
            // to this rule's four inputs.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest1_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum1.getText();
                removePrVal = mRemovePrefix1.getText();
                addPrVal = mAddPrefix1.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum1_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest1.getText();
                removePrVal = mRemovePrefix1.getText();
                addPrVal = mAddPrefix1.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix1_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest1.getText();
                matchVal = mMatchNum1.getText();
                addPrVal = mAddPrefix1.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix1_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest1.getText();
                matchVal = mMatchNum1.getText();
                removePrVal = mRemovePrefix1.getText();
            }

            // The preview is written into the result field only; the account receives the new
            // input value through the base class once this returns true.
            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult1.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest2_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum2_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix2_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix2_PrefKey))) {
            // Rule 2, built the same way from the second set of fields, writes mDialPlanResult2.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest2_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum2.getText();
                removePrVal = mRemovePrefix2.getText();
                addPrVal = mAddPrefix2.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum2_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest2.getText();
                removePrVal = mRemovePrefix2.getText();
                addPrVal = mAddPrefix2.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix2_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest2.getText();
                matchVal = mMatchNum2.getText();
                addPrVal = mAddPrefix2.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix2_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest2.getText();
                matchVal = mMatchNum2.getText();
                removePrVal = mRemovePrefix2.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult2.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest3_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum3_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix3_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix3_PrefKey))) {
            // Rule 3 uses the third set of fields and writes mDialPlanResult3.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest3_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum3.getText();
                removePrVal = mRemovePrefix3.getText();
                addPrVal = mAddPrefix3.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum3_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest3.getText();
                removePrVal = mRemovePrefix3.getText();
                addPrVal = mAddPrefix3.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix3_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest3.getText();
                matchVal = mMatchNum3.getText();
                addPrVal = mAddPrefix3.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix3_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest3.getText();
                matchVal = mMatchNum3.getText();
                removePrVal = mRemovePrefix3.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult3.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest4_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum4_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix4_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix4_PrefKey))) {
            // Rule 4 uses the fourth set of fields and writes mDialPlanResult4.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest4_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum4.getText();
                removePrVal = mRemovePrefix4.getText();
                addPrVal = mAddPrefix4.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum4_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest4.getText();
                removePrVal = mRemovePrefix4.getText();
                addPrVal = mAddPrefix4.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix4_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest4.getText();
                matchVal = mMatchNum4.getText();
                addPrVal = mAddPrefix4.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix4_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest4.getText();
                matchVal = mMatchNum4.getText();
                removePrVal = mRemovePrefix4.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult4.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest5_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum5_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix5_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix5_PrefKey))) {
            // Rule 5 uses the fifth set of fields and writes mDialPlanResult5.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest5_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum5.getText();
                removePrVal = mRemovePrefix5.getText();
                addPrVal = mAddPrefix5.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum5_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest5.getText();
                removePrVal = mRemovePrefix5.getText();
                addPrVal = mAddPrefix5.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix5_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest5.getText();
                matchVal = mMatchNum5.getText();
                addPrVal = mAddPrefix5.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix5_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest5.getText();
                matchVal = mMatchNum5.getText();
                removePrVal = mRemovePrefix5.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult5.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest6_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum6_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix6_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix6_PrefKey))) {
            // Rule 6 uses the sixth set of fields and writes mDialPlanResult6.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest6_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum6.getText();
                removePrVal = mRemovePrefix6.getText();
                addPrVal = mAddPrefix6.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum6_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest6.getText();
                removePrVal = mRemovePrefix6.getText();
                addPrVal = mAddPrefix6.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix6_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest6.getText();
                matchVal = mMatchNum6.getText();
                addPrVal = mAddPrefix6.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix6_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest6.getText();
                matchVal = mMatchNum6.getText();
                removePrVal = mRemovePrefix6.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult6.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest7_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum7_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix7_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix7_PrefKey))) {
            // Rule 7 uses the seventh set of fields and writes mDialPlanResult7.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest7_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum7.getText();
                removePrVal = mRemovePrefix7.getText();
                addPrVal = mAddPrefix7.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum7_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest7.getText();
                removePrVal = mRemovePrefix7.getText();
                addPrVal = mAddPrefix7.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix7_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest7.getText();
                matchVal = mMatchNum7.getText();
                addPrVal = mAddPrefix7.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix7_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest7.getText();
                matchVal = mMatchNum7.getText();
                removePrVal = mRemovePrefix7.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult7.setText(getResult);

        } else if (sPrefId.equals(LocalString
                .getStr(R.string.DialPlanNumberToTest8_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.MatchNum8_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.RemovePrefix8_PrefKey))
                || sPrefId.equals(LocalString
                .getStr(R.string.AddPrefix8_PrefKey))) {
            // Rule 8 uses the eighth set of fields and writes mDialPlanResult8.
            if (sPrefId.equals(LocalString
                    .getStr(R.string.DialPlanNumberToTest8_PrefKey))) {
                numberToTest = (String) newVal;
                matchVal = mMatchNum8.getText();
                removePrVal = mRemovePrefix8.getText();
                addPrVal = mAddPrefix8.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.MatchNum8_PrefKey))) {
                matchVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest8.getText();
                removePrVal = mRemovePrefix8.getText();
                addPrVal = mAddPrefix8.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.RemovePrefix8_PrefKey))) {
                removePrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest8.getText();
                matchVal = mMatchNum8.getText();
                addPrVal = mAddPrefix8.getText();
            }
            if (sPrefId.equals(LocalString
                    .getStr(R.string.AddPrefix8_PrefKey))) {
                addPrVal = (String) newVal;
                numberToTest = mDialPlanNumberToTest8.getText();
                matchVal = mMatchNum8.getText();
                removePrVal = mRemovePrefix8.getText();
            }

            dp = new DialPlan();
            dp.match = matchVal;
            dp.remove = removePrVal;
            dp.add = addPrVal;
            String getResult = DialPlanHelper.applyDialPlan(numberToTest, dp);
            mDialPlanResult8.setText(getResult);

        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * The base handling runs first. The checkbox states read here are the states after the click.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        String sPrefId = preference.getKey();

        Log.d(TAG, "OnPreferenceClick() preference = " + sPrefId);

        if (sPrefId.equals(LocalString.getStr(R.string.AccVideoEnabled_PrefKey))) {
            updateVideoPrefs();
        } else if (sPrefId.equals(LocalString.getStr(R.string.AccountIMPres_PrefKey))) {
            // The info dialog is shown only when IM/presence is turned on, not when it is turned
            // off.
            updateImPresPrefs();

            if (mImAndPresChk.isChecked()) {
                showAlertDialog(LocalString.getStr(R.string.tEnabligIMAndPresenceTitle), LocalString.getStr(R.string.tEnabligIMAndPresenceMessage));
            }
        } else if (sPrefId.equals(LocalString.getStr(R.string.AccountSMS_PrefKey))) {
            updateSMSPresPrefs();

            if (mSMSPresChk.isChecked()) {
                showAlertDialog(LocalString.getStr(R.string.tEnabligSMSTitle), LocalString.getStr(R.string.tEnabligSMSMessage));
            }
        } else if (sPrefId.equals(LocalString.getStr(R.string.Allow3gCallsAcc_PrefKey))) {
            // Any non-negative result other than 1 counts as on mobile data here: for example 0
            // and 2 do, while 1 and -1 do not.
            int currentNetwork = RegistrationManager.getInstance().checkNetworkConnectivity();
            boolean isCurrentlyOver3G = (currentNetwork >= 0 && currentNetwork != 1);

            // Turned on: the list is rebuilt with mobile calls allowed and the selection
            // refreshed. A reinit is scheduled for onStop only if the account is enabled and the
            // device is on mobile data now.
            if (mUseWhenAvailableButton.isChecked()) {
                setupMobileDataCallingModes(true, true);

                if (isCurrentlyOver3G && mAccount.isEnabled()) {
                    Log.d(TAG, "Over 3G; just enabled to allow 3G");
                    shouldReinit = true;
                }
            } else {
                // Turned off: the list is rebuilt without mobile-call modes in both branches
                // below.
                Log.d(TAG, "Allow3gCallsAcc just disabled: " + currentNetwork + " " + mAccount.isEnabled());

                if (mAccount.isEnabled() && isCurrentlyOver3G) {
                    if (isCurrentlyOver3G) {
                        setupMobileDataCallingModes(false, true);
                    }

                    Log.d(TAG, "3G just disabled, and we're currently on 3G");

                    // During a call, the change is reverted: the box is unchecked at this point,
                    // so this sets it back to checked, and a dialog explains why. The list rebuilt
                    // just above is not restored.
                    if (mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
                        Log.d(TAG, "There is call. Prompt use and revert the change");
                        mUseWhenAvailableButton.setChecked(mUseWhenAvailableButton.isChecked() ? false : true);
                        showAlertDialog("", LocalString.getStr(R.string.tCallNoAudioInCall));
                    } else {
                        // With no call in progress, onStop performs the reinit after saving.
                        Log.d(TAG, "There is no call. onStop will reinit");
                        shouldReinit = true;
                    }
                } else {
                    setupMobileDataCallingModes(false, true);
                }
            }
        }

        // Returns false so the click is not treated as consumed by this listener.
        return false;
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The account is saved first and reinit runs afterwards, so reinit works with the saved
     * settings. The flag is cleared even if no reinit was needed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        saveChanges();

        if (shouldReinit) {
            mAccountsUiCtrl.reInit();
        }

        shouldReinit = false;
    }

    /**
     * Throws when the preference has no bound setting; otherwise it writes straight into the
     * working account, which saveChanges stores on stop.
     */
    @Override
    protected void setBoolValue(Object aSetting, String aPrefKey, boolean value) {
        EAccSetting setting = (EAccSetting) aSetting;

        if (setting == null) {
            throw new RuntimeException("Invalid acc setting object: " + aPrefKey);
        }

        mAccount.set(setting, value);
    }

    /**
     * Dial-plan result keys are ignored, so computed previews never land in the account. An empty
     * key still goes through the setting path.
     */
    @Override
    protected void setStringValue(Object aSetting, String aPrefKey, String aValue) {
        if (TextUtils.isEmpty(aPrefKey) || !aPrefKey.startsWith("DialPlanResult")) {
            EAccSetting setting = (EAccSetting) aSetting;

            if (setting == null) {
                throw new RuntimeException("Invalid acc setting object: " + aPrefKey);
            }

            if (setting.name().startsWith("DialPlan")) {
                setDialPlanElemValue(setting, aPrefKey, aValue);
            } else {
                mAccount.set(setting, aValue);
            }
        }
    }

    /**
     * After the base class refreshes the widgets, this reconciles the mobile-data controls with
     * the global settings. The mismatch is true when the checkbox state differs from the effective
     * allowance. Example: checkbox checked but global Allow3gCall off gives an effective allowance
     * of false, so there is a mismatch, and the list is rebuilt with None and single stage, with
     * single stage selected.
     */
    @Override
    protected void updateValues() {
        super.updateValues();

        boolean isAllow3gEnabledForAcc = mAccount.getAllow3gCallAcc();
        boolean finalUse3gVal = isAllow3gEnabledForAcc & mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
        boolean isAllowVoIPCallsEnabledForAcc = mAccount.getAllowVoipCallAcc();
        boolean finalUseVoIPVal = isAllowVoIPCallsEnabledForAcc & mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);

        //settings and account setting mismatch
        boolean isMismatchBetweenAccAndSettings = (mUseWhenAvailableButton.isChecked() && finalUse3gVal == false) ||
                (mUseWhenAvailableButton.isChecked() == false && finalUse3gVal);

        // The mobile-data checkbox is usable only when the global Allow3gCall setting is on. The
        // VoIP checkbox is usable only when VoIP is effectively allowed and the mobile-data
        // checkbox is enabled but unchecked.
        mUseWhenAvailableButton.setEnabled(mSettingsUiCtrl.getBool(ESetting.Allow3gCall));
        mAllowVoipCallsButton.setEnabled(finalUseVoIPVal && mUseWhenAvailableButton.isEnabled() && !mUseWhenAvailableButton.isChecked());
        // While mobile-data calling is checked, the VoIP checkbox is forced off.
        if (mUseWhenAvailableButton.isChecked()) {
            mAllowVoipCallsButton.setChecked(false);
        }

        // The selection is rewritten only when the account and the settings disagree; otherwise
        // the saved mode stays unless a fallback in setupMobileDataCallingModes fires.
        setupMobileDataCallingModes(finalUse3gVal, isMismatchBetweenAccAndSettings);

        Log.d(TAG, "Setting UseWhenAvailable " + (mSettingsUiCtrl.getBool(ESetting.Allow3gCall) ? "Checked" : "Unchecked"));
    }
}
