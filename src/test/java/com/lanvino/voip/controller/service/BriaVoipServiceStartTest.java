package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * How the service comes up: without controllers when the app's native library is not installed
 * beside its files (the boot start is AutoStartOnBootTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class BriaVoipServiceStartTest {

	/** The service keeps itself in a static field, which outlives this test in the same sandbox. */
	@After
	public void forgetTheService() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
	}

	@Test
	public void withoutTheNativeLibraryTheServiceCreatesNoController() {
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
		assertFalse(service.isValidInstallation());
		assertNull(service.GetController());
		assertNull(service.GetUIController());
	}
}
