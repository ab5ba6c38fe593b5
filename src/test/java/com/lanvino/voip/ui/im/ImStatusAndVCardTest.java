package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the program's start, with alice and bob on the XMPP stand-in and bob as alice's buddy (set
 * up as in ImConversationFromStartTest): the IM list's status control opens the status screen,
 * whose chosen status and note are published; a conversation's contact info and the IM list's
 * "View vCard" show bob's card.
 */
@RunWith(RobolectricTestRunner.class)
public class ImStatusAndVCardTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	private int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The text the details screen shows in the view of that id name. */
	private String shown(String idName) {
		return im.text(im.mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout(), idName);
	}

	/** Asserts the vCard screen shows bob as alice's buddy, with the presence bob published. */
	private void assertBobsCard(String screen) {
		assertEquals(screen, im.screen());
		assertEquals("Bob Builder", shown("buddy_vcard_tvContactNameTitle"));
		assertEquals("Bob Builder", shown("buddy_vcard_tvDisplayName"));
		assertEquals("bob@" + ImConversationFromStartTest.DOMAIN, shown("buddy_vcard_tvUsername"));
		assertEquals("at my desk", shown("buddy_vcard_ivPresenceText"));
		assertEquals(EPresenceStatus.eAvailable.getIconResourceId(), icon(im.byName("buddy_vcard_ivPresence")));
	}

	@Test
	public void statusIsPublishedAndBuddysVCardShown() throws Exception {
		im.startWithBobAsAlicesBuddy();
		// vCards: the IM list's new session -> Bob
		im.showImList();
		im.click(im.byName("im_session_screen_ibNewSession"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_lvBuddies"));
		// its search box finds Bob typed in capitals on a Turkish phone too, whose "I" lowers to a dotless one
		Locale phone = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		((EditText) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_search_edit"))).setText("BUILDER");
		int bob = im.position(chooser, "Bob", "tv_buddy_");
		Locale.setDefault(phone);
		ImConversationFromStartTest.clickRow(chooser, bob);
		assertEquals("ImConversationScreen", im.screen());

		// the conversation's more options -> contact info
		im.click(im.byName("im_message_screen_tvMoreOptions"));
		im.click(ShadowDialog.getLatestDialog().findViewById(im.id("im_msgscr_opt_layoutContactInfo")));
		assertBobsCard("ImVCardScreen");

		// the IM list: Bob's conversation, long pressed -> View vCard
		im.showImList();
		ListView sessions = (ListView) im.byName("im_session_screen_lvSessionList");
		ListView menu = ImConversationFromStartTest.contextMenu(sessions, im.position(sessions, "Bob", "im_session_item_"));
		ImConversationFromStartTest.clickItem(menu, im.mMain.getString(R.string.tViewVCard));
		assertBobsCard("eViewVCard");

		// status: the IM list's status control -> Away and a note, then Back publishes them
		im.setStatus(EPresenceStatus.eAway, "in a meeting");

		// the IM list's header shows it, and the stand-in passed it on to bob, whose buddy alice has it
		assertEquals("ImSessionScreen", im.screen());
		assertEquals("in a meeting", shown("im_session_screen_tvPersonalStatus").trim());
		assertEquals(EPresenceStatus.eAway.getIconResourceId(), icon(im.byName("im_session_screen_ibPresenceStatus")));
		im.assertBuddyShown("alice", EPresenceStatus.eAway, "in a meeting");
	}
}
