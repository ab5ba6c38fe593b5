package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher starts the service and, once it is bound, opens MainActivity with what it was given.
 * (Classes are named by string so this compiles while the UI part is still off the build.)
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private static final String SPLASH = "com.lanvino.voip.ui.SplashScreenActivity";
	private static final String SERVICE = "com.lanvino.voip.controller.service.BriaVoipService";

	/** A service that an earlier test in this sandbox created stays in its static field: not up here. */
	@Before
	public void noServiceYet() throws Exception {
		ReflectionHelpers.setStaticField(Class.forName(SERVICE), "smInstance", null);
	}

	@Test
	public void startsServiceThenOpensMainActivityWithActionAndData() throws Exception {
		Class<? extends Activity> splash;
		try {
			splash = Class.forName(SPLASH).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue("SplashScreenActivity is not built yet", false);
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), SERVICE), new Binder());
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"));

		Activity activity = Robolectric.buildActivity(splash, dial).create().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SERVICE, service.getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowLooper.idleMainLooper();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lanvino.voip.ui.MainActivity", main.getComponent().getClassName());
		assertEquals(Intent.ACTION_DIAL, main.getAction());
		assertEquals(Uri.parse("tel:5551234"), main.getData());
		assertTrue(activity.isFinishing());
	}
}
