package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.ui.PreferencesActTest;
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

import java.util.ArrayList;

/**
 * From the program's start, with a SIP account with IM and presence registered behind the licence
 * check: after the buddy list's add is cancelled, the contacts screen's Add contact opens the
 * regular editor, which keeps the number it saves; the buddy list's add then opens the contact
 * editor, whose extension chooser puts the picked softphone extension on the extension button
 * ("none" clears it, and Save then refuses), and Save adds the SIP buddy, listed first name first.
 */
@RunWith(RobolectricTestRunner.class)
public class SipBuddyFromContactEditorTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** The editor's extension button -> the chooser's row at that position. */
	private void chooseExtension(int position) throws InterruptedException {
		im.click(im.byName("contacts_edit_ibSelectExtension"));
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ImConversationFromStartTest.clickRow(choices, position);
	}

	@Test
	public void extensionPickedInTheEditorAddsTheSipBuddy() throws Exception {
		im.mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "alice", false, true);
		String bobAddress = "bob@" + accounts.getAccount(alice).getDomain();

		// buddy list: add -> the SIP-buddy editor, cancelled; then the contacts screen's Add contact
		// opens the regular editor, whose number row is a mobile number kept on Save
		im.mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		ImConversationFromStartTest.idle();
		im.click(im.byName("add_contact"));
		im.click(im.byName("contacts_edit_ibCancel"));
		assertEquals("BuddyListScreen", im.screen());
		im.click(im.byName("b_switch_to_contacts"));
		shadowOf(im.mMain).clickMenuItem(R.id.menu_new_contact);
		ImConversationFromStartTest.idle();
		assertEquals("eEditContacts", im.screen());
		assertEquals(im.mMain.getString(R.string.tPhoneTypeMobile), ((Button) im.byName("contacts_edit_item_bPhoneType")).getText().toString());
		((EditText) im.byName("contacts_edit_etFirstName")).setText("Petra");
		((EditText) im.byName("contacts_edit_etLastName")).setText("Novak");
		((EditText) im.byName("contacts_edit_item_etNumber")).setText("6135550166");
		im.click(im.byName("contacts_edit_ibSaveContact"));
		assertEquals("AllContacts", im.screen());
		IContactsUICtrlEvents contacts = im.mMain.getUIController().getContactsUICBase().getUICtrlEvents();
		ArrayList<PhoneNumber> phones = contacts.getFullContactData(contacts.getContactIDByNumber("6135550166")).getPhones();
		assertEquals("6135550166", phones.isEmpty() ? null : phones.get(0).getNumber());

		// buddy list again: add -> the contact editor, its number row a softphone number, whose type
		// shows whole; a name and the softphone row's number typed in
		im.mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		ImConversationFromStartTest.idle();
		im.click(im.byName("add_contact"));
		assertEquals("eEditContacts", im.screen());
		Button type = (Button) im.byName("contacts_edit_item_bPhoneType");
		assertEquals(im.mMain.getString(R.string.tPhoneTypeSoftphone), type.getText().toString());
		UserView.assertShownWhole("number type", type);
		((EditText) im.byName("contacts_edit_etFirstName")).setText("Mia");
		((EditText) im.byName("contacts_edit_etLastName")).setText("Moreno");
		((EditText) im.byName("contacts_edit_item_etNumber")).setText("bob");

		// the chooser offers "none", then the softphone number on alice's domain
		Button extension = (Button) im.byName("contacts_edit_ibSelectExtension");
		chooseExtension(1);
		assertEquals(bobAddress, extension.getText().toString());
		chooseExtension(0);
		assertEquals("", extension.getText().toString());
		im.click(im.byName("contacts_edit_ibSaveContact"));
		assertEquals(im.mMain.getString(R.string.tSaveContactFailedExtension), PreferencesActTest.toastText());
		assertEquals("eEditContacts", im.screen());

		chooseExtension(1);
		im.click(im.byName("contacts_edit_ibSaveContact"));
		assertEquals("BuddyListScreen", im.screen());
		assertNotNull(im.mMain.getUIController().getBuddyUICBase().getUICtrlEvents().getBuddy(bobAddress, alice));
		im.row((ListView) im.byName("lv_buddy_screen"), "Mia Moreno", "tv_buddy_");
	}
}
