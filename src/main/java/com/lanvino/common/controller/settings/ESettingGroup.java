/*
 * Defines a tree of setting groups in which each constant names its parent, or null for a root,
 * and every constant carries the same default persister. isSubgroupOf walks up the parent chain,
 * so a membership test works at any depth. The roots are AppFeatures, GlobalSettings, AppStorage,
 * PhoneNumberFormatting and Test.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;

/**
 * Setting Root Nodes + polymorphism support
 */
public enum ESettingGroup {
    // Application Modes & Features
    AppFeatures (null),

    //settings of the GLOBAL Type (except "GlobalSettings")
    GlobalSettings (null),
    /**
     * A parent must be declared above its children, because the constructor runs in declaration
     * order and reads the parent constant. GlobalSettings is itself a root, so
     * GlobalSettings.isSubgroupOf(GlobalSettings) is false.
     */
    LicenseSettings(GlobalSettings),
    ProvisioningSettings(GlobalSettings),
    ItspSettings(GlobalSettings),
    HelpSettings(GlobalSettings),
    EulaSettings(GlobalSettings),
    SipExtSettings(GlobalSettings),
    HttpSettings(GlobalSettings),
    AccountsSettings(GlobalSettings),
    MiscSettings(GlobalSettings),
    CallSettings(GlobalSettings),
    MessagingSettings(GlobalSettings),
    CustomColorsSettings(GlobalSettings),
    OtherSettings(GlobalSettings),
    OnboardingSettings(GlobalSettings),
    TravStrategySettings(GlobalSettings),
    MediaSettings(GlobalSettings),
    AudioCodecSettings(GlobalSettings),
    VideoCodecSettings(GlobalSettings),
    AccountRegIssues(GlobalSettings),
    SipSettings(GlobalSettings),
    LoggingSettings(GlobalSettings),
    VideoSettings(GlobalSettings),
    NotificationSettings(GlobalSettings),
    LdapSettings(GlobalSettings),
    CallForwarding(GlobalSettings),
    General(GlobalSettings),
    NabSyncSettings(GlobalSettings),
	SocialMediaShareSettings(GlobalSettings),
	RemoteDebuging(GlobalSettings),
	IMAPSyncSettings(GlobalSettings),
	AnalyticsSettings(GlobalSettings),
	CustomPrefixCalling(GlobalSettings),

    //settings of the STORAGE Type (except "AppStorage")
    AppStorage (null),
    /**
     * Children of AppStorage. A group added here is found by isSubgroupOf(AppStorage) with no
     * other change.
     */
    LicenseData (AppStorage),
    MarketLicenseData(AppStorage),
    EulaData(AppStorage),
    BroadWorksData(AppStorage),
    PhytterData(AppStorage),
    GenbandData(AppStorage),
    CommLogData(AppStorage),
    RogersData(AppStorage),
    Billing(AppStorage),
    TravStrategyData(AppStorage),
    AppRatingData(AppStorage),
    SettingsData(AppStorage),
    AccountsData(AppStorage),
    OtherData(AppStorage),
    ColorSettings(AppStorage),
    LdapMapListData(AppStorage),
    AccountTemplatesData(AppStorage),
    PushSettings(AppStorage),
    ContactDiscoveryData(AppStorage),

    PhoneNumberFormatting (null),

    Test (null);

    /**
     * Null marks a root. The parent chain cannot form a cycle, because a parent must already exist
     * when a constant is built.
     */
    private ESettingGroup mParent;
    private ISettingsPersister mPersister;

    ESettingGroup (ESettingGroup parent) {
        mParent = parent;
        // Every constant gets this same persister instance, so it is shared across all groups.
        mPersister = SettingsPersister.DefaultPersister;
    }

    public ISettingsPersister getPersister() {
    	return mPersister;
    }

    /**
     * Checks if this is subgroup of the given group
     * @param parent Potential parent group
     * @return True if particular instance is subgroup of the given parent
     */
    public boolean isSubgroupOf(ESettingGroup parent) {
    	// Recursion climbs one level per call. LicenseSettings.isSubgroupOf(GlobalSettings)
    	// matches at the first step and returns true, while a root or a null argument ends with
    	// false.
    	if (mParent==null) return false;
    	else if (mParent==parent) return true;
    	else return mParent.isSubgroupOf(parent);
    }
}
