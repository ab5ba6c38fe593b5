/*
 * Keeps one live SettingValue per ESetting in memory, filled at construction from
 * SettingsPersister or, for values not read from storage, from revisions, branding or hardcoded
 * defaults, and writes each change back through the persister. Values change either through a
 * single set call or through a SettingsUpdateTransaction that stages values and commits them as
 * one batch; every commit that changes a value ends in fireOnSettingsChanged. That method
 * reconciles the traversal-strategy settings, pushes DSCP values to SipMain_swig, runs or defers a
 * SIP stack reinit depending on whether calls are active, and notifies settings observers.
 * Observers are split by interface across three delegates, and template and Itsp events from the
 * managers are relayed to them. initializeGuiKeys must be called after construction and before the
 * Itsp methods, because it is the only place mItspManager is created.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the settings controller and its own actions interface (getEvents returns this), and
 * observes the phone controller, its branding manager's account templates and the Itsp manager.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions>
        implements IPhoneCtrlObserver, ISettingsCtrlActions, IAccountTemplatesObserver,
        IItspObserver {

    private static final String TAG = "SettingsCtrl";

    private IController mController;
    private Context mContext;

    private BrandingManager mBrandingManager;
    private AppFeaturesManager mAppFeaturesManager;
    private SettingsUpgradeManager mSettingsUpgradeManager;

    /**
     * initializeMaps puts an entry here for every ESetting, and the getters rely on that because
     * they call convert on the looked-up value without a null check.
     */
    private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
    /**
     * Reverse index from group to its settings, built in initializeMaps in ESetting declaration
     * order; a group with no settings gets no key, which getSettingsByGroup turns into an empty
     * array.
     */
    private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(
            ESettingGroup.class);
    /**
     * Membership test used by fireOnSettingsChanged: a change to any setting in this set makes the
     * SIP stack reinit, either at once or after the last call ends.
     */
    private EnumSet<ESetting> mSettingsThatRequireSipStackReInit;

    private ItspManager mItspManager;
    /**
     * True only while a reinit waits for active calls to end; set in fireOnSettingsChanged and
     * cleared in OnPhoneStateChanged after the reinit runs.
     */
    private boolean mSipStackReInitScheduled = false;

    private BWServiceMgtController broadWorksServiceManagement = null;

    /**
     * Unlike the two other delegates, this one can attach an observer for selected setting groups
     * and receives the changed set with each notification, so it can filter by group.
     */
    private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter
            = new SettingsObservableDelegate<ISettingsObserver>();
    private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter
            = new SyncObservableDelegate<IAccountTemplatesObserver>();
    private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter
            = new SyncObservableDelegate<IItspObserver>();

    /**
     * Construction loads and upgrades every setting, so the object is fully readable once this
     * returns; GUI keys and the Itsp manager come later through initializeGuiKeys.
     */
    public SettingsCtrl(IController mainCtrlRef, Context context) {
        Stopwatch sw = new Stopwatch();
        mController = mainCtrlRef;
        mContext = context;

        mBrandingManager = new BrandingManager(this);
        mAppFeaturesManager = new AppFeaturesManager(mController, this);
        // The upgrade manager needs the branding, so the branding manager has to be built first.
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mController, mBrandingManager.getBranding());

        // Must run before initializeMaps, because initializeMaps commits a transaction whose
        // changes reach fireOnSettingsChanged, and that reads mSettingsThatRequireSipStackReInit.
        initializeSettingsRequiringRestart();
        initializeMaps();
        sw.stop("SettingsCtrl constructor");
    }

    /**
     * True when either codec priority map changed, or when any changed setting is one that
     * ECodecType.isCodecSetting reports as a codec setting; the two fixed keys are checked first
     * for an early return.
     */
    private boolean codecSettingsChanged(Set<ESetting> oChangedSettings) {
        if (oChangedSettings.contains(ESetting.CodecPrioritiesCell)
                || oChangedSettings.contains(ESetting.CodecPrioritiesWifi))
            return true;

        for (ESetting setting : oChangedSettings) {
            if (ECodecType.isCodecSetting(setting))
                return true;
        }

        return false;
    }

    /**
     * Only AECMode and ECTailLen count; a true result makes fireOnSettingsChanged push echo
     * parameters to RegistrationManager.
     */
    private boolean echoSettingsChanged(Set<ESetting> oChangedSettings) {
        return oChangedSettings.contains(ESetting.AECMode)
                || oChangedSettings.contains(ESetting.ECTailLen);
    }

    /**
     * Keeps NetworkTravStrategy consistent with its element settings; reads and writes go through
     * oSettings, so the caller decides when the result is committed.
     */
    private void ensureTravStratSettingsAreConsistent(
            final Set<ESetting> oChangedSettings,
            final ISettings<ESetting> oSettings) {
        ETravStrategy selectedStrategy = oSettings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
        // The strategies whose element values match the current settings; the rest of the method
        // only acts when the live strategy is not among them.
        Set<ETravStrategy> strategies = ETravStrategy.determineStrategy(oSettings);
        if (!strategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class))) {
            // The strategy itself was changed, so its element settings are rewritten to fit it,
            // and the strategy wins over the elements.
            if (oChangedSettings.contains(ESetting.NetworkTravStrategy)
                    && selectedStrategy != null) {
                selectedStrategy.applyStrategy(oSettings);
            } else if (isGroupSettingChanged(ETravStrategyElem.getAllSettings(), oChangedSettings)) {
                if (strategies.size() > 0 && selectedStrategy != ETravStrategy.Custom) {
                    oSettings.set(ESetting.NetworkTravStrategy, strategies.iterator().next());
                } else {
                    oSettings.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
                }
            }
        }

        // Under Custom the per-element on/off values are stored as a map in TravStrategyUser, so
        // the user's custom combination is kept as its own setting.
        if (ETravStrategy.Custom == oSettings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class)) {
            final Map<ETravStrategyElem, Boolean> oElemMap = ETravStrategyElem.getValuesMap(oSettings);
            oSettings.set(ESetting.TravStrategyUser, oElemMap);
        }
    }

    /**
     * The fire helpers wrap one observer callback in an INotificationAction so that the delegate
     * can run it for each attached observer of that interface.
     */
    private void fireOnAccTemplateAdded(final AccTemplate oAccTemplate) {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {

            @Override
            public void execute(IAccountTemplatesObserver observer) {
                observer.onAccTemplateAdded(oAccTemplate);
            }
        });
    }

    private void fireOnAccTemplateChanged(final AccTemplate oAccTemplate) {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {

            @Override
            public void execute(IAccountTemplatesObserver observer) {
                observer.onAccTemplateChanged(oAccTemplate);
            }
        });
    }

    private void fireOnAccTemplateRemoved(final AccTemplate oAccTemplate) {
        notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {

            @Override
            public void execute(IAccountTemplatesObserver observer) {
                observer.onAccTemplateRemoved(oAccTemplate);
            }
        });
    }

    /**
     * Delivers an Itsp result to Itsp observers only; the settings and template delegates are not
     * involved.
     */
    private void fireOnItspResult(final EItspResult eItspResult) {
        notifyItspObserver(new INotificationAction<IItspObserver>() {

            @Override
            public void execute(IItspObserver observer) {
                observer.onItspResult(eItspResult);
            }
        });
    }

    /**
     * oChangedSettings must be mutable, because settings changed by the traversal-strategy check
     * are added to it before observers see it.
     */
    private void fireOnSettingsChanged(final Set<ESetting> oChangedSettings) {

        // The strategy fix-up is committed through a nested transaction without firing an event,
        // which avoids a second, nested round of notifications; its changes are merged so one
        // notification covers both sets.
        if (isGroupSettingChanged(ESettingGroup.TravStrategySettings, oChangedSettings)) {
            SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();
            ensureTravStratSettingsAreConsistent(oChangedSettings, transaction);
            Set<ESetting> s = transaction.commitUpdatesWithoutFiringEvent();
            for (ESetting eSetting : s) {
                oChangedSettings.add(eSetting);
            }
        }
        // One changed setting found in the reinit set is enough, so the loop stops at the first
        // match.
        boolean requiresSipStackRestart = false;

        for (ESetting setting : oChangedSettings) {
            if (mSettingsThatRequireSipStackReInit.contains(setting)) {
                requiresSipStackRestart = true;
                break;
            }
        }

        // DSCP values are pushed to the native layer as soon as they change; both are also in the
        // reinit set, so the reinit below still happens.
        if (oChangedSettings.contains(ESetting.QosSipDscpValue))
            SipMain_swig.setQosSipDscpValue(getInt(ESetting.QosSipDscpValue));

        if (oChangedSettings.contains(ESetting.QosRtpDscpValue))
            SipMain_swig.setQosRtpDscpValue(getInt(ESetting.QosRtpDscpValue));

        // With no calls the accounts controller reinitialises now; otherwise the reinit is flagged
        // and this controller attaches as a phone observer so OnPhoneStateChanged can run it when
        // the call count drops to zero. If getPhoneCtrl returns null, no reinit runs and none is
        // scheduled.
        if (requiresSipStackRestart) {
            IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> pCtrl = mController.getPhoneCtrl();

            if (pCtrl != null) {
                if (pCtrl.getEvents().getCallCount() == 0) {
                    Log.d(TAG, "Settings that require reinit changed. Calling reinit.");
                    mController.getAccountsCtrl().getEvents().reInit();
                } else {
                    Log.d(TAG, "Settings that require reinit changed. Scheduling reinit after call.");
                    mSipStackReInitScheduled = true;
                    pCtrl.getObservable().attachObserver(this);
                }
            }
        }

        // The changed set is passed to the delegate along with the action, which lets
        // group-filtered observers be matched against it.
        notifySettingsObserver(new INotificationAction<ISettingsObserver>() {

            @Override
            public void execute(ISettingsObserver observer) {
                observer.onSettingsChanged(oChangedSettings);
            }
        }, oChangedSettings);

        // Codec logging and echo parameter updates run after observers have been notified.
        if (codecSettingsChanged(oChangedSettings))
            logCodecSettings();
        if (echoSettingsChanged(oChangedSettings))
            RegistrationManager.getInstance().setECParameters();
    }

    /**
     * Converts the live value to the requested type; the first argument to convert is always null
     * in this class.
     */
    private <T> T get(ESetting setting, Type[] actualType) {
        return (T) mSettings.get(setting).convert(null, actualType);
    }

    /**
     * For each setting, a value read from storage is used when the setting is persisted and not
     * immutable; otherwise a default is derived, stored and written out. Each setting is also
     * added to its group index, and after one flush a transaction applies upgrades and forced
     * branding values.
     */
    private void initializeMaps() {
        Branding branding = mBrandingManager.getBranding();

        SettingValue settingValue;

        for (ESetting setting : ESetting.values()) {
            if (SettingsPersister.isPersisted(setting)
                    && !setting.isImmutable()) {
                settingValue = setting.getType().getInstance();

                // The raw strings are passed to the upgrade manager before they are turned into an
                // array, so any rewrite it makes to the list is what gets deserialized.
                ArrayList<String> oRawValues = SettingsPersister.readRaw(setting);

                try {
                    boolean oldRawValue = mSettingsUpgradeManager.upgradeSettingOnRead(setting, oRawValues);
                    String[] settingsArray = oRawValues.toArray(new String[oRawValues.size()]);
                    settingValue.deserialize(settingsArray);
                    // Only upgraded raw values are written back, so unchanged settings cause no
                    // storage writes here.
                    if (oldRawValue) {
                        SettingsPersister.writeRaw(setting, settingsArray);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Error deserializing setting: " + setting.getName());
                    throw e;
                }

                mSettings.put(setting, settingValue);
            } else {
                // The two revision settings are seeded with the old revisions reported by the
                // upgrade manager rather than with defaults, so the upgrade steps below start from
                // the revision that was stored.
                if (setting == ESetting.SettingsRevision) {
                    settingValue = setting.getType().getInstance();
                    settingValue.assign(mSettingsUpgradeManager.getOldSettingsRevision());
                } else if (setting == ESetting.AccSettingsRevision) {
                    settingValue = setting.getType().getInstance();
                    settingValue.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
                } else if (branding.containsSetting(setting)) {
                    // Cloned so later in-place assignments to the live value, as set(ESetting,
                    // Object) does, never change the branding's own copy.
                    settingValue = branding.getSettingValue(setting).clone();
                } else if (setting.hasHardcodedDefaultValue()) {
                    settingValue = setting.getType().getInstance();
                    Object defVal = setting.getHardcodedDefaultValue();
                    // A hardcoded default may name another ESetting; for example, a default of
                    // ESetting X takes X's branding value, converted with no target type, instead
                    // of a literal.
                    if (defVal instanceof ESetting) {
                        settingValue.assign(branding.getSettingValue((ESetting) defVal).convert(null, (Type[]) null));
                    } else {
                        settingValue.assign(defVal);
                    }
                } else {
                    // A setting with no stored value, no revision rule, no branding value and no
                    // hardcoded default is a configuration error, and construction fails with this
                    // message.
                    String msg = "Default value not defined for setting: " + setting.getName();
                    Log.e(TAG, msg);
                    throw new RuntimeException(msg);
                }

                mSettings.put(setting, settingValue);
                // Each derived default is handed to the persister as well; the single flush after
                // the loop writes all of them at once.
                SettingsPersister.writeSettingValue(setting, settingValue);
            }

            // Groups are created lazily, so the index only has keys for groups that own at least
            // one setting.
            if (!mSettingGroups.containsKey(setting.getGroup())) {
                mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());
            }
            mSettingGroups.get(setting.getGroup()).add(setting);
        }
        SettingsPersister.flush();

        // Upgrades and forced branding values go through one transaction, so they are committed
        // and reported as a single change set.
        SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();
        mSettingsUpgradeManager.upgradeSettings(transaction);
        mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(transaction);
        mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(transaction);
        // Cap the market license failure threshold and recheck interval
        int lTreshold = transaction.getInt(ESetting.MarketLicenseFailuresTreshold);
        int lInterval = transaction.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
        if (lTreshold > 12) transaction.set(ESetting.MarketLicenseFailuresTreshold, 12);
        if (lInterval > 60 * 60 * 2)
            transaction.set(ESetting.MarketLicenseFailuresRecheckInterval, 60 * 60 * 2);
        // Passing false skips dependent-setting validation for this startup batch; any real change
        // still goes through fireOnSettingsChanged.
        transaction.commitUpdates(false);
    }

    /**
     * Only membership matters, not order: adding a setting here makes every later change to it
     * trigger a reinit, or schedule one when calls are active.
     */
    private void initializeSettingsRequiringRestart() {
        mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);
        mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);
        mSettingsThatRequireSipStackReInit.add(ESetting.ShowAudioMeters);
        mSettingsThatRequireSipStackReInit.add(ESetting.AutoRecordCalls);
        mSettingsThatRequireSipStackReInit.add(ESetting.NetworkTravStrategy);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseStun);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseStun3G);
        mSettingsThatRequireSipStackReInit.add(ESetting.StunSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseVpn);
        mSettingsThatRequireSipStackReInit.add(ESetting.TsmSrv);
        mSettingsThatRequireSipStackReInit.add(ESetting.TsmTransport);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaTransport);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaRedundancyFactor);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfMediaUseBalancing);
        mSettingsThatRequireSipStackReInit.add(ESetting.TscfUseNagle);
        mSettingsThatRequireSipStackReInit.add(ESetting.Vad);
        mSettingsThatRequireSipStackReInit.add(ESetting.Qos);
        mSettingsThatRequireSipStackReInit.add(ESetting.StrictSdpPort);
        mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReduction);
        mSettingsThatRequireSipStackReInit.add(ESetting.NoiseReductionOut);
        mSettingsThatRequireSipStackReInit.add(ESetting.EchoCancellation);
        mSettingsThatRequireSipStackReInit.add(ESetting.VariableBitrate);
        mSettingsThatRequireSipStackReInit.add(ESetting.AutoGainControl);
        mSettingsThatRequireSipStackReInit.add(ESetting.MicrophoneGain);
        mSettingsThatRequireSipStackReInit.add(ESetting.PacketTime);
        mSettingsThatRequireSipStackReInit.add(ESetting.SpeakerGain);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711uCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711aCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.GSMCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.ILBCCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G729Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G722Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.H264Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.VP8Cell);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711uWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G711aWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.GSMWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.ILBCWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G729Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.G722Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKNBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKWBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.SILKHDWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.AMRWBWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.H264Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.VP8Wifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.CodecPrioritiesWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesCell);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoCodecPrioritiesWifi);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseRport);
        mSettingsThatRequireSipStackReInit.add(ESetting.UsePrack);
        mSettingsThatRequireSipStackReInit.add(ESetting.Sms);
        mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);
        mSettingsThatRequireSipStackReInit.add(ESetting.RingbackTone);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseBluetooth);
        mSettingsThatRequireSipStackReInit.add(ESetting.VerifyTlsCert);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseHashInUri);
        mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
        mSettingsThatRequireSipStackReInit.add(ESetting.LowLatencyControl);
        mSettingsThatRequireSipStackReInit.add(ESetting.UseDestinationIpAffinity);
        mSettingsThatRequireSipStackReInit.add(ESetting.QosSipDscpValue);
        mSettingsThatRequireSipStackReInit.add(ESetting.QosRtpDscpValue);
        mSettingsThatRequireSipStackReInit.add(ESetting.VideoEnabled);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer1);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer2);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
        mSettingsThatRequireSipStackReInit.add(ESetting.IncludeSystemDefalutDns);

        mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTransactionTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTCPConnectTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverMinDelay);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipFailoverAdditionalRandomDelay);
    }

    /**
     * Resolves the group through the index built in initializeMaps; a group with no settings
     * always yields false.
     */
    private boolean isGroupSettingChanged(ESettingGroup settingGroup, final Set<ESetting> oChangedSettings) {
        return isGroupSettingChanged(getSettingsByGroup(settingGroup), oChangedSettings);
    }

    /**
     * True as soon as any listed setting is in the changed set; an empty array yields false.
     */
    private boolean isGroupSettingChanged(ESetting[] oSettings, final Set<ESetting> oChangedSettings) {
        boolean groupChanged = false;
        for (ESetting s : oSettings) {
            if (oChangedSettings.contains(s)) {
                groupChanged = true;
                break;
            }
        }
        return groupChanged;
    }

    /**
     * Logs one line per network type in the form NAME(enabled;priority), in ECodecType declaration
     * order; a codec missing from the priority map prints null as its priority.
     */
    private void logCodecSettings() {
        Map<ECodecType, Integer> cellCPs = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
        Map<ECodecType, Integer> wifiCPs = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        ECodecType[] codecTypes = ECodecType.values();

        StringBuilder sb = new StringBuilder();
        sb.append("Cell codecs: ");
        for (int i = 0; i < codecTypes.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(codecTypes[i].name())
                    .append("(").append(getBool(codecTypes[i].getCellSetting()))
                    .append(";").append(cellCPs.get(codecTypes[i])).append(")");
        }
        Log.d(TAG, sb.toString());

        sb = new StringBuilder();
        sb.append("Wifi codecs: ");
        for (int i = 0; i < codecTypes.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(codecTypes[i].name())
                    .append("(").append(getBool(codecTypes[i].getWifiSetting()))
                    .append(";").append(wifiCPs.get(codecTypes[i])).append(")");
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Assigns into the live SettingValue in place, after cloning it so the old value can be
     * compared. Dependent-setting validation runs on the new value, and only a real change is
     * persisted, flushed and fired, so setting a value equal to the current one does nothing
     * visible.
     */
    private void set(ESetting setting, Object obj) {
        if (setting == null) {
            String msg = "set(ESetting setting, Object value) - setting is null.";
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
        final SettingValue oCurValue = mSettings.get(setting);
        // The clone is required because the assign on the next line changes the same object the
        // map holds.
        final SettingValue oOldValue = oCurValue.clone();
        oCurValue.assign(obj);
        mAppFeaturesManager.valideateDependantSetting(setting, oCurValue);

        if (!oCurValue.equals(oOldValue)) {
            SettingsPersister.writeSettingValue(setting, oCurValue);
            SettingsPersister.flush();
            fireOnSettingsChanged(EnumSet.of(setting));
        }
    }

    /**
     * This controller attaches as a phone observer only while a reinit is pending, and only
     * OnPhoneStateChanged acts on phone events; the other callbacks are empty.
     */
    @Override
    public void OnBringGuiToForegroundDueToIncomingCall() {
        // NOOP
    }

    @Override
    public void OnCallDataUpdated(CallData oCall) {
        // NOOP
    }

    @Override
    public void OnCallVideoStateChanged(CallData oCall) {
        // NOOP
    }

    @Override
    public void OnDisplayMessage(String pwcsTitle) {
        // NOOP
    }

    @Override
    public void OnDisplayMessage(String pwcsTitle, ICallStateObserver.EMessageFormatHint hint) {
        // NOOP
    }

    @Override
    public void OnGoodQualityProven() {
        // NOOP
    }

    @Override
    public void OnKeyguardDisable() {
        // NOOP
    }

    @Override
    public void OnKeyguardEnable() {
        // NOOP
    }

    @Override
    public void OnManualHandoff(boolean bModeSpeaker) {
        // NOOP
    }

    @Override
    public void OnMissedCall() {
        // NOOP
    }

    @Override
    public void OnNativeCallTerminated() {
        // NOOP
    }

    @Override
    public void OnNewCommLog(ICommLog oCommLog) {
        // NOOP
    }

    /**
     * Detaches as soon as no calls remain, whether or not a reinit was scheduled, so later phone
     * events stop arriving here; the scheduled reinit then runs once and the flag is cleared.
     */
    @Override
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
        IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> pCtrl = mController.getPhoneCtrl();

        if (pCtrl.getEvents().getCallCount() == 0) {
            pCtrl.getObservable().detachObserver(this);

            if (mSipStackReInitScheduled) {
                Log.d(TAG, "Call ended, executing scheduled reinit.");
                mController.getAccountsCtrl().getEvents().reInit();
                mSipStackReInitScheduled = false;
            }
        }
    }

    @Override
    public void OnPktLossInfo(int percent) {
        // NOOP
    }

    @Override
    public void OnPoorNetworkQuality(boolean bIsPoor) {
        // NOOP
    }

    @Override
    public void OnPowerManagerActivate() {
        // NOOP
    }

    @Override
    public void OnPowerManagerDeactivate() {
        // NOOP
    }

    @Override
    public void OnVQmonAlert(int callId, int alertLevel, int alertType, String payload) {
        // NOOP
    }

    @Override
    public void OnVQmonServerPostFinished(boolean success, Exception e) {
        // NOOP
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean bPlugged) {
        // NOOP
    }

    /**
     * One observer may implement several observer interfaces and is attached to each matching
     * delegate; an observer that implements none of the three is not stored here.
     */
    @Override
    public void attachObserver(ISettingsCtrlObserver observer) {
        if (observer instanceof ISettingsObserver)
            m_settingsObservableAdapter.attachObserver((ISettingsObserver) observer);
        if (observer instanceof IAccountTemplatesObserver)
            m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver) observer);
        if (observer instanceof IItspObserver)
            m_itspObservableAdapter.attachObserver((IItspObserver) observer);
    }

    /**
     * Restricts notifications for this observer to the given setting groups; the matching uses the
     * changed set passed by fireOnSettingsChanged.
     */
    @Override
    public void attachObserver(ISettingsObserver observer, ESettingGroup[] oSettingGroups) {
        m_settingsObservableAdapter.attachObserver(observer, oSettingGroups);
    }

    /**
     * Needs the FeatureBroadWorks flag plus at least one of these: a free or trial base license,
     * the FeatureAutoBuyBW flag, or a purchase of the BroadWorksFeature billing item. The billing
     * controller is only asked when the earlier conditions are false.
     */
    @Override
    public boolean broadWorksEnabled() {
        return getBool(ESetting.FeatureBroadWorks) &&
                (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree ||
                        LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial ||
                        getBool(ESetting.FeatureAutoBuyBW) ||
                        mController.getBillingCtrl().getEvents()
                                .isPurchased(EBillingItem.BroadWorksFeature));
    }

    /**
     * Both the feature flag and the user's CallRecordingEnabled setting must be true.
     */
    @Override
    public boolean callRecordingEnabled() {
        return getBool(ESetting.FeatureCallRecording)
                && getBool(ESetting.CallRecordingEnabled);
    }

    @Override
    public boolean checkAppFeature(ESetting oSetting) {
        return mAppFeaturesManager.checkFeature(oSetting);
    }

    /**
     * Mirrors attachObserver, removing the observer from every delegate whose interface it
     * implements.
     */
    @Override
    public void detachObserver(ISettingsCtrlObserver observer) {
        if (observer instanceof ISettingsObserver)
            m_settingsObservableAdapter.detachObserver((ISettingsObserver) observer);
        if (observer instanceof IAccountTemplatesObserver)
            m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver) observer);
        if (observer instanceof IItspObserver)
            m_itspObservableAdapter.detachObserver((IItspObserver) observer);
    }

    /**
     * Passes this controller so observers can tell which controller is shutting down; only
     * settings observers are notified.
     */
    public void fireOnRCShuttingDown() {
        notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
            @Override
            public void execute(ISettingsObserver observer) {
                observer.onRCShuttingDown(SettingsCtrl.this);
            }
        });
    }

    @Override
    public boolean genbandEnabled() {
        return getBool(ESetting.FeatureGenband);
    }

    @Override
    public List<AccTemplate> getAccountTemplates() {
        return mBrandingManager.getAccountTemplates();
    }

    @Override
    public List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType tplType) {
        return mBrandingManager.getAccountTemplates(type, tplType);
    }

    /**
     * The converted value is unboxed, so the stored value has to convert to a non-null Boolean.
     */
    @Override
    public boolean getBool(ESetting setting) {
        return (Boolean) get(setting, new Type[]{Boolean.class});
    }

    @Override
    public Branding getBranding() {
        return mBrandingManager.getBranding();
    }

    /**
     * Picks the account named by BroadWorksAccountId, falling back to the primary account and
     * storing its nickname as the new id; with neither, it throws. When the account lacks either
     * Bw credential, both are filled from the first usable source and the account is saved through
     * changeAccount.
     */
    @Override
    public Account getBroadWorksAccount() throws BroadWorksException {
        IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
        Account account = accountsCtrl.getAccount(getStr(ESetting.BroadWorksAccountId));
        if (account == null) { //If the BroadWorksAccountId is not valid
            account = accountsCtrl.getPrimaryAccount();
            if (account == null) {
                throw new BroadWorksException("No BroadWorks and no primary account defined."); // there's nothing with BroadWorks to show
            } else {
                set(ESetting.BroadWorksAccountId, account.getNickname());
            }
        }
        // Both values are replaced even if only one was empty; for example, an account with a user
        // name but no password gets both from the chosen source.
        if (TextUtils.isEmpty(account.getStr(EAccSetting.BwUserName)) || TextUtils.isEmpty(account.getStr(EAccSetting.BwPassword))) {

            // Precedence: the XSI username and password settings when both are non-empty,
            // otherwise the account's own authorization name and password when no provisioning
            // username is set, otherwise the provisioning username and password.
            if (!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername)) && !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword))) { // we use the XSI credentials from settings
                account.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
                account.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
            } else if (TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername))) {
                // no provisioning credentials, so we use account credentials
                account.set(EAccSetting.BwUserName, account.getAuthorizationName());
                account.set(EAccSetting.BwPassword, account.getPassword());
            } else {
                account.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
                account.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
            }
            accountsCtrl.changeAccount(account, true);
        }
        return account;
    }

    /**
     * Branding doubles as the reader of default values, so defaults come from the branding's own
     * copies, not from the live map.
     */
    @Override
    public ISettingsReader<ESetting> getDefaultValues() {
        return mBrandingManager.getBranding();
    }

    @Override
    public <T extends Enum<?>> T getEnum(ESetting setting, Type type) {
        return (T) get(setting, new Type[]{type});
    }

    /**
     * The controller is its own actions interface, so callers get this same instance.
     */
    @Override
    public ISettingsCtrlActions getEvents() {
        return this;
    }

    @Override
    public float getFloat(ESetting setting) {
        return (Float) get(setting, new Type[]{Float.class});
    }

    @Override
    public AccTemplate getGenericTemplate(EAccountType type) {
        return mBrandingManager.getGenericTemplate(type);
    }

    @Override
    public int getInt(ESetting setting) {
        return (Integer) get(setting, new Type[]{Integer.class});
    }

    /**
     * The list's element type is passed to convert after List.class, unlike the scalar getters,
     * which pass a single target type.
     */
    @Override
    public <T> List<T> getList(ESetting setting, Type type) {
        return (List<T>) mSettings.get(setting).convert(null, List.class, type);
    }

    @Override
    public long getLong(ESetting setting) {
        return (Long) get(setting, new Type[]{Long.class});
    }

    /**
     * Key and value types follow Map.class in the arguments to convert; logCodecSettings uses this
     * with ECodecType keys and Integer values.
     */
    @Override
    public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
        return (Map<K, V>) mSettings.get(setting).convert(null, Map.class, keyType, valueType);
    }

    /**
     * Returns the stored instance itself, so it reflects later set(ESetting, Object) calls, which
     * assign into that same object.
     */
    @Override
    public SettingValue getSettingValue(ESetting setting) {
        return mSettings.get(setting);
    }

    @Override
    public ESetting[] getSettings() {
        return ESetting.values();
    }

    /**
     * Copies the group list into a new array on each call, so callers cannot change the index; an
     * unknown group gives an empty array.
     */
    @Override
    public ESetting[] getSettingsByGroup(ESettingGroup group) {
        ArrayList<ESetting> list = mSettingGroups.get(group);
        return list != null ? list.toArray(new ESetting[list.size()]) : new ESetting[0];
    }

    @Override
    public String getStr(ESetting setting) {
        return (String) get(setting, new Type[]{String.class});
    }

    /**
     * Sets up GUI keys and the Itsp manager, then merges GUI visibilities from branding, runs
     * account upgrades and forced branding values, records the build revision and forces dependent
     * values, all in one transaction committed with validation. Mismatched revisions afterwards
     * are only logged.
     */
    @Override
    public void initializeGuiKeys(IGuiKeyMap oGuiKeyMap) {
        mBrandingManager.initGuiKeys(oGuiKeyMap, this, mSettingsUpgradeManager);
        Branding branding = mBrandingManager.getBranding();

        // Itsp results and refreshes depend on this manager, so isItspRefreshed, refreshItsp and
        // scheduleItspRefresh need this method to have run first.
        mItspManager = new ItspManager(this, oGuiKeyMap, this, mBrandingManager);

        SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();

        // Read through the transaction, which falls back to the live map because nothing is staged
        // yet.
        Map<String, EGuiVisibility> guiVisibilities = transaction.<String, EGuiVisibility>getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);

        if (guiVisibilities == null) {
            guiVisibilities = new HashMap<String, EGuiVisibility>();
        }

        // Take missing visibilities, or all of them on a new build, from branding
        for (IGuiKey guiKey : branding.getGuiKeys()) {
            // A key missing from the stored map takes its branding visibility, and on a new build
            // every key does; for example, with stored {a} and branding keys {a, b}, only b is
            // added, unless the build is new.
            if (!guiVisibilities.containsKey(guiKey.getName()) ||
                    mSettingsUpgradeManager.isNewBuildRevision()) {
                guiVisibilities.put(guiKey.getName(), branding.getGuiVisibility(guiKey));
            }
        }

        transaction.set(ESetting.GuiVisibilities, guiVisibilities);
        mSettingsUpgradeManager.upgradeAccounts(transaction);
        mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(transaction);
        mSettingsUpgradeManager.forceAllAccountGuiVisibilitiesFormBranding(transaction, this);

        // The build revision is staged only after the visibility loop has called
        // isNewBuildRevision.
        transaction.set(ESetting.BuildRevision, Utils.getRevision());
        mAppFeaturesManager.forceDependantSettingsValues(transaction);
        transaction.commitUpdates();

        // Both revisions are read after the commit, so this compares what was committed with the
        // targets the upgrade manager reports.
        if (getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision())
            Log.e(TAG, "Settings revision upgrade failed!");

        if (getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision())
            Log.e(TAG, "Account settings revision upgrade failed!");
    }

    @Override
    public boolean isFeatureAvailable(ESetting oSetting) {
        return mAppFeaturesManager.isFeatureAvailable(oSetting);
    }

    @Override
    public boolean isItspRefreshed() {
        return mItspManager.isRefreshed();
    }

    @Override
    public boolean ldapEnabled() {
        return getBool(ESetting.LdapEnabled);
    }

    /**
     * These helpers let the managers and the fire methods reach each delegate directly.
     */
    public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesObserver> oAction) {
        m_accTemplatesObservableAdapter.notifyObserver(oAction);
    }

    public void notifyItspObserver(INotificationAction<IItspObserver> oAction) {
        m_itspObservableAdapter.notifyObserver(oAction);
    }

    @Override
    public void notifyObserver(INotificationAction<ISettingsCtrlObserver> oAction) {
        m_observableAdapter.notifyObserver(oAction);
    }

    public void notifySettingsObserver(INotificationAction<ISettingsObserver> oAction) {
        m_settingsObservableAdapter.notifyObserver(oAction);
    }

    public void notifySettingsObserver(INotificationAction<ISettingsObserver> oAction, Set<ESetting> oChangedSettings) {
        m_settingsObservableAdapter.notifyObserver(oAction, oChangedSettings);
    }

    /**
     * The controller listens to its own branding manager's template events and re-broadcasts each
     * one to template observers.
     */
    @Override
    public void onAccTemplateAdded(AccTemplate accTemplate) {
        fireOnAccTemplateAdded(accTemplate);
    }

    @Override
    public void onAccTemplateChanged(AccTemplate accTemplate) {
        fireOnAccTemplateChanged(accTemplate);
    }

    @Override
    public void onAccTemplateRemoved(AccTemplate accTemplate) {
        fireOnAccTemplateRemoved(accTemplate);
    }

    @Override
    public void onAudioStreamChanged(int streamId) {
        // NOOP
    }

    /**
     * Itsp results from the Itsp manager are forwarded the same way to Itsp observers.
     */
    @Override
    public void onItspResult(EItspResult eItspResult) {
        fireOnItspResult(eItspResult);
    }

    @Override
    public void onMicrophoneMuteChanged() {
        // NOOP
    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType lastKnownConn) {
        // NOOP
    }

    @Override
    public void onRCShuttingDown(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> pCtrlBase) {
        // NOOP
    }

    @Override
    public void refreshItsp() {
        mItspManager.refresh();
    }

    /**
     * The feature flag alone is not enough; a non-empty RemoteDebugUrl is also required.
     */
    @Override
    public boolean remoteDebugEnabled() {
        return getBool(ESetting.FeatureRemoteDebug)
                && !TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl));
    }

    @Override
    public void scheduleItspRefresh() {
        mItspManager.scheduleRefresh();
    }

    /**
     * The primitive overloads box their value and share the Object path, so they get its change
     * detection, persistence and events.
     */
    @Override
    public void set(ESetting setting, int i) {
        set(setting, Integer.valueOf(i));
    }

    @Override
    public void set(ESetting setting, long i) {
        set(setting, Long.valueOf(i));
    }

    @Override
    public void set(ESetting setting, Variant v) {
        set(setting, (Object) v);
    }

    /**
     * Replaces the stored instance with the caller's object, without cloning it, after type
     * checks. One exception: a simple, non-Container value for a Container-typed setting is
     * assigned through the Object path instead.
     */
    @Override
    public void set(ESetting setting, SettingValue value) {
        if (setting == null) {
            String msg = "set(ESetting setting, SettingValue value) - setting is null.";
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        // For example, a Container-typed setting given a simple value goes through assign, which
        // does the conversion, and skips the exact-type check below.
        if (setting.getType().equals(SettingType.Container())
                && value.getType().isSimpleSetting()
                && !value.getType().equals(SettingType.Container())) {
            set(setting, (Object) value);
            return;
        }

        if (value == null) {
            String msg = "set(ESetting setting, SettingValue value) - value is null.";
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
        // Outside that case the setting type and the value type must be equal, or a
        // RuntimeException is thrown.
        if (!setting.getType().equals(value.getType())) {
            String msg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
        // put returns the previous live object, which is compared with the new one so that only
        // real changes are persisted and reported.
        final SettingValue oOldValue = mSettings.put(setting, value);

        if (!oOldValue.equals(value)) {
            SettingsPersister.writeSettingValue(setting, value);
            SettingsPersister.flush();
            fireOnSettingsChanged(EnumSet.of(setting));
        }
    }

    @Override
    public void set(ESetting setting, Boolean value) {
        set(setting, (Object) value);
    }

    @Override
    public <T extends Enum<?>> void set(ESetting setting, T e) {
        set(setting, (Object) e);
    }

    @Override
    public void set(ESetting setting, String value) {
        set(setting, (Object) value);
    }

    @Override
    public <T> void set(ESetting setting, List<T> list) {
        set(setting, (Object) list);
    }

    @Override
    public <K, V> void set(ESetting setting, Map<K, V> map) {
        set(setting, (Object) map);
    }

    /**
     * Shutdown only notifies settings observers; it does not flush or detach anything.
     */
    @Override
    public void shutDown() throws Throwable {
        Log.d(TAG, "shutdown()");

        fireOnRCShuttingDown();
    }

    /**
     * Each call returns a new, independent transaction; nothing staged in it touches the live map
     * until a commit.
     */
    @Override
    public SettingsUpdateTransaction startUpdateTransaction() {
        return new SettingsUpdateTransaction();
    }

    /**
     * Stages values separately from the live map: reads return a staged value first and otherwise
     * the live one, and a commit moves all staged values across at once. Being an inner class, it
     * reads and writes the outer controller's mSettings.
     */
    public class SettingsUpdateTransaction implements ISettings<ESetting> {

        /**
         * Staged values keyed by setting; cleared by each commit, so one transaction can be reused
         * for several batches.
         */
        private EnumMap<ESetting, SettingValue> updates = new EnumMap<ESetting, SettingValue>(ESetting.class);

        /**
         * A staged value shadows the live one, so code in the middle of a transaction sees its own
         * pending edits.
         */
        private <T> T get(ESetting setting, Type[] actualType) {
            SettingValue sv = updates.get(setting);
            if (sv == null) {
                sv = mSettings.get(setting);
            }
            return (T) sv.convert(null, actualType);
        }

        /**
         * The first set on a setting stages a fresh instance of that setting's type; later sets on
         * the same setting assign into that staged instance rather than creating a new one.
         */
        private void set(ESetting setting, Object obj) {
            if (setting == null) {
                String msg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(TAG, msg);
                throw new RuntimeException(msg);
            }
            SettingValue value = updates.get(setting);

            if (value == null) {
                value = setting.getType().getInstance();
                updates.put(setting, value);
            }

            value.assign(obj);

        }

        public boolean commitUpdates() {
            return commitUpdates(true);
        }

        //returns true if there was a change
        public boolean commitUpdates(boolean validateAppFeatures) {
            final Set<ESetting> oChangedSettings = commitUpdatesWithoutFiringEvent(validateAppFeatures);
            if (oChangedSettings.size() > 0) {
                fireOnSettingsChanged(oChangedSettings);
            }
            return oChangedSettings.size() > 0;
        }

        //returns the settings that changed
        public Set<ESetting> commitUpdatesWithoutFiringEvent() {
            return commitUpdatesWithoutFiringEvent(true);
        }

        //returns the settings that changed
        public Set<ESetting> commitUpdatesWithoutFiringEvent(boolean validateAppFeatures) {
            final EnumSet<ESetting> oChangedSettings = EnumSet.noneOf(ESetting.class);
            if (updates.size() != 0) {
                for (ESetting setting : updates.keySet()) {
                    final SettingValue value = updates.get(setting);
                    // Validation can adjust a staged value before it is compared, so an adjusted
                    // value may end up equal to the old one and not be reported.
                    if (validateAppFeatures) {
                        mAppFeaturesManager.valideateDependantSetting(setting, value);
                    }
                    final SettingValue oOldValue = mSettings.put(setting, value);
                    if (!value.equals(oOldValue)) {
                        SettingsPersister.writeSettingValue(setting, value);
                        oChangedSettings.add(setting);
                    }
                }
                if (oChangedSettings.size() > 0) {
                    SettingsPersister.flush();
                }
                // Cleared even when nothing changed, so a second commit without new sets returns
                // an empty set and fires nothing.
                updates.clear();
            }
            return oChangedSettings;
        }

        @Override
        public boolean getBool(ESetting setting) {
            return (Boolean) get(setting, new Type[]{Boolean.class});
        }

        @Override
        public <T extends Enum<?>> T getEnum(ESetting setting, Type type) {
            return (T) get(setting, new Type[]{type});
        }

        @Override
        public float getFloat(ESetting setting) {
            return (Float) get(setting, new Type[]{Float.class});
        }

        @Override
        public int getInt(ESetting setting) {
            return (Integer) get(setting, new Type[]{Integer.class});
        }

        /**
         * Uses the same staged-first lookup as get, but passes the element type after List.class.
         */
        @Override
        public <T> List<T> getList(ESetting setting, Type type) {
            SettingValue sv = updates.get(setting);
            if (sv == null) {
                sv = mSettings.get(setting);
            }
            return (List<T>) sv.convert(null, List.class, type);
        }

        @Override
        public long getLong(ESetting setting) {
            return (Long) get(setting, new Type[]{Long.class});
        }

        @Override
        public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
            SettingValue sv = updates.get(setting);
            if (sv == null) {
                sv = mSettings.get(setting);
            }
            return (Map<K, V>) sv.convert(null, Map.class, keyType, valueType);
        }

        /**
         * Returns the staged instance when one exists, so changes made to it still go through the
         * commit.
         */
        @Override
        public SettingValue getSettingValue(ESetting setting) {
            SettingValue value = updates.get(setting);
            return value == null ? mSettings.get(setting) : value;
        }

        @Override
        public String getStr(ESetting setting) {
            return (String) get(setting, new Type[]{String.class});
        }

        @Override
        public void set(ESetting setting, int i) {
            set(setting, Integer.valueOf(i));
        }

        @Override
        public void set(ESetting setting, long i) {
            set(setting, Long.valueOf(i));
        }

        @Override
        public void set(ESetting setting, Variant v) {
            set(setting, (Object) v);
        }

        /**
         * Unlike the outer set(ESetting, SettingValue), this stages a clone, so later changes to
         * the caller's object do not alter the staged value, and there is no Container special
         * case: the types must match exactly.
         */
        @Override
        public void set(ESetting setting, SettingValue value) {
            if (setting == null) {
                String msg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(TAG, msg);
                throw new RuntimeException(msg);
            }
            if (value == null) {
                String msg = "set(ESetting setting, SettingValue value) - value is null.";
                Log.e(TAG, msg);
                throw new RuntimeException(msg);
            }
            if (!setting.getType().equals(value.getType())) {
                String msg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
                Log.e(TAG, msg);
                throw new RuntimeException(msg);
            }
            updates.put(setting, value.clone());
        }

        @Override
        public void set(ESetting setting, Boolean value) {
            set(setting, (Object) value);
        }

        @Override
        public <T extends Enum<?>> void set(ESetting setting, T e) {
            set(setting, (Object) e);
        }

        @Override
        public void set(ESetting setting, String value) {
            set(setting, (Object) value);
        }

        @Override
        public <T> void set(ESetting setting, List<T> list) {
            set(setting, (Object) list);
        }

        @Override
        public <K, V> void set(ESetting setting, Map<K, V> map) {
            set(setting, (Object) map);
        }

    }

}
