package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.ProvisioningLoginDialogTest;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * From the program's start with the Genband feature on and alice registered behind the licence
 * check, her account's SOPI and WAM servers being the stand-in (stubserver.sopi): a number dialled
 * on the dial pad over mobile data follows her mobile data calling mode (2 the mobile network, 100
 * an IMRN from the WAM server dialled over it, 101 click-to-call), and on Wi-Fi is a VoIP call.
 */
@RunWith(RobolectricTestRunner.class)
public class GenbandCallingModesTest {

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	private final ProvisioningLoginDialogTest mServers = new ProvisioningLoginDialogTest();
	private final List<String> mPrinted = new Vector<String>();
	private String mSopi;
	private MainActivity mMain;
	private IAccountsUiCtrlActions mAccounts;

	@Before
	public void startServer() throws Exception {
		File dir = mDir.getRoot();
		Files.write(new File(dir, "users.properties").toPath(), "alice@example.org=secret-alice\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "imrns.txt").toPath(), "5559001\n5559002\n".getBytes(StandardCharsets.UTF_8));
		BufferedReader out = mServers.output("-cp", "target/classes", "stubserver.sopi.SopiServer", dir.getPath(), "0");
		mSopi = "http://127.0.0.1:" + ProvisioningLoginDialogTest.port(out);
		new Thread(() -> out.lines().forEach(mPrinted::add)).start();
	}

	@After
	public void stopServer() {
		mServers.stopServers();
	}

	/**
	 * The app started on Wi-Fi with the Genband feature stored before, alice registered, and her
	 * account given the stand-in's servers and her mobile number; then the dial pad.
	 */
	private void onDialPad() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		SettingsPersister.writeRaw(ESetting.FeatureGenband, new String[] { "true" });
		SettingsPersister.flush();
		mMain = IncomingCallScreenTest.startOnWifi();
		switchNetwork(ConnectivityManager.TYPE_WIFI);
		mAccounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		IncomingCallScreenTest.registeredSipAccount(mMain, mAccounts, "alice", false);
		Account alice = mAccounts.getPrimaryAccount();
		alice.set(EAccSetting.GenbandAccSopiServer, mSopi + "/sopi/");
		alice.set(EAccSetting.GenbandAccWamUrl, mSopi);
		alice.set(EAccSetting.GenbandMobileDn, "5550100");
		mAccounts.changeAccount(alice, false);
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
	}

	/** Alice's mobile data calling mode and password, as her account editor saves them. */
	private void mode(int mode, String password) {
		Account alice = mAccounts.getPrimaryAccount();
		alice.set(EAccSetting.GenbandMobileDataCallingMode, mode);
		alice.set(EAccSetting.Password, password);
		mAccounts.changeAccount(alice, false);
		ShadowLooper.idleMainLooper();
	}

	/** The phone leaves its network for that one, as Android tells the app: no connectivity, then the new network. */
	public static void switchNetwork(int type) {
		Application app = RuntimeEnvironment.getApplication();
		for (NetworkInfo net : new NetworkInfo[] { null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED) }) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net)
					.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, net == null));
			ShadowLooper.idleMainLooper();
		}
	}

	private void dial(String number) {
		View pad = mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		for (char digit : number.toCharArray())
			pad.findViewById(mMain.getResources().getIdentifier("button" + digit, "id", mMain.getPackageName())).performClick();
		pad.findViewById(R.id.phone_dial).performClick();
	}

	/** What the next call handed to the device's dialer dials (other activities the app starts are passed over). */
	private static String dialled() throws Exception {
		Intent[] next = new Intent[1];
		IncomingCallScreenTest.waitFor("the dialer", () -> next[0] != null && Intent.ACTION_CALL.equals(next[0].getAction())
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && Intent.ACTION_CALL.equals(next[0].getAction()));
		return next[0].getDataString();
	}

	@Test
	public void callsFromTheDialPadFollowTheMobileDataCallingMode() throws Exception {
		onDialPad();
		// on Wi-Fi a VoIP call, whatever the mode
		mode(2, "secret-alice");
		dial("5551234");
		IPhoneUIEvents phone = mMain.getUIController().getPhoneUICBase().getUICtrlEvents();
		IncomingCallScreenTest.waitFor("VoIP call", () -> phone.getCallCount() == 1);
		phone.hangupAll();
		IncomingCallScreenTest.waitFor("ended", () -> phone.getCallCount() == 0);

		switchNetwork(ConnectivityManager.TYPE_MOBILE);
		// 2: the number itself over the mobile network
		dial("5551234");
		assertEquals("tel:5551234", dialled());
		// 100: the IMRN the WAM server gives for each destination
		mode(100, "secret-alice");
		dial("5551234");
		assertEquals("tel:5559001", dialled());
		dial("5556789");
		assertEquals("tel:5559002", dialled());
		// 101: click-to-call left with the SOPI server from the mobile number
		mode(101, "secret-alice");
		dial("5551234");
		IncomingCallScreenTest.waitFor("click to call", () -> mPrinted.contains("click to call alice@example.org 5550100>5551234"));
		// the WAM server's refusal is shown
		mode(100, "not-her-password");
		dial("5551234");
		String refusal = mMain.getString(R.string.tUsernameOrPasswordIsIncorrect);
		IncomingCallScreenTest.waitFor("the refusal shown", () -> ShadowToast.getLatestToast() != null && refusal.equals(PreferencesActTest.toastText()));
	}
}
