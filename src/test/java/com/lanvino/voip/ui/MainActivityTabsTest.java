package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Binder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start (launcher, service, main activity) the tab bar is shown, and each tab
 * button opens its group's screen (the last one shown in that group) in the details container. The
 * five tabs are drawn each in its own colour and shape with its word, the selected one marked; the licence
 * agreement that the start shows reads and closes.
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

	private static int id(Activity main, String idName) {
		return main.getResources().getIdentifier(idName, "id", main.getPackageName());
	}

	private static Dialog shownDialogWith(Activity main, String idName) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id(main, idName)) != null)
				return dialog;
		throw new AssertionError("no dialog with " + idName + " is shown");
	}

	/** The art a tab shows while it is not selected: its icon selector's default state. */
	private static Drawable tabArt(Activity main, int index) {
		StateListDrawable icon = (StateListDrawable) ((ImageButton) tabButton(main, index)).getDrawable();
		return icon.getStateDrawable(icon.getStateCount() - 1);
	}

	/** The tab shows its word (Phone, Contacts, Call log, Messages, More) with its art. */
	private static void assertTabWord(Activity main, int index) {
		String word = new String[] { "tPhone", "contacts_ui_tab_contacts", "tTabCallLog", "tTabMessages", "tMoreScreenHeader" }[index];
		UserView.assertShownWithWord("tab " + index, tabButton(main, index), main.getString(main.getResources().getIdentifier(word, "string", main.getPackageName())));
	}

	/** Only the selected tab has a mark under it and its icon drawn apart from its art. */
	private static void assertSelected(Activity main, int selected) {
		for (int i = 0; i < 5; i++) {
			ImageButton tab = (ImageButton) tabButton(main, i);
			Drawable under = tab.getBackground().getCurrent();
			boolean marked = under != null && !(under instanceof ColorDrawable && ((ColorDrawable) under).getAlpha() == 0);
			assertEquals("tab " + i + " marked", i == selected, marked);
			assertEquals("tab " + i + " drawn apart from its art", i == selected, tab.getDrawable().getCurrent() != tabArt(main, i));
		}
	}

	@Test
	public void tabsLookApartAndTheSelectedOneStandsOut() throws Exception {
		Activity main = startMainActivity();
		// The start shows the licence agreement: its words, and Accept closes it.
		Dialog eula = shownDialogWith(main, "tvEulaText");
		UserView.assertShownWithWordOrArt("licence agreement", eula.findViewById(id(main, "tvEulaText")));
		View accept = ((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE);
		UserView.assertShownWithWordOrArt("Accept", accept);
		UserView.tap(accept);
		assertFalse(eula.isShowing());

		// Back from the licence screen to the More tab: five tabs, each its own colour and shape.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		Set<Integer> colours = new HashSet<Integer>();
		Set<String> shapes = new HashSet<String>();
		for (int i = 0; i < 5; i++) {
			assertTabWord(main, i);
			int art = shadowOf(tabArt(main, i)).getCreatedFromResId();
			BufferedImage png = ImageIO.read(main.getResources().openRawResource(art));
			Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
			boolean[] shape = new boolean[png.getWidth() * png.getHeight()];
			for (int p = 0; p < shape.length; p++) {
				int argb = png.getRGB(p % png.getWidth(), p / png.getWidth());
				shape[p] = (argb >>> 24) > 0x80;
				if (shape[p])
					counts.merge(argb, 1, Integer::sum);
			}
			colours.add(counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey());
			shapes.add(Arrays.toString(shape));
		}
		assertEquals("the tabs' colours", 5, colours.size());
		assertEquals("the tabs' shapes", 5, shapes.size());
		assertSelected(main, 4);

		// A tap on the call log tab opens its screen and moves the mark there; it keeps its word.
		UserView.tap(tabButton(main, 2));
		assertEquals("CommLogMainScreen", detailsScreen(main));
		assertSelected(main, 2);
		assertTabWord(main, 2);
	}
}
