package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.phone.CallStatisticsDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import static com.lanvino.voip.ui.PreferencesActTest.click;
import static com.lanvino.voip.ui.PreferencesActTest.clickMoreItem;
import static com.lanvino.voip.ui.PreferencesActTest.open;
import static com.lanvino.voip.ui.PreferencesActTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the More tab's Advanced Settings item opens the advanced settings: the
 * traversal strategy list drives the STUN and DNS boxes and its screen's summary, the user's STUN
 * box is stored as the user strategy, the SIP miscellaneous box unlocks its options, the echo
 * cancellation modes and noise reduction boxes are labelled by what their values do, call
 * statistics open, and leaving stores the chosen strategy. Send Log uploads the app's log to the
 * log server (the stand-in stubserver.logserver.LogServer, which the run's hosts file and trust store
 * make the client reach at its own address), and Delete log deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsActTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Process mLogServer;

	@After
	public void stopLogServer() throws Exception {
		if (mLogServer != null) {
			mLogServer.destroy();
			mLogServer.waitFor();
		}
	}

	private static Preference pref(AdvancedSettingsAct act, int keyId) {
		return act.findPreference(act.getString(keyId));
	}

	@Test
	public void advancedSettingsReachTheirHandlersAndStoreTheStrategy() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		ActivityController<AdvancedSettingsAct> ctrl = open(AdvancedSettingsAct.class, clickMoreItem(main, "eAdvancedSettings"));
		AdvancedSettingsAct act = ctrl.get();
		PreferencesActTest.assertPlainTitles(act.getPreferenceScreen());
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();

		// The branded strategy (server managed) locks the STUN box and names itself on its screen.
		assertEquals("Server", settings.getStr(ESetting.NetworkTravStrategy));
		CheckBoxPreference stun = (CheckBoxPreference) pref(act, R.string.Stun_PrefKey);
		assertFalse(stun.isEnabled());
		assertEquals(act.getString(R.string.tTraversalEntriesServerManaged), pref(act, R.string.TravStrategyScreen_PrefKey).getSummary());

		// The user picks "Custom" in the strategy list.
		ListPreference strategy = (ListPreference) pref(act, R.string.NetworkTravStrategy_PrefKey);
		click(act, R.string.NetworkTravStrategy_PrefKey);
		ListView choices = ((AlertDialog) strategy.getDialog()).getListView();
		int custom = strategy.findIndexOfValue("Custom");
		choices.performItemClick(choices.getAdapter().getView(custom, null, choices), custom, custom);
		PreferencesActTest.idle();
		assertTrue(stun.isEnabled());
		assertEquals(act.getString(R.string.tTraversalEntriesUserSpecified), pref(act, R.string.TravStrategyScreen_PrefKey).getSummary());

		// Ticking STUN stores the user strategy and unlocks the STUN server field.
		boolean wasChecked = stun.isChecked();
		click(act, R.string.Stun_PrefKey);
		assertEquals(!wasChecked, settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class).get(ETravStrategyElem.Stun));
		assertEquals(!wasChecked, pref(act, R.string.StunSrv_PrefKey).isEnabled());

		// The miscellaneous box unlocks rport and PRACK.
		click(act, R.string.ShowMiscellaneous_PrefKey);
		boolean misc = ((CheckBoxPreference) pref(act, R.string.ShowMiscellaneous_PrefKey)).isChecked();
		assertEquals(misc, pref(act, R.string.SupportRport_PrefKey).isEnabled());
		assertEquals(misc, pref(act, R.string.SupportPrack_PrefKey).isEnabled());

		// Echo cancellation modes and noise reduction read as RegistrationManager.setMediaPreferences uses
		// them: 0 lets the app pick, 1 is the device's canceller only, 2 software; NoiseReductionOut is the
		// microphone's side (hidden where the device's NoiseSuppressor is).
		ListPreference aec = (ListPreference) pref(act, R.string.AECMode_PrefKey);
		assertEquals("Automatic", aec.getEntries()[aec.findIndexOfValue("0")].toString());
		assertEquals("Software", aec.getEntries()[aec.findIndexOfValue("2")].toString());
		assertEquals("Built-in only", act.getResources().getStringArray(R.array.AECTypeChoice)[1]);
		assertEquals("Speaker noise reduction", pref(act, R.string.NoiseReduction_PrefKey).getTitle().toString());
		assertEquals("Microphone noise reduction", pref(act, R.string.NoiseReductionOut_PrefKey).getTitle().toString());

		click(act, R.string.CallStatistics_PrefKey);
		Dialog stats = ShadowDialog.getLatestDialog();
		assertTrue("no call statistics", stats instanceof CallStatisticsDialog && stats.isShowing());
		stats.dismiss();

		ctrl.pause().stop();
		PreferencesActTest.idle();
		assertEquals("Custom", settings.getStr(ESetting.NetworkTravStrategy));
		assertEquals(act.getString(R.string.tSettingsUpdated), toastText());
	}

	@Test
	public void sendLogUploadsTheLogAndDeleteLogDeletesIt() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		AdvancedSettingsAct act = open(AdvancedSettingsAct.class, clickMoreItem(main, "eAdvancedSettings")).get();
		File stored = mFolder.newFolder();

		// The server takes the Basic user that HttpOperation sends, with its password: the archive
		// is stored in the app's and the domain's folders, which the client makes, and its reference shown.
		startLogServer(stored, "bria", "-");
		AlertDialog result = sendLog(act);
		assertEquals(act.getString(R.string.tSendingLogSuccessTitle), String.valueOf(shadowOf(result).getTitle()));
		File[] archives = new File(stored, "androidlogs/" + act.getString(R.string.app_name).replace(' ', '_') + "/domain").listFiles();
		assertEquals(1, archives.length);
		String token = archives[0].getName().replaceAll(".*_(\\w+)\\.zip", "$1");
		assertEquals(String.format(act.getString(R.string.msgSendingLogSuccess), token), String.valueOf(shadowOf(result).getMessage()));
		try (ZipFile zip = new ZipFile(archives[0])) {
			String log = new String(zip.getInputStream(zip.getEntry(Log.getFileName())).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue("the app's log is not in the archive", log.contains("uploadFile() start"));
		}
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Back while the log is being sent cancels the upload: the cancellation is shown and nothing is stored.
		result = sendLog(act, true);
		assertEquals(act.getString(R.string.msgSendingLogCancelled), String.valueOf(shadowOf(result).getMessage()));
		assertEquals(1, archives[0].getParentFile().list().length);
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A server that refuses the credentials: the failure is shown.
		stopLogServer();
		startLogServer(stored, "bria", "other");
		result = sendLog(act);
		assertEquals(act.getString(R.string.tSendingLogFailureTitle), String.valueOf(shadowOf(result).getTitle()));
		assertEquals(act.getString(R.string.msgSendingLogFailure), String.valueOf(shadowOf(result).getMessage()));
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final StringBuilder status = new StringBuilder();
		main.getUIController().getStatusBarUICBase().getObservable().attachObserver(new IStBarUICtrlObserver() {
			public void onNewStatusMessage(StatusMessage msg) { status.append(msg.Message); } });
		click(act, R.string.DeleteLog_PrefKey);
		assertEquals(act.getString(R.string.tStatusBarMessageLogDeleted), status.toString());
	}

	/** Starts the log server stand-in on the client's port, 443, keeping what it receives in dir. */
	private void startLogServer(File dir, String user, String password) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mLogServer = new ProcessBuilder(java, "-Djavax.net.ssl.keyStore=target/logserver/keystore.p12", "-Djavax.net.ssl.keyStorePassword=logserver",
				"-cp", "target/classes", "stubserver.logserver.LogServer", dir.getPath(), user, password, "443").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mLogServer.getInputStream())).readLine();
		assertEquals("listening 443", line);
	}

	private static AlertDialog sendLog(AdvancedSettingsAct act) throws Exception {
		return sendLog(act, false);
	}

	/** Send Log, Yes (then Back once the log is being sent, if cancel); waits for the result and returns its dialog. */
	private static AlertDialog sendLog(AdvancedSettingsAct act, boolean cancel) throws Exception {
		click(act, R.string.SendLog_PrefKey);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.msgSendingLog), String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (cancel && latest instanceof ProgressDialog && act.getString(R.string.msgSendingLogProgress).equals(String.valueOf(shadowOf(latest).getMessage())))
				latest.onBackPressed();
			if (latest != ask && latest.isShowing() && !(latest instanceof ProgressDialog))
				return latest;
			Thread.sleep(50);
		}
		throw new AssertionError("no result of Send Log");
	}
}
