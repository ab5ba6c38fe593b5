package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * How the service comes up: after boot only when the user asked for it, and without controllers
 * when the app's native library is not installed beside its files.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaVoipServiceStartTest {

	/** The service keeps itself in a static field, which outlives this test in the same sandbox. */
	@After
	public void forgetTheService() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new BriaServiceManager().onReceive(app, boot);
		assertNull(shadowOf(app).getNextStartedService());

		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("OtherSettings_AutoStartOnBoot", "true").commit();
		new BriaServiceManager().onReceive(app, boot);
		assertEquals(BriaVoipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutTheNativeLibraryTheServiceCreatesNoController() {
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
		assertFalse(service.isValidInstallation());
		assertNull(service.GetController());
		assertNull(service.GetUIController());
	}
}
