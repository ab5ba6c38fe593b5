package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Two XMPP accounts on the stand-in server: alice adds bob as a buddy, bob accepts her request,
 * and bob's published presence shows on alice's buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppBuddyPresenceTest {
	private static final String DOMAIN = "example.test";

	private final List<Account> mAccounts = new ArrayList<Account>();

	private Account account(String nickname, String user) {
		Account a = new Account();
		// the nickname is immutable for set(setting, String), so it goes in as a setting value
		com.lanvino.common.controller.settings.types.SimpleSettingValue nick =
				(com.lanvino.common.controller.settings.types.SimpleSettingValue) EAccSetting.Nickname.getType().getInstance();
		nick.assign(nickname);
		a.set(EAccSetting.Nickname, nick);
		a.set(EAccSetting.Type, EAccountType.Xmpp);
		a.set(EAccSetting.Enabled, Boolean.TRUE);
		a.set(EAccSetting.UserName, user);
		a.set(EAccSetting.Password, "secret-" + user);
		a.set(EAccSetting.Domain, DOMAIN);
		mAccounts.add(a);
		return a;
	}

	/** Any interface: primitives answer false/0, lists are empty, other interfaces are fakes too. */
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, final java.util.function.BiFunction<String, Object[], Object> answers) {
		return (T) Proxy.newProxyInstance(XmppBuddyPresenceTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object r = answers == null ? null : answers.apply(m.getName(), a);
			if (r != null) return r;
			Class<?> rt = m.getReturnType();
			if (rt == boolean.class) return false;
			if (rt == int.class) return 0;
			if (rt == long.class) return 0L;
			if (List.class.isAssignableFrom(rt)) return new ArrayList<Object>();
			if (rt.isInterface()) return fake(rt, null);
			return null;
		});
	}

	/** A controller whose getEvents() answers events. */
	public static IRealCtrlBase<?, ?> ctrl(final Object events) {
		return fake(IRealCtrlBase.class, (name, a) -> name.equals("getEvents") ? events : null);
	}

	private void waitUntilConnected(XMPPImManager xmpp, String nickname) throws InterruptedException {
		for (int i = 0; i < 200 && !xmpp.isConnected(nickname); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(nickname + " connects", xmpp.isConnected(nickname));
	}

	@Test
	public void buddyAddedOnXmppAccountShowsWithItsPresence() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		final Account alice = account("acc1", "alice");
		final Account bob = account("acc2", "bob");

		final ISettingsCtrlActions settings = fake(ISettingsCtrlActions.class,
				(name, a) -> name.equals("getBool") && a[0] == ESetting.ImPresence ? Boolean.TRUE : name.equals("getStr") ? "" : null);
		final IAccountsCtrlActions accounts = fake(IAccountsCtrlActions.class, (name, a) -> {
			if (name.equals("getAccount")) {
				for (Account acc : mAccounts) if (acc.getNickname().equals(a[0])) return acc;
			}
			if (name.equals("getAccounts") && (a == null || Arrays.asList(a).contains(EAccountType.Xmpp))) return new ArrayList<Account>(mAccounts);
			return null;
		});
		IController controller = fake(IController.class, (name, a) -> {
			switch (name) {
				case "getContext": return RuntimeEnvironment.getApplication();
				case "getSettingsCtrl": return ctrl(settings);
				case "getAccountsCtrl": return ctrl(accounts);
				case "getNetworkCtrl": return ctrl(fake(com.lanvino.common.controller.network.INetworkCtrlEvents.class, null));
				default: return null;
			}
		});

		XMPPImManager xmpp = XMPPImManager.getInstance();
		xmpp.init(settings, controller, accounts);
		BuddyController buddies = new BuddyController(controller);

		xmpp.connect(alice.getNickname(), "alice", alice.getPassword(), DOMAIN, 5222, "phone", "");
		waitUntilConnected(xmpp, alice.getNickname());
		xmpp.connect(bob.getNickname(), "bob", bob.getPassword(), DOMAIN, 5222, "tablet", "");
		waitUntilConnected(xmpp, bob.getNickname());
		xmpp.PublishMyPresence(bob.getNickname(), Presence.EPresenceStatus.eAvailable, "at my desk", false);

		assertTrue(buddies.addNewBuddyWithName(alice.getNickname(), "bob", 0, "Bob Builder", "", EAccountType.Xmpp));
		ShadowLooper.idleMainLooper();
		List<BuddyRequest> requests = buddies.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Xmpp);
		assertEquals(1, requests.size());
		assertEquals("alice@" + DOMAIN, requests.get(0).getUri());
		assertEquals(bob.getNickname(), requests.get(0).getAccountNickname());

		buddies.handleXmppResponse(requests.get(0), IBuddyRequest.EXmppResponseType.Accept);
		ShadowLooper.idleMainLooper();

		IBuddy buddy = buddies.getBuddy("bob@" + DOMAIN, alice.getNickname());
		assertNotNull(buddy);
		assertEquals("Bob Builder", buddy.getDisplayName());
		assertEquals(Presence.EPresenceStatus.eAvailable, buddy.getPresence().getStatus());
		assertEquals("at my desk", buddy.getPresence().getRealPresenceNote());
		assertTrue(buddies.getListOfOnlineBuddies().contains(buddy));
	}
}
