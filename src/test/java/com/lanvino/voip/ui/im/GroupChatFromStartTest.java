package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * From the program's start, with alice, bob, carol and dave on the XMPP stand-in and bob, carol and
 * dave as alice's buddies: alice's conversation with bob, once carol is added with its
 * add-participant button, opens a room of its own beside it, announcing carol's name, and the
 * invitations, which speak of a group chat, open a room conversation on bob's and carol's accounts,
 * which bob opens on the invitation and the members' join lines; what is said in the room reaches
 * the two others, both ways, and the one-to-one conversations keep only their own messages, listed
 * and stored; dave, added later, opens his room on the invitation and the three others' join lines
 * and sees them in the room's header. Alice's room header names each member once, by user part, and
 * no longer names carol once she deletes her room from her IM list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatFromStartTest {
	private final ImConversationFromStartTest im = new ImConversationFromStartTest();

	/** The position of that account's room conversation, or of its one-to-one one, in the IM list. */
	private static int conversation(ListView sessions, String account, boolean room) {
		for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
			ImSession session = (ImSession) sessions.getAdapter().getItem(i);
			if (session.getAccountId().equals(account) && (session.getMUCRoom() != null) == room)
				return i;
		}
		throw new AssertionError(account + " has no such conversation");
	}

	/** That account's room conversation, or its one-to-one one, in the IM list, shown. */
	private ImSession session(String account, boolean room) throws InterruptedException {
		ListView sessions = im.showImList();
		return (ImSession) sessions.getAdapter().getItem(conversation(sessions, account, room));
	}

	/** The last message the IM list shows for that account's room conversation, or its one-to-one one. */
	private String lastMessage(String account, boolean room) throws InterruptedException {
		ListView sessions = im.showImList();
		return im.text(ImConversationFromStartTest.row(sessions, conversation(sessions, account, room)), "im_session_item_tvLastMessageText");
	}

	/** Opens that account's room conversation from the IM list. */
	private void openRoom(String account) throws InterruptedException {
		ListView sessions = im.showImList();
		ImConversationFromStartTest.clickRow(sessions, conversation(sessions, account, true));
		assertEquals("ImConversationScreen", im.screen());
	}

	/** The messages the conversation shown lists. */
	private List<String> shown() {
		ListView messages = (ListView) im.byName("im_message_screen_lvMessages");
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < messages.getAdapter().getCount(); i++)
			shown.add(im.text(ImConversationFromStartTest.row(messages, i), "im_message_item_tvMessageText"));
		return shown;
	}

	/** In the conversation shown: add participant -> the buddy of that name. */
	private void add(String name) throws InterruptedException {
		im.click(im.byName("im_message_screen_ibAddMore"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_lvBuddies"));
		ImConversationFromStartTest.clickRow(chooser, im.position(chooser, name, "tv_buddy_"));
		assertEquals("ImConversationScreen", im.screen());
	}

	/** The header of the conversation shown. */
	private String header() {
		return ((TextView) im.byName("im_message_screen_tvContactName")).getText().toString();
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
		IAccountsUiCtrlActions accounts = im.mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String carol = im.loggedInXmppAccount(accounts, "carol");
		String dave = im.loggedInXmppAccount(accounts, "dave");
		// the licence refusals' alert shows 300 ms on; it comes before the dialogs the steps below look up
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		im.addAlicesBuddy("carol", "Carol Cook");
		im.addAlicesBuddy("dave", "Dave Diver");

		// IM list: new session -> Bob, a word between the two; then add participant -> Carol
		im.showImList();
		im.click(im.byName("im_session_screen_ibNewSession"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(im.id("im_buddy_list_lvBuddies"));
		ImConversationFromStartTest.clickRow(chooser, im.position(chooser, "Bob", "tv_buddy_"));
		say("Just us two");
		add("Carol");
		// the room announces the buddy added
		assertTrue(shown().toString(), shown().contains("(" + im.mMain.getString(R.string.tAddedParticipant, "Carol Cook") + ")"));
		// and names each member once, by the user part the join lines and the invitees' headers use
		assertEquals("bob, carol", header());
		say("Hello room");
		assertEquals("alice: Hello room", lastMessage(bob, true));
		assertEquals("alice: Hello room", lastMessage(carol, true));

		// bob answers in his room conversation, which shows, after the day's date, alice's invitation and the
		// members' join lines, then the room's messages only
		openRoom(bob);
		assertEquals(Arrays.asList("alice: (alice invites you to a group chat.)", "(alice has joined the conversation.)",
				"(carol has joined the conversation.)", "alice: Hello room"), shown().subList(1, shown().size()));
		say("Hi all");
		assertEquals("bob: Hi all", lastMessage(alice, true));
		assertEquals("bob: Hi all", lastMessage(carol, true));

		// the one-to-one conversations keep their own message only, listed and stored, beside the room
		assertEquals("Just us two", lastMessage(alice, false));
		assertEquals("Just us two", lastMessage(bob, false));
		Map<String, List<String>> alices = im.stored(alice), bobs = im.stored(bob);
		String room = session(alice, true).getMUCRoom();
		assertEquals(Arrays.asList("Just us two"), alices.get("bob@" + ImConversationFromStartTest.DOMAIN));
		assertEquals(Arrays.asList("Just us two"), bobs.get("alice@" + ImConversationFromStartTest.DOMAIN));
		assertTrue(alices.toString(), alices.get(room).containsAll(Arrays.asList("Hello room", "bob: Hi all")));
		assertTrue(bobs.toString(), bobs.get(room).containsAll(Arrays.asList("alice: Hello room", "Hi all")));

		// alice adds dave later: the invitation speaks of a group chat, dave is told of the three
		// already in the room, which his room shows when he opens it, and his room's header shows them
		openRoom(alice);
		// what alice is typing in her room stays there when bob's next word arrives
		EditText typed = (EditText) im.byName("im_message_screen_etMessageText");
		typed.setText("Welcome");
		XMPPImManager.getInstance().SendMessage(bob, null, "One more?", room);
		ImConversationFromStartTest.idle();
		assertEquals("bob: One more?", shown().get(shown().size() - 1));
		assertEquals("Welcome", typed.getText().toString());
		add("Dave");
		openRoom(dave);
		assertEquals(Arrays.asList("alice: (alice invites you to a group chat.)", "(alice has joined the conversation.)",
				"(bob has joined the conversation.)", "(carol has joined the conversation.)"), shown().subList(1, shown().size()));
		assertEquals("alice, bob, carol", header());

		// alice's room names dave once; carol leaves, deleting her room from her IM list (long press ->
		// delete), and alice's room no longer names her
		openRoom(alice);
		assertEquals("bob, carol, dave", header());
		ListView sessions = im.showImList();
		ListView menu = ImConversationFromStartTest.contextMenu(sessions, conversation(sessions, carol, true));
		ImConversationFromStartTest.clickRow(menu, menu.getAdapter().getCount() - 1);
		openRoom(alice);
		assertEquals("bob, dave", header());
	}
}
