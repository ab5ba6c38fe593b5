package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.contact.ContactsScreenTest;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the program's start, with SIP accounts alice and bob (IM and presence) registered behind the
 * licence check and each the other's buddy: Busy, Away with a note and Available, set on the status
 * screen (which publishes them on both accounts), show on bob's row of alice's buddy list.
 */
@RunWith(RobolectricTestRunner.class)
public class SipBuddyPresenceTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** What the contact editor's Save does for a new SIP buddy: the contact stored, then the buddy added on the account. */
	private void addBuddy(String account, String name, String user, String domain) {
		ContactFullInfo contact = new ContactFullInfo();
		contact.setFirstName(name);
		contact.setExtension(user);
		contact.setDomain(domain);
		contact.setAccount(account);
		assertTrue(im.mMain.getUIController().getContactsUICBase().getUICtrlEvents().saveContactChanges(null, contact));
		assertTrue(im.mMain.getUIController().getBuddyUICBase().getUICtrlEvents().addNewBuddyWithName(account,
				contact.getExtensionWithDomain(), contact.getId(), name, "", "", EAccountType.Sip));
	}

	@Test
	public void statusSetShowsOnTheOtherAccountsBuddyList() throws Exception {
		im.mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "alice", false, true);
		String bob = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "bob", false, true);
		String domain = accounts.getAccount(alice).getDomain();
		addBuddy(alice, "Bob", "bob", domain);
		addBuddy(bob, "Alice", "alice", domain);

		// with no note of its own, the status's name is published as the note
		im.setStatus(EPresenceStatus.eBusy, "");
		im.assertBuddyShown("Bob", EPresenceStatus.eBusy, EPresenceStatus.eBusy.getString());
		// the buddy list as a user sees it: its search box over Bob's row with his name
		UserView.assertShown("search box", im.byName("buddy_screen_search_box_layout").findViewById(im.id("search_edit")));
		View bobsRow = ContactsScreenTest.shownRow((ListView) im.byName("lv_buddy_screen"), "Bob");
		UserView.assertShownWithWordOrArt("Bob's row", bobsRow == null ? null : bobsRow.findViewById(im.id("tv_buddy_first_name")));
		im.setStatus(EPresenceStatus.eAway, "out for lunch");
		im.assertBuddyShown("Bob", EPresenceStatus.eAway, "out for lunch");
		im.setStatus(EPresenceStatus.eAvailable, "");
		im.assertBuddyShown("Bob", EPresenceStatus.eAvailable, EPresenceStatus.eAvailable.getString());
	}
}
