package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the More tab's Preferences item opens the preferences; they show plain titles and the
 * stored settings, their clicks reach their handlers (call forwarding, audio gain, custom colors),
 * leaving the screen stores what was changed, and back returns to the More tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActTest {

	static void idle() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper();
	}

	/** Back from the licence screen to the More list, then a click on the item of that type; returns what it started. */
	public static Intent clickMoreItem(MainActivity main, String itemType) throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		Method type = more.getAdapter().getClass().getMethod("getItemType", int.class);
		type.setAccessible(true);
		for (int i = 0; i < more.getAdapter().getCount(); i++)
			if (String.valueOf(type.invoke(more.getAdapter(), i)).equals(itemType))
				more.performItemClick(more.getAdapter().getView(i, null, more), i, i);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens a settings activity with the intent the app sent, bound to the running service. */
	public static <T extends PreferenceActivity> ActivityController<T> open(Class<T> cls, Intent sent) {
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BriaVoipService.class), BriaVoipService.Instance().onBind(sent));
		ActivityController<T> ctrl = Robolectric.buildActivity(cls, sent).setup();
		idle();
		return ctrl;
	}

	/** A user's tap on a preference: its own click, then its click listener. */
	public static void click(PreferenceActivity act, int keyId) throws Exception {
		Preference pref = act.findPreference(act.getString(keyId));
		Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		performClick.setAccessible(true);
		performClick.invoke(pref, act.getPreferenceScreen());
		idle();
	}

	/** Each shown title of a settings screen is written for the user, not its key split at capitals ("Stun3 G"). */
	public static void assertPlainTitles(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			String spelled = pref.getKey().replaceAll("(Categ)?_PrefKey$", "").replace('_', ' ').replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
			assertFalse(pref.getKey() + " is titled " + pref.getTitle(), spelled.contains(" ") && spelled.equals(String.valueOf(pref.getTitle())));
			if (pref instanceof PreferenceGroup)
				assertPlainTitles((PreferenceGroup) pref);
		}
	}

	@Test
	public void ringtoneOpensTheDevicesRingtones() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		PreferencesAct prefs = open(PreferencesAct.class, clickMoreItem(main, "ePreferences")).get();
		click(prefs, R.string.Ringtone_PrefKey);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("no ringtone list", list.isShowing());
		// after its Default and Silent rows, the media provider's ringtones
		ListAdapter rows = list.getListView().getAdapter();
		assertEquals(4, rows.getCount());
		assertEquals("Chime", rows.getItem(2).toString());
		assertEquals("Marimba", rows.getItem(3).toString());
	}

	@Test
	public void preferencesShowSettingsReachHandlersAndStoreChanges() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		ActivityController<PreferencesAct> ctrl = open(PreferencesAct.class, clickMoreItem(main, "ePreferences"));
		PreferencesAct prefs = ctrl.get();
		assertPlainTitles(prefs.getPreferenceScreen());
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		ESetting forward = (ESetting) settings.getGuiKeyMap().getGuiKey(R.string.ForwardCalls_PrefKey).getTag();
		boolean stored = settings.getBool(forward);

		// The stored value is shown, and the number field follows the forwarding box.
		CheckBoxPreference forwardBox = (CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.ForwardCalls_PrefKey));
		Preference number = prefs.findPreference(prefs.getString(R.string.ForwardToNumber_PrefKey));
		assertEquals(stored, forwardBox.isChecked());
		assertEquals(stored, number.isEnabled());
		click(prefs, R.string.ForwardCalls_PrefKey);
		assertEquals(!stored, forwardBox.isChecked());
		assertEquals(!stored, number.isEnabled());

		// Audio gain opens its dialog, whose Set button stores the levels.
		click(prefs, R.string.AudioGain_PrefKey);
		Dialog gain = ShadowDialog.getLatestDialog();
		assertTrue("no audio gain dialog", gain instanceof AudioGainDialog && gain.isShowing());
		((VerticalSeekBar) gain.findViewById(R.id.audio_gain_vsb_device)).setProgress(7);
		gain.findViewById(R.id.audio_gain_btn_set).performClick();
		assertEquals(7, settings.getInt(ESetting.AudioGainMain));
		gain.dismiss();

		// Leaving the screen stores the change and says so.
		ctrl.pause().stop();
		idle();
		assertEquals(!stored, settings.getBool(forward));
		assertEquals(prefs.getString(R.string.tSettingsUpdated), toastText());

		// Custom colors opens the color picker.
		ctrl.start().resume();
		click(prefs, R.string.CustomColor_PrefKey);
		assertEquals(CustomColorPickerPreferenceActivity.class.getName(),
				shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

		// Back returns to the main activity on its More tab.
		prefs.onBackPressed();
		main.onNewIntent(shadowOf(prefs).getNextStartedActivity());
		idle();
		assertEquals(EScreenGroup.Settings, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenGroup());
		assertTrue(prefs.isFinishing());
	}

	/** The text of the last CustomToast shown. */
	public static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString();
	}
}
