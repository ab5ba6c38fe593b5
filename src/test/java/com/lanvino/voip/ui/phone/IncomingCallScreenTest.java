package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.Panel;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;

/**
 * From the program's start, with two SIP accounts of the app (alice and bob) registered behind the
 * licence check: a call from alice to bob shows bob's incoming call screen; given up by alice while
 * it rings, it is a missed call for bob, and answered with the accept slider it connects both legs,
 * shown on the in-call screen for two calls.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallScreenTest {
	private static final String DOMAIN = "example.org";
	private MainActivity mMain;

	public interface Check {
		boolean done();
	}

	/** Lets the stand-in's thread and the main looper run until the check holds. */
	public static void waitFor(String what, Check check) throws InterruptedException {
		for (int i = 0; i < 3000 && !check.done(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out: " + what, check.done());
	}

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	/** The generic template of that account type, as the template list offers it. */
	public static AccTemplate genericTemplate(ISettingsUiCtrlActions settings, EAccountType type) {
		AccTemplate template = null;
		for (AccTemplate t : settings.getAccountTemplates()) {
			if (t.getTemplateType() == EAccTemplateType.Generic && t.getAccountType() == type)
				template = t;
		}
		return template;
	}

	/** The account editor's form on that template, with the account name, user name, password and domain typed in. */
	public static Account form(AccTemplate template, String name, String user, String password, String domain) {
		Account form = new Account(template);
		form.set(EAccSetting.AccountName, name);
		form.set(EAccSetting.UserName, user);
		form.set(EAccSetting.Password, password);
		form.set(EAccSetting.Domain, domain);
		return form;
	}

	/** The form saved as the editor saves it: its values copied into a new template, from which the account is created. */
	public static EAccountResult save(IAccountsUiCtrlActions accounts, AccTemplate template, Account form) {
		AccTemplate filled = new AccTemplate(template);
		form.copyValuesToTemplate(filled);
		return accounts.createAccount(filled);
	}

	/** A SIP account made through the accounts UI controller (the licence refuses it), then logged in behind the check. */
	public static String registeredSipAccount(MainActivity main, IAccountsUiCtrlActions accounts, String user, boolean sms) throws InterruptedException {
		return registeredSipAccount(main, accounts, user, sms, false);
	}

	/** The same, with the account's IM and presence setting as given. */
	public static String registeredSipAccount(MainActivity main, IAccountsUiCtrlActions accounts, String user, boolean sms, boolean imPresence)
			throws InterruptedException {
		AccTemplate template = genericTemplate(main.getUIController().getSettingsUICBase().getUICtrlEvents(), EAccountType.Sip);
		Account form = form(template, user, user, "secret-" + user, DOMAIN);
		form.set(EAccSetting.IsSMS, sms);
		form.set(EAccSetting.IsIMPresence, imPresence);
		assertEquals(EAccountResult.Success, save(accounts, template, form));
		final String nickname = (String) EAccountResult.Success.getResultDetails();
		ShadowLooper.idleMainLooper();
		assertEquals(EAccountStatus.Disabled, accounts.getAccount(nickname).getAccountStatus());

		// Behind the licence check (the licence stays refused): what AccountsCtrl.enableAccountInternal
		// does once isLicensed is true - the account enabled, then RegistrationManager.loginAccount.
		Object accountsCtrl = BriaVoipService.Instance().GetController().getAccountsCtrl();
		final RegistrationManager registration = ReflectionHelpers.getField(accountsCtrl, "mRegManager");
		// the refused account's unregister, queued on the stack thread, is taken up before the login
		HandlerThread stack = ReflectionHelpers.getField(registration, "handlerThread");
		shadowOf(stack.getLooper()).idle();
		final Account internal = ReflectionHelpers.callInstanceMethod(accountsCtrl, "getInternalAccountInstance",
				ClassParameter.from(Account.class, accounts.getAccount(nickname)));
		ReflectionHelpers.callInstanceMethod(internal, "enable");
		ReflectionHelpers.callInstanceMethod(accountsCtrl, "updateAccountClone", ClassParameter.from(Account.class, internal));
		// the login waits for the refused account's unregister on the clock, which moves on here
		Thread login = new Thread() { public void run() { registration.loginAccount(internal); } };
		login.start();
		while (login.isAlive())
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final IAccountsUiCtrlActions acc = accounts;
		waitFor(user + " registered", new Check() { public boolean done() { return acc.getAccount(nickname).getAccountStatus() == EAccountStatus.Registered; } });
		return nickname;
	}

	/** The app started through its own code on a device on Wi-Fi. */
	public static MainActivity startOnWifi() throws Exception {
		// the device is on Wi-Fi
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void callBetweenOwnAccountsRingsOnIncomingScreenAndIsAnswered() throws Exception {
		mMain = startOnWifi();
		IAccountsUiCtrlActions accounts = mMain.getUIController().getAccountsUICBase().getUICtrlEvents();
		String alice = registeredSipAccount(mMain, accounts, "alice", false);
		registeredSipAccount(mMain, accounts, "bob", false);

		// alice calls bob's address and gives up while it rings: bob's call ends as a missed call
		final IPhoneUIEvents phone = mMain.getUIController().getPhoneUICBase().getUICtrlEvents();
		assertTrue(phone.callFromDialer("bob@" + DOMAIN, alice));
		waitFor("incoming call screen", new Check() { public boolean done() { return "IncomingCallPhoneScreen".equals(screen()); } });
		for (CallData call : phone.getCallListCopy())
			if (alice.equals(call.getAccountNickname()))
				phone.hangup(call.getCallId());
		waitFor("given up", new Check() { public boolean done() { return phone.getCallCount() == 0; } });
		assertTrue(PreferencesActTest.toastText().startsWith(LocalString.getStr(R.string.tPhoneTabMissedCall)));

		// alice calls bob's address: the stack delivers it to bob's account, and the incoming call screen shows it
		assertTrue(phone.callFromDialer("bob@" + DOMAIN, alice));
		waitFor("incoming call screen", new Check() { public boolean done() { return "IncomingCallPhoneScreen".equals(screen()); } });
		IncomingCallPhoneScreen incoming = (IncomingCallPhoneScreen) mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertTrue(((TextView) incoming.getScreenLayout().findViewById(R.id.tvDisplayName_Incoming)).getText().toString().contains("alice"));
		assertEquals("bob", ((TextView) incoming.getScreenLayout().findViewById(R.id.tvAccountName_Incoming)).getText().toString());

		// the accept and decline sliders show their handles and tracks, each named above it
		int[] sliders = { R.id.acceptPanel, R.id.declinePanel };
		int[] names = { R.string.tAccept, R.string.tDecline };
		for (int i = 0; i < sliders.length; i++) {
			Panel panel = (Panel) incoming.getScreenLayout().findViewById(sliders[i]);
			UserView.assertShownWithWordOrArt("slider's handle", panel.getChildAt(i));
			UserView.assertShownWithWordOrArt("slider's track", panel.getChildAt(1 - i));
			ViewGroup column = (ViewGroup) panel.getParent();
			TextView name = (TextView) column.getChildAt(column.indexOfChild(panel) - 1);
			UserView.assertShown("slider's name", name);
			assertEquals(LocalString.getStr(names[i]), name.getText().toString());
		}
		// the accept slider's handle, dragged to the far end of its track, answers: both legs connect
		Panel accept = (Panel) incoming.getScreenLayout().findViewById(R.id.acceptPanel);
		UserView.drag(accept.getChildAt(0), accept.getChildAt(1).getWidth());
		waitFor("connected", new Check() { public boolean done() {
			if (phone.getCallCount() != 2)
				return false;
			for (CallData call : phone.getCallListCopy())
				if (call.getCallState() != ECallStates.STATE_CONFIRMED)
					return false;
			return true; } });
		// both legs are the app's own calls, so the in-call screen for two calls shows them
		waitFor("in-call screen", new Check() { public boolean done() { return "InCallAndHold".equals(screen()); } });
	}
}
