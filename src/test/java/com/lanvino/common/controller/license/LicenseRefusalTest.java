package com.lanvino.common.controller.license;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * A license key entered by the user goes to the license server named by CpLicenseServerUrl (here the
 * stand-in on this machine), which refuses it: the refusal and its reason come back to the license
 * observers and the base license stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseRefusalTest {
	private Process mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.destroy();
	}

	@Test
	public void enteredKeyIsRefusedByTheLicenseServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Threading.Initialize(app);
		UtilsController.init(app, true);
		LocalString.setContext(app);
		Controller controller = new Controller(app);
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		settings.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + startLicenseServer() + "/");

		final Object[] verified = new Object[4];
		controller.getLicenseCtrl().getObservable().attachObserver(new ILicenseCtrlObserver() {
			@Override
			public void onLicenseNotAllowed() {
			}

			@Override
			public void onRequestedLicenseVerified1(ELicenseType type, boolean approved, String error, ELicenseVerificationError reason) {
				verified[0] = type;
				verified[1] = approved;
				verified[2] = error;
				verified[3] = reason;
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
			}
		});
		ILicenseCtrlActions license = controller.getLicenseCtrl().getEvents();
		license.validateLicense(ELicenseType.eBaseLicense, "ABCDE-FGHIJ-KLMNO");

		for (int i = 0; i < 200 && verified[3] == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertNotNull("no answer to the license request", verified[3]);
		assertEquals(ELicenseType.eBaseLicense, verified[0]);
		assertEquals(Boolean.FALSE, verified[1]);
		assertEquals("No license was found for this key.", verified[2]);
		assertEquals(ELicenseVerificationError.eResponseLicenseNotFountException, verified[3]);
		assertFalse(license.isLicensed(ELicenseType.eBaseLicense));
	}

	/** Starts the licence server stand-in (stubserver.license) on a free port of 127.0.0.1 and returns the port. */
	private int startLicenseServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.license.LicenseServer", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
		return Integer.parseInt(line.substring("listening ".length()).trim());
	}
}
