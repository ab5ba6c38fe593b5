package com.lanvino.common.controller.im.db;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A conversation's messages go into the IM database, and the conversation list read back from it
 * carries the unread count and the last message.
 */
@RunWith(RobolectricTestRunner.class)
public class ImConversationStoreTest {
	private Account mAccount;
	private ImDatabaseHelper mDb;

	/** The controller parts the database helper asks for: context, settings (all off), accounts. */
	private IController controller() {
		final Object settings = proxy(com.lanvino.common.controller.settings.ISettingsCtrlActions.class, null);
		final Object accounts = proxy(com.lanvino.common.controller.accounts.IAccountsCtrlActions.class, mAccount);
		return (IController) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IController.class },
				(p, m, a) -> {
					switch (m.getName()) {
						case "getContext": return RuntimeEnvironment.getApplication();
						case "getSettingsCtrl": return ctrl(settings);
						case "getAccountsCtrl": return ctrl(accounts);
						default: return null;
					}
				});
	}

	private Object ctrl(final Object events) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { com.lanvino.common.uicf.IRealCtrlBase.class },
				(p, m, a) -> m.getName().equals("getEvents") ? events : null);
	}

	/** getAccount answers the one account by its nickname; boolean questions answer false. */
	private Object proxy(Class<?> type, final Account account) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("getAccount") && account != null && account.getNickname().equals(a[0]))
				return account;
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Before
	public void setUp() {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		mAccount = new Account();
		// the nickname is immutable for set(setting, String), so it goes in as a setting value
		com.lanvino.common.controller.settings.types.SimpleSettingValue nickname =
				(com.lanvino.common.controller.settings.types.SimpleSettingValue) EAccSetting.Nickname.getType().getInstance();
		nickname.assign("acc1");
		mAccount.set(EAccSetting.Nickname, nickname);
		mDb = ImDatabaseHelper.getInstance(controller(), "tester");
	}

	@After
	public void tearDown() {
		ImDatabaseHelper.destroyInstance("tester");
	}

	@Test
	public void sentAndReceivedMessagesAreStoredAndListedWithUnreadCount() {
		ImSession session = new ImSession(mAccount, "bob@example.test", ImSession.ESessionType.eIM);
		mDb.createImConversation(session);

		InstantMessage sent = new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello bob");
		session.addInstantMessageToSession(sent);
		mDb.createImMessage(sent);
		InstantMessage reply = new InstantMessage(session, InstantMessage.EInstantMessageType.Incoming, "hi there");
		session.addInstantMessageToSession(reply);
		mDb.createImMessage(reply);

		List<ImSession> listed = mDb.getAllImConversations();
		assertEquals(1, listed.size());
		ImSession stored = listed.get(0);
		assertEquals("bob@example.test", stored.getRemoteAddress());
		assertEquals(1, stored.getNumberOfUnreadMessages());
		assertEquals("hi there", stored.getLastMessage().getMessage());
		assertEquals(1, mDb.getNoOfUnreadMessages(ImSession.ESessionType.eIM));

		mDb.getAllConversationMessages(stored);
		assertEquals(2, stored.getNumberOfTotalMessages());

		mDb.markConversationAsRead(stored);
		assertEquals(0, mDb.getNoOfUnreadMessages(ImSession.ESessionType.eIM));
	}
}
