package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;


/**
 * From the program's start, behind the licence check: the account registers, a number tapped on
 * the dial pad connects through the native stack stand-in, the in-call screen shows its buttons,
 * holds, mutes and, with a tap at hang-up, ends the call without an error, the call-ended toast gives the duration its own line, and the
 * call log lists it and opens its details, and its row's call button calls it again; a SIP address typed on the dial pad is called too.
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughScreensTest {

	private MainActivity mMain;

	private View byName(String idName) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName()));
	}

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private String str(String name) {
		return mMain.getString(mMain.getResources().getIdentifier(name, "string", mMain.getPackageName()));
	}

	@Test
	public void dialledCallIsShownHeldMutedEndedAndLogged() throws Exception {
		mMain = IncomingCallScreenTest.startOnWifi();
		IUIController ui = mMain.getUIController();
		// a SIP account made through the accounts UI controller, refused by the licence, then
		// logged in behind the licence check
		IAccountsUiCtrlActions accounts = ui.getAccountsUICBase().getUICtrlEvents();
		IncomingCallScreenTest.registeredSipAccount(mMain, accounts, "alice", false);

		// the dial pad shows the account registered
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("IdlePhoneScreen", screen());
		final TextView status = (TextView) byName("phone_primary_account_status");
		final String registered = str("tPrimaryAccountRegistered");
		IncomingCallScreenTest.waitFor("registered", new IncomingCallScreenTest.Check() { public boolean done() { return registered.equals(status.getText().toString()); } });

		// a number tapped on the dial pad's keys, then Dial tapped, connects and the in-call screen shows it
		for (String key : new String[] { "button2", "button0", "button7" })
			UserView.tap(byName(key));
		assertEquals("207", ((TextView) byName("phone_edit")).getText().toString());
		UserView.tap(byName("phone_dial"));
		final IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();
		IncomingCallScreenTest.waitFor("connected", new IncomingCallScreenTest.Check() { public boolean done() {
			return phone.getCallCount() == 1 && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED; } });
		IncomingCallScreenTest.waitFor("in-call screen", new IncomingCallScreenTest.Check() { public boolean done() { return "InCall".equals(screen()); } });
		assertEquals("207", ((TextView) byName("tvDisplayName_Incall")).getText().toString().replaceAll("\\D", ""));
		// its buttons show their art
		for (String button : new String[] { "tibMute_Incall", "ibDtmfKeypad_Incall", "tibSpeakerphone_Incall", "ibAddCall_Incall", "tibHoldCall_Incall", "ibHangupCall_Incall" })
			UserView.assertShownWithWordOrArt(button, UserView.wordOrArt(byName(button)));

		// hold and resume, mute and unmute, end
		byName("tibHoldCall_Incall").performClick();
		IncomingCallScreenTest.waitFor("held", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallListCopy().get(0).getOnHold(); } });
		assertTrue(((Checkable) byName("tibHoldCall_Incall")).isChecked());
		byName("tibHoldCall_Incall").performClick();
		IncomingCallScreenTest.waitFor("resumed", new IncomingCallScreenTest.Check() { public boolean done() { return !phone.getCallListCopy().get(0).getOnHold(); } });
		byName("tibMute_Incall").performClick();
		assertTrue(phone.isMicrophoneMuted());
		assertTrue(((Checkable) byName("tibMute_Incall")).isChecked());
		byName("tibMute_Incall").performClick();
		assertFalse(phone.isMicrophoneMuted());
		UserView.assertShownWithWord("hang-up", byName("ibHangupCall_Incall"), str("tCallScrHangUp"));
		UserView.tap(byName("ibHangupCall_Incall"));
		IncomingCallScreenTest.waitFor("ended", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });
		// the phone is idle again, with no call error, and shows the dial pad it was on before the call
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			TextView message = shown.findViewById(R.id.tvCustomAlertDlgMessage);
			assertFalse("the hang-up showed an error", shown.isShowing() && message != null && str("tPhoneTabCallError").equals(message.getText().toString()));
		}
		assertEquals("IdlePhoneScreen", screen());
		// the call-ended toast gives the duration its own line
		String ended = PreferencesActTest.toastText();
		assertTrue(ended, ended.startsWith(str("tPhoneTabCallEnded")) && ended.contains("207\nDuration: "));

		// the call log lists the call and opens its details
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogMainScreen", screen());
		IncomingCallScreenTest.waitFor("logged", new IncomingCallScreenTest.Check() { public boolean done() {
			return ((ListView) byName("lvCL_list")).getAdapter().getCount() == 1; } });
		ListView list = (ListView) byName("lvCL_list");
		assertEquals("207", ((CommLogDataObject) list.getAdapter().getItem(0)).getNumber());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogDetailScreen2", screen());
		// the row's call button, then its dialog's Call number, calls the logged number
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		ShadowLooper.idleMainLooper();
		UserView.tap(((ListView) byName("lvCL_list")).getChildAt(0).findViewById(R.id.ivCall_CommLogMain));
		UserView.tap(ShadowDialog.getLatestDialog().findViewById(R.id.commlog_accounts_tvCallNumber));
		IncomingCallScreenTest.waitFor("log's call", () -> phone.getCallCount() == 1);
		assertEquals("207", phone.getCallListCopy().get(0).getRemoteUser().replaceAll("\\D", ""));
		phone.hangupAll();
		IncomingCallScreenTest.waitFor("log's call ended", () -> phone.getCallCount() == 0);

		// a SIP address typed on the dial pad is called (a press on the dial pad first, here its clear
		// button, gives the box text input in place of the phone number input it opens with)
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		byName("ib_phone_edit_button_clear").performClick();
		byName("phone_edit").onCreateInputConnection(new EditorInfo()).commitText("grace@example.org", 1);
		byName("phone_dial").performClick();
		IncomingCallScreenTest.waitFor("address called", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 1; } });
		assertEquals("sip:grace@example.org", phone.getCallListCopy().get(0).getRemoteUri());
	}
}
