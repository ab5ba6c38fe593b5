package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.voip.ui.phone.CallStatisticsDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.voip.ui.PreferencesActTest.click;
import static com.lanvino.voip.ui.PreferencesActTest.clickMoreItem;
import static com.lanvino.voip.ui.PreferencesActTest.open;
import static com.lanvino.voip.ui.PreferencesActTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the program's start, the More tab's Advanced Settings item opens the advanced settings: the
 * traversal strategy list drives the STUN and DNS boxes and its screen's summary, the user's STUN
 * box is stored as the user strategy, the SIP miscellaneous box unlocks its options, call
 * statistics open, and leaving stores the chosen strategy.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsActTest {

	private static Preference pref(AdvancedSettingsAct act, int keyId) {
		return act.findPreference(act.getString(keyId));
	}

	@Test
	public void advancedSettingsReachTheirHandlersAndStoreTheStrategy() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		ActivityController<AdvancedSettingsAct> ctrl = open(AdvancedSettingsAct.class, clickMoreItem(main, "eAdvancedSettings"));
		AdvancedSettingsAct act = ctrl.get();
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();

		// The branded strategy (server managed) locks the STUN box and names itself on its screen.
		assertEquals("Server", settings.getStr(ESetting.NetworkTravStrategy));
		CheckBoxPreference stun = (CheckBoxPreference) pref(act, R.string.Stun_PrefKey);
		assertFalse(stun.isEnabled());
		assertEquals(act.getString(R.string.tTraversalEntriesServerManaged), pref(act, R.string.TravStrategyScreen_PrefKey).getSummary());

		// The user picks "Custom" in the strategy list.
		ListPreference strategy = (ListPreference) pref(act, R.string.NetworkTravStrategy_PrefKey);
		click(act, R.string.NetworkTravStrategy_PrefKey);
		ListView choices = ((AlertDialog) strategy.getDialog()).getListView();
		int custom = strategy.findIndexOfValue("Custom");
		choices.performItemClick(choices.getAdapter().getView(custom, null, choices), custom, custom);
		PreferencesActTest.idle();
		assertTrue(stun.isEnabled());
		assertEquals(act.getString(R.string.tTraversalEntriesUserSpecified), pref(act, R.string.TravStrategyScreen_PrefKey).getSummary());

		// Ticking STUN stores the user strategy and unlocks the STUN server field.
		boolean wasChecked = stun.isChecked();
		click(act, R.string.Stun_PrefKey);
		assertEquals(!wasChecked, settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class).get(ETravStrategyElem.Stun));
		assertEquals(!wasChecked, pref(act, R.string.StunSrv_PrefKey).isEnabled());

		// The miscellaneous box unlocks rport and PRACK.
		click(act, R.string.ShowMiscellaneous_PrefKey);
		boolean misc = ((CheckBoxPreference) pref(act, R.string.ShowMiscellaneous_PrefKey)).isChecked();
		assertEquals(misc, pref(act, R.string.SupportRport_PrefKey).isEnabled());
		assertEquals(misc, pref(act, R.string.SupportPrack_PrefKey).isEnabled());

		click(act, R.string.CallStatistics_PrefKey);
		Dialog stats = ShadowDialog.getLatestDialog();
		assertTrue("no call statistics", stats instanceof CallStatisticsDialog && stats.isShowing());
		stats.dismiss();

		ctrl.pause().stop();
		PreferencesActTest.idle();
		assertEquals("Custom", settings.getStr(ESetting.NetworkTravStrategy));
		assertEquals(act.getString(R.string.tSettingsUpdated), toastText());
	}
}
