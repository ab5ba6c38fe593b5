package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start, behind the licence check: in a call, the in-call screen's add-call
 * button opens the add-call dial pad, which offers the in-call quick start and shows its keys' digits;
 * a second number tapped there gives two calls, whose swap button swaps the held one, and the
 * conference button joins them on the conference screen, both talking and neither shown on hold,
 * whose split button parts them again, and hang-up ends the call talking, each tapped where it
 * shows; add call, transfer, conference and hang-up show their words with their art; a number added
 * on an account picked in the chooser is not left on the next add-call dial pad.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCallConferenceTest {
	MainActivity mMain;

	BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	void waitForScreen(final String screen) throws InterruptedException {
		IncomingCallScreenTest.waitFor(screen, new IncomingCallScreenTest.Check() { public boolean done() { return screen.equals(details().getScreen().toString()); } });
	}

	private void waitForConfirmedCalls(final IPhoneUIEvents phone, final int n) throws InterruptedException {
		IncomingCallScreenTest.waitFor(n + " calls", new IncomingCallScreenTest.Check() { public boolean done() {
			if (phone.getCallCount() != n)
				return false;
			for (CallData c : phone.getCallListCopy())
				if (c.getCallState() != ECallStates.STATE_CONFIRMED && c.getCallState() != ECallStates.STATE_ON_HOLD)
					return false;
			return true; } });
	}

	/** A tap where the button shows its art. */
	private void tapShown(int id) {
		UserView.assertShownWithWordOrArt(mMain.getResources().getResourceEntryName(id), view(id));
		UserView.tap(view(id));
	}

	private void waitForTopCall(final String number) throws InterruptedException {
		IncomingCallScreenTest.waitFor(number + " on top", new IncomingCallScreenTest.Check() { public boolean done() {
			return number.equals(((TextView) view(R.id.tvDisplayName1_IncallAndHold)).getText().toString().replaceAll("\\D", "")); } });
	}

	/** The app started behind the licence check with alice registered, and 5551234 dialled on the dial pad and connected. */
	IPhoneUIEvents firstCall() throws Exception {
		mMain = IncomingCallScreenTest.startOnWifi();
		IncomingCallScreenTest.registeredSipAccount(mMain, mMain.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		return dial();
	}

	/** 5551234 dialled on the dial pad and connected. */
	IPhoneUIEvents dial() throws Exception {
		IPhoneUIEvents phone = mMain.getUIController().getPhoneUICBase().getUICtrlEvents();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		for (int key : new int[] { R.id.button5, R.id.button5, R.id.button5, R.id.button1, R.id.button2, R.id.button3, R.id.button4 })
			view(key).performClick();
		view(R.id.phone_dial).performClick();
		waitForConfirmedCalls(phone, 1);
		waitForScreen("InCall");
		return phone;
	}

	/** 5559876 tapped on the add-call dial pad shown and added: two calls, on the screen for a call and a held call. */
	void addSecondCall() throws InterruptedException {
		addSecondCall(-1);
	}

	/** The same, added by a long press on add call and that row of the account chooser when one is given. */
	void addSecondCall(int accountRow) throws InterruptedException {
		for (int key : new int[] { R.id.ib5_AddCall, R.id.ib5_AddCall, R.id.ib5_AddCall, R.id.ib9_AddCall, R.id.ib8_AddCall, R.id.ib7_AddCall, R.id.ib6_AddCall })
			UserView.tap(view(key));
		assertEquals("5559876", ((TextView) view(R.id.editText_AddCall)).getText().toString().replaceAll("\\D", ""));
		if (accountRow < 0)
			view(R.id.ibAddCall_AddCall).performClick();
		else {
			assertTrue(view(R.id.ibAddCall_AddCall).performLongClick());
			ListView accounts = ShadowAlertDialog.getLatestAlertDialog().getListView();
			accounts.performItemClick(accounts.getAdapter().getView(accountRow, null, accounts), accountRow, accountRow);
		}
		waitForConfirmedCalls(mMain.getUIController().getPhoneUICBase().getUICtrlEvents(), 2);
		waitForScreen("InCallAndHold");
	}

	@Test
	public void addCallDialsSecondCallAndJoinsConference() throws Exception {
		final IPhoneUIEvents phone = firstCall();
		ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();

		// add call, shown with its word, opens the add-call dial pad, whose transfer and add call show
		// theirs; the brand's Genband feature (off in this brand) gives it the quick start
		settings.set(ESetting.FeatureGenband, true);
		UserView.assertShownWithWord("add call", view(R.id.ibAddCall_Incall), LocalString.getStr(R.string.tCallScrAddCallTitle));
		view(R.id.ibAddCall_Incall).performClick();
		waitForScreen("AddCallPhoneScreen");
		UserView.assertShownWithWord("transfer", view(R.id.ibTransferCall_AddCall), LocalString.getStr(R.string.tCallScrTransfer));
		UserView.assertShownWithWord("add call", view(R.id.ibAddCall_AddCall), LocalString.getStr(R.string.tCallScrAddCallTitle));

		// its quick start, shown with its word, lists the in-call actions (alice has no Genband call features: voicemail)
		UserView.assertShownWithWord("quick menu", view(R.id.ibQuickStart_AddCall), LocalString.getStr(R.string.tQuickMenu));
		view(R.id.ibQuickStart_AddCall).performClick();
		waitForScreen("eQuickStartInCall");
		ListView list = (ListView) view(R.id.quickstart_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(LocalString.getStr(R.string.tVoiceMail),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.quickstart_item_text)).getText().toString());
		// back returns to the add-call dial pad
		details().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForScreen("AddCallPhoneScreen");
		// off again for the second call: its controllers for Genband contacts are only made at start
		settings.set(ESetting.FeatureGenband, false);

		// its keys show their digits or signs, and a second number tapped there gives two calls on the
		// screen for a call and a held call
		String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Asterisk", "0", "Hash" };
		for (String key : keys) {
			View shows = UserView.wordOrArt((View) view(mMain.getResources().getIdentifier("ib" + key + "_AddCall", "id", mMain.getPackageName())).getParent());
			UserView.assertShownWithWordOrArt("key " + key, shows);
			if (key.length() == 1)
				assertEquals(key, ((TextView) shows).getText().toString());
		}
		addSecondCall();
		waitForTopCall("5559876");

		// swap holds the second call and puts the first back on top
		tapShown(R.id.ibSwap_IncallAndHold);
		waitForTopCall("5551234");
		assertTrue(phone.getCallListCopy().get(1).getOnHold());

		// conference, shown with its word as transfer is, joins them on the conference screen, which
		// names both parties
		UserView.assertShownWithWord("transfer", view(R.id.ibTransferCall_IncallAndHold), LocalString.getStr(R.string.tCallScrTransfer));
		UserView.assertShownWithWord("conference", view(R.id.ibConference_IncallAndHold), LocalString.getStr(R.string.tConference));
		UserView.assertShownWithWord("hang-up", view(R.id.ibHangupCall_IncallAndHold), LocalString.getStr(R.string.tCallScrHangUp));
		tapShown(R.id.ibConference_IncallAndHold);
		waitForScreen("InConference");
		assertEquals("5551234", ((TextView) view(R.id.tvDisplayName1_InConference)).getText().toString().replaceAll("\\D", ""));
		assertEquals("5559876", ((TextView) view(R.id.tvDisplayName2_InConference)).getText().toString().replaceAll("\\D", ""));
		UserView.assertShownWithWord("hang-up", view(R.id.ibHangupAllCalls_InConference), LocalString.getStr(R.string.tCallScrHangUp));
		// both talk at the stack (the one talking until then too) and neither shows as on hold
		final String inConference = LocalString.getStr(R.string.tInConference);
		IncomingCallScreenTest.waitFor("both talking", new IncomingCallScreenTest.Check() { public boolean done() {
			for (CallData c : phone.getCallListCopy())
				if (!phone.isAudioMediaActive(c.getCallId()) || c.getOnHold())
					return false;
			return inConference.equals(((TextView) view(R.id.tvCallState1_InConference)).getText().toString())
					&& inConference.equals(((TextView) view(R.id.tvCallState2_InConference)).getText().toString()); } });

		// split parts them again on the screen for a call and a held call: the first talks, the second is held
		tapShown(R.id.ibSplit_InConference);
		waitForScreen("InCallAndHold");
		for (CallData c : phone.getCallListCopy())
			assertFalse(c.getInConference());
		IncomingCallScreenTest.waitFor("parted", new IncomingCallScreenTest.Check() { public boolean done() {
			return phone.isAudioMediaActive(phone.getCallListCopy().get(0).getCallId()) && phone.getCallListCopy().get(1).getOnHold(); } });

		// hang-up, tapped where it shows, ends the call talking and leaves the held one
		tapShown(R.id.ibHangupCall_IncallAndHold);
		waitForConfirmedCalls(phone, 1);

		// with bob registered too, a second number added on the account picked in the chooser, then
		// hung up: add call again opens an empty dial pad, not the number dialled before
		IncomingCallScreenTest.registeredSipAccount(mMain, mMain.getUIController().getAccountsUICBase().getUICtrlEvents(), "bob", false);
		waitForScreen("InCall");
		view(R.id.ibAddCall_Incall).performClick();
		waitForScreen("AddCallPhoneScreen");
		addSecondCall(1);
		tapShown(R.id.ibHangupCall_IncallAndHold);
		waitForConfirmedCalls(phone, 1);
		waitForScreen("InCall");
		view(R.id.ibAddCall_Incall).performClick();
		waitForScreen("AddCallPhoneScreen");
		assertEquals("", ((TextView) view(R.id.editText_AddCall)).getText().toString());
	}
}
