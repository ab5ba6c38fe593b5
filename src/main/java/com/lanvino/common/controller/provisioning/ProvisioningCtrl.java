package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.CustomSipHeader;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.Rule;
import com.lanvino.common.controller.provisioning.ProvisioningData.Codec;
import com.lanvino.common.controller.provisioning.ProvisioningData.CoreData;
import com.lanvino.common.controller.provisioning.ProvisioningData.Data;
import com.lanvino.common.controller.provisioning.ProvisioningData.DnsServer;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiElement;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiView;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl.SettingsUpdateTransaction;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.https.BriaSslCertValidationManager;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Serves as both the real controller and its own action interface (getEvents returns this). It
 * listens to the license and phone controllers only while a request is parked waiting for them,
 * attaching and detaching itself around each wait.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> implements ILicenseCtrlObserver,
		IPhoneCtrlObserver, IProvisioningCtrlActions {

	private static final String TAG = "ProvisioningCtrl";

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private ILicenseCtrlActions mLicenseCtrl;
	/**
	 * Maps names used in the provisioning XML to ESetting, EAccSetting or IGuiKey values; it stays
	 * null until initializeGuiKeyMap runs, and parsing and applying both read it.
	 */
	private ProvisioningMap mProvMap;

	/**
	 * Moves from LoggedOut to TryingToLogin in logIn, to LoggedIn after a successful non-refresh
	 * apply or while a login grace period is still running, and back to LoggedOut in logOut.
	 */
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	/**
	 * The most recently started request. Both observer callbacks resume this one, so starting a
	 * new request while an older one waits for a call or a license check makes the callbacks act
	 * on the newer request.
	 */
	private ProvRequest mCurrentProvRequest;
	/**
	 * Set inside applyProvisioningData just before accounts are written, so it holds the request
	 * even when account provisioning then reports an error; logLastProvisioningResponse prints its
	 * redacted log segments.
	 */
	private ProvRequest mLastFinishedProvRequest;
	/**
	 * Only non-refresh requests that were applied and committed are recorded here.
	 */
	private ProvRequest mLastLoginProvRequest;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this controller; refresh tasks start from that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * At most one refresh is pending: scheduleRefresh removes the previous task before posting a
	 * new one, and logOut removes it outright.
	 */
	private Runnable mProvRefreshTask;
	/**
	 * Set when initializeGuiKeyMap triggers an automatic login and cleared in logOut.
	 */
	private boolean mAutologinStarted = false;
	/**
	 * Set by logOut and cleared by logIn; while set, initializeGuiKeyMap does not log in
	 * automatically even with auto login enabled.
	 */
	private boolean mAutologinDisabled = false;
	private boolean mSkippedLogin = false;

	/**
	 * Stages a request passes through. The two waiting states are what the license and phone
	 * callbacks check before resuming a parked request; any other state makes those callbacks do
	 * nothing for it.
	 */
	private enum EProvRequestState {
		Pending,
		ContactingProvServer,
		ParsingProvResponse,
		WaitingLiceseVerification,
		WaitingCallEnd,
		ApplyingProvData,
		Finished;
	}

	/**
	 * Carries one request's inputs and results from the worker thread to the main thread.
	 * isRefresh marks timer-driven and forced reloads; such requests never change the login state
	 * on success and are only logged out on failure when the provisioning settings say so.
	 */
	public class ProvRequest {
		public EProvRequestState state = EProvRequestState.Pending;
		public boolean isRefresh = false;
		public String serverUrl = "";
		public String username = "";
		public String password = "";
		public String requestXml = "";
		/**
		 * Full response body with each run of four spaces turned into a tab; responseDataLog holds
		 * the same lines split into chunks of about 4000 characters with password values masked,
		 * for logging only.
		 */
		public String responseData = "";
		public ArrayList<String> responseDataLog = new ArrayList<String>();
		/**
		 * Stays 0 until a response arrives; after redirects and retries it holds the code of the
		 * last attempt.
		 */
		public int httpResponseCode = 0;
		/**
		 * Wall-clock milliseconds at the moment the last response code was read.
		 */
		public long provisioningResponseTime = 0;
		public boolean httpException = false;
		public boolean xmlParsingException = false;
		public boolean licenseVerificationError = false;
		public boolean refreshScheduled = false;
		/**
		 * Replaced with a fresh object when parsing starts; handleProvisioningResponse reads it
		 * only when the code is 200 and neither the HTTP nor the parsing flag is set.
		 */
		public ProvisioningData provisioningData = null;
	}

	// CCS onboarding data
	private Map<String, String> mCcsOnboardingData;

	/**
	 * Only stores the collaborators; mProvMap stays null until initializeGuiKeyMap, so no request
	 * may start before that call.
	 */
	public ProvisioningCtrl(IController controller, ISettingsCtrlActions sctrl, IAccountsCtrlActions actrl, ILicenseCtrlActions lctrl) {
		mController = controller;
		mSettingsCtrl = sctrl;
		mAccountsCtrl = actrl;
		mLicenseCtrl = lctrl;
	}

	/**
	 * Copies the visibility rules of one provisioned GUI view into an account template. A view
	 * whose map name resolves to an account-related group or preference key sets that group's
	 * visibility from its hidden flag; a null flag leaves the group unchanged. Each element whose
	 * key resolves, and whose account setting (if any) applies to the template's account type,
	 * gets its edit visibility merged through determineVisibility, and when bForEdit is false its
	 * add visibility too. For example an element with readonly true and hidden unset on a key now
	 * Enabled becomes visible but read-only.
	 */
	private void applyGuiViewToAccTemplate(GuiView guiView, AccTemplate template, boolean bForEdit) {
		if (guiView != null) {
			IGuiKey guiKeyGroup = mProvMap.getGuiKey(guiView.mapName);
			// Only account-related keys are handled here; other group keys are written to the
			// global GuiVisibilities map in applyProvisioningData.
			if (guiKeyGroup != null
					&& (guiKeyGroup.getType() == EGuiKeyType.AccountRelatedGroupKey || guiKeyGroup.getType() == EGuiKeyType.AccountRelatedPrefKey)) {
				if (guiView.hidden != null) {
					EGuiVisibility visibility = null;
					// hidden true maps to Hidden and false to Enabled, which also clears any
					// read-only flag the group had.
					if (guiView.hidden) {
						visibility = EGuiVisibility.Hidden;
					} else {
						visibility = EGuiVisibility.Enabled;
					}
					// bForEdit true restricts the change to the edit screen so the add screen
					// keeps its own visibility.
					if (bForEdit) {
						template.setVisibilityForEdit(guiKeyGroup, visibility);
					} else {
						template.setVisibility(guiKeyGroup, visibility);
					}
				}
			}
			for (GuiElement guiElement : guiView.elements) {
				IGuiKey guiKey = mProvMap.getGuiKey(guiElement.name);
				if (guiKey != null) {
					Log.d(TAG, "guiKey.getName(): " + guiKey.getName());

					// A key with no account-setting tag is not tied to an account type and applies
					// to every template.
					EAccSetting accSetting = (EAccSetting) guiKey.getTag();
					if (guiKey == null || accSetting == null || accSetting.getAccountTypes().contains(template.getAccountType())) {
						// The template's current edit visibility is the base; only the hidden and
						// readonly flags the element actually carries replace parts of it.
						EGuiVisibility visibility = determineVisibility(null, template.getVisibilityForEdit(guiKey.getName()), guiElement.hidden,
								guiElement.readonly);
						if (visibility != null) {
							template.setVisibilityForEdit(guiKey, visibility);
						}
						// Edit-only views leave add visibilities alone, so a provider can lock a
						// field on an existing account while the user can still fill it in when
						// adding one.
						if (!bForEdit) {
							visibility = determineVisibility(null, template.getVisibilityForAdd(guiKey.getName()), guiElement.hidden, guiElement.readonly);
							if (visibility != null) {
								template.setVisibilityForAdd(guiKey, visibility);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Writes a parsed and accepted response into settings and accounts. Every setting change is
	 * staged in one transaction; account templates are built from the parsed accounts, any
	 * matching existing account is folded in, then provisionAccounts writes the account slots into
	 * the same transaction. The transaction is committed only when provisionAccounts reports
	 * success, otherwise a RequiredFieldMissing error is fired and the staged values are not
	 * committed. On a committed non-refresh request the login state becomes LoggedIn and accounts
	 * are re-initialised.
	 */
	private void applyProvisioningData(ProvRequest pr) {
		Log.d(TAG, "applyProvisioningData called.");
		pr.state = EProvRequestState.ApplyingProvData;
		ProvisioningData pd = pr.provisioningData;

		// Update setting values
		SettingsUpdateTransaction trans = mSettingsCtrl.startUpdateTransaction();

		// Login Response data
		if (pd.getLoginResponse().logoutOnRefreshFailure != null)
			trans.set(ESetting.ProvisioningLogoutOnRefreshFailure, pd.getLoginResponse().logoutOnRefreshFailure);
		// Each login-response field overrides the stored value only when present, so a reply that
		// omits it keeps what an earlier login stored.
		if (pd.getLoginResponse().refreshTimeValue != null)
			trans.set(ESetting.ProvisioningRefreshTimeValue, pd.getLoginResponse().refreshTimeValue);
		if (pd.getLoginResponse().refreshUrl != null)
			trans.set(ESetting.ProvisioningRefreshUrl, pd.getLoginResponse().refreshUrl);
		if (pd.getLoginResponse().loginExpirationGracePeriod != null) {
			// A non-numeric grace period throws NumberFormatException out of this method before
			// anything is committed.
			int gracePeriod = Integer.parseInt(pd.getLoginResponse().loginExpirationGracePeriod);
			trans.set(ESetting.ProvisioningLoginExpireGracePeriod, gracePeriod);
		}

		// Read back from the transaction so a grace period stored by an earlier login still
		// applies when this reply omits it. With 3600 seconds the expiration becomes now plus
		// 3,600,000 ms; with 0 or less it is 0, which handleProvisioningResponse treats as no
		// grace period at all.
		int graceP = trans.getInt(ESetting.ProvisioningLoginExpireGracePeriod);
		if (graceP > 0) {
			Date date = new Date();
			Date newDate = new Date(graceP * 1000 + date.getTime());
			trans.set(ESetting.ProvisioningLoginExpiration, newDate.getTime());
		} else {
			trans.set(ESetting.ProvisioningLoginExpiration, 0);
		}

		// Expects the form name=value split on '=', storing the first token as the name and the
		// second as the value; for a=b=c the value stored is b.
		if (pd.getLoginResponse().additionalFromParam.length() != 0) {
			StringTokenizer fromParamTokenizer = new StringTokenizer(pd.getLoginResponse().additionalFromParam, "=");
			trans.set(ESetting.SipAditionalFromName, fromParamTokenizer.nextToken());
			trans.set(ESetting.SipAditionalFromValue, fromParamTokenizer.nextToken());
		}

		// The custom header list is set once per account with the same setting key, so with
		// several accounts the transaction ends up holding the list built from the last one.
		for (AccountData ad : pd.getAccounts()) {
			List list = new ArrayList<>();
			for (CustomSipHeader customSipHeader : ad.customSipHeaderList) {
				list.add(customSipHeader.getMap());
			}
			trans.set(ESetting.SipCustomHeaders, list);
		}
		// Core Data
		CoreData coreData = pd.getCoreData();

		// Tracks whether any core setting that feeds the NAT traversal strategy was provisioned,
		// so the strategy is recomputed only in that case.
		Set<ESetting> travStrategyElemSettings = ETravStrategyElem.getAllSettingsSet();
		boolean travStrategyRelatedSettingsChanged = false;
		for (Data settingValue : coreData.data) {
			ESetting setting = mProvMap.getSetting(settingValue.name);
			if (setting != null) {
				trans.set(setting, settingValue.value);
				if (travStrategyElemSettings.contains(setting)) {
					travStrategyRelatedSettingsChanged = true;
				}
				// After storing the provisioned value, the stored boolean is flipped, so a
				// provisioned true is kept as false and vice versa.
				if (setting.getName().equals(ESetting.VerifyTlsCert.getName())) {
					trans.set(ESetting.VerifyTlsCert, (!trans.getBool(ESetting.VerifyTlsCert)));
				}
			}
		}
		if (travStrategyRelatedSettingsChanged) {
			// Picks whichever strategy the returned set yields first; when no predefined strategy
			// matches the staged values, Custom is stored.
			Set<ETravStrategy> travStrategies = ETravStrategy.determineStrategy(trans);
			if (travStrategies.size() > 0) {
				trans.set(ESetting.NetworkTravStrategy, travStrategies.iterator().next());
			} else {
				trans.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}
		// Records whether any provisioned DNS server name mapped to a setting; later this decides
		// whether the DnsServers GUI group is hidden.
		boolean dnsServersChanged = false;
		for (DnsServer dnsServer : coreData.dnsServers) {
			ESetting setting = mProvMap.getSetting(dnsServer.name);
			if (setting != null) {
				dnsServersChanged = true;
				trans.set(setting, dnsServer.value);
			}
		}

		// Starting from the staged priority maps keeps existing priorities of codecs that this
		// reply does not mention.
		Map<ECodecType, Integer> cellAudioCodecsPriorities = trans.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiAudioCodecPriorities = trans.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);

		Map<ECodecType, Integer> cellVideoCodecsPriorities = trans.getMap(ESetting.VideoCodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiVideoCodecPriorities = trans.getMap(ESetting.VideoCodecPrioritiesWifi, ECodecType.class, Integer.class);
		// Codecs are sorted with Codec's natural order reversed, then each codec without an
		// explicit priority takes the next value of this shared counter, while an explicit
		// priority p becomes p + 300 and so ranks above every counted one. Three unprioritised
		// codecs get 300, 299 and 298, and one with priority 5 gets 305. The counter is shared by
		// all four maps, so numbering continues across audio, video, cell and Wi-Fi.
		int priority = 300; // to preserve order encoded by the order of codec definitions
		Collections.sort(coreData.codecs, Collections.reverseOrder());
		for (Codec codec : coreData.codecs) {
			ESetting setting = mProvMap.getSetting(codec.name);
			if (setting != null) {
				ECodecType codecType = ECodecType.getCodecType(setting);
				// Without a G729 license the codec is forced off whatever the reply says, but it
				// still receives a priority below.
				if (codecType == ECodecType.G729 && !mLicenseCtrl.isLicensed(ELicenseType.eG729License)) {
					trans.set(setting, false);
					Log.d(TAG, "applyProvisioningData - codec " + setting.getName() + " - licence failed, forcing disable.");
				} else {
					trans.set(setting, codec.enabled);
					Log.d(TAG, "applyProvisioningData - codec " + setting.getName() + " = " + codec.enabled);
				}

				int codecPriority;
				// A priority of 0 in the reply means no explicit priority was given.
				if (codec.priority == 0) {
					codecPriority = 0;
				} else {
					codecPriority = codec.priority + 300;
				}
				// Media type chooses between the audio and video maps, and whether the setting is
				// a Wi-Fi one chooses between the Wi-Fi and cell map.
				if (codecType.getMediaType() == EMediaType.Audio) {
					if (ECodecType.isWifi(setting)) {
						if (codecPriority == 0) {
							wifiAudioCodecPriorities.put(codecType, priority--);
						} else {
							wifiAudioCodecPriorities.put(codecType, codecPriority);
						}
					} else {
						if (codecPriority == 0) {
							cellAudioCodecsPriorities.put(codecType, priority--);
						} else {
							cellAudioCodecsPriorities.put(codecType, codecPriority);
						}
					}
				} else if (codecType.getMediaType() == EMediaType.Video) {
					if (ECodecType.isWifi(setting)) {
						if (codecPriority == 0) {
							wifiVideoCodecPriorities.put(codecType, priority--);
						} else {
							wifiVideoCodecPriorities.put(codecType, codecPriority);
						}
					} else {
						if (codecPriority == 0) {
							cellVideoCodecsPriorities.put(codecType, priority--);
						} else {
							cellVideoCodecsPriorities.put(codecType, codecPriority);
						}
					}
				}
			}
		}

		// The four priority maps are written back as whole values, replacing the staged ones.
		trans.set(ESetting.CodecPrioritiesCell, cellAudioCodecsPriorities);
		trans.set(ESetting.CodecPrioritiesWifi, wifiAudioCodecPriorities);
		trans.set(ESetting.VideoCodecPrioritiesCell, cellVideoCodecsPriorities);
		trans.set(ESetting.VideoCodecPrioritiesWifi, wifiVideoCodecPriorities);

		// App data is keyed by its full path; entries whose name maps to a setting are stored, and
		// CallRecordingEnabled is flipped after storing, the same way VerifyTlsCert is above.
		for (Map.Entry<String, Data> settingValueEntry : pd.getAppData().entrySet()) {
			Data settingValue = settingValueEntry.getValue();
			ESetting setting = mProvMap.getSetting(settingValue.name);
			if (setting != null) {
				trans.set(setting, settingValue.value);
				if (setting.getName().equals(ESetting.CallRecordingEnabled.getName())) {
					trans.set(ESetting.CallRecordingEnabled, (!trans.getBool(ESetting.CallRecordingEnabled)));
				}
			}
		}

		// Gui behaviours
		for (Data kv : pd.getGuiBehaviours()) {
			ESetting setting = mProvMap.getSetting(kv.name);
			if (setting != null) {
				// This one behaviour is never taken from provisioning, so the current setting for
				// it stays.
				if (setting == ESetting.FeatureHideAddAccountButton) {
					continue;
				}
				trans.set(setting, kv.value);
			}

		}

		// Gui data
		for (Data kv : pd.getGuiData()) {
			ESetting setting = mProvMap.getSetting(kv.name);
			if (setting != null) {
				trans.set(setting, kv.value);
			}
		}

		// Ldap data
		for (Data ldapData : pd.getLdapData()) {
			ESetting setting = mProvMap.getSetting(ldapData.name);
			if (setting != null) {
				trans.set(setting, ldapData.value);
			}
		}

		// Update GUI visibilities

		Map<String, EGuiVisibility> guiVisibilities = trans.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		// Elements of four named settings views are merged into one list; when two views name the
		// same key, the later one's result replaces the earlier one.
		List<GuiElement> guiElements = new ArrayList<GuiElement>();
		GuiView guiPreferences = pd.getGuiView("GuiViewPreferences");
		GuiView guiAdvanced = pd.getGuiView("GuiViewAdvanced");
		GuiView ldapSettingsView = pd.getGuiView("GuiViewLdapSettings");
		GuiView voiceMailSettingsView = pd.getGuiView("GuiViewVoiceMail");
		if (null != guiPreferences) {
			guiElements.addAll(guiPreferences.elements);
		}
		if (null != guiAdvanced) {
			guiElements.addAll(guiAdvanced.elements);
		}
		if (null != ldapSettingsView) {
			guiElements.addAll(ldapSettingsView.elements);
		}
		if (null != voiceMailSettingsView) {
			guiElements.addAll(voiceMailSettingsView.elements);
		}
		for (GuiElement guiElement : guiElements) {
			IGuiKey guiKey = mProvMap.getGuiKey(guiElement.name);
			if (guiKey != null) {
				// Branding's visibility for the key is the base and the element's hidden and
				// readonly flags override it; the staged visibility is not used as the base.
				EGuiVisibility visibility = determineVisibility(guiVisibilities.get(guiKey.getName()), mSettingsCtrl.getBranding().getGuiVisibility(guiKey),
						guiElement.hidden, guiElement.readonly);
				if (visibility != null) {
					guiVisibilities.put(guiKey.getName(), visibility);
				}
			}
		}

		// Group keys that are not account-related go into the global map: an explicit hidden flag
		// chooses Hidden or Enabled, and a missing flag restores the branding value, falling back
		// to Enabled.
		for (GuiView guiView : pd.getGuiViews()) {
			IGuiKey guiKeyGroup = mProvMap.getGuiKey(guiView.mapName);
			if (guiKeyGroup != null && guiKeyGroup.getType() != EGuiKeyType.AccountRelatedGroupKey
					&& guiKeyGroup.getType() != EGuiKeyType.AccountRelatedPrefKey) {
				if (guiView.hidden != null) {
					if (guiView.hidden) {
						guiVisibilities.put(guiKeyGroup.getName(), EGuiVisibility.Hidden);
					} else {
						guiVisibilities.put(guiKeyGroup.getName(), EGuiVisibility.Enabled);
					}
				} else {
					EGuiVisibility visibility = mSettingsCtrl.getBranding().getGuiVisibilities().get(guiKeyGroup.getName());
					if (visibility == null) {
						visibility = EGuiVisibility.Enabled;
					}
					guiVisibilities.put(guiKeyGroup.getName(), visibility);
				}
			}
		}
		// The DnsServers group is hidden whenever this reply set at least one DNS server, and
		// re-enabled otherwise, so a later reply without DNS servers shows it again.
		if (dnsServersChanged) {
			guiVisibilities.put("DnsServers", EGuiVisibility.Hidden);
		} else {
			guiVisibilities.put("DnsServers", EGuiVisibility.Enabled);
		}
		trans.set(ESetting.GuiVisibilities, guiVisibilities);

		// apply Account views from provisioning to the generic SIP template
		GuiView guiAccountAdvanced = pd.getGuiView("GuiViewAccount");
		// These three account views are applied to the generic SIP template, which new SIP
		// accounts not coming from provisioning are based on.
		if (guiAccountAdvanced != null) {
			AccTemplate accTemplateAdvanced = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
			applyGuiViewToAccTemplate(guiAccountAdvanced, accTemplateAdvanced, false);
		}

		guiAccountAdvanced = pd.getGuiView("GuiViewAccountAdvanced");
		if (guiAccountAdvanced != null) {
			AccTemplate accTemplateAdvanced = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
			applyGuiViewToAccTemplate(guiAccountAdvanced, accTemplateAdvanced, false);
		}

		GuiView guiAccountFeatures = pd.getGuiView("GuiViewAccountFeatures");
		if (guiAccountFeatures != null) {
			AccTemplate accTemplateFeatures = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
			applyGuiViewToAccTemplate(guiAccountFeatures, accTemplateFeatures, false);
		}

		// Provider views are applied to every branded SIP template; the views whose names end in
		// Edit are applied with bForEdit true so they change only the edit screen.
		List<AccTemplate> brandedAccTemplates = mSettingsCtrl.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Branded);

		for (AccTemplate accTemplate : brandedAccTemplates) {
			GuiView guiAccountProviderEdit = pd.getGuiView("GuiViewAccountProvider");
			if (guiAccountProviderEdit != null) {
				applyGuiViewToAccTemplate(guiAccountProviderEdit, accTemplate, false);
			}
			guiAccountProviderEdit = pd.getGuiView("GuiViewAccountProviderEdit");
			if (guiAccountProviderEdit != null) {
				applyGuiViewToAccTemplate(guiAccountProviderEdit, accTemplate, true);
			}
			GuiView guiAccountAdvancedProviderEdit = pd.getGuiView("GuiViewAccountAdvanced");
			if (guiAccountAdvancedProviderEdit != null) {
				applyGuiViewToAccTemplate(guiAccountAdvancedProviderEdit, accTemplate, false);
			}
			guiAccountAdvancedProviderEdit = pd.getGuiView("GuiViewAccountAdvancedPrviderEdit");
			if (guiAccountAdvancedProviderEdit != null) {
				applyGuiViewToAccTemplate(guiAccountAdvancedProviderEdit, accTemplate, true);
			}

		}
		// Run after the GuiVisibilities map is staged, so existing accounts pick up the
		// visibilities branding enforces.
		VisibilitiesHelper.forceVisibilitiesFromBrandingOnAllExistingAccounts(trans, mSettingsCtrl);

		// Create accounts from provisioning data
		List<AccTemplate> accTemplates = new ArrayList<AccTemplate>();

		// Each provisioned account gets its own Provisioned template, built from the branding
		// generic template for its type with the GUI key map initialised.
		for (AccountData accData : pd.getAccounts()) {
			// XMPP accounts are dropped when the app lacks the instant messaging feature.
			if (!mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && accData.getAccountType() == EAccountType.Xmpp) {
				continue; // XMPP account in provisioning data but app does not have the corresponding feature -> ignore
			}

			AccTemplate accTemplate = new AccTemplate(mSettingsCtrl.getBranding().getGenericTemplate(accData.getAccountType()));
			accTemplate.setTemplateType(EAccTemplateType.Provisioned);
			accTemplate.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());

			// An existing account with the same type, domain and username seeds the template with
			// its values and is removed, so the provisioned data is laid over what the user
			// already had instead of creating a duplicate. Its dial plan rules are cleared first
			// when the reply carries a rule list, so provisioned rules replace the old ones rather
			// than adding to them.
			Account baseAccount = mAccountsCtrl.getMatchingAccount(accData.getAccountType(), accData.getDomain(), accData.getUsername());

			if (baseAccount != null) {

				if (accData.rulesListExist) {
					baseAccount.clearDialPlanRules();
				}

				baseAccount.copyValuesToTemplate(accTemplate);

				mAccountsCtrl.removeAccount(baseAccount);
			}

			for (Data accSettingData : accData.data) {
				// A mapped name can resolve to an account setting or to a global setting; global
				// ones are stored on the template through setGlobal.
				Object mappedSetting = mProvMap.get(accSettingData.name);
				if (mappedSetting != null) {
					if (mappedSetting instanceof EAccSetting) {
						EAccSetting accSetting = (EAccSetting) mappedSetting;
						accTemplate.set(accSetting, accSettingData.value);
					} else if (mappedSetting instanceof ESetting) {
						ESetting setting = (ESetting) mappedSetting;
						accTemplate.setGlobal(setting, accSettingData.value);
					}
				}
			}

			// GenbandMobileDn
			Data mobileDnData = pd.getAppData().get("AppData/SopiClient_mobileDN");
			// These app data entries are copied into every provisioned account as account
			// settings; an entry missing from the reply leaves the template's value untouched.
			if (mobileDnData != null) {
				accTemplate.set(EAccSetting.GenbandMobileDn, mobileDnData.value);
			}

			Data mobileDataCallingModekData = pd.getAppData().get("AppData/SopiClient_mobileDataCallingMode");
			if (mobileDataCallingModekData != null) {
				accTemplate.set(EAccSetting.GenbandMobileDataCallingMode, mobileDataCallingModekData.value);
			}

			// PresenceMode
			Data presenceModeData = pd.getAppData().get("AppData/SopiClient_presenceMode");
			if (presenceModeData != null) {
				accTemplate.set(EAccSetting.GenbandPresenceMode, presenceModeData.value);
			}

			// PresenceListUri
			Data presenceListUriData = pd.getAppData().get("AppData/SopiClient_presenceListUri");
			if (presenceListUriData != null) {
				accTemplate.set(EAccSetting.GenbandPresenceListUri, presenceListUriData.value);
			}

			// IM mode
			Data imMessageMode = pd.getAppData().get("AppData/SopiClient_imMessageMode");
			if (imMessageMode != null) {
				accTemplate.set(EAccSetting.GenbandIMMessageMode, imMessageMode.value);
			}

			// IM Key
			Data imMessageKey = pd.getAppData().get("AppData/SopiClient_imMessageKey");
			if (imMessageKey != null) {
				accTemplate.set(EAccSetting.GenbandImMessageKey, imMessageKey.value);
			}

			// Rule names are mapped to account settings; rules whose name does not map are
			// ignored.
			for (Rule accRule : accData.rules) {
				EAccSetting accSetting = mProvMap.getAccSetting(accRule.name);
				if (accSetting != null) {
					accTemplate.set(accSetting, accRule.value);
				}
			}
			// The Provisioned views apply only to the templates built from this reply, not to the
			// generic or branded templates.
			GuiView guiAccountProviderEdit = pd.getGuiView("GuiViewAccountProvisioned");
			if (guiAccountProviderEdit != null) {
				applyGuiViewToAccTemplate(guiAccountProviderEdit, accTemplate, false);
			}

			// apply AccountAdvanced from provisioning as template
			GuiView guiAccountAdvancedProvisioned = pd.getGuiView("GuiViewAccountAdvancedProvisioned");
			if (guiAccountAdvancedProvisioned != null) {
				applyGuiViewToAccTemplate(guiAccountAdvancedProvisioned, accTemplate, false);
			}

			// apply AccountFeatures from provisioning as template
			GuiView guiAccountFeaturesProvisioned = pd.getGuiView("GuiViewAccountFeaturesProvisioned");
			if (guiAccountFeaturesProvisioned != null) {
				applyGuiViewToAccTemplate(guiAccountFeaturesProvisioned, accTemplate, false);
			}

			accTemplates.add(accTemplate);
		}

		// Timers the transaction holds as 0 are restored to defaults before anything is written.
		checkSipTimers(trans);

		// Reads the refresh value from the transaction, so a refresh time just provisioned takes
		// effect even though it is not committed yet.
		scheduleRefresh(trans);

		// Update SettingsCtrl and create accounts
		pr.state = EProvRequestState.Finished;

		// Recorded before the account result is known, so a failed apply still counts as the last
		// finished request.
		mLastFinishedProvRequest = pr;

		// Account slots are written into the same transaction, so a failure here leaves both
		// settings and accounts as they were.
		EAccountResult result = provisionAccounts(accTemplates, pd.getRemoveNonProvisionedAccounts(), trans);
		if (result != EAccountResult.Success) {
			Log.e(TAG, "Error while creating provisioned accounts: " + result.toString());
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.RequiredFieldMissing));
		} else {
			trans.commitUpdates();
			// Refresh requests commit new data but leave the login state and the last login
			// request unchanged.
			if (!pr.isRefresh) {
				setLastLoginProvRequest(pr);
				mLoginState = EProvisioningLoginState.LoggedIn;
				fireOnLoginStateChanged(mLoginState);
				setSkippedLogin(false);
				// Called after the commit so accounts re-initialise from the new account slots.
				mAccountsCtrl.reInit();
			}
		}
	}

	/**
	 * Each SIP timer the transaction holds as 0 is replaced by its default value, so provisioning
	 * can never leave a timer at 0; values other than 0 are kept as given.
	 */
	private void checkSipTimers(SettingsUpdateTransaction trans) {
		if (trans.getInt(ESetting.SipT1Timeout) == 0) { // timers left at 0 are reset to their default values
			trans.set(ESetting.SipT1Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT1Timeout));
		}

		if (trans.getInt(ESetting.SipT2Timeout) == 0) {
			trans.set(ESetting.SipT2Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT2Timeout));
		}

		if (trans.getInt(ESetting.SipT4Timeout) == 0) {
			trans.set(ESetting.SipT4Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT4Timeout));
		}

		if (trans.getInt(ESetting.SipTDTimeout) == 0) {
			trans.set(ESetting.SipTDTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTDTimeout));
		}

		if (trans.getInt(ESetting.SipTCPConnectTimeout) == 0) {
			trans.set(ESetting.SipTCPConnectTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTCPConnectTimeout));
		}

		if (trans.getInt(ESetting.SipTransactionTimeout) == 0) {
			trans.set(ESetting.SipTransactionTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTransactionTimeout));
		}

		if (trans.getInt(ESetting.SipFailoverMinDelay) == 0) {
			trans.set(ESetting.SipFailoverMinDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverMinDelay));
		}

		if (trans.getInt(ESetting.SipFailoverAdditionalRandomDelay) == 0) {
			trans.set(ESetting.SipFailoverAdditionalRandomDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverAdditionalRandomDelay));
		}
	}

	/**
	 * Starts from guiVisibility's hidden and readonly flags, or from false and false when it is
	 * null, then lets each non-null flag override its part; the result is the visibility matching
	 * that pair. For example a base that is hidden and writable, with hidden false and readonly
	 * unset, yields the visible, writable value.
	 */
	private EGuiVisibility determineVisibility(EGuiVisibility viewGuiVisibility, EGuiVisibility guiVisibility, Boolean hidden, Boolean readonly) {
		boolean bHidden = false;
		boolean bReadonly = false;
		if (guiVisibility != null) {
			bHidden = guiVisibility.getHidden();
			bReadonly = guiVisibility.getReadonly();
		}
		if (hidden != null) {
			bHidden = hidden;
		}
		if (readonly != null) {
			bReadonly = readonly;
		}
		return EGuiVisibility.get(bHidden, bReadonly);
	}

	/**
	 * Observers are notified through the base class; the state is captured at call time, so later
	 * changes do not affect this notification.
	 */
	private void fireOnLoginStateChanged(final EProvisioningLoginState loginState) {
		super.notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer) {
				observer.onProvisioningLoginStateChanged(loginState);
			}
		});
	}

	private void fireOnProvisioningError(final ProvisioningError error) {
		super.notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer) {
				observer.onProvisioningError(error);

			}
		});
	}

	/**
	 * Builds the login request body. User-supplied and device values are HTML-escaped so quotes
	 * cannot break an attribute, while the locale and language are inserted as they are. The
	 * device id is sent only as its SHA-1 hash, and the type tells the server whether a tablet or
	 * phone build is asking.
	 */
	private String generateProvRequestXml(String username, String password) {
		String spid = mSettingsCtrl.getStr(ESetting.ProvisioningSPID);
		String build = Utils.isTabletApp() ? "android.tablet" : "android.phone";
		String lang = mController.getContext().getResources().getConfiguration().locale.getLanguage();
		String loc = mController.getContext().getResources().getConfiguration().locale.toString();
		StringBuffer sb = new StringBuffer(200);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<cpc_mobile version=\"1.0\">\n");
		sb.append(" <login\n");
		sb.append("   user=\"").append(TextUtils.htmlEncode(username)).append("\"\n");
		sb.append("   password=\"").append(TextUtils.htmlEncode(password)).append("\"\n");
		sb.append("   man=\"Android\"\n");
		sb.append("   device=\"").append(TextUtils.htmlEncode(Utils.getDeviceModel())).append("\"\n");
		sb.append("   os=\"").append(TextUtils.htmlEncode(Utils.getDevice().getFirmwareVersion())).append("\"\n");
		sb.append("   loc=\"" + loc + "\"\n");
		sb.append("   lang=\"" + lang + "\"\n");
		sb.append("   uuid=\"").append(TextUtils.htmlEncode(Utils.sha1hash(Utils.getDeviceId()))).append("\"\n");
		sb.append("   spid=\"").append(TextUtils.htmlEncode(spid)).append("\"\n");
		sb.append("   build=\"").append(TextUtils.htmlEncode(Utils.getFullVersion())).append("\"\n");
		sb.append("   type=\"" + TextUtils.htmlEncode(build) + "\"\n");
		sb.append(" />\n");
		sb.append("</cpc_mobile>\n");
		return sb.toString();
	}

	/**
	 * Decides what to do with a finished request, on the main thread from onPostExecute and again
	 * from OnPhoneStateChanged. An active call postpones everything, errors included. A 200 reply
	 * that parsed and reports success goes to license validation or straight to
	 * applyProvisioningData; a reported login failure logs out; any other outcome goes through the
	 * once-only, grace-period and refresh rules before an error is fired.
	 */
	private void handleProvisioningResponse(ProvRequest pr) {
		Log.d(TAG, "handleProvisioningResponse called.");
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		@SuppressWarnings("unused")
		SettingsUpdateTransaction trans = mSettingsCtrl.startUpdateTransaction();
		// If there's a call in progress do not update the provisioning data now
		if (phoneCtrl.getEvents().getCallCount() > 0) {
			// OnPhoneStateChanged runs this method again for the parked request, which checks the
			// call count anew.
			phoneCtrl.getObservable().attachObserver(this);
			pr.state = EProvRequestState.WaitingCallEnd;
		} else if (pr.httpResponseCode == 200 && !pr.httpException && !pr.xmlParsingException) {
			// The server answered but rejected the login; its error text is passed to observers
			// and the user is logged out.
			if (pr.provisioningData.getLoginResponse().success) {
				String licenseKey = pr.provisioningData.getLoginResponse().licenseKey;
				String lastUsedKey = mSettingsCtrl.getStr(ESetting.BaseEnteredKey);
				// The base license is validated for the one base license type checked here, except
				// on a refresh that brings the same key as the last one entered, which skips
				// straight to applying.
				if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath
						&& !(pr.isRefresh && licenseKey.equals(lastUsedKey))) {
					pr.state = EProvRequestState.WaitingLiceseVerification;
					mLicenseCtrl.setUserPortionAor(pr.username);
					mLicenseCtrl.setMaximumSubscribers(pr.provisioningData.getLoginResponse().maximumSubscribers);
					mLicenseCtrl.setKeySourceUrl(pr.serverUrl);

					// onRequestedLicenseVerified1 detaches this observer and continues the request
					// once validation reports back.
					mController.getLicenseCtrl().getObservable().attachObserver(this);
					mLicenseCtrl.validateLicense(ELicenseType.eBaseLicense, licenseKey);
				} else {

					// With the once-only provisioning feature, the credentials of a successful
					// login are stored so that a later failed login with the same credentials can
					// keep the existing accounts.
					if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
						SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
						transaction.set(ESetting.StoredProvisioningUsername, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
						transaction.set(ESetting.StoredProvisioningPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
						transaction.commitUpdates();
					}

					applyProvisioningData(pr);
					// License tracking runs only for a first login, not for refreshes.
					if (mSettingsCtrl.getBool(ESetting.FeatureLicenseTracking)) {
						if (!pr.isRefresh) {
							LicenseTracking.trackLicense(licenseKey, mSettingsCtrl, mAccountsCtrl);
						}
					}
				}
			} else {
				ProvisioningError error = new ProvisioningError(EProvisioningError.ProvLoginError);
				error.setErrorMsg(pr.provisioningData.getLoginResponse().errorText);
				fireOnProvisioningError(error);
				logOut();
			}
		} else {
			// Failure path. With once-only provisioning, existing accounts and credentials that
			// match the stored successful ones, a skip-relogin error is fired and the user stays
			// logged in with the accounts already provisioned.
			if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsCtrl.getAccounts().size() > 0
					&& mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))
					&& mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))) {

				fireOnProvisioningError(new ProvisioningError(EProvisioningError.SikpReLoginError));
			} else {
				// Stay logged in while the login grace period has not expired; otherwise report the error and log out.
				long now = (new Date()).getTime();
				long expireDate = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
				// While the stored login expiration lies in the future, a failed request keeps or
				// restores the LoggedIn state and schedules the next refresh from the committed
				// settings; an expiration of 0 never qualifies.
				if (expireDate > 0 && expireDate > now) {

					if (mLoginState != EProvisioningLoginState.LoggedIn) {
						mLoginState = EProvisioningLoginState.LoggedIn;
						fireOnLoginStateChanged(mLoginState);
						setSkippedLogin(false);
						mAccountsCtrl.reInit();
					}
					scheduleRefresh(mSettingsCtrl);
				} else {

					// A failed refresh logs out only when the setting for it is on; otherwise the
					// next refresh is scheduled. A failed first login always logs out. Errors are
					// chosen in order: parsing failure, HTTP exception or negative code (no
					// network versus unreachable server), 401, then everything else.
					if (pr.isRefresh) {
						if (mSettingsCtrl.getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {

							if (pr.xmlParsingException) {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorParsingProvResponse));
							} else if (pr.httpException || pr.httpResponseCode < 0) {
								if (mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
									fireOnProvisioningError(new ProvisioningError(EProvisioningError.NoNetworkConnectivity));
								} else {
									fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorContactingProvServer));
								}
							} else if (pr.httpResponseCode == 401) {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.Unauthorized));
							} else {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData));
							}
							logOut();
						} else {
							scheduleRefresh(mSettingsCtrl);
						}
					} else {
						if (pr.xmlParsingException) {
							fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorParsingProvResponse));
						} else if (pr.httpException || pr.httpResponseCode < 0) {
							if (mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.NoNetworkConnectivity));
							} else {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorContactingProvServer));
							}
						} else if (pr.httpResponseCode == 401) {
							fireOnProvisioningError(new ProvisioningError(EProvisioningError.Unauthorized));
						} else {
							fireOnProvisioningError(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData));
						}
						logOut();
					}
				}
			}
		}
	}

	/**
	 * Runs on the worker thread after a 200 reply. With the decryption feature on, the body is
	 * first decrypted using the username; then a SAX parser feeds it to the handler, which fills
	 * the request's new ProvisioningData using the name map and settings. Any exception only sets
	 * xmlParsingException, so provisioningData may be partly filled and must not be trusted when
	 * the flag is set.
	 */
	private void parseProvisioningResponse(ProvRequest pr) {

		String responseData = pr.responseData;

		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningDecryption)) {
			responseData = ProvisioningDecrypter.decrypt(responseData, pr.username);
		}

		try {
			pr.state = EProvRequestState.ParsingProvResponse;
			pr.provisioningData = new ProvisioningData();


			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Element names reach the handler through localName only when namespace awareness is
			// on.
			factory.setNamespaceAware(true); // the handler reads element names from localName
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();

			ProvisioningCcsXmlHandler handler = new ProvisioningCcsXmlHandler(mProvMap, pr.provisioningData, mSettingsCtrl);
			xr.setContentHandler(handler);
			// The body is encoded as UTF-8 bytes, so the parser reads it as UTF-8.
			parser.parse(new ByteArrayInputStream(responseData.getBytes("UTF-8")), handler);

		} catch (Exception e) {
			Log.e(TAG, "parseProvisioningResponse - XML Parsing Exception.", e);
			pr.xmlParsingException = true;
		}
	}

	/**
	 * Rebuilds the list of account slots. Current slots are read, provisioned accounts are dropped
	 * (or every account when removeNonProvisioned is set), new templates are appended until
	 * MaxAccounts is reached, and all slots are written into the transaction. With MaxAccounts 3,
	 * slots holding a manual and a provisioned account and two new templates end as the manual
	 * account plus both new ones; a third template would be dropped with an error log.
	 */
	private EAccountResult provisionAccounts(List<AccTemplate> accTemplates, boolean removeNonProvisioned, SettingsUpdateTransaction trans) {
		Log.d(TAG, "provisionAccounts called.");

		ArrayList<Account> accounts = new ArrayList<Account>();
		ArrayList<Map<String, EGuiVisibility>> accountVisibilities = new ArrayList<Map<String, EGuiVisibility>>();
		readAccountsFromSettings(accounts, accountVisibilities);
		EAccountResult result = EAccountResult.Success;

		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		Log.d(TAG, "Max Accounts: " + maxAccounts);
		// Remove all non-provisioned accounts if necessary
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			if (removeNonProvisioned || (account.getTemplateType() == EAccTemplateType.Provisioned)) {
				accounts.remove(i);
				accountVisibilities.remove(i);
				// Stepping the index back after a removal keeps the next element from being
				// skipped.
				i--;
			}
		}

		// Append new provisioned accounts
		for (AccTemplate accTempl : accTemplates) {
			// Check to see if we have reached the maximum number of accounts
			if (accounts.size() >= maxAccounts) {
				Log.e(TAG, "provisionAccounts - max accounts reached.");
				break;
			}
			accTempl.getStr(EAccSetting.AccountName);

			accounts.add(new Account(accTempl));

			// Edit visibilities are keyed by IGuiKey in the template but stored by key name in the
			// slot's visibility setting.
			Map<IGuiKey, EGuiVisibility> addersMap = accTempl.getVisibilitiesForEdit();

			Map<String, EGuiVisibility> accTemplMap = new HashMap<String, EGuiVisibility>();
			for (Map.Entry<IGuiKey, EGuiVisibility> acc : addersMap.entrySet()) {
				accTemplMap.put(acc.getKey().getName(), acc.getValue());

			}
			accountVisibilities.add(accTemplMap);
		}

		writeAccountsToSettings(accounts, accountVisibilities, trans);
		return result;
	}

	/**
	 * Runs on the worker thread. Makes up to 5 attempts: a 200 reads the body and stops; a 3xx
	 * takes its Location header as the next URL; 404, 408 and 503 retry the same URL; any other
	 * code of 400 or more stops. Exceptions whose text names EOFException or SSLException are
	 * retried, while any other sets httpException and returns without parsing. The body is parsed
	 * only when the last code was 200.
	 */
	private void queryProvisioningServer(ProvRequest pr) {
		Log.d(TAG, "queryProvisioningServer() called - " + pr.serverUrl);
		pr.state = EProvRequestState.ContactingProvServer;
		pr.responseData = "";
		boolean stop = false;
		String originalUrl = pr.serverUrl;
		String url = originalUrl;
		int tries = 0;

		while (!stop && tries < 5) {
			tries++;

			HttpURLConnection connection = null;
			try {
				Log.d(TAG, "queryProvisioningServer - Sending provisioning request to: "  +  url);
				URL requestUrl = new URL(url);
				connection = (HttpURLConnection)requestUrl.openConnection();
				// Certificate validation is set on the connection before any request property is
				// applied.
				BriaSslCertValidationManager.setGeneralCertValidation(connection);

				// The timeout setting is in seconds and the connection expects milliseconds; 30
				// becomes 30,000.
				int timeOut = mSettingsCtrl.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
				// Redirects are turned off so this loop follows them itself and each hop counts
				// towards the 5 attempts.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("User-Agent", LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
				Log.d(TAG, "follow redirects " + connection.getInstanceFollowRedirects());
				// Server type 1 uses a GET with HTTP authentication handled by HttpBasicUtility,
				// which returns the connection to use from then on; every other type posts the XML
				// login request.
				if (mSettingsCtrl.getInt(ESetting.ProvisioningServerType) == 1) {
					connection = HttpBasicUtility.handleHttpAuthentication(connection, pr.username, pr.password, "GET", timeOut,
							LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)), true, false, null);
				} 
				else {
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(timeOut);
					connection.setReadTimeout(timeOut);
					
					// Basic authorization
					boolean ccmHttpAuthorization = mSettingsCtrl.getBool(ESetting.ProvisioningServHttpAuth);
					// Sends the credentials as a Basic Authorization header, encoded without line
					// wraps, together with a fixed challenge cookie.
					if (ccmHttpAuthorization) {
						connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
						String authHeader = pr.username + ":" + pr.password;
						connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authHeader.getBytes(), Base64.NO_WRAP));
					}

					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml");
					pr.requestXml = generateProvRequestXml(pr.username, pr.password);
					// The password attribute is masked in the logged copy only; the request sent
					// keeps it.
					Log.d(TAG, "Provisioning Request:\n" + pr.requestXml.replaceAll("password=\"(.*?)\"", "password=\"**********\""));
					// Both this length and the bytes written below use getBytes with the platform
					// default charset, so the declared length matches the body.
					connection.setFixedLengthStreamingMode(pr.requestXml.getBytes().length);

					OutputStream out = new BufferedOutputStream(connection.getOutputStream());
					out.write(pr.requestXml.getBytes());
					out.flush();
					out.close();
				}

				pr.httpResponseCode = connection.getResponseCode();
				pr.provisioningResponseTime = System.currentTimeMillis();


				if (pr.httpResponseCode == HttpURLConnection.HTTP_OK) {
					// No retry once the response is being read, even if reading fails
					stop = true;
					StringBuilder xmlSeg = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					xmlSeg = new StringBuilder(4000);
					StringBuilder xml = new StringBuilder(4000);
					String line;
					Log.d(TAG, "[Provisioning Response]: " + pr.serverUrl);
					while ((line = reader.readLine()) != null) {
						// Replace 4 spaces with 1 tab
						String modifiedLine = line.replaceAll("    ", "\t");
						xml.append(modifiedLine);
						xml.append("\n");

						// Redact passwords from response before logging
						if (modifiedLine.contains("name=\"password\"") || modifiedLine.contains("name=\"provisionPassword\"")) {
							int passStartIndex = modifiedLine.indexOf("value=\"");
							if (passStartIndex != -1) {
								String passwordStr = "*****";
								passStartIndex += 7;
								int passEndIndex = modifiedLine.indexOf("\"", passStartIndex);
								if (passEndIndex != -1) {
									modifiedLine = modifiedLine.substring(0, passStartIndex) + passwordStr + modifiedLine.substring(passEndIndex);
								}
							}
						}

						// Split the response log into segments of at most 4000 characters
						int appendLength = modifiedLine.length();
						// A segment is flushed before a line that would push it past 4000
						// characters. A segment of 3990 characters followed by a 20-character line
						// is flushed and the line starts the next segment; a single line longer
						// than 4000 still forms one segment.
						if (xmlSeg.length() + appendLength > 4000) {
							String seg = xmlSeg.toString();
							pr.responseDataLog.add(seg);
							Log.d(TAG, seg);
							xmlSeg = new StringBuilder(4000);
						}
						xmlSeg.append(modifiedLine);
						xmlSeg.append("\n");
					}

					reader.close();

					// The last partly filled segment is flushed after reading ends.
					if (xmlSeg.length() > 0) {
						String seg = xmlSeg.toString();
						pr.responseDataLog.add(seg);
						Log.d(TAG, seg);
					}

					pr.responseData = xml.toString();
				} else if (pr.httpResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE && pr.httpResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					stop = false;
					url = connection.getHeaderField("Location");
					Log.d(TAG, "Got redirection to " + url);
				} else if (pr.httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					// Only these three codes are retried; stop stays false so the loop tries the
					// same URL again while attempts remain.
					if (pr.httpResponseCode != HttpURLConnection.HTTP_NOT_FOUND && pr.httpResponseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT
							&& pr.httpResponseCode != HttpURLConnection.HTTP_UNAVAILABLE) {
						stop = true;
					}
				}

				Log.d(TAG, "queryProvisioningServer - Closing connection.");
				connection.disconnect();

			} catch (Exception e) {
				Log.d(TAG, e.getClass().toString());
				// Exceptions are matched by their text, and the matching ones fall through to the
				// next attempt without setting httpException.
				if (e.toString().contains("EOFException") || e.toString().contains("SSLException")) {
					Log.d(TAG, "queryProvisioningServer - Closing connection.");
					connection.disconnect();
				} else {
					Log.e(TAG, "queryProvisioningServer - Error performing HTTP post request: " + e);
					pr.httpException = true;
					if (connection != null) {
						connection.disconnect();
					}
					return;
				}
			}
		}

		// Reached after a 200, after a stop on an error code, or when all 5 attempts are used;
		// only a final 200 leads to parsing.
		if (pr.httpResponseCode != HttpURLConnection.HTTP_OK) {
			Log.e(TAG, "queryProvisioningServer - Unable to retrieve provisioning data, server status code = " + pr.httpResponseCode);
		} else {
			parseProvisioningResponse(pr);
		}

	}

	/**
	 * Reads account slots Account0, Account1 and onward into the two lists and stops at the first
	 * slot that has no value, so accounts are expected in contiguous slots. ESetting.valueOf needs
	 * a constant for each index below MaxAccounts, otherwise it throws IllegalArgumentException.
	 */
	private void readAccountsFromSettings(ArrayList<Account> accounts, ArrayList<Map<String, EGuiVisibility>> visibilities) {
		accounts.clear();
		visibilities.clear();
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		for (int i = 0; i < maxAccounts; i++) {
			String accountPrefix = "Account" + i;
			String guiVisibilityPrefix = accountPrefix + "_GuiVisibilities";

			ESetting accountSetting = ESetting.valueOf(accountPrefix);
			ESetting guiVisibilitySetting = ESetting.valueOf(guiVisibilityPrefix);

			Map<EAccSetting, SimpleSettingValue> accSettings = mSettingsCtrl.getMap(accountSetting, EAccSetting.class, SimpleSettingValue.class);

			if (accSettings == null)
				break;

			Map<String, EGuiVisibility> accGuiVisibilities = mSettingsCtrl.getMap(guiVisibilitySetting, String.class, EGuiVisibility.class);

			accounts.add(new Account(accSettings));
			visibilities.add(accGuiVisibilities);
		}
	}

	/**
	 * Schedules the next refresh from the refresh value in the given settings, which can be a
	 * pending transaction or the settings controller. An empty value schedules nothing and leaves
	 * any earlier task in place.
	 */
	private void scheduleRefresh(ISettings<ESetting> sctrl) {
		String refreshValue = sctrl.getStr(ESetting.ProvisioningRefreshTimeValue);

		if (refreshValue == null || refreshValue.length() == 0)
			return;

		long nextRefreshMs = -1;

		// The refresh value can have one of the following formats:
		// [0-9]+ - Seconds in the future to schedule the refresh.
		// hh:mm:ss - Time of day (24-hr format) to perform the refresh.

		// First try to parse it as a simple integer seconds value.
		try {
			// Plain seconds: "3600" gives 3,600,000 ms. Zero or a negative number gives no
			// positive delay, so nothing is scheduled and the value is logged as invalid.
			Integer refreshSecs = Integer.parseInt(refreshValue);
			nextRefreshMs = refreshSecs * 1000L;
		} catch (NumberFormatException e) {
			// This is okay, the string is probably in hh:mm:ss format.
		}

		// If the refresh value is in time-of-day format then we have to calculate
		// how many milliseconds from now until the desired time of day.
		if (refreshValue.contains(":")) {
			Date now = new Date();
			Log.d(TAG, "now " + now);
			try {
				// The current time is formatted in the device's default time zone, so the target
				// time of day is read in that zone too.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				String currentTimeString = dateFormat.format(now);
				Log.d(TAG, "currentTimeString " + currentTimeString);

				String[] parts = currentTimeString.split(":");
				Integer currentHours = Integer.parseInt(parts[0]);
				Integer currentMins = Integer.parseInt(parts[1]);
				Integer currentSecs = Integer.parseInt(parts[2]);

				parts = refreshValue.split(":");
				Integer refreshHours = Integer.parseInt(parts[0]);
				Integer refreshMins = Integer.parseInt(parts[1]);
				Integer refreshSecs = Integer.parseInt(parts[2]);

				boolean nextMin = false;
				long diffSecs = 0;

				// Calculate the diff of the seconds first (as a count of seconds).
				if (currentSecs < refreshSecs) {
					diffSecs = refreshSecs - currentSecs;
				} else {
					diffSecs = 60 - currentSecs + refreshSecs;
					nextMin = true; // Need to account for 1 minute now.
				}

				// Diff the minutes next
				if (currentMins == refreshMins) {
					// Equal minutes with a borrow add 59 minutes; from 10:20:30 to 11:20:00 that
					// gives 30 + 3540 seconds, with the borrow carried to the hours, which add
					// (11-10-1) hours, i.e. 59m30s in all.
					if (nextMin) {
						diffSecs += (60 - currentMins + refreshMins - 1) * 60; // Just need 1 hr added to diff.
					}
				} else if (currentMins < refreshMins) {
					diffSecs += (refreshMins - currentMins - (nextMin ? 1 : 0)) * 60;
					nextMin = false;
				} else {
					diffSecs += (60 - currentMins + refreshMins - (nextMin ? 1 : 0)) * 60;
					nextMin = true; // Need to account for 1 hr now.
				}

				// Diff the hours next.
				if (currentHours == refreshHours) {
					if (nextMin) {
						diffSecs += (24 - currentHours + refreshHours - 1) * 60 * 60; // Just need 1 day added to diff.
					}
				} else if (currentHours < refreshHours) {
					diffSecs += ((refreshHours - currentHours - (nextMin ? 1 : 0)) * 60 * 60);
				} else {
					diffSecs += (24 - currentHours + refreshHours - (nextMin ? 1 : 0)) * 60 * 60;
				}
				// A malformed time (missing fields, non-numbers) throws inside the try and ends
				// with -1, so nothing is scheduled.
				nextRefreshMs = diffSecs * 1000;
			} catch (Exception ex) {
				// Something must have been wrong with the format.
				nextRefreshMs = -1;
			}
		}

		if (nextRefreshMs > 0) {
			// The refresh request is built now, so it uses the credentials and URLs present in the
			// settings at scheduling time; the refresh URL is preferred and the server URL is the
			// fallback when it is empty.
			ProvRequest refreshRequest = new ProvRequest();
			refreshRequest.isRefresh = true;
			refreshRequest.username = sctrl.getStr(ESetting.ProvisioningUsername);
			refreshRequest.password = sctrl.getStr(ESetting.ProvisioningPassword);
			refreshRequest.serverUrl = sctrl.getStr(ESetting.ProvisioningRefreshUrl);
			if (refreshRequest.serverUrl == null || refreshRequest.serverUrl.equals(""))
				refreshRequest.serverUrl = sctrl.getStr(ESetting.ProvisioningServerUrl);

			// Removing the old task first keeps at most one refresh pending.
			if (mProvRefreshTask != null) {
				mHandler.removeCallbacks(mProvRefreshTask);
			}
			mProvRefreshTask = new Runnable() {
				@Override
				public void run() {
					// Runs on the handler's thread and starts a new asynchronous request, which
					// becomes the current request.
					startProvisioningRequest(refreshRequest);
				}
			};
			mHandler.postDelayed(mProvRefreshTask, nextRefreshMs);
			Log.d(TAG, "Next provisioning refresh in " + nextRefreshMs / 1000 + " seconds");
		} else {
			Log.e(TAG, "Invalid refresh time: " + refreshValue);
		}
	}

	/**
	 * Each request gets a new task because an AsyncTask instance can execute only once; the
	 * request becomes current before the task starts so the callbacks see it.
	 */
	private void startProvisioningRequest(ProvRequest pr) {
		mCurrentProvRequest = pr;
		ProvAsyncTask provTask = new ProvAsyncTask();
		provTask.execute(pr);
	}

	/**
	 * doInBackground runs the network query and parsing off the main thread; onPostExecute runs on
	 * the main thread, where settings and observers are touched.
	 */
	private class ProvAsyncTask extends AsyncTask<ProvRequest, Void, ProvRequest> {
		@Override
		protected ProvRequest doInBackground(ProvRequest... params) {
			queryProvisioningServer(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(ProvRequest result) {
			handleProvisioningResponse(result);
		}
	}

	/**
	 * Writes every slot from 0 to MaxAccounts-1: slots within the list get the account and its
	 * visibilities, and the rest are set to null, which is where readAccountsFromSettings stops
	 * reading.
	 */
	private void writeAccountsToSettings(ArrayList<Account> accounts, ArrayList<Map<String, EGuiVisibility>> visibilities, SettingsUpdateTransaction trans) {
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		// Write the accounts into their respective Account# settings.
		for (int i = 0; i < maxAccounts; i++) {
			String accountPrefix = "Account" + i;
			String guiVisibilityPrefix = accountPrefix + "_GuiVisibilities";

			ESetting accountSetting = ESetting.valueOf(accountPrefix);
			ESetting guiVisibilitySetting = ESetting.valueOf(guiVisibilityPrefix);

			// Only write back the accounts we have or else we might shuffle up the accounts.
			if (i < accounts.size()) {
				trans.set(accountSetting, accounts.get(i).getAccountSettings());
				trans.set(guiVisibilitySetting, visibilities.get(i));
			} else {
				trans.set(accountSetting, (Map) null);
				trans.set(guiVisibilitySetting, (Map) null);
			}
		}
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onMicrophoneMuteChanged() {
	}

	@Override
	public void OnManualHandoff(boolean isWifi) {
	}

	/**
	 * Acts only for the base license and only while the current request waits for it. On success
	 * the call count is checked again, since a call may have started during validation; on failure
	 * the request is flagged, an error carrying the verification detail is fired and the user is
	 * logged out.
	 */
	@Override
	public void onRequestedLicenseVerified1(ELicenseType type, boolean success, String key, ELicenseVerificationError error) {
		if (type == ELicenseType.eBaseLicense && mCurrentProvRequest.state == EProvRequestState.WaitingLiceseVerification) {
			mController.getLicenseCtrl().getObservable().detachObserver(this);
			if (error == ELicenseVerificationError.eNone) {
				IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
				if (phoneCtrl.getEvents().getCallCount() > 0) {
					phoneCtrl.getObservable().attachObserver(this);
					mCurrentProvRequest.state = EProvRequestState.WaitingCallEnd;
				} else {
					applyProvisioningData(mCurrentProvRequest);
				}
			} else {
				Log.e(TAG, "License verification error: " + error);
				mCurrentProvRequest.licenseVerificationError = true;
				ProvisioningError provError = new ProvisioningError(EProvisioningError.LicenseVerificationError);
				provError.setMoreDetails(error);
				fireOnProvisioningError(provError);
				logOut();
			}
		}
	}

	@Override
	public void onLicenseNotAllowed() {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean bWired) {
	}

	@Override
	public void OnNewCommLog(ICommLog _L) {
	}

	@Override
	public void OnMissedCall() {
	}

	@Override
	public void OnCallDataUpdated(CallData _callData) {
	}

	@Override
	public void OnCallVideoStateChanged(CallData callData) {
	}

	@Override
	public void OnKeyguardEnable() {
	}

	@Override
	public void OnKeyguardDisable() {
	}

	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() {
	}

	@Override
	public void onAudioStreamChanged(int streamType) {
	}

	@Override
	public void OnGoodQualityProven() {
	}

	@Override
	public void OnVQmonAlert(int id, int level, int code, String description) {

	}

	@Override
	public void OnDisplayMessage(String title, ICallStateObserver.EMessageFormatHint hint) {
	}

	@Override
	public void OnDisplayMessage(String title) {
	}

	/**
	 * Detaches on any phone state change and re-handles a request parked for a call;
	 * handleProvisioningResponse re-attaches if calls are still active, so the wait repeats until
	 * none remain.
	 */
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState) {
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		if (mCurrentProvRequest.state == EProvRequestState.WaitingCallEnd) {
			handleProvisioningResponse(mCurrentProvRequest);
		}
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
	}

	@Override
	public void OnPktLossInfo(int percentLoss) {
	}

	@Override
	public void OnPoorNetworkQuality(boolean poor) {
		// We are not interested in this event
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) {}

	@Override
	public void shutDown() throws Throwable {
	}


	@Override
	public void OnPowerManagerActivate() {
	}

	@Override
	public void OnPowerManagerDeactivate() {
	}

	@Override
	public String getCcsOnboardingURL() {
		return mSettingsCtrl.getStr(ESetting.UrlToOnboardingWebPage);
	}



	/**
	 * Kept in memory only, one entry per path; saving the same path again replaces the earlier
	 * data.
	 */
	@Override
	public void saveCcsOnboardingData(String path, String onboardingData) {
		if (mCcsOnboardingData == null) {
			mCcsOnboardingData = new HashMap<String, String>();
		}
		mCcsOnboardingData.put(path, onboardingData);
	}

	/**
	 * Returns null when nothing was saved yet or when nothing was saved for this path.
	 */
	@Override
	public String getCcsOnboardingData(String path) {
		return mCcsOnboardingData == null ? null : mCcsOnboardingData.get(path);
	}


	@Override
	public String getLocalConnectingPageName() {
		return Utils.getResourceString("LocalConnectingHtmlPage");
	}

	@Override
	public String getLocalFailedToConnectPageName() {
		return Utils.getResourceString("LocalFailedToConnectHtmlPage");
	}

	/**
	 * Stores the cookies the web view holds for the URL in a setting. A blank URL is ignored; when
	 * no cookies come back, the cookie manager is created and the lookup repeated once, and
	 * nothing is stored if that also yields none.
	 */
	@Override
	public void saveAllCookies(String urlString, Context context) {
		if (TextUtils.isEmpty(urlString.trim())) {
			Log.d(TAG, "saveAllCookies - empty URL");
			return;
		}

		String cookies = CookieUtils.getCookies(urlString);

		if (cookies == null) {
			CookieUtils.createCookieManager(context);
			cookies = CookieUtils.getCookies(urlString);
		}

		if (cookies != null) {
			mSettingsCtrl.set(ESetting.CcsOnboardingCookies, cookies);
		}

	}

	/**
	 * Restores the stored cookies for the URL, creating the cookie manager and retrying once when
	 * the first set fails; returns false when nothing is stored.
	 */
	@Override
	public boolean revertCookies(String urlString, Context context) {
		String cookies = mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies).trim();
		if (cookies.length() > 0) {
			if (!CookieUtils.setCookie(urlString, cookies)) {
				CookieUtils.createCookieManager(context);
				return CookieUtils.setCookie(urlString, cookies);
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeAllCookies() {
		CookieUtils.removeAllCookies();
	}

	@Override
	public String getSavedCookies() {
		return mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies);
	}

	/**
	 * Cancels any pending refresh and unregisters all accounts. Cookies and the HTTP cache are
	 * cleared only when the user was actually logged in, the push server URL is cleared when push
	 * is enabled, and automatic login stays off until the next logIn.
	 */
	@Override
	public void logOut() {
		mAutologinStarted = false;
		if (mProvRefreshTask != null) {
			mHandler.removeCallbacks(mProvRefreshTask);
		}
		boolean wasLoggedIn = EProvisioningLoginState.LoggedIn == mLoginState;
		mLoginState = EProvisioningLoginState.LoggedOut;
		mAccountsCtrl.unregisterAllAccounts();
		if (wasLoggedIn) {
			CookieUtils.removeAllCookies();
			HttpRequestManager.getInstance(mController).clearCache();
		}
		if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
			mSettingsCtrl.set(ESetting.PushServerUrl, "");
		}
		fireOnLoginStateChanged(mLoginState);
		setSkippedLogin(false);
		mAutologinDisabled = true;
	}

	/**
	 * An empty or null password makes this return without changing the state or notifying
	 * observers. Otherwise observers see TryingToLogin at once and the request runs in the
	 * background; automatic login is re-enabled after the request is started.
	 */
	public void logIn(String username, String password, String serverUrl) {
		if (password == null || password.length() == 0) {
			return;
		}
		mLoginState = EProvisioningLoginState.TryingToLogin;
		fireOnLoginStateChanged(mLoginState);
		setSkippedLogin(false);
		ProvRequest pr = new ProvRequest();
		pr.isRefresh = false;
		pr.username = username;
		pr.password = password;
		pr.serverUrl = serverUrl;
		startProvisioningRequest(pr);
		mAutologinDisabled = false;
	}

	/**
	 * Credentials are stored either way. Without remember-password the stored server URL is reset
	 * to its default, although this login still uses the URL passed in.
	 */
	@Override
	public void logIn(String username, String password, String serverUrl, boolean rememberPassword) {
		SettingsUpdateTransaction trans = mSettingsCtrl.startUpdateTransaction();
		if (rememberPassword) {
			trans.set(ESetting.ProvisioningUsername, username);
			trans.set(ESetting.ProvisioningPassword, password);
			trans.set(ESetting.ProvisioningRememberPassword, true);
			trans.set(ESetting.ProvisioningServerUrl, serverUrl);
		} else {
			trans.set(ESetting.ProvisioningUsername, username);
			trans.set(ESetting.ProvisioningPassword, password);
			trans.set(ESetting.ProvisioningRememberPassword, false);
			trans.set(ESetting.ProvisioningServerUrl, mSettingsCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
		}
		trans.commitUpdates();
		logIn(username, password, serverUrl);
	}

	/**
	 * Builds the provisioning name map from the GUI key map and, when auto login is on and not
	 * disabled by logOut, logs in with the stored credentials. The stored refresh URL is preferred
	 * over the server URL, and login starts only when username, password and URL are all non-empty
	 * and the password was remembered.
	 */
	@Override
	public void initializeGuiKeyMap(Map<String, IGuiKey> guiKeyMap) {
		mProvMap = new ProvisioningCcsMap(guiKeyMap);

		if (mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin) && !mAutologinDisabled) {
			String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
			// Prefer refresh URL for automatic login if it is available.
			String refreshUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);
			if (refreshUrl != null && !refreshUrl.trim().isEmpty()) {
				serverUrl = refreshUrl;
				Log.d(TAG, "Using RefreshUrl for login: " + refreshUrl);
			} else {
				Log.d(TAG, "RefreshURL is empty!");
			}

			boolean rememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
			if (username != null && username.length() > 0 && password != null && password.length() > 0 && serverUrl != null && serverUrl.length() > 0
					&& rememberPassword) {
				mAutologinStarted = true;
				logIn(username, password, serverUrl);
			}
		}
	}

	/**
	 * Reloads with the stored credentials against the stored server URL, not the refresh URL, and
	 * is treated as a refresh, so success leaves the login state unchanged.
	 */
	@Override
	public void forceReload() {
		ProvRequest pr = new ProvRequest();
		pr.isRefresh = true;
		pr.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		pr.password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		pr.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
		startProvisioningRequest(pr);
	}

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public ProvisioningMap getProvMap() {
		return mProvMap;
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mLoginState;
	}

	@Override
	public void setSkippedLogin(boolean skipped) {
		mSkippedLogin = skipped;
	}

	@Override
	public boolean getSkippedLogin() {
		return mSkippedLogin;
	}

	@Override
	public ProvRequest getLastFinishedProvRequest() {
		return mLastFinishedProvRequest;
	}


	/**
	 * Prints the redacted response segments of the last finished request, and only when the
	 * provisioning feature is on.
	 */
	@Override
	public void logLastProvisioningResponse() {
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			if (mLastFinishedProvRequest != null) {
				if (mLastFinishedProvRequest.responseDataLog != null) {
					Log.d(TAG, "[Last Acknowledged Provisioning Response]:\n");
					for (String line : mLastFinishedProvRequest.responseDataLog) {
						Log.d(TAG, line);
					}
				}
			}
		}
	}

	/**
	 * When push is registered and the stored username, password and server URL are all non-empty,
	 * starts a normal, non-refresh login; unlike auto login this does not check remember-password.
	 */
	@Override
	public void logInPush() {
		if (mSettingsCtrl.getBool(ESetting.PushRegistered)) {
			String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
			if (username != null && username.length() > 0 && password != null && password.length() > 0 && serverUrl != null && serverUrl.length() > 0) {
				logIn(username, password, serverUrl);
			}
		}

	}

	@Override
	public ProvRequest getLastLoginProvRequest() {
		return mLastLoginProvRequest;
	}

	/**
	 * Public setter; applyProvisioningData calls it only for committed non-refresh requests.
	 */
	public void setLastLoginProvRequest(ProvRequest lastLoginProvRequest) {
		mLastLoginProvRequest = lastLoginProvRequest;
	}

}
