package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECallRecordingType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

/**
 * Each constant describes one global setting: its value type and the group it belongs to. The
 * group decides the persister and which group observers hear a change. Default values come from
 * branding (res/raw/generic.xml and the files parsed after it); a constant given a third argument
 * has that hardcoded default instead (the numbered account slots, the account templates and the
 * GUI visibilities start as null). Settings are stored under "Group_Name".
 */
public enum ESetting {

	//----------------------------------------------------------------------
	// AppFeatures
	//----------------------------------------------------------------------
	FeatureAccountPoints(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAmrwb(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAnalytics(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAudioMeters(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAutoBuyAmrwb(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAutoBuyBW(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAutoBuyG729(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAutoBuyImps(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureAutoBuyVideo(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureBrandedSipErrors(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureBroadWorks(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureCallBack(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureCallRecording(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureChromecast(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureClearPasswordOnProvLogout(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureConfirmDialing(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureContactDiscovery(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureCustomPrefixCalling(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureDisableChangeDefaultAccount(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureDisableMyStatusNote(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureDisableStatusChange(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureDoRecoloringInRuntime(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureEmergencyPopUp(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureFacebook(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureForceDisableMwiSubscribe(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureG729(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureGenband(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideAddAccountButton(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideAddCallButton(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideDeleteProvAccount(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideGenericAcc(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideHelpScreen(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideHoldCallButton(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideLicenseType(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHidePredefinedChatAccounts(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHidePremiumFeatures(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideSipTransportTLS(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideVoiceMailButton(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHideXmppAcc(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHldCallOnlyWhenNativeCncted(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureHockeyApp(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureIMAPSync(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureImIMAPSync(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureImps(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureItsp(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureLdap(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureLicenseTracking(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureLimitSMSCompositionLength(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureManagePresenceByApp(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureOnboarding(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeaturePassivePresence(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeaturePhoneNumberFormatting(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureProvisioning(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureProvisioningDecryption(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureProvisioningLoginOptions(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureProvisioningOnce(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeaturePullCall(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeaturePush(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureRemoteDebug(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureResendFailedMessages(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureRogersCallManagement(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureRogersE911Address(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureRogersNabSync(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureRogersSmsSync(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureShowGenericAccLast(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureShowWebTab(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureSimpleVersionInfo(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureSimplifiedClientLog(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureSocialMediaShare(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureSpecialXmppIcons(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureTabsOnBottom(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureTsmTunnel(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureVQmon(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureVideo(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureWebHelp(SettingType.Boolean(), ESettingGroup.AppFeatures),
	FeatureWebPopUp(SettingType.Boolean(), ESettingGroup.AppFeatures),

	//----------------------------------------------------------------------
	// LicenseSettings
	//----------------------------------------------------------------------
	BaseLicenseBrand(SettingType.String(), ESettingGroup.LicenseSettings),
	BaseLicensePurchaseLink(SettingType.String(), ESettingGroup.LicenseSettings),
	CpLicenseServerUrl(SettingType.String(), ESettingGroup.LicenseSettings),
	G729LicenseBrand(SettingType.String(), ESettingGroup.LicenseSettings),
	G729LicensePurchaseLink(SettingType.String(), ESettingGroup.LicenseSettings),
	LtsDemoKey(SettingType.String(), ESettingGroup.LicenseSettings),
	LtsProductionKey(SettingType.String(), ESettingGroup.LicenseSettings),
	PublicKey(SettingType.String(), ESettingGroup.LicenseSettings),
	TrialDays(SettingType.String(), ESettingGroup.LicenseSettings),

	//----------------------------------------------------------------------
	// ProvisioningSettings
	//----------------------------------------------------------------------
	CustomPostAuthBaseURL(SettingType.String(), ESettingGroup.ProvisioningSettings),
	CustomPostAuthPathToPOST(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningAutoLogin(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ProvisioningIgnoreTlsCertVerify(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ProvisioningLoginExpiration(SettingType.Long(), ESettingGroup.ProvisioningSettings),
	ProvisioningLoginExpireGracePeriod(SettingType.Integer(), ESettingGroup.ProvisioningSettings),
	ProvisioningLogoutOnRefreshFailure(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ProvisioningPassword(SettingType.EncryptedString(), ESettingGroup.ProvisioningSettings),
	ProvisioningPasswordUrl(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningRefreshTimeValue(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningRefreshUrl(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningRegisterUrl(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningRememberPassword(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ProvisioningSPID(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningServHttpAuth(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ProvisioningServerType(SettingType.Integer(), ESettingGroup.ProvisioningSettings),
	ProvisioningServerUrl(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningServerUrlSecond(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningTimeoutSeconds(SettingType.Integer(), ESettingGroup.ProvisioningSettings),
	ProvisioningUsername(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ProvisioningUsernameUrl(SettingType.String(), ESettingGroup.ProvisioningSettings),
	ShowDlgOnceAfterProvLoggedin(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	ShowProvisioningLoginOptionsDialog(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),
	StoredProvisioningPassword(SettingType.EncryptedString(), ESettingGroup.ProvisioningSettings),
	StoredProvisioningUsername(SettingType.String(), ESettingGroup.ProvisioningSettings),
	UnlinkifyHypertextOnProvisDlg(SettingType.Boolean(), ESettingGroup.ProvisioningSettings),

	//----------------------------------------------------------------------
	// ItspSettings
	//----------------------------------------------------------------------
	ItspServerPassword(SettingType.EncryptedString(), ESettingGroup.ItspSettings),
	ItspServerUrl(SettingType.String(), ESettingGroup.ItspSettings),
	ItspServerUsername(SettingType.String(), ESettingGroup.ItspSettings),

	//----------------------------------------------------------------------
	// HelpSettings
	//----------------------------------------------------------------------
	AboutUrl1(SettingType.String(), ESettingGroup.HelpSettings),
	AboutUrl2(SettingType.String(), ESettingGroup.HelpSettings),
	HelpServerUrl(SettingType.String(), ESettingGroup.HelpSettings),
	WebName(SettingType.String(), ESettingGroup.HelpSettings),
	WebUrl(SettingType.String(), ESettingGroup.HelpSettings),

	//----------------------------------------------------------------------
	// EulaSettings
	//----------------------------------------------------------------------
	EulaInWebView(SettingType.Boolean(), ESettingGroup.EulaSettings),
	EulaShowAfterLogin(SettingType.Boolean(), ESettingGroup.EulaSettings),
	HtmlEula(SettingType.Boolean(), ESettingGroup.EulaSettings),

	//----------------------------------------------------------------------
	// HttpSettings
	//----------------------------------------------------------------------
	HttpUserAgent(SettingType.String(), ESettingGroup.HttpSettings),
	VerifyHttpsCert(SettingType.Boolean(), ESettingGroup.HttpSettings),

	//----------------------------------------------------------------------
	// AccountsSettings
	//----------------------------------------------------------------------
	MaxAccounts(SettingType.Integer(), ESettingGroup.AccountsSettings),
	MaxSipAccounts(SettingType.Integer(), ESettingGroup.AccountsSettings),
	MaxXmppAccounts(SettingType.Integer(), ESettingGroup.AccountsSettings),

	//----------------------------------------------------------------------
	// CallSettings
	//----------------------------------------------------------------------
	Allow3gCall(SettingType.Boolean(), ESettingGroup.CallSettings),
	AllowVoipCalls(SettingType.Boolean(), ESettingGroup.CallSettings),
	CallBackUrl(SettingType.String(), ESettingGroup.CallSettings),
	CallIntercept(SettingType.Enum(EInterceptType.class), ESettingGroup.CallSettings),
	CallRecordingEnabled(SettingType.Boolean(), ESettingGroup.CallSettings),
	CheckDeviceType(SettingType.Boolean(), ESettingGroup.CallSettings),
	EmergencyNumbers(SettingType.List(SettingType.String()), ESettingGroup.CallSettings),
	EmergencyNumbersFiltering(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallEnabled(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallFailedToastMessageOverride(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallPrompt(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallRequireNativeCall(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallShowOnDialpad(SettingType.Boolean(), ESettingGroup.CallSettings),
	GrabCallSipUri(SettingType.String(), ESettingGroup.CallSettings),
	LongPressOneForVoicemail(SettingType.Boolean(), ESettingGroup.CallSettings),
	NativeCallInterruption(SettingType.Enum(ENativeCallInterruption.class), ESettingGroup.CallSettings),
	PlayKeypadTone(SettingType.Boolean(), ESettingGroup.CallSettings),
	PlayMusicOnHold(SettingType.Boolean(), ESettingGroup.CallSettings),
	PlayRingtone(SettingType.Boolean(), ESettingGroup.CallSettings),
	Ringtone(SettingType.String(), ESettingGroup.CallSettings),
	SingleTouchtoCall(SettingType.Boolean(), ESettingGroup.CallSettings),
	Vibrate(SettingType.Boolean(), ESettingGroup.CallSettings),

	//----------------------------------------------------------------------
	// MessagingSettings
	//----------------------------------------------------------------------
	ImAlertSound(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ImAlertTextTone(SettingType.String(), ESettingGroup.MessagingSettings),
	ImAlertVibration(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ImFocusTab(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ImPresence(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ImPresenceData(SettingType.String(), ESettingGroup.MessagingSettings),
	MaxSmsRecipients(SettingType.Integer(), ESettingGroup.MessagingSettings),
	MultipleImSessionSave(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	ShowPreferenceSMSDialog(SettingType.Boolean(), ESettingGroup.MessagingSettings),
	Sms(SettingType.Boolean(), ESettingGroup.MessagingSettings),

	//----------------------------------------------------------------------
	// OtherSettings
	//----------------------------------------------------------------------
	AutoStartOnBoot(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ChromecastEnabled(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ChromecastLoacalIp(SettingType.String(), ESettingGroup.OtherSettings),
	ChromecastRemoteIp(SettingType.String(), ESettingGroup.OtherSettings),
	ContactImage(SettingType.Boolean(), ESettingGroup.OtherSettings),
	DisableEditMenuOnDialpad(SettingType.Boolean(), ESettingGroup.OtherSettings),
	DisableNativeKeyboardOnDialpad(SettingType.Boolean(), ESettingGroup.OtherSettings),
	EnableContactOrderButtons(SettingType.Boolean(), ESettingGroup.OtherSettings),
	HideInitialCursorOnDialpad(SettingType.Boolean(), ESettingGroup.OtherSettings),
	RemoveFullyQualifiedNameFromContacts(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowBalloonOnIdlePhoneScreen(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowDlgPopUp(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowIconsInSettings(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowLogOutOnSettingsAndSystemMenu(SettingType.Boolean(), ESettingGroup.OtherSettings),
	ShowUrlHandlerOptions(SettingType.Boolean(), ESettingGroup.OtherSettings),
	UsePhoneticSorting(SettingType.Boolean(), ESettingGroup.OtherSettings),
	UseRawLogoImages(SettingType.Boolean(), ESettingGroup.OtherSettings),
	VQmonFeedbackPassword(SettingType.String(), ESettingGroup.OtherSettings),
	VQmonFeedbackPostUrl(SettingType.String(), ESettingGroup.OtherSettings),
	VQmonFeedbackUsername(SettingType.String(), ESettingGroup.OtherSettings),

	//----------------------------------------------------------------------
	// OnboardingSettings
	//----------------------------------------------------------------------
	CcsOnboardingCookies(SettingType.String(), ESettingGroup.OnboardingSettings),
	ExternalOnboarding(SettingType.Boolean(), ESettingGroup.OnboardingSettings),
	OnboardingDelaySeconds(SettingType.Integer(), ESettingGroup.OnboardingSettings),
	OnboardingForce(SettingType.Boolean(), ESettingGroup.OnboardingSettings),
	OnboardingInProgress(SettingType.Boolean(), ESettingGroup.OnboardingSettings),
	UrlToOnboardingWebPage(SettingType.String(), ESettingGroup.OnboardingSettings),

	//----------------------------------------------------------------------
	// TravStrategySettings
	//----------------------------------------------------------------------
	DnsSrv(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	NetworkTravStrategy(SettingType.Enum(ETravStrategy.class), ESettingGroup.TravStrategySettings),
	UseIce(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	UseIce3G(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	UseStun(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	UseStun3G(SettingType.Boolean(), ESettingGroup.TravStrategySettings),
	UseTsm(SettingType.Boolean(), ESettingGroup.TravStrategySettings),

	//----------------------------------------------------------------------
	// MediaSettings
	//----------------------------------------------------------------------
	AECMode(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioApiType(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainBluetooth(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainHeadphone(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainMain(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioGainSet(SettingType.Boolean(), ESettingGroup.MediaSettings),
	AudioMetersUpdateRate(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioSource(SettingType.Integer(), ESettingGroup.MediaSettings),
	AudioSourceFixApplied(SettingType.Boolean(), ESettingGroup.MediaSettings),
	AutoGainControl(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ClockRate(SettingType.Integer(), ESettingGroup.MediaSettings),
	ClockRateFixApplied(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ClockRateSlowCPU(SettingType.Integer(), ESettingGroup.MediaSettings),
	ECTailLen(SettingType.Integer(), ESettingGroup.MediaSettings),
	EchoCancellation(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ForceSpeakerFix(SettingType.Boolean(), ESettingGroup.MediaSettings),
	LowLatencyControl(SettingType.Boolean(), ESettingGroup.MediaSettings),
	MediaQuality(SettingType.Integer(), ESettingGroup.MediaSettings),
	MediaQualitySlowCPU(SettingType.Integer(), ESettingGroup.MediaSettings),
	MicrophoneGain(SettingType.Float(), ESettingGroup.MediaSettings),
	MinBufferSizePlay(SettingType.Integer(), ESettingGroup.MediaSettings),
	MinBufferSizeRec(SettingType.Integer(), ESettingGroup.MediaSettings),
	NoiseReduction(SettingType.Boolean(), ESettingGroup.MediaSettings),
	NoiseReductionOut(SettingType.Boolean(), ESettingGroup.MediaSettings),
	PacketTime(SettingType.Integer(), ESettingGroup.MediaSettings),
	PlaybackStream(SettingType.Integer(), ESettingGroup.MediaSettings),
	RTPPortStart(SettingType.Integer(), ESettingGroup.MediaSettings),
	ShowAudioMeters(SettingType.Boolean(), ESettingGroup.MediaSettings),
	ShowPacketLoss(SettingType.Boolean(), ESettingGroup.MediaSettings),
	SpeakerGain(SettingType.Float(), ESettingGroup.MediaSettings),
	StrictSdpPort(SettingType.Boolean(), ESettingGroup.MediaSettings),
	UseBluetooth(SettingType.Boolean(), ESettingGroup.MediaSettings),
	Vad(SettingType.Boolean(), ESettingGroup.MediaSettings),
	VariableBitrate(SettingType.Boolean(), ESettingGroup.MediaSettings),

	//----------------------------------------------------------------------
	// AudioCodecSettings
	//----------------------------------------------------------------------
	AMRWBCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	AMRWBWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	CodecPrioritiesCell(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.AudioCodecSettings),
	CodecPrioritiesWifi(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.AudioCodecSettings),
	G711aCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G711aWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G711uCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G711uWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G722Cell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G722Wifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G729Cell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	G729Wifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	GSMCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	GSMWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	HideAudioCodec(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	ILBCCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	ILBCWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	OPUSFBCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	OPUSFBWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKHDCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKHDWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKNBCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKNBWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKWBCell(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),
	SILKWBWifi(SettingType.Boolean(), ESettingGroup.AudioCodecSettings),

	//----------------------------------------------------------------------
	// VideoCodecSettings
	//----------------------------------------------------------------------
	H264Cell(SettingType.Boolean(), ESettingGroup.VideoCodecSettings),
	H264Wifi(SettingType.Boolean(), ESettingGroup.VideoCodecSettings),
	VP8Cell(SettingType.Boolean(), ESettingGroup.VideoCodecSettings),
	VP8Wifi(SettingType.Boolean(), ESettingGroup.VideoCodecSettings),
	VideoCodecPrioritiesCell(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.VideoCodecSettings),
	VideoCodecPrioritiesWifi(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ECodecType.class), SettingType.Integer())), ESettingGroup.VideoCodecSettings),

	//----------------------------------------------------------------------
	// AccountRegIssues
	//----------------------------------------------------------------------
	ShowRegIssueAlert(SettingType.Boolean(), ESettingGroup.AccountRegIssues),

	//----------------------------------------------------------------------
	// SipSettings
	//----------------------------------------------------------------------
	AutoRecordCalls(SettingType.Enum(ECallRecordingType.class), ESettingGroup.SipSettings),
	DnsServer1(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer2(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer3(SettingType.String(), ESettingGroup.SipSettings),
	DnsServer4(SettingType.String(), ESettingGroup.SipSettings),
	IncludeSystemDefalutDns(SettingType.Boolean(), ESettingGroup.SipSettings),
	KeepAliveTls(SettingType.Integer(), ESettingGroup.SipSettings),
	Qos(SettingType.Boolean(), ESettingGroup.SipSettings),
	QosRtpDscpValue(SettingType.Integer(), ESettingGroup.SipSettings),
	QosSipDscpValue(SettingType.Integer(), ESettingGroup.SipSettings),
	RingbackTone(SettingType.Enum(ERingbackToneType.class), ESettingGroup.SipSettings),
	ServerProbationPeriod(SettingType.Integer(), ESettingGroup.SipSettings),
	ShowMiscellaneous(SettingType.Boolean(), ESettingGroup.SipSettings),
	SipAditionalFromName(SettingType.String(), ESettingGroup.SipSettings),
	SipAditionalFromValue(SettingType.String(), ESettingGroup.SipSettings),
	SipCustomHeaders(SettingType.List(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(ESipHeaderElem.class), SettingType.Variant()))), ESettingGroup.SipSettings),
	SipFailoverAdditionalRandomDelay(SettingType.Integer(), ESettingGroup.SipSettings),
	SipFailoverMinDelay(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT1Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT2Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipT4Timeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTCPConnectTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTDTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipTransactionTimeout(SettingType.Integer(), ESettingGroup.SipSettings),
	SipUserAgent(SettingType.String(), ESettingGroup.SipSettings),
	SipUserAgentPrefix(SettingType.String(), ESettingGroup.SipSettings),
	StunSrv(SettingType.String(), ESettingGroup.SipSettings),
	TscfMediaRedundancyFactor(SettingType.Integer(), ESettingGroup.SipSettings),
	TscfMediaTransport(SettingType.Enum(ETscfSocketTransportType.class), ESettingGroup.SipSettings),
	TscfMediaUseBalancing(SettingType.Boolean(), ESettingGroup.SipSettings),
	TscfUseNagle(SettingType.Boolean(), ESettingGroup.SipSettings),
	TsmSrv(SettingType.String(), ESettingGroup.SipSettings),
	TsmTransport(SettingType.Enum(ETsmTransportType.class), ESettingGroup.SipSettings),
	UseDestinationIpAffinity(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseHashInUri(SettingType.Boolean(), ESettingGroup.SipSettings),
	UsePrack(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseRport(SettingType.Boolean(), ESettingGroup.SipSettings),
	UseVpn(SettingType.Boolean(), ESettingGroup.SipSettings),
	VerifyTlsCert(SettingType.Boolean(), ESettingGroup.SipSettings),

	//----------------------------------------------------------------------
	// LoggingSettings
	//----------------------------------------------------------------------
	LogCustomerDomain(SettingType.String(), ESettingGroup.LoggingSettings),
	LogCustomerPostPassword(SettingType.String(), ESettingGroup.LoggingSettings),
	LogCustomerPostUrl(SettingType.String(), ESettingGroup.LoggingSettings),
	LogCustomerPostUsername(SettingType.String(), ESettingGroup.LoggingSettings),
	LogCustomerUser(SettingType.String(), ESettingGroup.LoggingSettings),
	VerboseLogging(SettingType.Boolean(), ESettingGroup.LoggingSettings),

	//----------------------------------------------------------------------
	// VideoSettings
	//----------------------------------------------------------------------
	DefaultCameraFront(SettingType.Boolean(), ESettingGroup.VideoSettings),
	SendLandscape(SettingType.Boolean(), ESettingGroup.VideoSettings),
	VideoEnabled(SettingType.Boolean(), ESettingGroup.VideoSettings),
	VideoQualityLevel(SettingType.Enum(EVideoQualityLevel.class), ESettingGroup.VideoSettings),
	VideoRenderingMode(SettingType.Enum(EVideoRenderingMode.class), ESettingGroup.VideoSettings),

	//----------------------------------------------------------------------
	// NotificationSettings
	//----------------------------------------------------------------------
	NotificationsActiveCallEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	NotificationsEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	NotificationsIMEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	NotificationsMissedCallEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	NotificationsSMSEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	NotificationsVoicemailEnabled(SettingType.Boolean(), ESettingGroup.NotificationSettings),
	UseLEDNotifications(SettingType.Boolean(), ESettingGroup.NotificationSettings),

	//----------------------------------------------------------------------
	// LdapSettings
	//----------------------------------------------------------------------
	LdapEnabled(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterCity(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterDepartment(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterDisplayName(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterEmail(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterFirstName(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterHomePhone(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterJabber(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterJobTitle(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterLastName(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterMobilePhone(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterSoftphone(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilterWorkPhone(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapFilters(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapPassword(SettingType.EncryptedString(), ESettingGroup.LdapSettings),
	LdapRootDN(SettingType.String(), ESettingGroup.LdapSettings),
	LdapSearchBaseDN(SettingType.String(), ESettingGroup.LdapSettings),
	LdapSearchScope(SettingType.Enum(ELdapSearchScope.class), ESettingGroup.LdapSettings),
	LdapServer(SettingType.String(), ESettingGroup.LdapSettings),
	LdapUseSSL(SettingType.Boolean(), ESettingGroup.LdapSettings),
	LdapUserName(SettingType.String(), ESettingGroup.LdapSettings),

	//----------------------------------------------------------------------
	// CallForwarding
	//----------------------------------------------------------------------
	ForwardCalls(SettingType.Boolean(), ESettingGroup.CallForwarding),
	ForwardToNumber(SettingType.String(), ESettingGroup.CallForwarding),

	//----------------------------------------------------------------------
	// General
	//----------------------------------------------------------------------
	BatterySaver(SettingType.Enum(EBatterySaverMode.class), ESettingGroup.General),
	WifiLock(SettingType.Boolean(), ESettingGroup.General),

	//----------------------------------------------------------------------
	// NabSyncSettings
	//----------------------------------------------------------------------
	NabSyncAllowWifiOnly(SettingType.Boolean(), ESettingGroup.NabSyncSettings),
	NabSyncEnabled(SettingType.Boolean(), ESettingGroup.NabSyncSettings),

	//----------------------------------------------------------------------
	// RemoteDebuging
	//----------------------------------------------------------------------
	RemoteDebugUrl(SettingType.String(), ESettingGroup.RemoteDebuging),

	//----------------------------------------------------------------------
	// IMAPSyncSettings
	//----------------------------------------------------------------------
	IMAPSyncEnabled(SettingType.Boolean(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncHost(SettingType.String(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncMailbox(SettingType.String(), ESettingGroup.IMAPSyncSettings),
	IMAPSyncPassword(SettingType.String(), ESettingGroup.IMAPSyncSettings),

	//----------------------------------------------------------------------
	// AnalyticsSettings
	//----------------------------------------------------------------------
	AnalyticsReportingFrequency(SettingType.Integer(), ESettingGroup.AnalyticsSettings),
	AnalyticsSendAfterCallEnabled(SettingType.Boolean(), ESettingGroup.AnalyticsSettings),
	HockeyAppPublicId(SettingType.String(), ESettingGroup.AnalyticsSettings),

	//----------------------------------------------------------------------
	// CustomPrefixCalling
	//----------------------------------------------------------------------
	CustomPrefixCallingEnabled(SettingType.Boolean(), ESettingGroup.CustomPrefixCalling),
	CustomPrefixCallingNumber(SettingType.String(), ESettingGroup.CustomPrefixCalling),

	//----------------------------------------------------------------------
	// LicenseData
	//----------------------------------------------------------------------
	BaseCheckIntervalRangePercent(SettingType.Long(), ESettingGroup.LicenseData),
	BaseEnteredKey(SettingType.String(), ESettingGroup.LicenseData),
	BaseExpireTime(SettingType.Long(), ESettingGroup.LicenseData),
	BaseInitialCheckDelaySeconds(SettingType.Long(), ESettingGroup.LicenseData),
	BaseLicenseState(SettingType.Integer(), ESettingGroup.LicenseData),
	BaseMinimumCheckIntervalSeconds(SettingType.Long(), ESettingGroup.LicenseData),
	BaseTimeOfLastLicenseCheck(SettingType.Long(), ESettingGroup.LicenseData),
	G729CheckIntervalRangePercent(SettingType.Long(), ESettingGroup.LicenseData),
	G729EnteredKey(SettingType.String(), ESettingGroup.LicenseData),
	G729ExpireTime(SettingType.Long(), ESettingGroup.LicenseData),
	G729InitialCheckDelaySeconds(SettingType.Long(), ESettingGroup.LicenseData),
	G729LicenseState(SettingType.Integer(), ESettingGroup.LicenseData),
	G729MinimumCheckIntervalSeconds(SettingType.Long(), ESettingGroup.LicenseData),
	G729TimeOfLastLicenseCheck(SettingType.Long(), ESettingGroup.LicenseData),

	//----------------------------------------------------------------------
	// MarketLicenseData
	//----------------------------------------------------------------------
	MarketLicenseFailures(SettingType.Integer(), ESettingGroup.MarketLicenseData),
	MarketLicenseFailuresRecheckInterval(SettingType.Integer(), ESettingGroup.MarketLicenseData),
	MarketLicenseFailuresTreshold(SettingType.Integer(), ESettingGroup.MarketLicenseData),

	//----------------------------------------------------------------------
	// EulaData
	//----------------------------------------------------------------------
	EulaAccepted(SettingType.Boolean(), ESettingGroup.EulaData),
	EulaAcceptedDuringOnboarding(SettingType.Boolean(), ESettingGroup.EulaData),
	EulaDontShow(SettingType.Boolean(), ESettingGroup.EulaData),

	//----------------------------------------------------------------------
	// BroadWorksData
	//----------------------------------------------------------------------
	BroadWorksAccountId(SettingType.String(), ESettingGroup.BroadWorksData),
	BroadWorksEnterpriseCall(SettingType.Boolean(), ESettingGroup.BroadWorksData),
	BroadWorksEnterpriseCallLog(SettingType.Boolean(), ESettingGroup.BroadWorksData),
	BroadWorksXsiPassword(SettingType.EncryptedString(), ESettingGroup.BroadWorksData),
	BroadWorksXsiServer(SettingType.String(), ESettingGroup.BroadWorksData),
	BroadWorksXsiUsername(SettingType.String(), ESettingGroup.BroadWorksData),

	//----------------------------------------------------------------------
	// PhytterData
	//----------------------------------------------------------------------
	PhytterBalanceUrl(SettingType.String(), ESettingGroup.PhytterData),
	PhytterPurchasePointsUrl(SettingType.String(), ESettingGroup.PhytterData),
	PhytterRegisterUrl(SettingType.String(), ESettingGroup.PhytterData),
	PhytterSettingsUrl(SettingType.String(), ESettingGroup.PhytterData),

	//----------------------------------------------------------------------
	// RogersData
	//----------------------------------------------------------------------
	RogersPortalApi911(SettingType.String(), ESettingGroup.RogersData),
	RogersPortalApiActiveRule(SettingType.String(), ESettingGroup.RogersData),
	RogersPortalApiBaseURL(SettingType.String(), ESettingGroup.RogersData),

	//----------------------------------------------------------------------
	// Billing
	//----------------------------------------------------------------------
	BillingAmazonCurrentUserId(SettingType.String(), ESettingGroup.Billing),
	BillingAmazonUserData(SettingType.List(SettingType.KeyValuePair(SettingType.String(), SettingType.String())), ESettingGroup.Billing),
	BillingGoogleTransactionsRestored(SettingType.Boolean(), ESettingGroup.Billing),
	BillingPurchasedItems(SettingType.String(), ESettingGroup.Billing),
	BillingSuppressedNotifications(SettingType.List(SettingType.KeyValuePair(SettingType.String(), SettingType.Boolean())), ESettingGroup.Billing),

	//----------------------------------------------------------------------
	// TravStrategyData
	//----------------------------------------------------------------------
	TravStrategyApp(SettingType.List(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategyData),
	TravStrategyServer(SettingType.List(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategyData),
	TravStrategyTsm(SettingType.List(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategyData),
	TravStrategyUser(SettingType.List(SettingType.KeyValuePair(SettingType.Enum(ETravStrategyElem.class), SettingType.Boolean())), ESettingGroup.TravStrategyData),

	//----------------------------------------------------------------------
	// AppRatingData
	//----------------------------------------------------------------------
	AppVersionRated(SettingType.String(), ESettingGroup.AppRatingData),

	//----------------------------------------------------------------------
	// SettingsData
	//----------------------------------------------------------------------
	AccSettingsRevision(SettingType.Integer(), ESettingGroup.SettingsData),
	BuildRevision(SettingType.String(), ESettingGroup.SettingsData),
	CustomGuiViews(SettingType.List(SettingType.KeyValuePair(SettingType.String(), SettingType.Xml())), ESettingGroup.SettingsData),
	GuiVisibilities(SettingType.Visibilities(), ESettingGroup.SettingsData, null),
	SettingsRevision(SettingType.Integer(), ESettingGroup.SettingsData),

	//----------------------------------------------------------------------
	// AccountsData
	//----------------------------------------------------------------------
	PrimaryAccountNickname(SettingType.String(), ESettingGroup.AccountsData),
	Account0(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account1(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account2(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account3(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account4(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account5(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account6(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account7(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account8(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account9(SettingType.Account(), ESettingGroup.AccountsData, null),
	Account0_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account1_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account2_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account3_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account4_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account5_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account6_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account7_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account8_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),
	Account9_GuiVisibilities(SettingType.Visibilities(), ESettingGroup.AccountsData, null),

	//----------------------------------------------------------------------
	// OtherData
	//----------------------------------------------------------------------
	LastUser(SettingType.String(), ESettingGroup.OtherData),
	NetworkOperatorNumericName(SettingType.String(), ESettingGroup.OtherData),
	TimeStamp(SettingType.Long(), ESettingGroup.OtherData),

	//----------------------------------------------------------------------
	// ColorSettings
	//----------------------------------------------------------------------
	ColorAuxNavBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorBlack(SettingType.String(), ESettingGroup.ColorSettings),
	ColorBrandDefault(SettingType.String(), ESettingGroup.ColorSettings),
	ColorBrandTint(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallKeypadBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorCallText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorFilterBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorNavBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackgroundDividers(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneBackgroundExt(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneCall(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneNumberBackground(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneNumberText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorPhoneText(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSearchBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSegControl(SettingType.String(), ESettingGroup.ColorSettings),
	ColorSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorTabBar(SettingType.String(), ESettingGroup.ColorSettings),
	ColorTabBarSelection(SettingType.String(), ESettingGroup.ColorSettings),
	ColorTransparent(SettingType.String(), ESettingGroup.ColorSettings),

	//----------------------------------------------------------------------
	// LdapMapListData
	//----------------------------------------------------------------------
	City(SettingType.String(), ESettingGroup.LdapMapListData),
	ContactDisplayOrder(SettingType.Integer(), ESettingGroup.OtherSettings),
	ContactSortOrder(SettingType.Integer(), ESettingGroup.OtherSettings),
	Department(SettingType.String(), ESettingGroup.LdapMapListData),
	DisplayName(SettingType.String(), ESettingGroup.LdapMapListData),
	Email(SettingType.String(), ESettingGroup.LdapMapListData),
	FirstName(SettingType.String(), ESettingGroup.LdapMapListData),
	HaveSoftphoneType(SettingType.Boolean(), ESettingGroup.LdapMapListData),
	HomePhone(SettingType.String(), ESettingGroup.LdapMapListData),
	Jabber(SettingType.String(), ESettingGroup.LdapMapListData),
	JobTitle(SettingType.String(), ESettingGroup.LdapMapListData),
	LastName(SettingType.String(), ESettingGroup.LdapMapListData),
	MobilePhone(SettingType.String(), ESettingGroup.LdapMapListData),
	Softphone(SettingType.String(), ESettingGroup.LdapMapListData),
	WorkPhone(SettingType.String(), ESettingGroup.LdapMapListData),

	//----------------------------------------------------------------------
	// AccountTemplatesData
	//----------------------------------------------------------------------
	AccountTemplates(SettingType.List(SettingType.AccTemplate()), ESettingGroup.AccountTemplatesData, null),

	//----------------------------------------------------------------------
	// PushSettings
	//----------------------------------------------------------------------
	GcmAppVersion(SettingType.Integer(), ESettingGroup.PushSettings),
	GcmRegistrationId(SettingType.String(), ESettingGroup.PushSettings),
	PushGcmApiKey(SettingType.String(), ESettingGroup.PushSettings),
	PushGcmProjectId(SettingType.String(), ESettingGroup.PushSettings),
	PushRegistered(SettingType.Boolean(), ESettingGroup.PushSettings),
	PushServerUrl(SettingType.String(), ESettingGroup.PushSettings),

	//----------------------------------------------------------------------
	// ContactDiscoveryData
	//----------------------------------------------------------------------
	ContactDiscoveryLocalRevision(SettingType.Long(), ESettingGroup.ContactDiscoveryData),
	ContactDiscoveryMaxEntries(SettingType.Integer(), ESettingGroup.ContactDiscoveryData),
	ContactDiscoveryRefreshInterval(SettingType.Long(), ESettingGroup.ContactDiscoveryData),
	ContactDiscoveryUrl(SettingType.String(), ESettingGroup.ContactDiscoveryData),

	//----------------------------------------------------------------------
	// PhoneNumberFormatting
	//----------------------------------------------------------------------
	HideDomain(SettingType.Boolean(), ESettingGroup.PhoneNumberFormatting),
	PhoneNumberSeperator(SettingType.String(), ESettingGroup.PhoneNumberFormatting),
	ShowUriDomain(SettingType.Boolean(), ESettingGroup.PhoneNumberFormatting),
	StripDash(SettingType.Boolean(), ESettingGroup.PhoneNumberFormatting)
	;

	private SettingType mType;
	private ESettingGroup mGroup;
	private boolean mImmutable = false;
	private boolean mHasHardcodedDefaultValue = false;
	private Object mHardcodedDefaultValue;

	ESetting(SettingType pType, ESettingGroup pGroup) {
		mType = pType;
		mGroup = pGroup;
		mImmutable = false;
		mHasHardcodedDefaultValue = false;
		mHardcodedDefaultValue = null;
	}

	/**
	 * The default may also name another ESetting, whose branded value is then copied.
	 */
	ESetting(SettingType pType, ESettingGroup pGroup, Object pHardcodedDefaultValue) {
		mType = pType;
		mGroup = pGroup;
		mImmutable = false;
		mHasHardcodedDefaultValue = true;
		mHardcodedDefaultValue = pHardcodedDefaultValue;
	}

	/**
	 * Revision of the global settings layout; SettingsUpgradeManager upgrades stored settings step
	 * by step up to this number.
	 */
	public static int getSettingsVersion() {
		return 10;
	}

	/**
	 * Callers must check hasHardcodedDefaultValue() first; without a default this throws.
	 */
	public Object getHardcodedDefaultValue() {
		if (!mHasHardcodedDefaultValue) {
			String msg = "Setting does not have hardcoded default value: " + this.getName();
			Log.e("ESetting", msg);
			throw new RuntimeException(msg);
		}
		return mHardcodedDefaultValue;
	}

	public ESettingGroup getGroup() {
		return mGroup;
	}

	public String getName() {
		return name();
	}

	/**
	 * Name under which the persister stores the value.
	 */
	public String getPersistName() {
		return mGroup.name() + "_" + name();
	}

	public ISettingsPersister getPersister() {
		return mGroup.getPersister();
	}

	public SettingType getType() {
		return mType;
	}

	public boolean hasHardcodedDefaultValue() {
		return mHasHardcodedDefaultValue;
	}

	public boolean isImmutable() {
		return mImmutable;
	}

	/**
	 * True when the setting belongs to the group itself or to one of its subgroups.
	 */
	public boolean isInGroup(ESettingGroup group) {
		return mGroup == group || mGroup.isSubgroupOf(group);
	}
}
