package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the program's start, with two SIP accounts registered behind the licence check: a contact's
 * number tapped on its view screen opens the actions dialog on the first account, its account
 * chooser switches it to the second, and its call action dials the number through that account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactNumberActionsTest {

	@Test
	public void numberIsCalledThroughTheAccountPickedInTheActionsDialog() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		IncomingCallScreenTest.registeredSipAccount(main, accounts, "alice", false);
		String bob = IncomingCallScreenTest.registeredSipAccount(main, accounts, "bob", false);
		ContactsScreenTest screens = new ContactsScreenTest();
		screens.mMain = main;

		// a contact with a number, added on the contacts tab, opened on its view screen
		((ViewGroup) main.findViewById(R.id.navigation_control)).getChildAt(1).findViewById(R.id.sidetab_tab_button).performClick();
		ContactsScreenTest.waitFor("contacts screen", () -> "AllContacts".equals(screens.screen()));
		shadowOf(main).clickMenuItem(R.id.menu_new_contact);
		ContactsScreenTest.waitFor("edit screen", () -> "eEditContacts".equals(screens.screen()));
		((EditText) screens.byName("contacts_edit_etLastName")).setText("Lovelace");
		if (screens.byName("contacts_edit_item_etNumber") == null)
			screens.byName("contacts_edit_ibAddNumber").performClick();
		((EditText) screens.byName("contacts_edit_item_etNumber")).setText("5551234");
		screens.byName("contacts_edit_ibSaveContact").performClick();
		ContactsScreenTest.waitFor("listed", () -> screens.row("Lovelace") >= 0);
		ListView list = (ListView) screens.byName("contact_list");
		int at = screens.row("Lovelace");
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
		ContactsScreenTest.waitFor("view screen", () -> "ViewContacts".equals(screens.screen()));

		// the number tapped: the actions dialog shows the first account
		screens.byName("contacts_view_llPhoneContainer").findViewById(R.id.buddy_vcard_item_llButton).performClick();
		Dialog actions = ShadowDialog.getLatestDialog();
		assertTrue(actions.isShowing());
		assertEquals("alice", ((TextView) actions.findViewById(R.id.buddy_vcard_accounts_tvAccount)).getText().toString());
		// with its call action; the SMS action is hidden, as neither account sends SMS
		assertTrue(actions.findViewById(R.id.buddy_vcard_accounts_tvCallNumber).isShown());
		assertFalse(actions.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber).isShown());

		// its account chooser lists both accounts; the second picked, the dialog shows it
		actions.findViewById(R.id.buddy_vcard_accounts_rlAccounts).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = chooser.getListView();
		assertEquals(2, choices.getAdapter().getCount());
		assertEquals("alice", choices.getAdapter().getItem(0).toString());
		assertEquals("bob", choices.getAdapter().getItem(1).toString());
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, choices.getAdapter().getItemId(1));
		Dialog actionsForBob = ShadowDialog.getLatestDialog();
		assertTrue(actionsForBob.isShowing());
		assertEquals("bob", ((TextView) actionsForBob.findViewById(R.id.buddy_vcard_accounts_tvAccount)).getText().toString());

		// its call action dials the number through bob's account
		actionsForBob.findViewById(R.id.buddy_vcard_accounts_llCall).performClick();
		final IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		ContactsScreenTest.waitFor("called", () -> phone.getCallCount() == 1);
		assertEquals(bob, phone.getCallListCopy().get(0).getAccountNickname());
		assertEquals("5551234", phone.getCallListCopy().get(0).getRemoteUser().replaceAll("\\D", ""));
	}
}
