package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.voip.ui.PreferencesActTest.click;
import static com.lanvino.voip.ui.PreferencesActTest.idle;
import static com.lanvino.voip.ui.PreferencesActTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the program's start, the custom colors screen (opened as the preferences' Custom Color item
 * opens it) shows its pickers; a color typed in a picker enables Apply, and Apply, once confirmed,
 * stores the color in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomColorPickerPreferenceActivityTest {

	@Test
	public void pickedColorIsAppliedToTheSettings() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		// The intent PreferencesAct sends for its Custom Color item.
		CustomColorPickerPreferenceActivity act = open(CustomColorPickerPreferenceActivity.class,
				new Intent(main, CustomColorPickerPreferenceActivity.class)).get();
		PreferencesActTest.assertPlainTitles(act.getPreferenceScreen());
		assertFalse(act.getApplyColorButton().isEnabled());
		assertFalse("colors are the branded ones, nothing to reset", act.getResetColorButton().isEnabled());
		assertEquals(View.GONE, act.findViewById(R.id.divider).getVisibility());

		click(act, R.string.ColorNavBar_PrefKey);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue("no color picker", picker instanceof ColorPickerDialog && picker.isShowing());
		UserView.assertShownWithWordOrArt("Cancel", picker.findViewById(R.id.color_cancel_btn_id));
		UserView.assertShownWithWordOrArt("OK", picker.findViewById(R.id.color_ok_btn_id));
		((EditText) picker.findViewById(R.id.color_et_id)).setText("3366CC");
		UserView.tap(picker.findViewById(R.id.color_ok_btn_id));
		assertFalse(picker.isShowing());
		assertTrue(act.getApplyColorButton().isEnabled());

		act.getApplyColorButton().performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.tApplyColorTitle), org.robolectric.Shadows.shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(settings.getStr(ESetting.ColorNavBar).toUpperCase().endsWith("3366CC"));
		assertTrue(act.isFinishing());
	}
}
