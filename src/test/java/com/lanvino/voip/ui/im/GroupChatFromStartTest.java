package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.im.ImSession;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * From the program's start, with alice, bob and carol on the XMPP stand-in and bob and carol as
 * alice's buddies: the conversation's add-participant button makes a room of alice's conversation
 * with bob and carol, announcing carol's name there, and the invitations open a room conversation on
 * bob's and carol's accounts; what is said in the room reaches the two others, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatFromStartTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** The position of that account's room conversation in the IM list. */
	private static int room(ListView sessions, String account) {
		for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
			ImSession session = (ImSession) sessions.getAdapter().getItem(i);
			if (session.getAccountId().equals(account) && session.getMUCRoom() != null)
				return i;
		}
		throw new AssertionError(account + " has no room conversation");
	}

	/** The last message the IM list shows for that account's room conversation. */
	private String lastMessage(String account) throws InterruptedException {
		ListView sessions = im.showImList();
		return im.text(ImConversationFromStartTest.row(sessions, room(sessions, account)), "im_session_item_tvLastMessageText");
	}

	/** Types the text into the conversation shown and sends it. */
	private void say(String text) throws InterruptedException {
		((EditText) im.byName("im_message_screen_etMessageText")).setText(text);
		im.click(im.byName("im_message_screen_ibSendMessage"));
	}

	@Test
	public void roomMessagesReachTheInvitedBuddiesAndTheirAnswersComeBack() throws Exception {
		String[] nicknames = im.startWithBobAsAlicesBuddy();
		String alice = nicknames[0], bob = nicknames[1];
		String carol = im.loggedInXmppAccount(im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents(), "carol");
		im.addAlicesBuddy("carol", "Carol Cook");

		// IM list: new session -> Bob; in the conversation, add participant -> Carol
		im.showImList();
		im.click(im.byName("im_session_screen_ibNewSession"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_lvBuddies"));
		ImConversationFromStartTest.clickRow(chooser, im.position(chooser, "Bob", "tv_buddy_"));
		im.click(im.byName("im_message_screen_ibAddMore"));
		chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_lvBuddies"));
		ImConversationFromStartTest.clickRow(chooser, im.position(chooser, "Carol", "tv_buddy_"));
		assertEquals("ImConversationScreen", im.screen());
		// the room announces the buddy added
		ListView messages = (ListView) im.byName("im_message_screen_lvMessages");
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < messages.getAdapter().getCount(); i++)
			shown.add(im.text(ImConversationFromStartTest.row(messages, i), "im_message_item_tvMessageText"));
		assertTrue(shown.toString(), shown.contains("(" + im.mMain.getString(R.string.tAddedParticipant, "Carol Cook") + ")"));
		say("Hello room");
		assertEquals("alice: Hello room", lastMessage(bob));
		assertEquals("alice: Hello room", lastMessage(carol));

		// bob answers in his room conversation, opened from the IM list
		ListView sessions = im.showImList();
		ImConversationFromStartTest.clickRow(sessions, room(sessions, bob));
		assertEquals("ImConversationScreen", im.screen());
		say("Hi all");
		assertEquals("bob: Hi all", lastMessage(alice));
		assertEquals("bob: Hi all", lastMessage(carol));
	}
}
