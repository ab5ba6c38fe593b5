package com.lanvino.voip.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, a key typed on the licence screen goes to the licence server (the
 * stand-in on this machine, which refuses it) and the screen shows the refusal; the same for a
 * G729 key, from the premium features screen's G729 item into the licence screen's G729 mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseScreenTest {
	private Process mServer;

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.destroy();
	}

	private static MainActivity start() throws Exception {
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		return (MainActivity) start.invoke(null);
	}

	@Test
	public void submittedKeyShowsTheServersRefusal() throws Exception {
		MainActivity main = start();
		useLicenseServer(main);

		((EditText) main.findViewById(R.id.etLicenseKey_LicScr)).setText(" ABCDE FGHIJ KLMNO ");
		main.findViewById(R.id.btnSubmit_LicScr).performClick();
		assertRefused(main, ELicenseType.eBaseLicense);
	}

	@Test
	public void g729KeyEnteredFromPremiumFeaturesIsRefused() throws Exception {
		MainActivity main = start();
		useLicenseServer(main);
		ListView list = premiumFeatures(main);

		// the G729 row, long pressed: its licence key item
		assertEquals(main.getString(R.string.tG729codec), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_MainMoreScreenItem)).getText().toString());
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(main.getString(R.string.tEnterLicenceKeyG729), menu.getAdapter().getItem(1).toString());
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, menu.getAdapter().getItemId(1));
		ShadowLooper.idleMainLooper();

		// the licence screen in its G729 mode: its prompt, no purchase button
		BaseScreen screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(EScreen.LicenseMoreScreen, screen.getScreen());
		View layout = screen.getScreenLayout();
		assertEquals(main.getString(R.string.tEnterG729LicenceKey), ((TextView) layout.findViewById(R.id.tvOnTheTop_LicScr)).getText().toString());
		assertEquals(View.INVISIBLE, layout.findViewById(R.id.btnPurchaseLicense_LicScr).getVisibility());
		((EditText) layout.findViewById(R.id.etLicenseKey_LicScr)).setText("ABCDE FGHIJ KLMNO");
		layout.findViewById(R.id.btnSubmit_LicScr).performClick();
		assertRefused(main, ELicenseType.eG729License);
	}

	/** Points the licence server setting at the stand-in. */
	private void useLicenseServer(MainActivity main) throws Exception {
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
		transaction.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + startLicenseServer() + "/");
		transaction.commitUpdates();
	}

	/** Waits for the server's refusal to be shown; the licence stays unheld. */
	private static void assertRefused(MainActivity main, ELicenseType type) throws Exception {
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
		assertFalse(license.isLicensed(type));
	}

	/** The premium features screen, shown in the details container; returns its list. */
	private static ListView premiumFeatures(MainActivity main) {
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
		ShadowLooper.idleMainLooper();
		return (ListView) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.lvMainMore);
	}

	@Test
	public void premiumFeaturesShowUnpaid() throws Exception {
		MainActivity main = start();
		ListView list = premiumFeatures(main);
		InAppBillingPremiumFeaturesMoreScreen screen = (InAppBillingPremiumFeaturesMoreScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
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
