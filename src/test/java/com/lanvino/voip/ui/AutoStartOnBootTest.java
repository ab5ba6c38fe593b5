package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * From the program's start, Preferences' "Start when the phone starts" box decides what the boot broadcast
 * does: with the box on (the brand's default) the service is started, with it off nothing is.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartOnBootTest {

	/** BOOT_COMPLETED as Android sends it; returns the class of the service it started, if any. */
	private static String boot(Application app) {
		while (shadowOf(app).getNextStartedService() != null)
			;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		PreferencesActTest.idle();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void bootStartsTheServiceOnlyWithTheBoxOn() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<PreferencesAct> ctrl = PreferencesActTest.open(PreferencesAct.class, PreferencesActTest.clickMoreItem(main, "ePreferences"));
		CheckBoxPreference box = (CheckBoxPreference) ctrl.get().findPreference(ctrl.get().getString(R.string.AutoStartOnBoot_PrefKey));
		assertTrue(box.isChecked());
		assertEquals(BriaVoipService.class.getName(), boot(app));

		PreferencesActTest.click(ctrl.get(), R.string.AutoStartOnBoot_PrefKey);
		assertFalse(box.isChecked());
		ctrl.pause().stop();
		PreferencesActTest.idle();
		assertNull(boot(app));
	}
}
