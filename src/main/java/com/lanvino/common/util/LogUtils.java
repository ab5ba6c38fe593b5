/*
 * Reads Android system and secure settings, local network interfaces, heap and native memory
 * figures, and account fields, then formats them into multi-line diagnostic log entries. The small
 * getters each read one settings key through one ContentResolver that is fetched when the class
 * initializes. The log methods build a StringBuilder line by line from these getters and Utils
 * helpers. They emit the finished block as a single Log.d entry, or through Log.printlnSimplified
 * for the app settings summary. The log methods are static synchronized, so they share the class
 * lock and never build their blocks at the same time; logAllAccounts passes each enabled account
 * to the SIP or XMPP formatter by its type.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class LogUtils {

	/**
	 * Fetched once in the static initializer and shared by every getter, so Utils must already
	 * hold a context the first time this class is touched; if getContext returns null then, class
	 * initialization fails.
	 */
	static ContentResolver contentResolver = Utils.getContext().getContentResolver();

	/**
	 * Raw integer from the system table; 0 when the key is absent, so an unset key and a stored 0
	 * read the same.
	 */
	public static int dimScreen() {
		return Settings.System.getInt(contentResolver, "dim_screen", 0);
	}

	/**
	 * Walks every interface and each of its addresses in the order the platform reports them, and
	 * returns the first address that is not loopback. It returns null when there are no
	 * interfaces, when only loopback addresses exist, or when enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			// The en != null test lets the loop run zero times when the platform reports no
			// interfaces, so the method falls through to null instead of dereferencing it.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			// The exception is logged and swallowed, so callers only ever see null on failure and
			// never an exception.
			Log.e("LogUtils", ex.toString());
		}
		return null;
	}

	public static boolean isADBEnabled() {
		// Any nonzero stored value counts as enabled; a missing key reads as 0 and gives false.
		return Settings.Secure.getInt(contentResolver, "adb_enabled", 0) != 0;
	}

	public static boolean isAirplaneModeOn() {
		return Settings.System.getInt(contentResolver, "airplane_mode_on", 0) != 0;
	}

	public static boolean isBluetoothOn() {
		return Settings.Secure.getInt(contentResolver, "bluetooth_on", 0) != 0;
	}

	public static boolean isDeviceProvisioned() {
		return Settings.Secure.getInt(contentResolver, "device_provisioned", 0) != 0;
	}

	/**
	 * Returns the raw string stored under the key, or null when it is unset; the log methods print
	 * it as-is, so "null" can appear in their output.
	 */
	public static String isStaticIPAddressOn() {
		return Settings.System.getString(contentResolver, "wifi_static_ip");
	}

	public static boolean isWiFiOn() {
		return Settings.Secure.getInt(contentResolver, "wifi_on", 0) != 0;
	}

	public static boolean isWiFiWatchDogOn() {
		return Settings.Secure.getInt(contentResolver, "wifi_watchdog_on", 0) != 0;
	}

	/**
	 * Only enabled accounts are logged, and types other than Sip and Xmpp are skipped without
	 * output. The nested calls to the synchronized formatters re-enter the class lock this method
	 * already holds, which Java allows.
	 */
	synchronized public static void logAllAccounts(List<Account> accounts) {
		for (Account account : accounts) {
			if (account.isEnabled()) {
				if (account.getType() == EAccountType.Sip) {
					logSipAccountInfo(account);
				} else if (account.getType() == EAccountType.Xmpp) {
					logXmppAccountInfo(account);
				}
			}
		}
	}

	/**
	 * Collects application, ring, device, Wi-Fi and storage facts into one block and prints it
	 * through the simplified client log rather than Log.d, with level 4 and an empty tag.
	 */
	synchronized public static void logAppSettingsToSimplifiedClientLog() {

		StringBuilder aSB = new StringBuilder(100);
		aSB.append("--- Misc Info ---").append("\n");
		aSB.append("[Info] ").append("\n");
		aSB.append("[Info] Application " + Utils.getApplicationName() + " " + Utils.getVersion() + " " + Utils.getRevision()).append("\n");
		aSB.append("[Info] Dim Screen: " + dimScreen()).append("\n");
		aSB.append("[Info] Ring mode: " + ringMode() + ", Vibrate: " + vibrate() + ", Ringtone: " + ringtone()).append("\n");
		aSB.append("[Info] Device model     : " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
		aSB.append("[Info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")").append("\n");
		aSB.append("[Info] Device ID        : " + Utils.getDeviceId()).append("\n");
		// Division binds tighter than string concatenation, so the kHz value is divided as an
		// integer before it is appended and the remainder is dropped: 1512000 kHz prints as 1512
		// MHz, and 1500999 as 1500.
		aSB.append("[Info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")").append("\n");
		aSB.append("[Info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
		aSB.append("[Info] WiFi is on: " + isWiFiOn()).append("\n");
		aSB.append("[Info] WiFi Wakelock Time Out : " + wifiWakelockTimeOut()).append("\n");
		// The "(0-2)" suffix is a literal hint printed after the raw setting value; nothing checks
		// that the value falls in that range.
		aSB.append("[Info] WiFi Sleep Policy     : " + wifiSleepPolicy() + " (0-2)").append("\n");
		aSB.append("[Info] ADB Enabled        : " + isADBEnabled()).append("\n");
		// Printed in whole seconds, because screenOffTimeout already divides the stored
		// milliseconds by 1000.
		aSB.append("[Info] ScreenOff Timeout    : " + screenOffTimeout()).append("\n");
		aSB.append("[Info] Bluetooth On       : " + isBluetoothOn()).append("\n");
		aSB.append("[Info] Data storage total: " + Utils.getFormattedNum(Utils.getDataStorageTotal()) + " bytes").append("\n");
		aSB.append("[Info] Data storage free:  " + Utils.getFormattedNum(Utils.getDataStorageFree()) + " bytes").append("\n");
		Log.printlnSimplified(4, "", aSB.toString());
	}

	/**
	 * Same settings lines as logNetworkInfo, minus the connection and cell type, so it can run
	 * when no connectivity controller is at hand.
	 */
	synchronized public static void logBaseNetworkInfo() {
		StringBuilder aSB = new StringBuilder(768);
		aSB.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n");
		aSB.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n");
		aSB.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n");
		aSB.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n");
		aSB.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n");
		// Calls the interface walk again on every log, so the line shows the current address or
		// null.
		aSB.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n");
		aSB.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n");
		aSB.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n");
		aSB.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n");
		aSB.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n");
		aSB.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n");
		aSB.append("[Volume] volumeNotification : " + volumeNotification()).append("\n");
		// The last line gets no trailing newline, so the entry does not end in a blank line; the
		// other builders in this class end the same way.
		aSB.append("[Volume] voiceCallVolume    : " + voiceCallVolume());

		Log.d("LogUtils", aSB.toString());
	}

	synchronized public static void logGeneralInfo() {
		StringBuilder aSB = new StringBuilder(768);
		aSB.append("[General info] Brand            : " + Utils.getBrandName()).append("\n");
		aSB.append("[General info] Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")").append("\n");
		aSB.append("[General info] Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")").append("\n");
		aSB.append("[General info] Version          : " + Utils.getFullVersion()).append("\n");
		aSB.append("[General info] Build job        : " + Utils.getBuildJobName()).append("\n");
		aSB.append("[General info] Build date       : " + Utils.getBuildDate()).append("\n");
		aSB.append("[General info] Build type       : " + Utils.getBuildType()).append("\n");
		aSB.append("[General info] Build SDK        : " + Utils.getBuildPlatform()).append("\n");
		aSB.append("[General info] Device model     : " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
		aSB.append("[General info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")").append("\n");
		aSB.append("[General info] Device ID        : " + Utils.getDeviceId()).append("\n");
		aSB.append("[General info] Manufacture      : " + Utils.getDevice().getManufacturer()).append("\n");
		aSB.append("[General info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")").append("\n");
		aSB.append("[General info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
		aSB.append("[General info] Resol. supported : " + Utils.isDisplayResolutionSupported());
		Log.d("LogUtils", aSB.toString());
	}

	/**
	 * Each Runtime call reads the heap at a slightly different moment, so total, used and free
	 * need not add up exactly.
	 */
	synchronized public static void logMemoryInfo() {
		StringBuilder aSB = new StringBuilder(512);
		aSB.append("[Memory Info] Java RT heap size:  " + Utils.getFormattedNum(Runtime.getRuntime().totalMemory()) + " bytes");
		aSB.append("\n");
		// Used heap is derived as total minus free: a 64,000,000 byte heap with 20,000,000 free
		// prints 44,000,000 bytes.
		aSB.append("[Memory Info] Java RT used heap:  " + Utils.getFormattedNum(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " bytes");
		aSB.append("\n");
		aSB.append("[Memory Info] Java RT free heap:  " + Utils.getFormattedNum(Runtime.getRuntime().freeMemory()) + " bytes");
		aSB.append("\n");
		aSB.append("[Memory Info] Java RT max heap:   " + Utils.getFormattedNum(Runtime.getRuntime().maxMemory()) + " bytes");
		aSB.append("\n");
		aSB.append("[Memory Info] Active threads:   " + Thread.activeCount());

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager s_activityManager;
		// The ActivityManager is looked up on each call rather than cached; getMemoryInfo then
		// fills mi in place before its fields are read.
		s_activityManager = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		s_activityManager.getMemoryInfo(mi);
		aSB.append("\n");
		aSB.append("[Memory Info] MemoryInfo.availMem:   " + mi.availMem);
		aSB.append("\n");
		aSB.append("[Memory Info] MemoryInfo.lowMemory:   " + mi.lowMemory);
		aSB.append("\n");
		aSB.append("[Memory Info] MemoryInfo.threshold:   " + mi.threshold);
		// getLargeMemoryClass first appeared in Honeycomb, so this line is added only when
		// Utils.isCompatible accepts that version code; memoryClass below is always printed.
		if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
			aSB.append("\n");
			aSB.append("[Memory Info] ActivityManager.getLargeMemoryClass() :   " + s_activityManager.getLargeMemoryClass());
		}
		aSB.append("\n");
		aSB.append("[Memory Info] ActivityManager.getMemoryClass() :   " + s_activityManager.getMemoryClass());
		aSB.append("\n");
		aSB.append("[Memory Info] ActivityManager.getNativeHeapAllocatedSize() :   " + Debug.getNativeHeapAllocatedSize());
		aSB.append("\n");
		aSB.append("[Memory Info] ActivityManager.getNativeHeapFreeSize() :   " + Debug.getNativeHeapFreeSize());
		aSB.append("\n");
		aSB.append("[Memory Info] android.os.Debug.getNativeHeapSize() :   " + Debug.getNativeHeapSize());

		Log.d("LogUtils", aSB.toString());
	}

	/**
	 * conn is dereferenced right away for connection and cell type, so callers must pass a
	 * non-null controller; the remaining lines match logBaseNetworkInfo.
	 */
	synchronized public static void logNetworkInfo(IConnectivityController conn) {
		StringBuilder aSB = new StringBuilder(768);
		aSB.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n");
		aSB.append("[Network Connectivity] getConnectionType   : " + conn.getConnectionType()).append("\n");
		aSB.append("[Network Connectivity] getCellModeType     : " + conn.getCellModeType()).append("\n");
		aSB.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n");
		aSB.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n");
		aSB.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n");
		aSB.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n");
		aSB.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n");
		aSB.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n");
		aSB.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n");
		aSB.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n");
		aSB.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n");
		aSB.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n");
		aSB.append("[Volume] volumeNotification : " + volumeNotification()).append("\n");
		aSB.append("[Volume] voiceCallVolume    : " + voiceCallVolume());

		Log.d("LogUtils", aSB.toString());
	}

	/**
	 * Every label line is built first and then joined with newlines into one block. The leading
	 * newline puts the first account line on a line of its own after the log prefix, and the ***
	 * marks where each account starts in a long log.
	 */
	synchronized public static void logSipAccountInfo(Account account) {
		String nickname = "[Login Settings] *** Account nickname     : " + account.getNickname();
		String accountName = "[Login Settings] Account name             : " + account.getAccountName();
		String displayName = "[Login Settings] Display name             : " + account.getDisplayName();
		String userName = "[Login Settings] User name                : " + account.getUserName();
		String domain = "[Login Settings] Sip Domain               : " + account.getDomain();
		String proxy = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
		String authName = "[Login Settings] Authorization name       : " + account.getAuthorizationName();
		String vmailNumber = "[Login Settings] Voice Mail               : " + account.getVoiceMailNumber();
		String sipRegInterval = "[Login Settings] SIP Registration interval: " + account.getSipRegistrationInterval();
		String sipTransport = "[Login Settings] SIP Transport            : " + account.getSipTransportType();
		String keepAliveWifi = "[Login Settings] SIP Keep alive           : " + account.getKeepAliveWifi();
		String globalIp = "[Login Settings] Global IP                : " + account.getGlobalIp();
		String keepAlive3G = "[Login Settings] SIP Keep Alive 3G        : " + account.getKeepAlive3G();
		String globalIp3G = "[Login Settings] Global IP 3G             : " + account.getGlobalIp3G();
		String isIMPresence = "[Login Settings] Presence                 : " + account.getIsIMPresence();
		String isPresenceAgent = "[Login Settings] Presence Agent           : " + account.getIsPresenceAgent();

		StringBuilder aSB = new StringBuilder(1024);
		aSB.append("\n");
		aSB.append(nickname);
		aSB.append("\n");
		// The account type line is a fixed literal rather than read from the account, so it reads
		// SIP whatever getType returns when this method is called directly.
		aSB.append("[Login Settings] Account type             : SIP");
		aSB.append("\n");
		aSB.append(accountName);
		aSB.append("\n");
		aSB.append(displayName);
		aSB.append("\n");
		aSB.append(userName);
		aSB.append("\n");
		aSB.append(domain);
		aSB.append("\n");
		aSB.append(proxy);
		aSB.append("\n");
		aSB.append(authName);
		aSB.append("\n");
		aSB.append(vmailNumber);
		aSB.append("\n");
		aSB.append(sipRegInterval);
		aSB.append("\n");
		aSB.append(sipTransport);
		aSB.append("\n");
		aSB.append(keepAliveWifi);
		aSB.append("\n");
		aSB.append(globalIp);
		aSB.append("\n");
		aSB.append(keepAlive3G);
		aSB.append("\n");
		aSB.append(globalIp3G);
		aSB.append("\n");
		aSB.append(isIMPresence);
		aSB.append("\n");
		aSB.append(isPresenceAgent);

		Log.d("LogUtils", aSB.toString());
	}

	/**
	 * Prints the enabled flag, which is always true when reached through logAllAccounts; direct
	 * callers can see false here.
	 */
	synchronized public static void logXmppAccountInfo(Account account) {
		String accountName = "[Login Settings] *** Account name         : " + account.getAccountName();
		String enabled = "[Login Settings] Enabled                  : " + account.isEnabled();
		String userName = "[Login Settings] User name                : " + account.getUserName();
		String domain = "[Login Settings] Xmpp Domain              : " + account.getDomain();
		String proxy = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
		String xmppKeepAlive = "[Login Settings] XMPP Keep alive          : " + account.getXmppKeepalive();
		String xmppPriority = "[Login Settings] XMPP Priority            : " + account.getXmppPriority();
		String xmppResource = "[Login Settings] XMPP Resource            : " + account.getXmppResource();

		// The capacity of 512 only sizes the first buffer; the builder grows if the account values
		// are longer.
		StringBuilder aSB = new StringBuilder(512);
		aSB.append("\n");
		aSB.append(accountName);
		aSB.append("\n");
		aSB.append("[Login Settings] Account type             : XMPP");
		aSB.append("\n");
		aSB.append(enabled);
		aSB.append("\n");
		aSB.append(userName);
		aSB.append("\n");
		aSB.append(domain);
		aSB.append("\n");
		aSB.append(proxy);
		aSB.append("\n");
		aSB.append(xmppKeepAlive);
		aSB.append("\n");
		aSB.append(xmppPriority);
		aSB.append("\n");
		aSB.append(xmppResource);

		Log.d("LogUtils", aSB.toString());
	}

	/**
	 * Raw stored string, or null when the key is unset; it is not converted to a number.
	 */
	public static String ringMode() {
		return Settings.System.getString(contentResolver, "mode_ringer");
	}

	/**
	 * Returns the stored ringtone string unchanged, or null if the key is unset.
	 */
	public static String ringtone() {
		return Settings.System.getString(contentResolver, "ringtone");
	}

	public static int screenOffTimeout() {
		// The stored milliseconds are divided by 1000 with integer truncation: 30000 becomes 30,
		// 1500 becomes 1, and an unset key gives 0.
		return Settings.System.getInt(contentResolver, "screen_off_timeout", 0) / 1000;
	}

	public static int vibrate() {
		// Raw integer; 0 both when the key holds 0 and when it is unset.
		return Settings.System.getInt(contentResolver, "vibrate_on", 0);
	}

	public static int voiceCallVolume() {
		// Raw stored level with no scaling; the 0 default hides whether the key exists.
		return Settings.System.getInt(contentResolver, "volume_voice", 0);
	}

	public static int volumeNotification() {
		return Settings.System.getInt(contentResolver, "volume_notification", 0);
	}

	public static int wifiSleepPolicy() {
		// Raw value printed with the "(0-2)" hint by the log methods; a missing key reads as 0.
		return Settings.System.getInt(contentResolver, "wifi_sleep_policy", 0);
	}

	public static int wifiWakelockTimeOut() {
		// Read in milliseconds and printed without conversion, unlike screenOffTimeout; 0 when the
		// key is unset.
		return Settings.System.getInt(contentResolver, "wifi_mobile_data_transition_wakelock_timeout_ms", 0);
	}
}
