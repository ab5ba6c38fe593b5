package com.lanvino.common.controller.provisioning;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerStartTest;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Provisioning against the provisioning server stand-in (stubs/provisioningserver), which holds
 * the document of user alice. The license server stand-in refuses every key.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningLoginTest {
	private final List<Process> mServers = new ArrayList<Process>();
	private final List<ProvisioningError> mErrors = new ArrayList<ProvisioningError>();
	private Controller mController;
	private IProvisioningCtrlActions mProvisioning;
	private String mServerUrl;

	@Before
	public void startProgram() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		mController = ControllerStartTest.startController(app);
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		settings.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + start("-cp", "target/classes", "stubserver.license.LicenseServer", "0") + "/");
		mServerUrl = "http://127.0.0.1:" + start("-cp", "target/classes", "stubserver.provisioning.ProvisioningServer", "stubs/provisioningserver", "0") + "/";
		mProvisioning = mController.getProvisioningCtrl().getEvents();
		// What the settings and provisioning UI controllers do when the UI starts: the GUI keys
		// to the settings, the provisioning names of those keys to provisioning.
		IGuiKeyMap guiKeys = new GuiKeyMap(app);
		settings.initializeGuiKeys(guiKeys);
		mProvisioning.initializeGuiKeyMap(new ProvisioningUiCcsMap(guiKeys).getMap());
		mController.getProvisioningCtrl().getObservable().attachObserver(new IProvisioningCtrlObserver() {
			@Override
			public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
			}

			@Override
			public void onProvisioningError(ProvisioningError error) {
				mErrors.add(error);
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
			}
		});
	}

	@After
	public void stopServers() {
		for (Process server : mServers)
			server.destroy();
	}

	@Test
	public void wrongPasswordGivesTheServersLoginError() throws Exception {
		mProvisioning.logIn("alice", "not-her-password", mServerUrl, false);
		waitFor(1);

		assertEquals(EProvisioningError.ProvLoginError, mErrors.get(0).getError());
		assertEquals("Invalid user name or password.", mErrors.get(0).getErrorMsg());
		assertEquals(EProvisioningLoginState.LoggedOut, mProvisioning.getLoginState());
	}

	/**
	 * The login itself ends at the license check of the document's key, which the license server
	 * refuses; a reload with the key unchanged then applies the document: its account and settings.
	 */
	@Test
	public void rightPasswordFillsAccountsAndSettings() throws Exception {
		mProvisioning.logIn("alice", "alice-prov-pass", mServerUrl, true);
		waitFor(1);
		assertEquals(EProvisioningError.LicenseVerificationError, mErrors.get(0).getError());

		mProvisioning.forceReload();
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		Account alice = null;
		for (int i = 0; i < 200 && alice == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			alice = storedAccount(settings, "alice");
		}
		assertTrue("no provisioned account", alice != null);
		assertEquals("sip.provisioned.test", alice.getDomain());
		assertEquals("stun.provisioned.test", settings.getStr(ESetting.StunSrv));
	}

	/** The account of the user among those stored in the Account0.. settings, or null. */
	private static Account storedAccount(ISettingsCtrlActions settings, String userName) {
		for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); i++) {
			Map<EAccSetting, SimpleSettingValue> stored = settings.getMap(ESetting.valueOf("Account" + i), EAccSetting.class, SimpleSettingValue.class);
			if (stored != null && userName.equals(new Account(stored).getUserName()))
				return new Account(stored);
		}
		return null;
	}

	private void waitFor(int errors) throws InterruptedException {
		for (int i = 0; i < 200 && mErrors.size() < errors; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("no provisioning error reported", mErrors.size() >= errors);
	}

	/** Starts a stand-in server of stubs/ on a free port of 127.0.0.1 and returns the port. */
	private int start(String... sourceAndArgs) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String arg : sourceAndArgs)
			command.add(arg);
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		mServers.add(server);
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return Integer.parseInt(line.substring("listening ".length()).trim());
	}
}
