package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the program's start, the provisioning link opens the login dialog, its fields and buttons
 * shown with their words; a wrong password shows the provisioning server's error there, the right
 * one ends at the licence server's refusal of the document's key, which the dialog shows (both
 * servers are the stand-ins of stubs/ on 127.0.0.1). More shows no Log out while provisioning is
 * off; with it on and alice's document applied, which shows Log out, a tap logs out: the accounts unregistered, the login dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningLoginDialogTest {
	private final List<Process> mServers = new ArrayList<Process>();

	@After
	public void stopServers() {
		for (Process server : mServers)
			server.destroy();
	}

	@Test
	public void loginDialogShowsWrongPasswordThenLicenceRefusal() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		ISettingsUiCtrlActions settings = main.getUIController().getSettingsUICBase().getUICtrlEvents();
		SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
		transaction.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + start("-cp", "target/classes", "stubserver.license.LicenseServer", "0") + "/");
		transaction.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + start("-cp", "target/classes", "stubserver.provisioning.ProvisioningServer", "stubs/provisioningserver", "0") + "/");
		transaction.commitUpdates();

		// A provisioning link opened on the device reaches the running main activity.
		main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.UrlSchemeToIntercept) + "://login")));
		ShadowLooper.idleMainLooper();

		// The login's fields and buttons, each with its word.
		Dialog login = ShadowDialog.getLatestDialog();
		for (int control : new int[] { R.id.provisioning_login_username_tv, R.id.provisioning_login_password_tv, R.id.provisioning_login_remember_me,
				R.id.provisioning_login_login_btn, R.id.provisioning_login_skip_btn, R.id.btnCreateNewAccount_provisioningLogin })
			UserView.assertShownWithWordOrArt(main.getResources().getResourceEntryName(control), login.findViewById(control));
		for (int field : new int[] { R.id.provisioning_login_url, R.id.provisioning_login_username, R.id.provisioning_login_password })
			UserView.assertShown(main.getResources().getResourceEntryName(field), login.findViewById(field));

		logIn("alice", "not-her-password");
		assertEquals("Invalid user name or password.", shownError());

		logIn("alice", "alice-prov-pass");
		ILicenseUiCtrlActions license = (ILicenseUiCtrlActions) main.getUIController().getLicenseUICBase().getUICtrlEvents();
		assertEquals(license.getLicenseVerificationErrorMessage(ELicenseVerificationError.eResponseLicenseNotFountException), shownError());
		IAccountsUiCtrlActions accounts = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		assertEquals(0, accounts.getAccountsSize());

		// provisioning off, as the brand ships: More shows no Log out
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
		ShadowLooper.idleMainLooper();
		assertFalse(main.findViewById(R.id.tvLogoutButton_MainMoreScreen).isShown());
		// provisioning on, alice logged in behind the licence check with an account registered: her document's
		// Preferences view (no "hide" of its own) shows Log out, and a tap on it logs out
		settings.set(ESetting.FeatureProvisioning, true);
		ProvisioningCtrl provisioning = aliceProvisionedBehindTheLicenceCheck(settings.getStr(ESetting.ProvisioningServerUrl));
		String bob = IncomingCallScreenTest.registeredSipAccount(main, accounts, "bob", false);
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
		ShadowLooper.idleMainLooper();
		UserView.assertShownWithWordOrArt("Log out", main.findViewById(R.id.tvLogoutButton_MainMoreScreen));
		UserView.tap(main.findViewById(R.id.tvLogoutButton_MainMoreScreen));
		assertEquals(EProvisioningLoginState.LoggedOut, provisioning.getLoginState());
		IncomingCallScreenTest.waitFor("bob unregistered", () -> !accounts.getAccount(bob).isRegistered());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProvisDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/** Types the credentials into the login dialog on screen and presses its login button. */
	private static void logIn(String userName, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no login dialog shown", dialog instanceof ProvisDialog && dialog.isShowing());
		((EditText) dialog.findViewById(R.id.provisioning_login_username)).setText(userName);
		((EditText) dialog.findViewById(R.id.provisioning_login_password)).setText(password);
		UserView.tap(dialog.findViewById(R.id.provisioning_login_login_btn));
	}

	/** Waits for the login dialog to come back and returns the error it shows. */
	private static String shownError() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof ProvisDialog && dialog.isShowing()) {
				TextView error = (TextView) dialog.findViewById(R.id.provisioning_loginError);
				if (error.isShown() && error.getText().length() > 0)
					return error.getText().toString();
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Starts a stand-in server (stubserver.*) on a free port of 127.0.0.1 and returns the port. */
	public int start(String... args) throws Exception {
		return port(output(args));
	}

	/** Starts a stand-in server (stubserver.*) as a process (java with args) and returns its output. */
	public BufferedReader output(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String arg : args)
			command.add(arg);
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		mServers.add(server);
		return new BufferedReader(new InputStreamReader(server.getInputStream()));
	}

	/** The port of the "listening PORT" line that a stand-in prints first. */
	public static int port(BufferedReader server) throws IOException {
		return Integer.parseInt(server.readLine().substring("listening ".length()).trim());
	}

	/**
	 * Alice logs in to the provisioning server at url; once the licence server has refused her
	 * document's key, what ProvisioningCtrl.onRequestedLicenseVerified1 runs once a key passes is run
	 * behind the check (the licence itself stays refused).
	 */
	public static ProvisioningCtrl aliceProvisionedBehindTheLicenceCheck(String url) throws Exception {
		ProvisioningCtrl provisioning = (ProvisioningCtrl) BriaVoipService.Instance().GetController().getProvisioningCtrl();
		provisioning.logIn("alice", "alice-prov-pass", url, true);
		ProvisioningCtrl.ProvRequest request = null;
		for (int i = 0; i < 600 && (request == null || !request.licenseVerificationError); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			request = ReflectionHelpers.getField(provisioning, "mCurrentProvRequest");
		}
		assertTrue("the licence server's refusal did not come", request.licenseVerificationError);
		ReflectionHelpers.callInstanceMethod(provisioning, "applyProvisioningData", ClassParameter.from(ProvisioningCtrl.ProvRequest.class, request));
		ShadowLooper.idleMainLooper();
		return provisioning;
	}
}
