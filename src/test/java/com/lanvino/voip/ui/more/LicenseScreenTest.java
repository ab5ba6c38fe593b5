package com.lanvino.voip.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ShadowExpatXml;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, a key typed on the licence screen goes to the licence server (the
 * stand-in on this machine, which refuses it) and the screen shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExpatXml.class)
public class LicenseScreenTest {
	private Process mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.destroy();
	}

	private static MainActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The request names the device; Utils caches the id for the process.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Field cachedDeviceId = Utils.class.getDeclaredField("sDeviceId");
		cachedDeviceId.setAccessible(true);
		cachedDeviceId.set(null, null);
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		return (MainActivity) start.invoke(null);
	}

	@Test
	public void submittedKeyShowsTheServersRefusal() throws Exception {
		MainActivity main = start();
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
		transaction.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + startLicenseServer() + "/");
		transaction.commitUpdates();

		((EditText) main.findViewById(R.id.etLicenseKey_LicScr)).setText(" ABCDE FGHIJ KLMNO ");
		main.findViewById(R.id.btnSubmit_LicScr).performClick();

		String expected = main.getString(R.string.tLicErr_ResponseLicenseNotFountException);
		AlertDialog shown = null;
		for (int i = 0; i < 200 && shown == null; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest.isShowing() && expected.equals(String.valueOf(shadowOf(latest).getMessage())))
				shown = latest;
			else
				Thread.sleep(50);
		}
		assertNotNull("the refusal was not shown", shown);
		ILicenseUiCtrlActions license = (ILicenseUiCtrlActions) main.getUIController().getLicenseUICBase().getUICtrlEvents();
		assertFalse(license.isLicensed(ELicenseType.eBaseLicense));
	}

	@Test
	public void premiumFeaturesShowUnpaid() throws Exception {
		MainActivity main = start();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
		ShadowLooper.idleMainLooper();
		InAppBillingPremiumFeaturesMoreScreen screen = (InAppBillingPremiumFeaturesMoreScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) screen.getScreenLayout().findViewById(R.id.lvMainMore);
		assertTrue("no premium features listed", list.getAdapter().getCount() > 0);
		for (EInAppBillingPremiumFeaturesMoreScreenItemType feature : EInAppBillingPremiumFeaturesMoreScreenItemType.values())
			assertFalse(feature + " reads as purchased", screen.isPurchased(feature));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View tick = list.getAdapter().getView(i, null, list).findViewById(R.id.iv_MainMoreScreenItem2);
			assertEquals(View.INVISIBLE, tick.getVisibility());
		}
	}

	/** Starts the licence server stand-in (stubserver.license) on a free port of 127.0.0.1 and returns the port. */
	private int startLicenseServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.license.LicenseServer", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
		return Integer.parseInt(line.substring("listening ".length()).trim());
	}
}
