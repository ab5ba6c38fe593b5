package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * From the program's start, the dial pad shows its keys in four rows of three with their digits or
 * signs, Dial, backspace and the number box, and taps at its keys type; its other buttons reach
 * their handlers: long presses on 0 and backspace, the call button (a call the licence refuses), the voicemail button,
 * the help logo and the hint balloon; and the main menu's Exit closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class IdlePhoneScreenButtonsTest {

	private MainActivity mMain;

	private int id(String name) {
		return mMain.getResources().getIdentifier(name, "id", mMain.getPackageName());
	}

	private View byName(String idName) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(id(idName));
	}

	/** Clicks the view and returns the message of the notification dialog the app then shows. */
	private String clickForMessage(String idName) {
		ShadowDialog.reset();
		byName(idName).performClick();
		// the app shows its notification dialog after a short delay
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown != null && shown.isShowing());
		String message = ((TextView) shown.findViewById(id("tvCustomAlertDlgMessage"))).getText().toString();
		shown.findViewById(id("btnCustomAlertDlgOk")).performClick();
		assertFalse(shown.isShowing());
		return message;
	}

	@Test
	public void dialPadButtonsReachTheirHandlers() throws Exception {
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		EditText number = (EditText) byName("phone_edit");

		byName("button5").performClick();
		byName("button0").performLongClick();
		assertEquals("5+", number.getText().toString());
		byName("phone_backspace").performLongClick();
		assertEquals("", number.getText().toString());

		// As a user meets it: four rows of three keys, each showing its digit or sign (the brand puts
		// voicemail's art on 1), with Dial, backspace, voicemail with its word and the number box;
		// taps at 2, 0 and 7 type 207.
		String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Asterisk", "0", "Hash" };
		for (int i = 0; i < keys.length; i++) {
			View key = byName("button" + keys[i]);
			assertSame(byName("dialer_row_" + (i / 3 + 1)), key.getParent());
			UserView.assertShown("key " + keys[i], key);
			View shows = UserView.wordOrArt(key);
			UserView.assertShownWithWordOrArt("key " + keys[i] + "'s digit or sign", shows);
			if (keys[i].length() == 1 && !keys[i].equals("1"))
				assertEquals(keys[i], ((TextView) shows).getText().toString());
		}
		UserView.assertShownWithWordOrArt("Dial", UserView.wordOrArt(byName("phone_dial")));
		UserView.assertShownWithWordOrArt("backspace", UserView.wordOrArt(byName("phone_backspace")));
		UserView.assertShownWithWord("voicemail", byName("phone_vm_icon"), mMain.getString(mMain.getResources().getIdentifier("tVoiceMail", "string", mMain.getPackageName())));
		UserView.assertShown("the number box", number);
		for (String key : new String[] { "button2", "button0", "button7" })
			UserView.tap(byName(key));
		assertEquals("207", number.getText().toString());

		// A valid number is dialled; with no licensed account the call is refused, the box is
		// cleared and the refusal is shown.
		number.setText("5551234");
		assertFalse(clickForMessage("phone_dial").isEmpty());
		assertEquals("", number.getText().toString());
		assertEquals(mMain.getString(mMain.getResources().getIdentifier("msgVMNumberNotPresent", "string", mMain.getPackageName())),
				clickForMessage("phone_vm"));

		// The company logo opens the branded help page; the balloon hides the hint overlay.
		byName("phone_company_logo").performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(mMain).getNextStartedActivity().getAction());
		byName("rlBalloon_PhoneIdle").performClick();
		assertEquals(View.GONE, byName("rlOverlayContainer_PhoneIdle").getVisibility());

		shadowOf(mMain).clickMenuItem(id("miExit"));
		assertTrue(mMain.isFinishing());
	}
}
