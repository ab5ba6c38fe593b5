/*
 * Defines every per-account setting key; each constant carries its value type from SettingType,
 * its display group from EAccSettingGroup, the account types it applies to, and an immutability
 * flag. The constructors only store these arguments, so all of this is fixed once the enum class
 * loads and is read through the getters. A caller gets a key's text from getName, uses getType to
 * learn how the value is shaped, and checks getAccountTypes to decide whether the key belongs to a
 * given account. getHardcodedDefaultValue must be guarded by hasHardcodedDefaultValue, because it
 * throws when that flag is clear.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.EnumSet;

/**
 * The heading comments below only arrange the source; the EAccSettingGroup argument of each
 * constant is what records its group, and the two do not always agree.
 */
public enum EAccSetting {

	// Account level attributes
	Id (SettingType.Integer(), EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp), true), // immutable
	/**
	 * Id just above and Nickname are the only constants passed the fourth argument as true, so
	 * they are the only ones for which isImmutable returns true; every other constant uses the
	 * three-argument constructor, which leaves the flag false.
	 */
	Nickname (SettingType.String(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp), true), // "Personal", "Work"
	AccountName (SettingType.String(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	Enabled (SettingType.Boolean(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	EnabledBefore (SettingType.Boolean(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	/**
	 * The value of this setting is itself an EAccountType, the same enum used for each constant's
	 * applicability set. Enum-valued settings pass their enum class to SettingType.Enum.
	 */
	Type(SettingType.Enum(EAccountType.class),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	TemplateType(SettingType.Enum(EAccTemplateType.class),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	IsRegevent(SettingType.Boolean(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	/**
	 * A set of only Sip means getAccountTypes excludes Xmpp, so a check against an Xmpp account
	 * should skip this key.
	 */
	SeenRegistered(SettingType.Boolean(),EAccSettingGroup.General, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// UserSettings
	//----------------------------------------------------------------------
	DisplayName(SettingType.String(),EAccSettingGroup.UserSettings, EnumSet.of(EAccountType.Sip)),
	UserName(SettingType.String(),EAccSettingGroup.UserSettings, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	/**
	 * Password, GenbandImMessageKey and BwPassword are the only constants typed as
	 * SettingType.EncryptedString; all other text settings use the plain String type.
	 */
	Password(SettingType.EncryptedString(),EAccSettingGroup.UserSettings, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	//----------------------------------------------------------------------
	// ServerSettings
	//----------------------------------------------------------------------
	Domain(SettingType.String(),EAccSettingGroup.ServerSettings, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	OutProxy(SettingType.String(),EAccSettingGroup.ServerSettings, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	AuthName(SettingType.String(),EAccSettingGroup.ServerSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// CallSettings
	//----------------------------------------------------------------------
	Allow3gCallAcc(SettingType.Boolean(),EAccSettingGroup.CallSettings, EnumSet.of(EAccountType.Sip)),
	AllowVoipCallsAcc(SettingType.Boolean(),EAccSettingGroup.CallSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// AdditionalSettings
	//----------------------------------------------------------------------
	VMNumber(SettingType.String(),EAccSettingGroup.AdditionalSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// TraversalSettings
	//----------------------------------------------------------------------
	GlobalIP(SettingType.Boolean(),EAccSettingGroup.TraversalSettings, EnumSet.of(EAccountType.Sip)),
	GlobalIP3G(SettingType.Boolean(),EAccSettingGroup.TraversalSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// MediaTraversalSettings
	//----------------------------------------------------------------------
	MediaPrivateIP(SettingType.Boolean(),EAccSettingGroup.MediaTraversalSettings, EnumSet.of(EAccountType.Sip)),
	MediaPrivateIP3G(SettingType.Boolean(),EAccSettingGroup.MediaTraversalSettings, EnumSet.of(EAccountType.Sip)),
	MediaIce(SettingType.Boolean(),EAccSettingGroup.MediaTraversalSettings, EnumSet.of(EAccountType.Sip)),
	MediaIce3G(SettingType.Boolean(),EAccSettingGroup.MediaTraversalSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// TransportSettings
	//----------------------------------------------------------------------
	SipTransport(SettingType.Enum(ESipTransportType.class),EAccSettingGroup.TransportSettings, EnumSet.of(EAccountType.Sip)),
	EncryptAudio(SettingType.Enum(EEncryptAudio.class), EAccSettingGroup.TransportSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// SipRegistrationSettings
	//----------------------------------------------------------------------
	AllowIncomingCalls (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	SingleReg (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	ConnReuse (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	/**
	 * The four registration timing values are plain Integer settings. Nothing in this enum fixes
	 * their unit or range, so any bounds must come from the code that reads them.
	 */
	RegInterval (SettingType.Integer(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	RegIntervalMobile (SettingType.Integer(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	RegDelayBeforeRefresh (SettingType.Integer(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	RegDelayBeforeRefreshMobile (SettingType.Integer(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	PassiveSessionTimer  (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	EnableIMS (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	TelUri (SettingType.Boolean(),EAccSettingGroup.SipRegistration, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// KeepAliveSettings
	//----------------------------------------------------------------------
	KeepAliveWifi (SettingType.Integer(),EAccSettingGroup.KeepAlive, EnumSet.of(EAccountType.Sip)),
	KeepAlive3G (SettingType.Integer(),EAccSettingGroup.KeepAlive, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// DtmfSettings
	//----------------------------------------------------------------------
	DtmfType(SettingType.Enum(EDtmfType.class),EAccSettingGroup.DtmfSettings, EnumSet.of(EAccountType.Sip)),
	AlsoSendInband(SettingType.Boolean(),EAccSettingGroup.DtmfSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// video settings
	//----------------------------------------------------------------------
	VideoEnabled(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(EAccountType.Sip)),
	AlwaysOfferVideo(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(EAccountType.Sip)),
	AutoSendVideo(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(EAccountType.Sip)),
	AutoSpeakerOn(SettingType.Boolean(), EAccSettingGroup.VideoCalls, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// Sms and Presence Settings
	//----------------------------------------------------------------------
	IsIMPresence (SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	IsSMS (SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	IsPresenceAgent (SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	PublishRefresh (SettingType.Integer(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	SubscribeRefresh (SettingType.Integer(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	SplitSMS (SettingType.Boolean(), EAccSettingGroup.SmsAndPresence, EnumSet.of(EAccountType.Sip)),
	/**
	 * This constant sits under the SMS heading but carries the IMAPSync group, and unlike its
	 * neighbours it applies to both Sip and Xmpp accounts.
	 */
	AccountIMAPSyncEnabled (SettingType.Boolean(), EAccSettingGroup.IMAPSync, EnumSet.of(EAccountType.Sip, EAccountType.Xmpp)),
	UsePushNotifications (SettingType.Boolean(), EAccSettingGroup.Push, EnumSet.of(EAccountType.Sip)),
	IsPushActive (SettingType.Boolean(), EAccSettingGroup.Push, EnumSet.of(EAccountType.Sip)),
	/**
	 * PullCallEnabled and HandOffNumber are assigned to the General group even though they are
	 * declared after the SMS and push settings.
	 */
	PullCallEnabled (SettingType.Boolean(), EAccSettingGroup.General, EnumSet.of(EAccountType.Sip)),
	HandOffNumber (SettingType.String(), EAccSettingGroup.General, EnumSet.of(EAccountType.Sip)),
	CallDisposition (SettingType.Enum(ECallDispositionMode.class), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	ChairpersonPIN (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandMobileDn (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	/**
	 * The Genband mode settings are typed as Integer rather than as an enum, so the type puts no
	 * limit on which numbers are accepted.
	 */
	GenbandMobileDataCallingMode (SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandPresenceMode (SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandPresenceListUri (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandIMMessageMode (SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandImMessageKey (SettingType.EncryptedString(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	CallNumberDisplayBlocking (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	
	GenbandAccSopiServer (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnablePersonalAddressBook (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableGlobalDirectorySearch (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableMeetMeConference (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableCallGrabber (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableClickToCall (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableCallBlocking (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnablePushToCell (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccMeetMeConferenceSipUri (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccMeetMeAccessCode (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccGrabberCSNumber (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccClidRestrictCode (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccMaxSubscribers (SettingType.Integer(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccEnableSingleStageDialing (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccImrnRealm (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccWamUrl (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccCCCDEnable (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),

	/**
	 * Both certificate-verification settings are plain Boolean settings in the GenbandSpecific
	 * group; the enum attaches no behaviour to them.
	 */
	GenbandAccIgnoreSopiCertVerify (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccIgnoreWamCertVerify (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccDisableCallTransfer (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccGrabCallEnabled (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccGrabCallSipUri (SettingType.String(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	
	GenbandAccEnablePresenceWatcher (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	GenbandAccDisableChangeMyStatus (SettingType.Boolean(), EAccSettingGroup.GenbandSpecific, EnumSet.of(EAccountType.Sip)),
	
	//----------------------------------------------------------------------
	// Xmpp settings
	//----------------------------------------------------------------------
	XmppKeepalive(SettingType.Integer(), EAccSettingGroup.XmppSettings, EnumSet.of(EAccountType.Xmpp)),
	/**
	 * XmppKeepalive above and these three are the only constants whose set holds Xmpp alone, so
	 * getAccountTypes excludes them for Sip accounts.
	 */
	XmppPriority(SettingType.Integer(), EAccSettingGroup.XmppSettings, EnumSet.of(EAccountType.Xmpp)),
	XmppResource(SettingType.String(), EAccSettingGroup.XmppSettings, EnumSet.of(EAccountType.Xmpp)),
	XmppKeepAliveUsePing(SettingType.Boolean(), EAccSettingGroup.XmppSettings, EnumSet.of(EAccountType.Xmpp)),
	//----------------------------------------------------------------------
	// BroadWorks settings
	//----------------------------------------------------------------------
	BwEnterpriseCall(SettingType.Boolean(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(EAccountType.Sip)),
	BwXsp(SettingType.String(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(EAccountType.Sip)),
	BwUserName(SettingType.String(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(EAccountType.Sip)),
	BwPassword(SettingType.EncryptedString(), EAccSettingGroup.BroadWorksSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// DialPlan settings
	//----------------------------------------------------------------------
	DialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	/**
	 * All eight dial plan slots share one type: an array whose items are key-value pairs, with an
	 * EDialPlanElem key and a String value. They differ only by name, so code that finds them by
	 * number depends on the digit suffix in the name.
	 */
	DialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	DialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.DialPlanSettings, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// Contact discovery dial plan settings
	//----------------------------------------------------------------------
	CdDialPlan1(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	/**
	 * The contact discovery dial plans use exactly the same array-of-pairs type as DialPlan1
	 * through DialPlan8 but belong to the ContactDiscovery group.
	 */
	CdDialPlan2(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan3(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan4(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan5(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan6(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan7(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdDialPlan8(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdEnabled(SettingType.Boolean(), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdServiceUrl(SettingType.String(), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	/**
	 * CdRefreshTime is the only constant typed as SettingType.Long; readers must not treat it as
	 * an Integer like CdPageSize.
	 */
	CdRefreshTime(SettingType.Long(), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	CdPageSize(SettingType.Integer(), EAccSettingGroup.ContactDiscovery, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// BRAND SPECIFIC
	//----------------------------------------------------------------------
	Points(SettingType.String(), EAccSettingGroup.BrandSpecific, EnumSet.of(EAccountType.Sip)),
	//----------------------------------------------------------------------
	// VOICEMAIL specific
	//----------------------------------------------------------------------
	MwiSubscription(SettingType.Boolean(), EAccSettingGroup.Voicemail, EnumSet.of(EAccountType.Sip)),
	/**
	 * The voicemail counts are Integer settings and the waiting-message value is a String, all
	 * limited to Sip accounts.
	 */
	NewVMCount(SettingType.Integer(), EAccSettingGroup.Voicemail, EnumSet.of(EAccountType.Sip)),
	SavedVMCount(SettingType.Integer(), EAccSettingGroup.Voicemail, EnumSet.of(EAccountType.Sip)),
	MwiWaitingMsg(SettingType.String(), EAccSettingGroup.Voicemail, EnumSet.of(EAccountType.Sip)),
	/**
	 * This semicolon ends the constant list. Declaration order fixes ordinal() and the order
	 * returned by values(), so adding a constant in the middle shifts the ordinals of every
	 * constant after it.
	 */
	;

	/**
	 * Describes the value's shape, from a scalar up to an array of key-value pairs; it is set once
	 * in the constructor and returned as-is by getType.
	 */
	private SettingType mType;
	/**
	 * Set once per constant from the constructor's group argument.
	 */
	private EAccSettingGroup mGroup;

	/**
	 * True only for Id and Nickname; the three-argument constructor always stores false.
	 */
	private boolean mImmutable = false;
		
	/**
	 * Both constructors clear this flag and null the value below, so hasHardcodedDefaultValue
	 * reports false for any constant built through them.
	 */
	private boolean mHasHardcodedDefaultValue = false;
	/**
	 * Read only through getHardcodedDefaultValue, which returns it only when the flag above is
	 * true.
	 */
	private Object mHardcodedDefaultValue;

	/**
	 * The set passed in is stored as-is, and each constant creates its own set with EnumSet.of.
	 */
	private EnumSet<EAccountType> mAccountTypes; 
	
	
	/**
	 * Used by every constant that has no immutability argument, which leaves the constant mutable
	 * and without a built-in default.
	 */
	EAccSetting(SettingType pType, EAccSettingGroup pGroup, EnumSet<EAccountType> pAccountTypes) {
		mType = pType;
		mGroup = pGroup;
		mImmutable = false;
		mHasHardcodedDefaultValue = false;
		mHardcodedDefaultValue = null;
		
		mAccountTypes = pAccountTypes;
	}
	
	/**
	 * Same as the three-argument constructor except that the caller chooses the immutability flag;
	 * only Id and Nickname use it.
	 */
	EAccSetting(SettingType pType, EAccSettingGroup pGroup, EnumSet<EAccountType> pAccountTypes, boolean pImmutable) {
		mType = pType;
		mGroup = pGroup;
		mImmutable = pImmutable;
		mHasHardcodedDefaultValue = false;
		mHardcodedDefaultValue = null;
		
		mAccountTypes = pAccountTypes;
	}
	
	/**
	 * The value is a fixed literal and does not depend on the constants above, so adding or
	 * removing a setting leaves it unchanged unless it is edited here.
	 */
	public static int getAccSettingsVersion() {
		return 4;
	}
	
	/**
	 * Returns the constant's own EnumSet rather than a copy. EnumSet is mutable, so callers must
	 * not add or remove types, or the change would affect every later lookup of this constant.
	 */
	public EnumSet<EAccountType> getAccountTypes() {
		return mAccountTypes;
	}
	
	/**
	 * Callers should test hasHardcodedDefaultValue first. When the flag is false, this logs an
	 * error under the tag "EAccSetting" and throws RuntimeException with the setting's name, e.g.
	 * "...default value: Domain".
	 */
	public Object getHardcodedDefaultValue() {
		if (!mHasHardcodedDefaultValue) {
			String msg = "Setting does not have hardcoded default value: " + this.getName();
			Log.e("EAccSetting", msg);
			throw new RuntimeException(msg);
		}
		return mHardcodedDefaultValue;
	}

	/**
	 * Returns the declared identifier, so renaming a constant changes the key callers see, and
	 * valueOf(getName()) gives back the same constant.
	 */
	public String getName() {
		return name();
	}

	public SettingType getType() {
		return mType;
	}
	
	/**
	 * The safe guard to test before calling getHardcodedDefaultValue.
	 */
	public boolean hasHardcodedDefaultValue() {
		return mHasHardcodedDefaultValue;
	}
	
	public boolean isImmutable() {
		return mImmutable;
	}
}
