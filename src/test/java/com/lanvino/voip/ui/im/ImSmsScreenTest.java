package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * From the program's start, with SIP accounts carol (SMS, IM and presence) and 5550100 registered behind the
 * licence check (see IncomingCallScreenTest), contacts with mobile numbers (Ada's a number the stand-in doesn't know,
 * Ben's the other account's) and a SIP buddy on a number it doesn't know: the IM list's new-session button, in SMS
 * mode, opens the SMS screen on carol's account; the contact picked as recipient, the typed text is sent to her number
 * when Send is tapped at its place, and the conversation shows it, with the error mark when the number is not found
 * (Ada's) and without it when the number has it (Ben's); an IM to the buddy is shown with the error mark too. Numbers
 * typed into To become recipients (typedRecipients).
 */
@RunWith(RobolectricTestRunner.class)
public class ImSmsScreenTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** A contact with that mobile number, saved as the contact editor saves it. */
	private static void saveContact(IContactsUICtrlEvents contacts, String first, String last, String mobile) throws InterruptedException {
		ContactFullInfo contact = new ContactFullInfo();
		contact.setFirstName(first);
		contact.setLastName(last);
		contact.setPhones(new ArrayList<PhoneNumber>(Arrays.asList(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, mobile, false, null, null))));
		assertTrue(contacts.saveContactChanges(null, contact));
		IncomingCallScreenTest.waitFor("the contact", () -> contacts.searchContacts(first).length == 1);
	}

	/** The position of the row of the contact of that first name in the recipient picker, or -1. */
	private int listed(ListView picker, String first) {
		for (int i = 0; i < picker.getAdapter().getCount(); i++)
			if (first.equals(im.text(ImConversationFromStartTest.row(picker, i), "cl_contact_first_name")))
				return i;
		return -1;
	}

	/**
	 * The IM list in SMS mode: new session -> the SMS screen on carol's account; the recipient picked with the To
	 * button, the text typed, then Send tapped at its place: sent to that number on carol's account, shown.
	 */
	private void sendSms(String carol, String first, String number, String text) throws InterruptedException {
		MainActivity main = im.mMain;
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		ShadowLooper.idleMainLooper();
		View screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		UserView.tap(screen.findViewById(R.id.im_session_screen_b_switch_to_sms));
		UserView.tap(screen.findViewById(R.id.im_session_screen_ibNewSession));
		assertEquals("ImSmsScreen", im.screen());
		assertEquals(carol, main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getAccountId());

		// the To and canned messages buttons show their words, canned messages greyed until a recipient is picked
		screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		UserView.assertShownWithWord("To", screen.findViewById(R.id.im_sms_screen_btnMessageTo), main.getString(R.string.contacts_ui_tab_contacts));
		UserView.assertShownWithWord("canned messages", screen.findViewById(R.id.im_sms_screen_btnCannedMessage), main.getString(R.string.tImOptionsCannedMessages));
		Object disabledArt = ((ImageView) screen.findViewById(R.id.im_sms_screen_btnCannedMessage)).getDrawable().getCurrent();
		UserView.tap(screen.findViewById(R.id.im_sms_screen_btnMessageTo));
		ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_list);
		IncomingCallScreenTest.waitFor(first + " listed", () -> listed(picker, first) >= 0);
		ImConversationFromStartTest.clickRow(picker, listed(picker, first));
		assertNotEquals("canned messages looks as it did disabled", disabledArt, ((ImageView) screen.findViewById(R.id.im_sms_screen_btnCannedMessage)).getDrawable().getCurrent());
		UserView.assertShown("the text box", screen.findViewById(R.id.im_sms_screen_etMessageText));
		((EditText) screen.findViewById(R.id.im_sms_screen_etMessageText)).setText(text);
		UserView.assertShownWithWord("Send", screen.findViewById(R.id.im_sms_screen_ibSend), main.getString(R.string.tSendSms));
		UserView.tap(screen.findViewById(R.id.im_sms_screen_ibSend));
		ImConversationFromStartTest.idle();

		assertEquals("ImConversationScreen", im.screen());
		ImSession sms = main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
		assertEquals(carol, sms.getAccountId());
		assertTrue(sms.getRemoteAddress(), sms.getRemoteAddress().startsWith(number));
	}

	/**
	 * Asserts the conversation shown shows the message, with the error mark (the alert art beside it, its text in the
	 * error colour) when it failed, without it when it was sent.
	 */
	private void assertShownSent(String text, boolean failed) {
		View row = ImConversationFromStartTest.assertMessageShown((ListView) im.byName("im_message_screen_lvMessages"), text);
		View mark = row.findViewById(R.id.im_message_item_ivMessageErrorSynbol);
		if (failed)
			UserView.assertShownWithWordOrArt(text + "'s error mark", mark);
		else
			assertFalse(text + " is marked failed", mark.isShown());
		assertEquals(text + " in the error colour", failed, im.mMain.getResources().getColor(R.color.textInstantMessageError)
				== ((TextView) row.findViewById(R.id.im_message_item_tvMessageText)).getCurrentTextColor());
	}

	@Test
	public void smsAndImOnSipAccountAreShownFailedUnlessTheNumberIsFound() throws Exception {
		im.mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String carol = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "carol", true, true);
		IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "5550100", false);
		IContactsUICtrlEvents contacts = im.mMain.getUIController().getContactsUICBase().getUICtrlEvents();
		saveContact(contacts, "Ada", "Lovelace", "5551234");
		saveContact(contacts, "Ben", "Barker", "5550100");

		// an SMS to Ada's number, which the stand-in doesn't know, is shown failed; one to Ben's, sent
		sendSms(carol, "Ada", "5551234", "hello ada");
		assertShownSent("hello ada", true);
		// Ada's number gets an account: the next SMS in that conversation is shown sent, not in the failed one's colour
		IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "5551234", false);
		((EditText) im.byName("im_message_screen_etMessageText")).setText("hello again");
		UserView.tap(im.byName("im_message_screen_ibSendMessage"));
		ImConversationFromStartTest.idle();
		assertShownSent("hello again", false);
		sendSms(carol, "Ben", "5550100", "hello ben");
		assertShownSent("hello ben", false);

		// an IM to a buddy on a number the stand-in doesn't know: IM list -> new session -> Eve, typed and sent
		SipBuddyPresenceTest.addBuddy(im.mMain, carol, "Eve", "Easton", "5550177", accounts.getAccount(carol).getDomain());
		im.showImList();
		UserView.tap(im.byName("im_session_screen_b_switch_to_im"));
		UserView.tap(im.byName("im_session_screen_ibNewSession"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies);
		ImConversationFromStartTest.clickRow(chooser, im.position(chooser, "Eve", "tv_buddy_"));
		assertEquals("ImConversationScreen", im.screen());
		((EditText) im.byName("im_message_screen_etMessageText")).setText("hello eve");
		UserView.tap(im.byName("im_message_screen_ibSendMessage"));
		ImConversationFromStartTest.idle();
		assertShownSent("hello eve", true);
		typedRecipients(accounts);
	}

	/**
	 * The SMS screen opened as in sendSms, those recipients typed into To key by key and the text box touched: each
	 * shown in To as a recipient; the text typed and Send tapped at its place.
	 */
	private void typeSms(String recipients, String text) throws InterruptedException {
		im.showImList();
		UserView.tap(im.byName("im_session_screen_b_switch_to_sms"));
		UserView.tap(im.byName("im_session_screen_ibNewSession"));
		RecipientsEditor to = (RecipientsEditor) im.byName("im_sms_screen_etMessageTo");
		UserView.tap(to);
		InputConnection keys = to.onCreateInputConnection(new EditorInfo());
		for (char key : recipients.toCharArray())
			keys.commitText(String.valueOf(key), 1);
		UserView.tap(im.byName("im_sms_screen_etMessageText"));
		assertEquals(Arrays.asList(recipients.split(",")), to.getNumbers());
		UserView.assertShownWithWordOrArt("To", to);
		((EditText) im.byName("im_sms_screen_etMessageText")).setText(text);
		UserView.tap(im.byName("im_sms_screen_ibSend"));
		ImConversationFromStartTest.idle();
	}

	/**
	 * Numbers typed into To: two accounts' that no contact holds, with a comma between them, each receive the SMS; one
	 * that no account holds is sent and shown failed; "abc" is refused as an invalid recipient.
	 */
	private void typedRecipients(IAccountsUiCtrlActions accounts) throws InterruptedException {
		String dan = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "5550123", false, true);
		String eli = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "5550145", false, true);
		typeSms("5550123,5550145", "hello both");
		assertEquals("[[hello both]]", im.stored(dan).values().toString());
		assertEquals("[[hello both]]", im.stored(eli).values().toString());
		typeSms("5550199", "hello nobody");
		assertShownSent("hello nobody", true);
		typeSms("abc", "hello abc");
		assertEquals("ImSmsScreen", im.screen());
		assertEquals(im.mMain.getString(R.string.tInvalidRecipientsDialogTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
