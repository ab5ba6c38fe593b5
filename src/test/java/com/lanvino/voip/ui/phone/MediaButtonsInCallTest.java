package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start, during a call behind the licence check: the headset's hook button
 * mutes the microphone and its volume keys turn the call's volume up and down.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsInCallTest {

	/** A button's press and release, each sent as Android sends MEDIA_BUTTON. */
	private static void press(int keyCode) {
		Application app = RuntimeEnvironment.getApplication();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void hookMutesAndVolumeKeysChangeTheCallVolume() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		String alice = IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		final IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		assertTrue(phone.callFromDialer("5551234", alice));
		IncomingCallScreenTest.waitFor("connected", new IncomingCallScreenTest.Check() { public boolean done() {
			return phone.getCallCount() == 1 && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED; } });

		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(phone.isMicrophoneMuted());

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int stream = SipStackManager.getInstance().getSoundMgr().getInCallStream();
		// the call's volume stands half way
		int volume = audio.getStreamMaxVolume(stream) / 2;
		audio.setStreamVolume(stream, volume, 0);
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(volume + 1, audio.getStreamVolume(stream));
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(volume, audio.getStreamVolume(stream));
	}
}
