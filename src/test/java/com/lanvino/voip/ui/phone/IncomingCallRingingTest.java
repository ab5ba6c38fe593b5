package com.lanvino.voip.ui.phone;

import static com.lanvino.voip.ui.phone.IncomingCallScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.Panel;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * From the program's start, with alice and bob registered as in IncomingCallScreenTest (the app
 * starts once a JVM, so in a class of its own): while bob's incoming call waits for his answer his
 * phone rings the chosen ringtone (a new install holds the default one, and the Preferences' Ringtone
 * row says so) on the ring stream and vibrates, and stops when alice gives up, when bob declines and
 * when he answers; with "Silent" chosen it only vibrates, and with "Play ringtone" and "Vibrate" off
 * it stays silent.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallRingingTest {
	private MainActivity mMain;
	/** The media players of the host as it shows them (the ringtone's among them). */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

	/** What bob's phone gives out, as the host shows it: the tones played, the vibrator, the speaker (the ring stream's while it rings). */
	private List<Object> sound() {
		Context app = RuntimeEnvironment.getApplication();
		List<Object> out = new ArrayList<Object>();
		for (ShadowMediaPlayer player : mPlayers)
			if (player.getState() == ShadowMediaPlayer.State.STARTED)
				out.add(player.getDataSource());
		if (shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating())
			out.add("vibrates");
		if (((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn())
			out.add("speaker");
		return out;
	}

	/** It rings the tone on the ring stream (the volume keys' stream while it rings) and vibrates. */
	private void assertRings(Uri tone) {
		assertEquals(Arrays.asList(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone), "vibrates", "speaker"), sound());
		assertEquals(AudioManager.STREAM_RING, mMain.getVolumeControlStream());
	}

	/** alice calls bob: bob's phone shows his incoming call. */
	private IncomingCallPhoneScreen aliceCallsBob(IPhoneUIEvents phone, String alice) throws InterruptedException {
		assertTrue(phone.callFromDialer("bob@example.org", alice));
		waitFor("incoming call", () -> phone.getCallCount() == 2
				&& mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen) instanceof IncomingCallPhoneScreen);
		return (IncomingCallPhoneScreen) mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	@Test
	public void incomingCallRingsAndVibratesUntilGivenUpDeclinedOrAnswered() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = IncomingCallScreenTest.registeredSipAccount(mMain, accounts, "alice", false);
		IncomingCallScreenTest.registeredSipAccount(mMain, accounts, "bob", false);
		IPhoneUIEvents phone = mMain.getUIController().getPhoneUICBase().getUICtrlEvents();
		ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();

		// a new install holds the Ringtone list's Default row, which the Preferences' Ringtone row shows
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI.toString(), settings.getStr(ESetting.Ringtone));
		PreferencesAct prefs = PreferencesActTest.open(PreferencesAct.class, PreferencesActTest.clickMoreItem(mMain, "ePreferences")).get();
		String row = String.valueOf(prefs.findPreference(prefs.getString(R.string.Ringtone_PrefKey)).getSummary());
		assertTrue(row, row.startsWith(LocalString.getStr(R.string.tDefaultRingtone)));

		// and the default one rings, until alice gives up
		aliceCallsBob(phone, alice);
		assertRings(Settings.System.DEFAULT_RINGTONE_URI);
		for (CallData call : phone.getCallListCopy())
			if (alice.equals(call.getAccountNickname()))
				phone.hangup(call.getCallId());
		waitFor("given up", () -> phone.getCallCount() == 0);
		assertEquals(Collections.emptyList(), sound());

		// Marimba chosen, as the Ringtone setting stores it from the device's list (Chime, Marimba): it rings until bob declines
		RingtoneManager ringtones = new RingtoneManager(mMain);
		ringtones.setType(RingtoneManager.TYPE_RINGTONE);
		ringtones.getCursor();
		Uri marimba = ringtones.getRingtoneUri(1);
		settings.set(ESetting.Ringtone, marimba.toString());
		IncomingCallPhoneScreen incoming = aliceCallsBob(phone, alice);
		assertRings(marimba);
		incoming.onPanelOpened((Panel) incoming.getScreenLayout().findViewById(R.id.declinePanel));
		waitFor("declined", () -> phone.getCallCount() == 0);
		assertEquals(Collections.emptyList(), sound());

		// and until bob answers
		incoming = aliceCallsBob(phone, alice);
		assertRings(marimba);
		incoming.onPanelOpened((Panel) incoming.getScreenLayout().findViewById(R.id.acceptPanel));
		waitFor("answered", () -> phone.getCallCount() == 2
				&& phone.getCallListCopy().stream().allMatch(call -> call.getCallState() == ECallStates.STATE_CONFIRMED));
		assertEquals(Collections.emptyList(), sound());
		phone.hangupAll();
		waitFor("ended", () -> phone.getCallCount() == 0);

		// "Silent" chosen, as the list's Silent row stores it: no tone plays, and it vibrates
		settings.set(ESetting.Ringtone, "");
		incoming = aliceCallsBob(phone, alice);
		assertEquals(Collections.singletonList("vibrates"), sound());
		incoming.onPanelOpened((Panel) incoming.getScreenLayout().findViewById(R.id.declinePanel));
		waitFor("declined", () -> phone.getCallCount() == 0);

		// with "Play ringtone" and "Vibrate" off it neither rings nor vibrates
		settings.set(ESetting.PlayRingtone, false);
		settings.set(ESetting.Vibrate, false);
		aliceCallsBob(phone, alice);
		assertEquals(Collections.emptyList(), sound());
	}
}
