package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start (launcher, service, main activity) the tab bar is shown, and each tab
 * button opens its group's screen (the last one shown in that group) in the details container.
 * (Classes are named by string so this compiles while the UI part is still off the build.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {

	private static final String PKG = "com.lanvino.voip.ui.";

	/** Starts the app as LaunchApp does and returns the main activity. */
	public static Activity startMainActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Class<? extends Activity> splash = SplashScreenActivity.class;
		// An installed app carries its native library next to its files directory.
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();

		// As Android does, a service is created once; one started again only gets onStartCommand.
		Map<String, Service> services = new HashMap<String, Service>();
		Activity shown = Robolectric.buildActivity(splash, new Intent()).setup().get();
		for (int step = 0; step < 20; step++) {
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				String name = started.getComponent() == null ? null : started.getComponent().getClassName();
				if (name != null && !services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get());
					shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), new Binder());
				}
				if (name != null)
					services.get(name).onStartCommand(started, 0, step);
				continue;
			}
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next == null || next.getComponent() == null)
				break;
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		ShadowLooper.idleMainLooper();
		assertEquals(PKG + "MainActivity", shown.getClass().getName());
		return shown;
	}

	static String detailsScreen(Activity main) throws Exception {
		Object screenManager = main.getClass().getMethod("getScreenManager").invoke(main);
		Class<?> containers = Class.forName(PKG + "base.EScreenContainer");
		Object details = containers.getField("DetailsScreen").get(null);
		Method getScreen = screenManager.getClass().getMethod("getScreen", containers);
		Object screen = getScreen.invoke(screenManager, details);
		assertNotNull("no screen in the details container", screen);
		return screen.getClass().getMethod("getScreen").invoke(screen).toString();
	}

	private static View tabButton(Activity main, int index) {
		int controlId = main.getResources().getIdentifier("navigation_control", "id", main.getPackageName());
		int buttonId = main.getResources().getIdentifier("sidetab_tab_button", "id", main.getPackageName());
		ViewGroup tabs = (ViewGroup) main.findViewById(controlId);
		assertEquals(5, tabs.getChildCount());
		return tabs.getChildAt(index).findViewById(buttonId);
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		Activity main = startMainActivity();
		// Without a licence the app starts on the licence screen of the More tab, and that tab
		// returns to it.
		assertEquals("LicenseMoreScreen", detailsScreen(main));
		String[] expected = { "CommLogMainScreen", "ImSessionScreen", "LicenseMoreScreen", "AllContacts", "IdlePhoneScreen" };
		int[] tabs = { 2, 3, 4, 1, 0 };
		for (int i = 0; i < tabs.length; i++) {
			tabButton(main, tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(expected[i], detailsScreen(main));
		}
	}

	private static View byName(Activity main, String idName) {
		return main.findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName()));
	}

	@Test
	public void dialPadButtonsEditTheNumber() throws Exception {
		Activity main = startMainActivity();
		tabButton(main, 0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("IdlePhoneScreen", detailsScreen(main));
		android.widget.EditText number = (android.widget.EditText) byName(main, "phone_edit");
		for (String key : new String[] { "button1", "button2", "button3" }) {
			byName(main, key).performClick();
		}
		assertEquals("123", number.getText().toString().replaceAll("\\D", ""));
		byName(main, "phone_backspace").performClick();
		assertEquals("12", number.getText().toString().replaceAll("\\D", ""));
		byName(main, "ib_phone_edit_button_clear").performClick();
		assertEquals("", number.getText().toString());
	}
}
