package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * From the program's start, with a SIP account with SMS on registered behind the licence check
 * (see IncomingCallScreenTest) and a contact with a mobile number: the IM list's new-session button,
 * in SMS mode, opens the SMS screen on it; the contact picked as recipient, the typed text is sent
 * to her number when Send is tapped at its place, and the conversation shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSmsScreenTest {

	@Test
	public void newSmsOnSipAccountOpensSmsScreen() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		String carol = IncomingCallScreenTest.registeredSipAccount(main, accounts, "carol", true);
		// a contact with a mobile number, saved as the contact editor saves it
		IContactsUICtrlEvents contacts = main.getUIController().getContactsUICBase().getUICtrlEvents();
		ContactFullInfo ada = new ContactFullInfo();
		ada.setFirstName("Ada");
		ada.setLastName("Lovelace");
		ada.setPhones(new ArrayList<PhoneNumber>(Arrays.asList(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber,
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "5551234", false, null, null))));
		assertTrue(contacts.saveContactChanges(null, ada));
		IncomingCallScreenTest.waitFor("the contact", () -> contacts.searchContacts("Ada").length == 1);

		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		ShadowLooper.idleMainLooper();
		View screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		UserView.tap(screen.findViewById(R.id.im_session_screen_b_switch_to_sms));
		UserView.tap(screen.findViewById(R.id.im_session_screen_ibNewSession));
		assertEquals("ImSmsScreen", main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString());
		assertEquals(carol, main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getAccountId());

		// the recipient picked with the To button, the text typed, then Send tapped at its place; the
		// To and canned messages buttons show their words
		screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		UserView.assertShownWithWord("To", screen.findViewById(R.id.im_sms_screen_btnMessageTo), main.getString(R.string.contacts_ui_tab_contacts));
		UserView.assertShownWithWord("canned messages", screen.findViewById(R.id.im_sms_screen_btnCannedMessage), main.getString(R.string.tImOptionsCannedMessages));
		UserView.tap(screen.findViewById(R.id.im_sms_screen_btnMessageTo));
		ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_list);
		IncomingCallScreenTest.waitFor("the contact listed", () -> picker.getAdapter().getCount() == 1);
		ImConversationFromStartTest.clickRow(picker, 0);
		UserView.assertShown("the text box", screen.findViewById(R.id.im_sms_screen_etMessageText));
		((EditText) screen.findViewById(R.id.im_sms_screen_etMessageText)).setText("hello ada");
		UserView.assertShownWithWordOrArt("Send", screen.findViewById(R.id.im_sms_screen_ibSend));
		UserView.tap(screen.findViewById(R.id.im_sms_screen_ibSend));
		ImConversationFromStartTest.idle();

		// sent to her number on carol's account; the conversation shows it
		assertEquals("ImConversationScreen", main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString());
		ImSession sms = main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
		assertEquals(carol, sms.getAccountId());
		assertTrue(sms.getRemoteAddress(), sms.getRemoteAddress().startsWith("5551234"));
		ImConversationFromStartTest.assertMessageShown((ListView) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen)
				.getScreenLayout().findViewById(R.id.im_message_screen_lvMessages), "hello ada");
	}
}
