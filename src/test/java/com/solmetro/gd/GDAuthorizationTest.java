package com.solmetro.gd;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.mdm.GDAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * In an MDM build the app opens GDAuthActivity, which hands itself to the MDM library; once the
 * library authorizes the app the activity announces it with a GDAuthIntent broadcast and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GDAuthorizationTest {

	@Test
	public void authorizedActivityAnnouncesItAndCloses() {
		Application app = RuntimeEnvironment.getApplication();
		Threading.Initialize(app);
		UtilsController.init(app, true);
		LocalString.setContext(app);
		final int[] announced = new int[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced[0]++;
			}
		}, new IntentFilter("GDAuthIntent"));

		GDAuthActivity activity = Robolectric.buildActivity(GDAuthActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		assertEquals(1, announced[0]);
		assertTrue(activity.isFinishing());
	}
}
