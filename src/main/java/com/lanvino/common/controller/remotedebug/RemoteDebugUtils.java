/*
 * Builds plain-text diagnostic reports on device, platform, memory, network, audio, accounts,
 * licensing, purchases, calls and call history, mostly one section string per method, for the
 * remote debug feature. Each section starts with a newline and a heading, and most end with a
 * newline so callers can join them in any order. Data comes from Android system services, from
 * sub-controllers reached through IController (getXxxCtrl().getEvents()), from CallManager and
 * from shell commands. Small static helpers do the shared formatting: getSizeInString,
 * convertTimeInMillis, getNetworkSubTypeReadable and converRssiInDBm. readFile is the only
 * streaming path: it reads a copy made by prepareCachedFile and pushes it through
 * IRemoteDebugCtrlActions.sendResponse in bounded chunks.
 */
package com.lanvino.common.controller.remotedebug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteDebugUtils {

	/**
	 * Appended after every captured line in executeShellCommand, so shell output always ends with
	 * "\n" and callers can append the next label straight after it.
	 */
	private static String LINE_SEPARATOR = "\n";

	/**
	 * Start marker for the slice that getVqMonString cuts out of the call statistics text; the
	 * slice includes this marker and stops just before ROUND_TRIP.
	 */
	private static String EXTENDED_STATS = "Extended Stats";
	private static String ROUND_TRIP = "Round Trip";

	/**
	 * Max length of one chunk sent by readFile
	 */
	private static int MAX_MESSAGE_SIZE = 2000;

	private static void toIpAddress(StringBuilder builder, int ip) {

		builder.append(ip & 0xff).append('.');
		ip >>>= 8;
		builder.append(ip & 0xff).append('.');
		ip >>>= 8;
		builder.append(ip & 0xff).append('.');
		ip >>>= 8;
		builder.append(ip & 0xff);
	}

	/**
	 * Converts time in milliseconds to date output
	 * 
	 * @param timeInMillis
	 * @return date
	 */
	private static String convertTimeInMillis(long timeInMillis) {
		// Formats with the device's default locale and time zone, so the same timestamp reads
		// differently across devices.
		Date date = new Date(timeInMillis);
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		return dateFormat.format(date);
	}

	/**
	 * Converts call status short code to string
	 * 
	 * @param code
	 * @return string
	 */
	private static String callStatusToString(final int code) {
		// Maps comm log call status codes: 0 is Incoming, 1 is Outgoing, 2 is Missed, and any
		// other value, including negatives, prints "Unknown".
		String result;
		switch (code) {
		case 0:
			result = "Incoming";
			break;
		case 1:
			result = "Outgoing";
			break;
		case 2:
			result = "Missed";
			break;
		default:
			result = "Unknown";
		}
		return result;
	}

	/**
	 * Prints the enum constant name of the NetworkTravStrategy setting, followed by a blank line.
	 * A null strategy from getEnum would throw at name().
	 */
	public static String getNatTraversalMethodString(IController ctrl) {
		StringBuilder builder = new StringBuilder().append("\n");
		builder.append("NAT Traversal Method");
		builder.append(": ");
		ISettingsCtrlActions settingsControl = ctrl
				.getSettingsCtrl().getEvents();
		// getEnum returns a general type, so the result is cast to ETravStrategy; the class
		// argument tells the settings controller which enum to decode.
		ETravStrategy strategy = (ETravStrategy) settingsControl.getEnum(
				ESetting.NetworkTravStrategy, ETravStrategy.class);
		builder.append(strategy.name());
		builder.append("\n\n");
		return builder.toString();
	}

	/**
	 * Reports three memory views: the Java heap from Runtime, system-wide memory from
	 * ActivityManager, and the native heap from Debug. The context comes from Utils.getContext()
	 * rather than a parameter.
	 */
	public static String getMemoryInfoString() {
		StringBuilder builder = new StringBuilder().append("\n");
		builder.append("Memory info");
		builder.append(':');
		builder.append("\n");
		builder.append("VM heap size: " + " ").append(
				getSizeInString(Runtime.getRuntime().totalMemory()));
		builder.append("\n");
		// Used heap is derived as total minus free; for example, 48MB total and 12MB free give
		// "36MB" after getSizeInString rounding.
		builder.append("VM used heap: " + " ").append(
				getSizeInString(Runtime.getRuntime().totalMemory()
						- Runtime.getRuntime().freeMemory()));
		builder.append("\n");
		builder.append("VM" + "free heap: " + " ").append(
				getSizeInString(Runtime.getRuntime().freeMemory()));
		builder.append("\n");
		builder.append("VM max heap: " + "  ").append(
				getSizeInString(Runtime.getRuntime().maxMemory()));
		builder.append("\n");
		builder.append("Data storage total: ").append(
				getSizeInString(Utils.getDataStorageTotal()));
		builder.append("\n");
		builder.append("Data storage free:  ").append(
				getSizeInString(Utils.getDataStorageFree()));
		builder.append("\n");
		// getMemoryInfo fills the object passed in, so it must be created before the call;
		// availMem and threshold are in bytes.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) Utils.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		builder.append("MemoryInfo.availMem: " + "  ").append(
				getSizeInString(memoryInfo.availMem));
		builder.append("\n");
		builder.append("MemoryInfo.lowMemory: " + "  ")
				.append(memoryInfo.lowMemory);
		builder.append("\n");
		builder.append("MemoryInfo.threshold: " + "  ").append(
				getSizeInString(memoryInfo.threshold));
		builder.append("\n");
		builder.append("ActivityManager.getMemoryClass() : " + "  ")
				.append(activityManager.getMemoryClass()).append("MB");
		builder.append("\n");
		builder.append("ActivityManager.getNativeHeapAllocatedSize() : "
				+ "  ").append(
				getSizeInString(Debug.getNativeHeapAllocatedSize()));
		builder.append("\n");
		builder.append("ActivityManager.getNativeHeapFreeSize() : " + "  ")
				.append(getSizeInString(Debug.getNativeHeapFreeSize()));
		builder.append("\n");
		builder.append("android.os.Debug.getNativeHeapSize() : " + "  ").append(
				getSizeInString(Debug.getNativeHeapSize()));
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return core system info
	 */
	public static String getCoreSystemInfoString() {
		StringBuilder builder = new StringBuilder().append("\n");
		builder.append("Platform Info").append(':');
		builder.append("\n").append("OS Version").append(": ");
		// Combines the os.version system property with the build's incremental version in
		// parentheses, for example "3.4.0(123456)".
		builder.append(System.getProperty("os.version")).append("(")
				.append(android.os.Build.VERSION.INCREMENTAL).append(")");
		builder.append("\n");
		builder.append("OS API Level: ").append(Build.VERSION.SDK_INT);
		builder.append("\n");
		builder.append("Device: ").append(Build.DEVICE);
		builder.append("\n");
		builder.append("Model (and Product): ").append(Build.MODEL).append(" (")
				.append(Build.PRODUCT).append(")");
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * get all hardware information
	 * 
	 * @return string
	 */
	public static String getHardwareInfoString() {
		// Repeats the Device and Model lines of getCoreSystemInfoString under a separate heading.
		StringBuilder builder = new StringBuilder().append("\n");
		builder.append("Hardware Info").append(':');
		builder.append("\n").append("Device: ").append(Build.DEVICE);
		builder.append("\n").append("Model (and Product): ").append(Build.MODEL)
				.append(" (").append(Build.PRODUCT).append(")");
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return license information
	 */
	public static String getLicenseInfoString(IController ctrl) {
		StringBuilder builder = new StringBuilder().append("\n");
		builder.append("License Info").append(':');
		builder.append(" ");

		// Names the app's base license type; any constant not listed in the cases prints "Invalid
		// license!".
		EBaseLicenseType baseType = LicenseUtil.getAppBaseLicenseType();
		switch (baseType) {
		case eCounterpath:
			builder.append("Counterpath");
			break;
		case eAndroidMarket:
			builder.append("Android Market");
			break;
		case eFree:
			builder.append("Free");
			break;
		case eTrial:
			builder.append("Trial");
			break;
		default:
			builder.append("Invalid license!");
			break;
		}

		builder.append(" - ");

		ILicenseCtrlActions licenseControl = ctrl
				.getLicenseCtrl().getEvents();
		// Only the first licensed type is reported: an app licensed for both base and G729 shows
		// "Base".
		if (licenseControl.isLicensed(ELicenseType.eBaseLicense)) {
			builder.append("Base");
		} else if (licenseControl.isLicensed(ELicenseType.eG729License)) {

			builder.append("G729");
		} else {
			builder.append("Invalid type!");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return full version info
	 */
	public static String getVersionString(IController ctrl) {
		// Returns null when the settings actions object is null, so callers must check before
		// concatenating.
		String result = null;
		ISettingsCtrlActions settingsControl = ctrl
				.getSettingsCtrl().getEvents();
		if (settingsControl != null) {
			StringBuilder builder = new StringBuilder().append("\n");
			builder.append("Version Info").append(':').append("\n");
			builder.append(Utils.getLongApplicationName()).append("\n");
			// Two feature flags trim the output: FeatureHideLicenseType drops the license line,
			// and FeatureSimpleVersionInfo keeps only the version label and number.
			if (!settingsControl.getBool(ESetting.FeatureHideLicenseType)) {
				builder.append("(")
						.append(LicenseUtil.getAppBaseLicenseType()
								.getLicenseTypeString())
						.append(" version)\n");
			}
			String versionDetailedInfo = Utils.getResourceString("tVersion") + " "
					+ Utils.getFullVersion();
			if (!settingsControl.getBool(ESetting.FeatureSimpleVersionInfo)) {
				// Adds the Debug or Release label and a newline, then a built-on line with the
				// build date and SDK platform.
				versionDetailedInfo += " "
						+ (Utils.isDebug() ? Utils
								.getResourceString("tDebug") : Utils
								.getResourceString("tRelease")) + "\n";
				versionDetailedInfo += Utils.getResourceString("tBuiltOn")
						+ " " + Utils.getBuildDate() + " (SDK "
						+ Utils.getBuildPlatform() + ")";
			}
			builder.append(versionDetailedInfo).append("\n");
			result = builder.toString();
		}
		return result;
	}

	/**
	 * 
	 * @return all accounts and its status string
	 */
	public static String getAccountString(IController ctrl) {
		// Writes one dash-separated block per account and counts SIP and XMPP accounts; accounts
		// of other types appear in the list but are counted in neither total.
		StringBuffer toReturn = new StringBuffer();

		toReturn.append("\n");

		IAccountsCtrlActions accountsControl = ctrl
				.getAccountsCtrl().getEvents();
		List<Account> accounts = accountsControl.getAccounts();

		toReturn.append("Accounts Info").append(':');
		toReturn.append("\n").append("--------------------");
		int sipCount = 0;
		int imCount = 0;
		for (Account account : accounts) {
			toReturn.append("\n").append("Name").append(": ");
			toReturn.append(account.getNickname());
			toReturn.append("\n").append("Type").append(": ");
			toReturn.append(account.getType().name());
			toReturn.append("\n").append("Status").append(": ");
			// A positive registration error code is printed as is (for example 403). Zero or
			// negative prints "200", so an account with no error reads as OK.
			if (account.getRegistrationErrorCode() > 0) {
				toReturn.append(account.getRegistrationErrorCode());
			} else {
				toReturn.append("200"); // OK code
			}
			// The DTMF mode is printed only for SIP accounts, read as an EDtmfType from the
			// account's own settings.
			if (account.getType() == EAccountType.Sip) {
				toReturn.append("\n").append("Dtmf").append(": ");

				toReturn.append(((EDtmfType) account.getEnum(
						EAccSetting.DtmfType, EDtmfType.class)).name());

				sipCount++;
			} else if (account.getType() == EAccountType.Xmpp) {
				imCount++;
			}
			toReturn.append("\n").append("--------------------");
		}
		toReturn.append("\n").append("Number of SIP accounts: " + sipCount)
				.append("\n").append("Number of XMPP accounts: " + imCount)
				.append("\n");
		return toReturn.toString();
	}

	/**
	 * 
	 * @return all accounts which failed to register
	 */
	public static String getAccountsFailedRegistrationsString(IController ctrl) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Failed Registrations").append(':');
		builder.append("\n");
		IAccountsCtrlActions accountsControl = ctrl
				.getAccountsCtrl().getEvents();
		List<Account> accounts = accountsControl.getAccounts();
		builder.append("-----------------------------").append("\n");
		builder.append("Name").append("\t").append("Type")
				.append("\t").append("Code").append("\n");
		builder.append("-----------------------------").append("\n");
		for (Account account : accounts) {
			// Lists only positive codes other than 200: 408 is listed, while 200 and 0 are
			// skipped. Each row is tab-separated Name, Type and Code.
			if (account.getRegistrationErrorCode() > 0
					&& account.getRegistrationErrorCode() != 200) {
				builder.append(account.getNickname()).append("\t")
						.append(account.getType().name()).append("\t")
						.append(account.getRegistrationErrorCode()).append("\n");
			}
		}
		builder.append("-----------------------------").append("\n");
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return which features are enabled
	 */
	public static String getFeatureListString(IController ctrl) {
		// Collects the names of enabled add-ons into one comma-separated line; the order of the
		// checks below fixes the output order.
		String features = "";
		ISettingsCtrlActions settingsControl = ctrl
				.getSettingsCtrl().getEvents();

		// ", " is added only when something is already listed, so the first enabled feature has no
		// leading separator; with nothing enabled the line stays empty.
		if (settingsControl.getBool(ESetting.FeatureProvisioning)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.PROVISIONING.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureVideo)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.VIDEO_CALLING.getName();
		}

		// FeatureImps gates three entries: Instant Messaging here, plus XMPP and Social Media
		// Share further down.
		if (settingsControl.getBool(ESetting.FeatureImps)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.INSTANT_MESSAGING.getName();
		}

		if (settingsControl.getBool(ESetting.ImPresence)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.PRESENCE.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureImps)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.XMPP.getName();
		}

		if (settingsControl.getBool(ESetting.Sms)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.SMS.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureLdap)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.DIRECTORY.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureImps)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.SOCIAL_MEDIA_SHARE.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureCallRecording)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.CALL_RECORDING.getName();
		}

		// ForwardCalls gates three entries: Call Forwarding here, plus Call Transfer and Anonymous
		// Calling below.
		if (settingsControl.getBool(ESetting.ForwardCalls)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.CALL_FORWARDING.getName();
		}

		if (settingsControl.getBool(ESetting.ForwardCalls)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.CALL_TRANSFER.getName();
		}

		if (settingsControl.getBool(ESetting.NotificationsVoicemailEnabled)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.VOICE_MAIL.getName();
		}

		if (settingsControl.getBool(ESetting.ForwardCalls)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.ANONYMOUS_CALLING.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureBroadWorks)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.BROADWORKS.getName();
		}

		// FeatureProvisioning gates VQM as well as the Provisioning entry at the top.
		if (settingsControl.getBool(ESetting.FeatureProvisioning)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.VQM.getName();
		}

		if (settingsControl.getBool(ESetting.UseTsm)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.TSCF.getName();
		}

		if (settingsControl.getBool(ESetting.FeatureRemoteDebug)) {
			if (!TextUtils.isEmpty(features)) {
				features += ", ";
			}
			features += Features.REMOTE_DEBUG.getName();
		}
		// When no feature is enabled, the section is just the heading followed by an empty line.
		return new StringBuilder().append("\n").append("Add-ons").append(":")
				.append("\n").append(features).append("\n").toString();
	}

	/**
	 * 
	 * @return quality of service info
	 */
	public static String getQualityOfServiceString(IController ctrl) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Quality Of Service").append(':');
		builder.append(" ");
		ISettingsCtrlActions settingsControl = ctrl
				.getSettingsCtrl().getEvents();
		// With QoS enabled, the SIP and RTP DSCP values each print on their own line; otherwise a
		// single "disabled" follows the heading.
		if (settingsControl.getBool(ESetting.Qos)) {
			builder.append("enabled").append("\n");
			builder.append("Sip value").append(":")
					.append(settingsControl.getInt(ESetting.QosSipDscpValue))
					.append("\n");
			builder.append("RTP value").append(":")
					.append(settingsControl.getInt(ESetting.QosRtpDscpValue))
					.append("\n");
		} else {
			builder.append("disabled");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @param ctrl
	 * @return provisioning username, if possible
	 */
	public static String getProvisioningString(IController ctrl) {
		String string = "";
		ISettingsCtrlActions settingsControl = ctrl
				.getSettingsCtrl().getEvents();
		// Returns an empty string, not null, when provisioning is off, so callers can concatenate
		// the result unconditionally.
		if (settingsControl.getBool(ESetting.FeatureProvisioning)) {
			StringBuilder builder = new StringBuilder().append("\n");
			builder.append("Provisioning username").append(':').append(" ")
					.append(settingsControl.getStr(ESetting.ProvisioningUsername));
			builder.append("\n");
			string = builder.toString();
		}
		return string;
	}

	/**
	 * 
	 * @param ctrl
	 * @return last and attempted provisioning string, if possible
	 */
	public static String getProvisioningUpdateString(IController ctrl) {
		StringBuilder builder = new StringBuilder();
		IProvisioningCtrlActions ctrlActions = ctrl.getProvisioningCtrl().getEvents();
		// "Last successful" uses the last finished request and "Last attempted" uses the last
		// login request. Each line is printed only when its request is non-null, and only the
		// attempted one shows the HTTP status code.
		ProvisioningCtrl.ProvRequest last = ctrlActions.getLastFinishedProvRequest();
		ProvisioningCtrl.ProvRequest attempted = ctrlActions.getLastLoginProvRequest();
		builder.append("\n");
		builder.append("Provisioning Update").append(':').append("\n");
		if (last != null) {
			builder.append("Last successful").append(": ").append(
					convertTimeInMillis(last.provisioningResponseTime));
		}
		if (attempted != null) {
			builder.append("\n").append("Last attempted").append(": ").append(
					convertTimeInMillis(attempted.provisioningResponseTime));
			builder.append("; ").append("Response status code").append(": ")
					.append(attempted.httpResponseCode);
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return connection type
	 */
	public static String getConnectionTypeString(IController ctrl,
			Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		String type = "";
		// if connected with internet
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				type += "WiFi";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Adds the radio subtype; for example, an LTE subtype gives "Mobile - LTE (~ 10+
				// Mbps)".
				type += "Mobile - "
						+ getNetworkSubTypeReadable(activeNetwork.getSubtype());
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
				type += "Ethernet";
			}
		}

		return new StringBuilder().append("\n").append("Connection Type")
				.append(": ").append(type).append("\n").toString();

	}

	/**
	 * Get a human-readable string for NetworkInfo.getSubType()
	 * 
	 * @param networkType
	 *            any of NetworkInfo.getSubType() values
	 * @return a human readable string, "UNKNOWN" if networkType is undefined
	 */
	private static String getNetworkSubTypeReadable(final int networkType) {
		// Two fallback labels exist: the explicit NETWORK_TYPE_UNKNOWN constant gives "Unknown",
		// while any code not listed gives "UNKNOWN".
		String result;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			result = "Unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			result = "GPRS (~ 100 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			result = "EDGE (~ 50-100 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			result = "UMTS (~ 400-7000 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			result = "CDMA (~ 14-64 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			result = "EVDO rev. 0 (~ 400-1000 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			result = "EVDO rev. A (600-1400 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			result = "1xRTT (~ 50-100 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			result = "HSDPA (~ 2-14 Mbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			result = "HSUPA (~ 1-23 Mbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			result = "HSPA (~ 700-1700 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			result = "iDen (~25 kbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			result = "EVDO rev. B (~ 5 Mbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			result = "LTE (~ 10+ Mbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			result = "eHRPD (~ 1-2 Mbps)";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			result = "HSPA+ (~ 10-20 Mbps)";
			break;
		default:
			result = "UNKNOWN";
		}
		return result;
	}

	/**
	 * 
	 * @param context
	 * @return all known networks and its status
	 */
	public static String getNetworksInfoString(IController ctrl,
			Context context, IRemoteDebugCtrlActions rs) {
		StringBuilder builder = new StringBuilder();

		builder.append("\n");
		builder.append("Networks info:").append("\n");
		ICallManagementCtrlEvents callManagementEvents = ctrl
				.getCallManagementCtrl().getEvents();
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi details are read whether or not Wi-Fi is the active connection, so on a
		// disconnected radio the fields show whatever the manager reports.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		builder.append("\n").append("Wifi Information").append("\n");

		// The IP goes through convertIpAddr, which puts the lowest byte first; link speed is
		// labelled in Mbps.
		builder.append("\t" + "IP Address").append(": ")
				.append(convertIpAddr(wifiInfo.getIpAddress()))
				.append("\n").append("\t" + "MAC Address").append(": ")
				.append(wifiInfo.getMacAddress()).append("\n")
				.append("\t" + "Network ID").append(": ")
				.append(String.valueOf(wifiInfo.getNetworkId())).append("\n")
				.append("\t" + "RSSI").append(": ")
				.append(wifiInfo.getRssi()).append("\n")
				.append("\t" + "Link Speed").append(": ")
				.append(String.valueOf(wifiInfo.getLinkSpeed()))
				.append("Mbps").append("\n").append("\t" + "SSID")
				.append(": ").append(wifiInfo.getSSID()).append("\n")
				.append("\t" + "BSSID").append(": ")
				.append(wifiInfo.getBSSID()).append("\n")
				.append("\t" + "Hidden SSID").append(": ")
				.append(String.valueOf(wifiInfo.getHiddenSSID()))
				.append("\n");

		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The instanceof test guards the cast; any non-GSM cell location gives null, and the
		// serving-cell section is then skipped.
		GsmCellLocation location = tel.getCellLocation() instanceof GsmCellLocation ? (GsmCellLocation) tel
				.getCellLocation() : null;

		if (location != null) {
			String networkOperator = tel.getNetworkOperator();

			builder.append("\n").append("Cell Information").append("\n");
			builder.append("\t" + "Network operator [MCC + MNC]").append(
					": " + networkOperator).append("\n");

			// The serving cell's RSSI comes from the call management controller's GSM signal
			// strength, not from TelephonyManager, and is converted with the same formula as the
			// neighbouring cells.
			appendCellLocation(builder, location.getLac(), location.getCid(),
					location.getPsc(), tel.getNetworkType(), callManagementEvents
							.getSignalStrength().getGsmSignalStrength());
		}

		// The neighbour list may be null or empty, in which case no neighbour section is written;
		// otherwise each cell gets the same five-line block.
		List<NeighboringCellInfo> infos = tel.getNeighboringCellInfo();
		if (infos != null && infos.size() > 0) {
			builder.append("\n").append("Neighboring Cell Information")
					.append("\n");

			for (int i = 0; i < infos.size(); i++) {
				appendCellLocation(builder, infos.get(i).getLac(), infos.get(i)
						.getCid(), infos.get(i).getPsc(), infos.get(i)
						.getNetworkType(), infos.get(i).getRssi());
			}
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * append cell information
	 * 
	 * @param builder
	 * @param lac
	 * @param cid
	 * @param psc
	 * @param stype
	 * @param rssi
	 */
	public static void appendCellLocation(StringBuilder builder, int lac,
			int cid, int psc, int stype, int rssi) {

		// Writes five tab-indented lines per cell; the network type goes through
		// getNetworkSubTypeReadable and the RSSI through converRssiInDBm.
		builder.append("\t" + "Lac").append(": " + String.valueOf(lac))
				.append("\n").append("\t" + "Cid").append(": " + String.valueOf(cid))
				.append("\n").append("\t" + "Psc").append(": " + String.valueOf(psc))
				.append("\n").append("\t" + "type").append(": " + getNetworkSubTypeReadable(stype))
				.append("\n").append("\t" + "RSSI").append(": " + converRssiInDBm(rssi))
				.append("\n");

	}

	/**
	 * Converts rssi line code to dBm. GSM
	 */
	private static String converRssiInDBm(final int rssi) {
		String result;
		// Accepts line codes 0..31 and maps them linearly as 2*rssi - 113: 0 gives -113 dBm, 20
		// gives -73 dBm and 31 gives -51 dBm. Any other value is printed raw after "Unknown
		// value:".
		if (rssi < 0 || rssi >= 32) {
			result = "Unknown value:" + Integer.toString(rssi);
		} else {
			result = String.valueOf(2 * rssi - 113) + " dBm";
		}
		return result;
	}

	/**
	 * 
	 * @param context
	 * @return wifi DHCP parameters string
	 */
	public static String getWifiNetworParametersString(IController ctrl,
			Context context) {
		// DhcpInfo stores addresses as ints, so each one goes through toIpAddress; the lease
		// duration is appended as a raw number with no unit.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		StringBuilder builder = new StringBuilder();
		if (dhcpInfo != null) {
			builder.append("Preferred DNS").append(": ");
			toIpAddress(builder, dhcpInfo.dns1);
			builder.append("\n").append("Alternate DNS").append(": ");
			toIpAddress(builder, dhcpInfo.dns2);
			builder.append("\n").append("Default Gateway").append(": ");
			toIpAddress(builder, dhcpInfo.gateway);
			builder.append("\n").append("IP Address").append(": ");
			toIpAddress(builder, dhcpInfo.ipAddress);
			builder.append("\n").append("Lease Time").append(": ");
			builder.append(dhcpInfo.leaseDuration);
			builder.append("\n").append("Subnet Mask").append(": ");
			toIpAddress(builder, dhcpInfo.netmask);
			builder.append("\n").append("Server IP").append(": ");
			toIpAddress(builder, dhcpInfo.serverAddress);
		} else {
			// Prints "None" when the manager returns no DHCP info.
			builder.append("None");
		}

		return new StringBuilder().append("\n").append("Wifi Network Parameters")
				.append(":").append("\n").append(builder).append("\n")
				.toString();
	}

	/**
	 * 
	 * @return currently used audio output
	 */
	public static String getAudioOutputString(IController ctrl, Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String active = "";
		active += "\nActive: ";
		// The active route is the first match in a fixed order: A2DP, SCO, speakerphone, wired
		// headset, with the earpiece as the fallback. A device reporting both A2DP and a wired
		// headset shows A2DP.
		if (am.isBluetoothA2dpOn()) {
			active += "Bluetooth A2DP\n";
		} else if (am.isBluetoothScoOn()) {
			active += "Bluetooth SCO\n";
		} else if (am.isSpeakerphoneOn()) {
			active += "Speakerphone\n";
		} else if (am.isWiredHeadsetOn()) {
			active += "WiredHeadset\n";
		} else {
			active += "Handset Earpiece\n";
		}

		IPhoneCtrlEvents phoneControl = ctrl
				.getPhoneCtrl().getEvents();
		// The selected output is the phone controller's own choice and can differ from the route
		// AudioManager reports above; an enum value with no case prints "None".
		EPhoneAudioOutput selectedOutput = phoneControl.getPhoneAudioOutput();
		active += "Selected: ";
		switch (selectedOutput) {
		case eBluetooth:
			active += "Bluetooth";
			break;
		case eHandsetEarpiece:
			active += "Handset Earpiece";
			break;
		case eSpeakerPhone:
			active += "Speakerphone";
			break;
		case eWiredHeadset:
			active += "Wired Headset";
			break;
		default:
			active += "None";
		}

		return new StringBuilder().append("\n").append("Audio Device").append(":")
				.append(" ").append(active).append("\n").toString();
	}

	/**
	 * 
	 * @param context
	 * @return call audio properties: speakerphone status, microphone mute
	 *         status, microphone and speaker volume
	 */
	public static String getCallAudioPropertiesString(IController ctrl,
			Context context) {
		// Reports the speakerphone state from AudioManager, and the mute state and mic and speaker
		// levels (current of max) from the phone controller.
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Call Audio Properties:").append("\n");
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		builder.append("Speakerphone is ").append(
				am.isSpeakerphoneOn() ? "on" : "off");
		IPhoneCtrlEvents phoneControlEvents = ctrl
				.getPhoneCtrl().getEvents();
		builder.append("\n").append("Microphone mute is ").append(
				phoneControlEvents.isMicrophoneMuted() ? "on" : "off");
		builder.append("\n").append("Microphone volume is ").append(
				phoneControlEvents.getCurrentMicrophoneLevelDb()).append(" of ").append(
				phoneControlEvents.getMaxMicrophoneLevelDb());
		builder.append("\n").append("Speaker volume is ").append(
				phoneControlEvents.getCurrentSpeakerLevelDb()).append(" of ").append(
				phoneControlEvents.getMaxSpeakerLevelDb());
		builder.append("\n");
		return builder.toString();

	}

	/**
	 * Convert IP as int to IP as string
	 * 
	 * @param addr
	 * @return IP Address in dot format
	 */
	public static String convertIpAddr(final int addr) {
		return String.format("%d.%d.%d.%d", (addr & 0xff),
				(addr >> 8 & 0xff), (addr >> 16 & 0xff), (addr >> 24 & 0xff));
	}

	/**
	 * 
	 * @param url
	 * @return HTML content of this url
	 */
	private static String getHtml(String url) {
		// Concatenates response lines without separators, which suits the single regex search in
		// checkBriaUpdate. Any exception is swallowed, so the result is whatever was read before
		// the failure, possibly "".
		String result = "";
		BufferedReader in = null;

		try {
			URL pageUrl = new URL(url);
			URLConnection connection = pageUrl.openConnection();
			// The header must be set before getInputStream, because that call opens the connection
			// and request properties can no longer change afterwards.
			connection.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				result = result + inputLine;
		} catch (Exception ex) {

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return result;

	}

	/**
	 * Method to check if Bria update is available on the Google's market.
	 * 
	 * @return
	 */
	public static String checkBriaUpdate(IController ctrl, Context context) {
		// Compares the installed versionName with a version scraped from the public store listing
		// for the same package name.
		String packageName = context.getPackageName();

		String versionActual = "";
		String versionAvailble = "";
		StringBuilder builder = new StringBuilder();
		try {
			versionActual = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			Log.d("VersionActual", versionActual);
			builder.append("You have " + packageName + " with "
					+ versionActual + " version.\n");
		} catch (PackageManager.NameNotFoundException e1) {
			Log.d("RemoteDebugUtils", "Existing version information is not available.\n");
			// Returns early with only this message when the package manager cannot find its own
			// package, so no network request is made.
			return "Existing version information is not available.\n";
		}
		String urlString = "https://play.google.com/store/apps/details?id="
				+ packageName;
		String html = getHtml(urlString);
		Log.d("URl", urlString);

		// Finds the text between the softwareVersion attribute's closing quote-bracket and "</dd".
		// For a match such as softwareVersion">4.2</dd, the substring runs from after the first
		// '>' to the first '<', giving "4.2".
		Pattern p = Pattern.compile("softwareVersion\">[^<]*</dd");
		Matcher m = p.matcher(html);
		if (m.find()) {
			versionAvailble = m.group(0);
			versionAvailble = versionAvailble.substring(m.group(0).indexOf(">")
					+ 1, m.group(0).indexOf("<"));
			Log.d("VersionAvailble", versionAvailble);
			// The comparison is exact string equality, so any difference is reported as an
			// available version, even one older than the installed one.
			if (versionAvailble.equals(versionActual)) {
				builder.append("Bria is up to date.\n");
			} else {
				builder.append(versionAvailble + " version is availble.\n");
			}

		} else {
			Log.d("RemoteDebugUtils",
					"Market version information is not available.\n");
			builder.append("Market version information is not available.\n");
		}

		return builder.toString();
	}

	public static String getAppPurchasesString(IController ctrl) {
		IBillingCtrlActions billing = ctrl.getBillingCtrl()
				.getEvents();

		String value = "";
		// Walks every billing item in enum declaration order, joining purchased item names with ",
		// ".
		for (EBillingItem item : EBillingItem.values()) {
			if (billing.isPurchased(item)) {
				if (!TextUtils.isEmpty(value)) {
					value = new StringBuilder().append(value).append(", ")
							.toString();
				}
				value = new StringBuilder().append(value).append(item.name())
						.toString();
			}
		}
		// An empty result prints "Nothing" under the heading.
		return new StringBuilder().append("\n").append("App Purchases")
				.append(":").append("\n")
				.append(TextUtils.isEmpty(value) ? value + "Nothing" : value)
				.append("\n").toString();
	}

	/**
	 * Runs shell command and gets output
	 * 
	 * @param command
	 * @return
	 */
	public static String executeShellCommand(String command) {
		StringBuilder output = new StringBuilder();

		Process process = null;
		try {
			// exec(String) splits the command on whitespace without a shell, so pipes and
			// redirects are not interpreted; only standard output is read.
			process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
				output.append(LINE_SEPARATOR);
			}
			reader.close();
		} catch (Exception e) {
			// On failure the exception message is appended after any output already captured; a
			// null message appears as "null".
			output.append(e.getMessage());
		} finally {
			if (process != null) {
				// Destroying the process in finally ends the child process once its output has
				// been read or the read has failed.
				process.destroy();
			}
		}

		return output.toString();
	}

	public static String getNetworkInterfacesString() {
		// Lists the device's network interfaces using the output of the netcfg command.
		return new StringBuilder().append("\n").append("Network Interfaces")
				.append(":").append("\n")
				.append(executeShellCommand("netcfg")).append("\n").toString();
	}

	public static String getCpuLoadString() {
		// The loadavg output already ends with "\n" from executeShellCommand, so "CPU count"
		// starts on its own line.
		String loadavg = executeShellCommand("cat /proc/loadavg");
		int coreNumber = Utils.getCPUCount();
		String cpu = new StringBuilder()
				.append("Active threads").append(":").append("   ")
				.append(Thread.activeCount()).toString();
		return new StringBuilder()
				.append("\n").append("CPU load info").append(":").append("\n")
				.append("Load average").append(": ").append(loadavg)
				.append("CPU count").append(": ").append(coreNumber).append("\n")
				.append(cpu).append("\n").toString();
	}

	/**
	 * Appends CallManager statistics only when exactly one call is active. An empty or null list
	 * appends nothing silently, and more than one call logs a warning and appends nothing.
	 */
	public static void getCallStatsString(IController ctrl, StringBuilder builder) {
		CallManager callModule = CallManager.getInstance();
		IPhoneCtrlEvents iPhoneCtrlEvents = ctrl
				.getPhoneCtrl().getEvents();

		ArrayList<CallData> callList = iPhoneCtrlEvents.getCallListCopy();

		if (callList != null && callList.size() > 0) {
			if (callList.size() == 1) {
				CallData call = callList.get(0);
				if (call != null) {

					try {
						// Catching Throwable keeps any failure inside the statistics call from
						// reaching the caller; the builder is left unchanged.
						builder.append(callModule.getCallStatistics(call
								.getCallId()));

					} catch (Throwable e) {
						Log.e("RemoteDebugUtils",
								"Unable to handle user action: " + e.getMessage());
					}
				} else {
					Log.e("RemoteDebugUtils", "Call data for the call is null.");
				}

			} else {
				Log.w("RemoteDebugUtils", "Other types of calls are not supported.");
			}
		}
	}

	public static void getVqMonString(IController ctrl, StringBuilder builder) {
		CallManager callModule = CallManager.getInstance();
		IPhoneCtrlEvents iPhoneCtrlEvents = ctrl
				.getPhoneCtrl().getEvents();

		ArrayList<CallData> callList = iPhoneCtrlEvents.getCallListCopy();

		if (callList != null && callList.size() > 0) {
			if (callList.size() == 1) {
				CallData call = callList.get(0);
				if (call != null) {
					String stat;
					try {
						stat = callModule.getCallStatistics(call.getCallId());

						// Keeps the text from "Extended Stats" up to just before "Round Trip". If
						// either marker is missing or they are out of order, substring throws, the
						// catch logs it and nothing is appended.
						String vqMonStat = stat.substring(
								stat.indexOf(EXTENDED_STATS),
								stat.indexOf(ROUND_TRIP));
						builder.append(vqMonStat);
					} catch (Throwable e) {
						Log.e("RemoteDebugUtils",
								"Unable to handle user action: " + e.getMessage());
					}
				} else {
					Log.e("RemoteDebugUtils", "Call data for the call is null.");
				}

			} else {
				Log.w("RemoteDebugUtils", "Other types of calls are not supported.");
			}
		}

	}

	/**
	 * Reports system memory, then per-process PSS and dirty memory for every running app process
	 * the ActivityManager lists.
	 */
	public static String getMemoryDetailsInfoString(IController ctrl,
			Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Memory Details Info").append(':').append("\n");

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		builder.append(" memoryInfo.availMem ").append(
				getSizeInString(memoryInfo.availMem)).append("\n");
		builder.append(" memoryInfo.lowMemory ").append(memoryInfo.lowMemory)
				.append("\n");
		builder.append(" memoryInfo.threshold ").append(
				getSizeInString(memoryInfo.threshold)).append("\n");

		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager
				.getRunningAppProcesses();
		// The TreeMap orders the output by ascending pid and keeps one name per pid.
		final Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcessList) {
			pidMap.put(runningAppProcessInfo.pid,
					runningAppProcessInfo.processName);
		}
		Set<Integer> keys = pidMap.keySet();
		Iterator<Integer> iterator = keys.iterator();
		while (iterator.hasNext()) {
			Integer key = iterator.next();
			// Queries one pid per call, so each returned array holds that pid's memory info and
			// the header can use memPid[0].
			int[] memPid = new int[] { key };
			Debug.MemoryInfo[] memoryInfoArray = activityManager
					.getProcessMemoryInfo(memPid);
			for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				builder.append(
						String.format("** MEMINFO in pid %d [%s] **\n", memPid[0],
								pidMap.get(memPid[0])));

				// Debug.MemoryInfo totals are already in kilobytes, so they are printed with "kB"
				// rather than through getSizeInString.
				builder.append(" pidMemoryInfo.getTotalPrivateDirty(): "
						+ pidMemoryInfo.getTotalPrivateDirty() + "kB").append("\n");

				builder.append(" pidMemoryInfo.getTotalPss(): "
						+ pidMemoryInfo.getTotalPss() + "kB").append("\n");

				builder.append(" pidMemoryInfo.getTotalSharedDirty(): "
						+ pidMemoryInfo.getTotalSharedDirty() + "kB").append("\n");

			}
		}

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return type, device local time and duration of the last call
	 */
	public static String getLastCallString(IController ctrl) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Last Call Info").append(':').append("\n");

		ICommLogCtrlEvents commLogEvents = ctrl
				.getLocalCommLogCtrl().getEvents();

		// Treats the item at the highest index as the last call; an empty log prints just the
		// heading.
		int size = commLogEvents.getListSize();
		if (size > 0) {
			CommLogDataObject lastCommLogItem = commLogEvents
					.getCommLogItem(size - 1);
			builder.append("Type").append(": ");
			builder.append(callStatusToString(lastCommLogItem.getCallStatus()));
			builder.append("\n");
			builder.append("Time").append(": ");
			builder.append(convertTimeInMillis(lastCommLogItem.getTime()));
			builder.append("\n");
			builder.append("Duration").append(": ");
			builder.append(lastCommLogItem.getDuration()).append(" seconds");
			builder.append("\n");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return call history table
	 */
	public static String callHistoryString(IController ctrl) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Call history").append(':').append("\n");
		builder.append("--------------------------------------------------------------------------------").append("\n");
		builder.append("Number").append("\t").append("Account").append("\t")
				.append("Type").append("\t\t").append("Dur.(s)").append("\t")
				.append("Time").append("\t\t\t\t").append("Name");
		builder.append("\n");
		builder.append("--------------------------------------------------------------------------------").append("\n");

		ICommLogCtrlEvents commLogEvents = ctrl
				.getLocalCommLogCtrl().getEvents();

		int size = commLogEvents.getListSize();

		// Writes one tab-separated row per comm log item, in list index order, with the duration
		// in seconds.
		for (int i = 0; i < size; i++) {
			CommLogDataObject commLogItem = commLogEvents.getCommLogItem(i);
			builder.append(commLogItem.getNumber()).append("\t")
					.append(commLogItem.getAccount()).append("\t")
					.append(callStatusToString(commLogItem.getCallStatus()))
					.append("\t").append(commLogItem.getDuration()).append("\t")
					.append(convertTimeInMillis(commLogItem.getTime()))
					.append("\t\t").append(commLogItem.getName()).append("\n");

		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return return list of recorded calls
	 */
	public static String listOfRecordedCallsString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("List of recorded calls").append(":").append("\n");

		// Prints only file names; a null array from RecordingUtils produces an empty list under
		// the heading.
		File[] recordingFiles = RecordingUtils.getRecordingFiles();
		if (recordingFiles != null) {
			for (File file : recordingFiles) {
				builder.append(file.getName()).append("\n");
			}
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * 
	 * @return get list of processes running at the time
	 */
	public static String listOfRunningProcessesString() {
		// "top -n 1" runs a single refresh; its output follows the colon directly, with no newline
		// in between.
		return new StringBuilder().append("\n")
				.append("List of running processes").append(":")
				.append(executeShellCommand("top -n 1")).append("\n").toString();
	}

	/**
	 * 
	 * @param bytes
	 * @return size string representation
	 */
	private static String getSizeInString(final long bytes) {
		String result;
		// Uses 1024-based units, rounded to the nearest whole number: 1023 gives "1023B", 1536
		// gives "2KB" and 1572864 gives "2MB". 1048575 falls in the KB branch and prints "1024KB".
		if (bytes < 1024) {
			result = String.valueOf(bytes) + "B";
		} else if (bytes < 1024 * 1024) {
			result = String.valueOf((bytes + 1024 / 2) / 1024) + "KB";
		} else {
			result = String.valueOf((bytes + 1024 * 1024 / 2) / (1024 * 1024))
					+ "MB";
		}
		return result;
	}

	public static String getNetworkUsageString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Network usage").append(':').append("\n");

		// TrafficStats returns a negative value when a counter is unsupported. The mobile counters
		// are clamped to 0 so the subtractions below yield the full total; the totals themselves
		// are not clamped.
		long txBytesMobile = TrafficStats.getMobileTxBytes() > 0 ? TrafficStats
				.getMobileTxBytes() : 0;
		long rxBytesMobile = TrafficStats.getMobileRxBytes() > 0 ? TrafficStats
				.getMobileRxBytes() : 0;
		long txBytesTotal = TrafficStats.getTotalTxBytes();
		long rxBytesTotal = TrafficStats.getTotalRxBytes();
		// Non-mobile traffic is derived as total minus mobile; for example, 10MB total TX and 4MB
		// mobile TX give 6MB network TX.
		builder.append("Mobile data").append("\t")

				.append("TX:").append(getSizeInString(txBytesMobile))
				.append("\t").append("RX:")
				.append(getSizeInString(rxBytesMobile)).append("\n")

				.append("Network data").append("\t")

				.append("TX:")
				.append(getSizeInString(txBytesTotal - txBytesMobile))
				.append("\t").append("RX:")
				.append(getSizeInString(rxBytesTotal - rxBytesMobile))
				.append("\n")

				.append("Total data").append("\t")

				.append("TX:").append(getSizeInString(txBytesTotal))
				.append("\t").append("RX:")
				.append(getSizeInString(rxBytesTotal)).append("\n")
				.append("\n");
		return builder.toString();
	}

	/**
	 * Sends the content of a copy of the file in chunks of at most
	 * MAX_MESSAGE_SIZE characters
	 * 
	 * @throws RemoteDebugException
	 */
	public static void readFile(IController ctrl, IRemoteDebugCtrlActions helper,
			String logPath) throws RemoteDebugException {
		// Copies the file first, then reads the copy line by line and sends it through
		// sendResponse in pieces of up to MAX_MESSAGE_SIZE counted characters. The copy is deleted
		// at the end whether or not sending succeeded.
		File originalFile = null;
		BufferedReader br = null;
		try {

			originalFile = prepareCachedFile(logPath);
			br = new BufferedReader(new FileReader(originalFile));

			StringBuilder sb = new StringBuilder();
			sb.ensureCapacity(MAX_MESSAGE_SIZE);
			int sbSize = 0;
			String nLine = System.getProperty("line.separator");
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// sbSize counts each line plus one for its separator. While a line does not fit,
				// the first MAX_MESSAGE_SIZE - sbSize - 1 characters are sent and the rest carries
				// over. For example, with sbSize 0, a 4500-character line sends 1999, then 1999,
				// and 502 remain buffered with sbSize 503.
				while (sCurrentLine.length() + sbSize + 1 > MAX_MESSAGE_SIZE) {
					int index = MAX_MESSAGE_SIZE - sbSize - 1;
					sb.append(sCurrentLine.substring(0, index));
					String stringBeforeSend = sb.toString();
					helper.sendResponse(stringBeforeSend);
					sb = new StringBuilder();
					sb.ensureCapacity(MAX_MESSAGE_SIZE);
					String newLine = sCurrentLine.substring(index,
							sCurrentLine.length());
					sbSize = 0;
					sCurrentLine = newLine;
				}
				// A line that exactly fills the space is sent without its separator; the separator
				// starts the next buffer, so sbSize restarts at 1.
				if (sCurrentLine.length() + sbSize + 1 == MAX_MESSAGE_SIZE) {
					sb.append(sCurrentLine);
					String stringBeforeSend = sb.toString();
					helper.sendResponse(stringBeforeSend);
					sb = new StringBuilder();
					sb.ensureCapacity(MAX_MESSAGE_SIZE);
					sbSize = 1;
					sb.append(nLine);
				} else {
					sbSize += sCurrentLine.length() + 1;
					sb.append(sCurrentLine);
					sb.append(nLine);
				}
			}
			// Flushes whatever is left after the last line, so the final chunk may be short; an
			// empty file sends nothing.
			if (sb.length() > 0) {
				String stringBeforeSend = sb.toString();
				helper.sendResponse(stringBeforeSend);
			}
		} catch (Exception e) {
			// Any failure, including from sendResponse, is logged and rethrown wrapped in
			// RemoteDebugException.
			Log.w("RemoteDebugUtils", "", e);
			throw new RemoteDebugException(e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				// Only the ".hda" copy is deleted; the file at logPath is left in place.
				if (originalFile != null) {
					originalFile.delete();
				}
			} catch (IOException e) {
				Log.w("RemoteDebugUtils", "", e);
				throw new RemoteDebugException(e);
			}
		}
	}

	/**
	 * Returns a copy of path with ".hda" appended, deleting any earlier copy first. Reading the
	 * copy keeps readFile on a fixed snapshot while the original may still be written.
	 */
	private static File prepareCachedFile(String path) throws IOException {
		File originalFile = new File(path);
		File newFile = new File(path + ".hda");
		if (newFile.exists()) {
			newFile.delete();
		}
		FileChannel src = null, dst = null;
		try {
			src = new FileInputStream(originalFile).getChannel();
			dst = new FileOutputStream(newFile).getChannel();
			// Copies src.size() bytes, the length at this moment; bytes written to the original
			// afterwards are not included.
			dst.transferFrom(src, 0, src.size());
		} finally {
			if (src != null) {
				src.close();
			}
			if (dst != null) {
				dst.close();
			}
		}
		return newFile;
	}

	/**
	 * List of features
	 * 
	 */
	private enum Features {

		/**
		 * Display names printed by getFeatureListString; the constant order here does not affect
		 * the output order, which follows the checks in that method.
		 */
		PROVISIONING("Provisioning"), VIDEO_CALLING("Video Calling"), INSTANT_MESSAGING(
				"Instant Messaging"), PRESENCE("Presence"), XMPP("XMPP"), SMS(
				"SMS"), DIRECTORY("Directory"), SOCIAL_MEDIA_SHARE(
				"Social Media Share"), CALL_RECORDING("Call Recording"), CALL_FORWARDING(
				"Call Forwarding"), CALL_TRANSFER("Call Transfer"), VOICE_MAIL(
				"Voice Mail"), ANONYMOUS_CALLING("Anonymous Calling"), BROADWORKS(
				"Broadworks"), VQM("VQM"), TSCF("TSCF (tunneling)"), REMOTE_DEBUG(
				"Remote Debug");

		/**
		 * Label returned by getName and used in place of the enum constant's name().
		 */
		private final String name;

		private Features(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

}
