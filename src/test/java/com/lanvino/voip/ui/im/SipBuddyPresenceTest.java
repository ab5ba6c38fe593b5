package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactsScreenTest;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the program's start, with SIP accounts alice and bob (IM and presence) registered behind the
 * licence check and each the other's buddy: Busy, Away with a note and Available, set on the status
 * screen (which publishes them on both accounts), show on bob's row of alice's buddy list. Each name
 * display or sort order picked in the Preferences reorders the buddy list at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SipBuddyPresenceTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** What the contact editor's Save does for a new SIP buddy: the contact stored, then the buddy added on the account. */
	static void addBuddy(MainActivity main, String account, String name, String last, String user, String domain) {
		ContactFullInfo contact = new ContactFullInfo();
		contact.setFirstName(name);
		contact.setLastName(last);
		contact.setExtension(user);
		contact.setDomain(domain);
		contact.setAccount(account);
		assertTrue(main.getUIController().getContactsUICBase().getUICtrlEvents().saveContactChanges(null, contact));
		assertTrue(main.getUIController().getBuddyUICBase().getUICtrlEvents().addNewBuddyWithName(account,
				contact.getExtensionWithDomain(), contact.getId(), name, last, "", EAccountType.Sip));
	}

	@Test
	public void statusSetShowsOnTheOtherAccountsBuddyList() throws Exception {
		im.mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "alice", false, true);
		String bob = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "bob", false, true);
		String domain = accounts.getAccount(alice).getDomain();
		addBuddy(im.mMain, alice, "Bob", "", "bob", domain);
		addBuddy(im.mMain, bob, "Alice", "", "alice", domain);

		// with no note of its own, the status's name is published as the note
		im.setStatus(EPresenceStatus.eBusy, "");
		im.assertBuddyShown("Bob", EPresenceStatus.eBusy, EPresenceStatus.eBusy.getString());
		// the buddy list as a user sees it: its filters (All selected, drawn apart from Online), its
		// search box beside Add buddy with its word, over Bob's row with his name
		UserView.assertSelectedApart("filters", (TextView) im.byName("b_display_all_buddies"), (TextView) im.byName("b_display_online_buddies"));
		UserView.assertShown("search box", im.byName("buddy_screen_search_box_layout").findViewById(im.id("search_edit")));
		UserView.assertShownWithWord("Add buddy", im.byName("add_contact"), im.mMain.getString(R.string.tAddBuddy));
		View bobsRow = ContactsScreenTest.shownRow((ListView) im.byName("lv_buddy_screen"), "Bob");
		UserView.assertShownWithWordOrArt("Bob's row", bobsRow == null ? null : bobsRow.findViewById(im.id("tv_buddy_first_name")));
		im.setStatus(EPresenceStatus.eAway, "out for lunch");
		im.assertBuddyShown("Bob", EPresenceStatus.eAway, "out for lunch");
		im.setStatus(EPresenceStatus.eAvailable, "");
		im.assertBuddyShown("Bob", EPresenceStatus.eAvailable, EPresenceStatus.eAvailable.getString());
	}

	@After
	public void endWithContactsLoaded() throws Exception {
		if (im.mMain != null)
			ContactsScreenTest.contactsLoaded(im.mMain, false);
	}

	/** The buddy list, shown (as it is, when it is): each buddy row's two name fields as shown, joined by " / ". */
	private String buddyRows() throws InterruptedException {
		if (!"BuddyListScreen".equals(im.screen()))
			im.mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		ImConversationFromStartTest.idle();
		ListView list = (ListView) im.byName("lv_buddy_screen");
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = ImConversationFromStartTest.row(list, i);
			rows.add(im.text(row, "tv_buddy_first_name") + " " + im.text(row, "tv_buddy_last_name"));
		}
		return String.join(" / ", rows);
	}

	/** The More tab -> Preferences: the order preference's row picked in its list, then the screen left, which stores it. */
	private void pickInPreferences(int keyId, int row) throws Exception {
		((ViewGroup) im.mMain.findViewById(R.id.navigation_control)).getChildAt(4).findViewById(R.id.sidetab_tab_button).performClick();
		ImConversationFromStartTest.idle();
		ActivityController<PreferencesAct> prefs = PreferencesActTest.open(PreferencesAct.class, PreferencesActTest.clickMoreItem(im.mMain, "ePreferences"));
		PreferencesActTest.click(prefs.get(), keyId);
		ListView orders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		orders.performItemClick(orders.getAdapter().getView(row, null, orders), row, row);
		ImConversationFromStartTest.idle();
		prefs.pause().stop();
		ImConversationFromStartTest.idle();
	}

	@Test
	public void buddyListFollowsEachNameOrderPickedInThePreferences() throws Exception {
		im.mMain = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = IncomingCallScreenTest.registeredSipAccount(im.mMain, accounts, "alice", false, true);
		String domain = accounts.getAccount(alice).getDomain();
		addBuddy(im.mMain, alice, "Yvonne", "Acker", "yvonne", domain);
		addBuddy(im.mMain, alice, "Bruno", "Zane", "bruno", domain);
		assertEquals("Bruno Zane / Yvonne Acker", buddyRows());

		// display order: last name first; sort order: by last name; then both back
		pickInPreferences(R.string.ContactDisplayOrder_PrefKey, 1);
		assertEquals("Zane Bruno / Acker Yvonne", buddyRows());
		pickInPreferences(R.string.ContactSortOrder_PrefKey, 1);
		assertEquals("Acker Yvonne / Zane Bruno", buddyRows());
		pickInPreferences(R.string.ContactDisplayOrder_PrefKey, 0);
		assertEquals("Yvonne Acker / Bruno Zane", buddyRows());
		pickInPreferences(R.string.ContactSortOrder_PrefKey, 0);
		assertEquals("Bruno Zane / Yvonne Acker", buddyRows());

		// the search box finds the same buddy however the name is typed
		for (String typed : new String[] { "acker", "Acker", "ACKER" }) {
			((EditText) im.byName("buddy_screen_search_box_layout").findViewById(im.id("search_edit"))).setText(typed);
			assertEquals(typed, "Yvonne Acker", buddyRows());
		}
	}
}
