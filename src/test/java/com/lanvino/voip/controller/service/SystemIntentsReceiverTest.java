package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lanvino.voip.ui.MainActivityTabsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start, a change of the ring volume goes to the running service (the system
 * intents receiver hands it on only while the service runs), which sets the keypad tones' volume
 * in step with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemIntentsReceiverTest {

	@Test
	public void ringVolumeChangeReachesTheRunningService() throws Exception {
		MainActivityTabsTest.startMainActivity();
		Application app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int ratio = audio.getStreamMaxVolume(AudioManager.STREAM_DTMF) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
		ShadowLooper.idleMainLooper();

		// Android hands the start to the running service
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), forwarded.getComponent().getClassName());
		BriaVoipService.Instance().onStartCommand(forwarded, 0, 100);
		assertEquals(3 * ratio, audio.getStreamVolume(AudioManager.STREAM_DTMF));
	}
}
