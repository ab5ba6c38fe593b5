package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * From the program's start, with two XMPP accounts on the stand-in server (alice and bob) behind
 * the licence check: a buddy added on alice's account shows in the buddy list with its presence; a
 * conversation opened with it from the IM list sends what is typed when Send is tapped at its place,
 * shows it, and it is stored and listed; the IM list shows my status and the conversations as rows;
 * bob's answer is listed there unread. The IM list's and the conversation's buttons show their words.
 */
@RunWith(RobolectricTestRunner.class)
public class ImConversationFromStartTest {
	static final String DOMAIN = "example.test";
	MainActivity mMain;

	int id(String idName) {
		return mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName());
	}

	View byName(String idName) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(id(idName));
	}

	String text(View root, String idName) {
		View v = root.findViewById(id(idName));
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	String str(String name) {
		return mMain.getString(mMain.getResources().getIdentifier(name, "string", mMain.getPackageName()));
	}

	String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	void click(View v) throws InterruptedException {
		v.performClick();
		idle();
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The position of the row whose first and last name fields (named prefix + ...) hold the text. */
	int position(ListView list, String name, String prefix) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			if ((text(r, prefix + "first_name") + " " + text(r, prefix + "last_name")).contains(name))
				return i;
		}
		throw new AssertionError(name + " is not listed");
	}

	View row(ListView list, String name, String prefix) {
		return row(list, position(list, name, prefix));
	}

	/** Asserts the conversation's messages show a row with that text; returns the row. */
	static View assertMessageShown(ListView messages, String text) {
		for (int i = 0; i < messages.getChildCount(); i++) {
			View message = messages.getChildAt(i).findViewById(messages.getResources().getIdentifier("im_message_item_tvMessageText", "id", messages.getContext().getPackageName()));
			if (message != null && text.equals(((TextView) message).getText().toString())) {
				UserView.assertShownWithWordOrArt(text, message);
				return messages.getChildAt(i);
			}
		}
		throw new AssertionError(text + " is not shown");
	}

	/** The texts of those messages, the date lines left out. */
	private static List<String> texts(List<InstantMessage> messages) {
		List<String> texts = new ArrayList<String>();
		for (InstantMessage m : messages)
			if (m.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp)
				texts.add(m.getMessage());
		return texts;
	}

	/** That account's stored conversations by their address (a room's is its name), with their stored messages. */
	Map<String, List<String>> stored(String account) {
		ImDatabaseHelper db = imDatabase();
		Map<String, List<String>> stored = new HashMap<String, List<String>>();
		for (ImSession conversation : db.getAllImConversations()) {
			if (conversation.getAccountId().equals(account)) {
				db.getAllConversationMessages(conversation);
				stored.put(conversation.getRemoteAddress(), texts(conversation.getReadOnlyList()));
			}
		}
		return stored;
	}

	/** The app's IM database, as the controller opens it for the provisioned user. */
	ImDatabaseHelper imDatabase() {
		return ImDatabaseHelper.getInstance(BriaVoipService.Instance().GetController(),
				mMain.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ProvisioningUsername));
	}

	static void clickRow(ListView list, int position) throws InterruptedException {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** The menu's item with that label clicked. */
	public static void clickItem(ListView menu, String label) throws InterruptedException {
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(label)) {
				clickRow(menu, i);
				return;
			}
		throw new AssertionError(label + " is not in the menu");
	}

	/** The list laid out as on a screen, so that its rows are its children, and its row at that position long pressed: the menu shown. */
	static ListView contextMenu(ListView list, int position) throws InterruptedException {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		idle();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/**
	 * An XMPP account of that user on the stand-in, made through the accounts UI controller (the
	 * licence refuses it), then logged in behind the check; returns its nickname.
	 */
	String loggedInXmppAccount(IAccountsUiCtrlActions accounts, String user) throws InterruptedException {
		AccTemplate template = IncomingCallScreenTest.genericTemplate(mMain.getUIController().getSettingsUICBase().getUICtrlEvents(), EAccountType.Xmpp);
		EAccountResult created = IncomingCallScreenTest.save(accounts, template, IncomingCallScreenTest.form(template, user, user, "secret-" + user, DOMAIN));
		String nickname = (String) created.getResultDetails();
		assertEquals(EAccountResult.LicenseCheckFailed, accounts.enableAccount(accounts.getAccount(nickname)));

		// Behind the licence check (the licence stays refused): what AccountsCtrl.enableAccountInternal
		// does once isLicensed is true - the account enabled, then XMPPImManager.connect with its values.
		AccountsCtrl accountsCtrl = (AccountsCtrl) BriaVoipService.Instance().GetController().getAccountsCtrl();
		Account a = ReflectionHelpers.callInstanceMethod(accountsCtrl, "getInternalAccountInstance",
				ClassParameter.from(Account.class, accounts.getAccount(nickname)));
		ReflectionHelpers.callInstanceMethod(a, "enable");
		ReflectionHelpers.callInstanceMethod(accountsCtrl, "updateAccountClone", ClassParameter.from(Account.class, a));
		XMPPImManager.getInstance().connect(a.getNickname(), a.getUserName(), a.getPassword(), a.getDomain(),
				5222, a.getXmppResource(), a.getOutboundProxy());
		for (int i = 0; i < 50 && !accounts.getAccount(nickname).isRegistered(); i++)
			idle();
		assertTrue(nickname + " is registered", accounts.getAccount(nickname).isRegistered());
		return nickname;
	}

	/**
	 * Buddy list: add -> alice's account -> the user name and a display name -> save; in the
	 * requests, the user accepts, which asks back, and alice accepts.
	 */
	void addAlicesBuddy(String user, String displayName) throws InterruptedException {
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		idle();
		click(byName("add_contact"));
		ListView accountList = (ListView) ShadowDialog.getLatestDialog().findViewById(id("buddy_list_of_xmpp_accounts"));
		int alice = 0;
		while (!accountList.getAdapter().getItem(alice).equals("alice"))
			alice++;
		clickRow(accountList, alice);
		((EditText) byName("edit_text_add_xmpp_buddy_username")).setText(user);
		((EditText) byName("edit_text_add_xmpp_buddy_displayname")).setText(displayName);
		click(byName("b_save_xmpp_buddy"));
		for (int i = 0; i < 2; i++) {
			click(byName("b_display_buddy_requests"));
			click(byName("buddy_requests_button_acceptAll"));
		}
		click(byName("b_display_all_buddies"));
	}

	/**
	 * From the start: alice and bob registered on the stand-in, bob's presence published, and bob
	 * added as alice's buddy on the buddy screen, both accepting; returns their nicknames.
	 */
	String[] startWithBobAsAlicesBuddy() throws Exception {
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		IAccountsUiCtrlActions accounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = loggedInXmppAccount(accounts, "alice");
		String bob = loggedInXmppAccount(accounts, "bob");
		// bob's client publishes his presence (the app publishes its own only once the IM and
		// presence feature is bought, and the billing stand-in answers unpaid)
		XMPPImManager.getInstance().PublishMyPresence(bob, Presence.EPresenceStatus.eAvailable, "at my desk", false);
		addAlicesBuddy("bob", "Bob Builder");
		return new String[] { alice, bob };
	}

	/** The IM list, shown. */
	ListView showImList() throws InterruptedException {
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		idle();
		return (ListView) byName("im_session_screen_lvSessionList");
	}

	/** The IM list's status control -> the status screen: that status and note, then Back publishes them. */
	void setStatus(Presence.EPresenceStatus status, String note) throws InterruptedException {
		showImList();
		click(byName("im_session_screen_ibPresenceStatus"));
		assertEquals("ImStatusChangeScreen", screen());

		ListView statuses = (ListView) byName("im_personal_status_lvStatusList");
		int chosen = -1;
		for (int i = 0; i < statuses.getAdapter().getCount(); i++)
			if (status.getString().equals(text(row(statuses, i), "im_personal_status_item_tvStatusName")))
				chosen = i;
		clickRow(statuses, chosen);
		((EditText) byName("im_personal_status_etStatusMessage")).setText(note);
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Asserts the buddy list, shown, has the buddy of that name with that status and note. */
	void assertBuddyShown(String name, Presence.EPresenceStatus status, String note) throws InterruptedException {
		// a SIP buddy's state is taken up 300 ms after the stack reports it
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		idle();
		View buddy = row((ListView) byName("lv_buddy_screen"), name, "tv_buddy_");
		assertEquals(note, text(buddy, "tv_buddy_note"));
		assertEquals(status.getIconResourceId(),
				shadowOf(((ImageView) buddy.findViewById(id("iv_presence_status"))).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void messageToXmppBuddyIsSentStoredListedAndAnswered() throws Exception {
		String[] nicknames = startWithBobAsAlicesBuddy();
		String alice = nicknames[0], bob = nicknames[1];
		assertBuddyShown("Bob", Presence.EPresenceStatus.eAvailable, "at my desk");

		// IM list (IM selected, drawn apart from SMS): new session, shown with its word -> Bob -> the
		// conversation, whose add participant, emoticons and canned messages show theirs: typed,
		// sent, and left with its back button.
		showImList();
		UserView.assertSelectedApart("IM and SMS", (TextView) byName("im_session_screen_b_switch_to_im"), (TextView) byName("im_session_screen_b_switch_to_sms"));
		UserView.assertShownWithWord("new session", byName("im_session_screen_ibNewSession"), str("tImListNewConversation"));
		click(byName("im_session_screen_ibNewSession"));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(id("im_buddy_list_lvBuddies"));
		clickRow(chooser, position(chooser, "Bob", "tv_buddy_"));
		assertEquals("ImConversationScreen", screen());
		UserView.assertShownWithWord("add participant", byName("im_message_screen_ibAddMore"), str("tImMessageAddParticipant"));
		UserView.assertShownWithWord("emoticons", byName("im_message_screen_btnAddEmoticon"), str("tImMessageEmoticons"));
		UserView.assertShownWithWord("canned messages", byName("im_message_screen_btnCannedMessage"), str("tImOptionsCannedMessages"));
		UserView.assertShown("the text box", byName("im_message_screen_etMessageText"));
		UserView.assertShownWithWord("Send", byName("im_message_screen_ibSendMessage"), str("tImMessageSend"));
		((EditText) byName("im_message_screen_etMessageText")).setText("hello bob");
		UserView.tap(byName("im_message_screen_ibSendMessage"));
		idle();
		assertEquals("", ((EditText) byName("im_message_screen_etMessageText")).getText().toString());
		assertMessageShown((ListView) byName("im_message_screen_lvMessages"), "hello bob");
		UserView.tap(byName("im_message_screen_ibBack"));
		idle();
		assertEquals("ImSessionScreen", screen());
		ListView sessions = (ListView) byName("im_session_screen_lvSessionList");
		assertEquals("hello bob", text(row(sessions, "Bob", "im_session_item_"), "im_session_item_tvLastMessageText"));
		// the IM tab shows my status and the conversations as rows: alice's with Bob, bob's with alice
		UserView.assertShownWithWordOrArt("my status", byName("im_session_screen_ibPresenceStatus"));
		UserView.assertShownWithWordOrArt("my status's label", byName("im_session_screen_tvMyStatus"));
		assertEquals(2, sessions.getChildCount());
		for (int i = 0; i < 2; i++) {
			UserView.assertShownWithWordOrArt("conversation " + i, sessions.getChildAt(i).findViewById(id("im_session_item_first_name")));
			UserView.assertShownWithWordOrArt("its last message", sessions.getChildAt(i).findViewById(id("im_session_item_tvLastMessageText")));
		}
		// the stand-in delivered it: bob has it, unread
		View bobsSession = row(sessions, "alice@" + DOMAIN, "im_session_item_");
		assertEquals("hello bob", text(bobsSession, "im_session_item_tvLastMessageText"));
		assertEquals("1", text(bobsSession, "im_session_item_tvUnreadMessages"));

		// bob's client answers: listed unread in alice's conversation, and both stored
		XMPPImManager.getInstance().SendMessage(bob, "alice@" + DOMAIN, "hi alice", null);
		idle();
		View alicesSession = row(sessions, "Bob", "im_session_item_");
		assertEquals("hi alice", text(alicesSession, "im_session_item_tvLastMessageText"));
		assertEquals("1", text(alicesSession, "im_session_item_tvUnreadMessages"));
		ImDatabaseHelper db = imDatabase();
		List<String> stored = new ArrayList<String>();
		for (ImSession conversation : db.getAllImConversations()) {
			if (conversation.getAccountId().equals(alice)) {
				assertEquals(1, conversation.getNumberOfUnreadMessages());
				db.getAllConversationMessages(conversation);
				for (InstantMessage m : conversation.getReadOnlyList())
					if (m.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp)
						stored.add(m.getMessageType() + " " + m.getMessage());
			}
		}
		assertEquals(Arrays.asList("Outgoing hello bob", "Incoming hi alice"), stored);
	}
}
