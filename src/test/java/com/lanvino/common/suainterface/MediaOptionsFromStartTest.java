package com.lanvino.common.suainterface;

import static com.lanvino.voip.ui.PreferencesActTest.click;
import static com.lanvino.voip.ui.PreferencesActTest.clickMoreItem;
import static com.lanvino.voip.ui.PreferencesActTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * From the program's start, behind the licence check: the stack asks for the media settings at each
 * initialisation, so it has the brand's at the first account's login, and the First RTP port and echo
 * cancellation set in Advanced settings at the re-initialisation that leaving them brings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOptionsFromStartTest {

	/** The last line starting with prefix that the native stack stand-in wrote to the Android log (tag SipStack), or null. */
	public static String stackLog(String prefix) {
		List<String> lines = stackLogs(prefix);
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}

	/** Each line starting with prefix that the native stack stand-in wrote to the Android log (tag SipStack), in order. */
	public static List<String> stackLogs(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SipStack"))
			if (item.msg.startsWith(prefix))
				lines.add(item.msg);
		return lines;
	}

	@Test
	public void advancedMediaSettingsReachTheStackAtEachInitialisation() throws Exception {
		// a device with low-latency audio, which Advanced settings offers then
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		// the brand's: any port, and WebRTC echo cancellation (with OpenSL ES audio)
		assertEquals("media options: first RTP port 0, echo cancellation mode 2", stackLog("media options"));

		// First RTP port 12000, and the echo cancellation mode 2 with low-latency audio: WebRTC's mobile mode
		ActivityController<AdvancedSettingsAct> ctrl = open(AdvancedSettingsAct.class, clickMoreItem(main, "eAdvancedSettings"));
		AdvancedSettingsAct act = ctrl.get();
		click(act, R.string.RTPPortStart_PrefKey);
		EditTextPreference port = (EditTextPreference) act.findPreference(act.getString(R.string.RTPPortStart_PrefKey));
		port.getEditText().setText("12000");
		((AlertDialog) port.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(act, R.string.AECMode_PrefKey);
		ListPreference aec = (ListPreference) act.findPreference(act.getString(R.string.AECMode_PrefKey));
		ListView choices = ((AlertDialog) aec.getDialog()).getListView();
		int mode = aec.findIndexOfValue("2");
		choices.performItemClick(choices.getAdapter().getView(mode, null, choices), mode, mode);
		click(act, R.string.LowLatencyControl_PrefKey);

		// leaving stores them, and the stack is re-initialised with them
		ctrl.pause().stop();
		IncomingCallScreenTest.waitFor("re-initialised", new IncomingCallScreenTest.Check() { public boolean done() {
			return "media options: first RTP port 12000, echo cancellation mode 4".equals(stackLog("media options")); } });
	}
}
