package com.lanvino.common.suainterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * An account logged in through the registration manager initializes the stack, is added to the
 * native stack stand-in and comes back registered.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

	/** A SIP account from the generic template, as the accounts screen makes it. */
	public static Account account(SettingsCtrl settings, String nickname) {
		Account account = new Account(settings.getBranding().getGenericTemplate(EAccountType.Sip));
		account.getAccountSettings().get(EAccSetting.Nickname).assign(nickname);
		account.set(EAccSetting.UserName, nickname);
		account.set(EAccSetting.Domain, "example.org");
		account.set(EAccSetting.AllowIncomingCalls, true);
		// stored inverted outside GENBAND builds: false allows calls over cellular data
		account.set(EAccSetting.Allow3gCallAcc, false);
		account.set(EAccSetting.Enabled, true);
		return account;
	}

	/** Answers false, 0 or null. */
	public static final InvocationHandler DEFAULTS = new InvocationHandler() {
		@Override
		public Object invoke(Object p, Method m, Object[] args) {
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			return null;
		}
	};

	/** A controller whose getEvents() answers events. */
	public static IRealCtrlBase<?, ?> ctrl(final Object events) {
		return proxy(IRealCtrlBase.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) {
				return m.getName().equals("getEvents") ? events : null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** The accounts controller's actions, with the one account that account gives. */
	public static IAccountsCtrlActions accounts(final Supplier<Account> account) {
		return proxy(IAccountsCtrlActions.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getAccount") || m.getName().equals("getPrimaryAccount"))
					return account.get();
				if (m.getName().equals("getAccounts") || m.getName().equals("getActiveAccounts"))
					return Collections.singletonList(account.get());
				return DEFAULTS.invoke(p, m, args);
			}
		});
	}

	/**
	 * The central controller with the accounts, and the settings and phone controllers that settingsCtrl and
	 * phoneCtrl (may be null) give once they are made with it; any other controller answers no to everything.
	 */
	public static IController controller(final Supplier<Object> settingsCtrl, IAccountsCtrlActions accounts,
			final Supplier<Object> phoneCtrl) {
		final IRealCtrlBase<?, ?> accountsCtrl = ctrl(accounts);
		return proxy(IController.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getSettingsCtrl")) return settingsCtrl.get();
				if (m.getName().equals("getAccountsCtrl")) return accountsCtrl;
				if (m.getName().equals("getPhoneCtrl") && phoneCtrl != null) return phoneCtrl.get();
				if (!(m.getGenericReturnType() instanceof ParameterizedType)) return DEFAULTS.invoke(p, m, args);
				Type events = ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[1];
				return ctrl(proxy((Class<?>) events, DEFAULTS));
			}
		});
	}

	@Test
	public void loggedInAccountRegistersThroughTheStack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Utils.init(context, true);

		final Account[] account = new Account[1];

		final IAccountsCtrlActions accounts = accounts(() -> account[0]);
		final Object[] settingsCtrl = new Object[1];
		IController controller = controller(() -> settingsCtrl[0], accounts, null);
		SettingsCtrl settings = new SettingsCtrl(controller, context);
		settingsCtrl[0] = settings;
		// cellular data allowed, no IM or presence
		settings.set(ESetting.Allow3gCall, true);
		settings.set(ESetting.FeatureImps, false);
		settings.set(ESetting.ImPresence, false);
		SIPImManager.getInstance().init(settings, controller);
		account[0] = account(settings, "alice");

		final List<EAccountStatus> states = new ArrayList<EAccountStatus>();
		RegistrationManager rm = RegistrationManager.getInstance(controller, settings, accounts);
		rm.attachObserver(new IRegistrationManagerObserver() {
			@Override
			public void onAccountStatusChanged(Account a, EAccountStatus status, int code, String msg) {
				states.add(status);
			}

			@Override
			public void onVpnConnectionFailed(int status, String errMsg) {
			}
		});

		assertEquals(0, rm.loginAccount(account[0]));
		for (int i = 0; i < 300 && !states.contains(EAccountStatus.Registered); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(states.toString(), states.contains(EAccountStatus.Registered));
		assertEquals(200, rm.checkStatus("alice"));
	}
}
