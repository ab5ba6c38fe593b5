package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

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
 * From the program's start, behind the licence check: the account registers, a number dialled on
 * the dial pad connects through the native stack stand-in, the in-call screen holds, mutes and
 * ends the call, and the call log lists it and opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughScreensTest {

	private MainActivity mMain;

	private interface Check {
		boolean done();
	}

	/** Lets the stand-in's thread and the main looper run until the check holds. */
	private static void waitFor(String what, Check check) throws InterruptedException {
		for (int i = 0; i < 1000 && !check.done(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out: " + what, check.done());
	}

	private View byName(String idName) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName()));
	}

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private String str(String name) {
		return mMain.getString(mMain.getResources().getIdentifier(name, "string", mMain.getPackageName()));
	}

	@Test
	public void dialledCallIsShownHeldMutedEndedAndLogged() throws Exception {
		// the device is on Wi-Fi
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		ShadowLooper.idleMainLooper();
		IUIController ui = mMain.getUIController();

		// a SIP account made through the accounts UI controller; the licence refuses it
		IAccountsUiCtrlActions accounts = ui.getAccountsUICBase().getUICtrlEvents();
		AccTemplate template = null;
		for (AccTemplate t : ui.getSettingsUICBase().getUICtrlEvents().getAccountTemplates()) {
			if (t.getTemplateType() == EAccTemplateType.Generic && t.getAccountType() == EAccountType.Sip)
				template = t;
		}
		EAccountAction.eCreateNew.setAccTemplate(template);
		accounts.setAccountAction(EAccountAction.eCreateNew);
		Account form = new Account(accounts.getAccountAction().getAccountTemplate());
		form.set(EAccSetting.AccountName, "Alice");
		form.set(EAccSetting.UserName, "alice");
		form.set(EAccSetting.Password, "secret");
		form.set(EAccSetting.Domain, "example.org");
		AccTemplate filled = new AccTemplate(template);
		form.copyValuesToTemplate(filled);
		assertEquals(EAccountResult.Success, accounts.createAccount(filled));
		String nickname = (String) EAccountResult.Success.getResultDetails();
		ShadowLooper.idleMainLooper();
		assertEquals(EAccountStatus.Disabled, accounts.getAccount(nickname).getAccountStatus());

		// Behind the licence check: the test does what AccountsCtrl.enableAccountInternal does once
		// isLicensed is true - the account is enabled and logged in on the controller's own
		// registration manager. The licence itself stays refused.
		IController controller = ReflectionHelpers.getField(ui, "mController");
		Object accountsCtrl = controller.getAccountsCtrl();
		Account internal = ReflectionHelpers.callInstanceMethod(accountsCtrl, "getInternalAccountInstance",
				ClassParameter.from(Account.class, accounts.getAccount(nickname)));
		ReflectionHelpers.callInstanceMethod(internal, "enable");
		ReflectionHelpers.callInstanceMethod(accountsCtrl, "updateAccountClone", ClassParameter.from(Account.class, internal));
		final RegistrationManager registration = ReflectionHelpers.getField(accountsCtrl, "mRegManager");
		final Account login = internal;
		// The login first waits up to 2 s for the refused account's unregister; Robolectric's clock
		// stands still on its own, so the login runs beside the test while the clock moves on.
		Thread loginThread = new Thread() { public void run() { registration.loginAccount(login); } };
		loginThread.start();
		while (loginThread.isAlive())
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		// the dial pad shows the account registered
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("IdlePhoneScreen", screen());
		final TextView status = (TextView) byName("phone_primary_account_status");
		final String registered = str("tPrimaryAccountRegistered");
		waitFor("registered", new Check() { public boolean done() { return registered.equals(status.getText().toString()); } });

		// a number dialled on the dial pad connects and the in-call screen shows it
		for (String key : new String[] { "button5", "button5", "button5", "button1", "button2", "button3", "button4" })
			byName(key).performClick();
		byName("phone_dial").performClick();
		final IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();
		waitFor("connected", new Check() { public boolean done() {
			return phone.getCallCount() == 1 && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED; } });
		waitFor("in-call screen", new Check() { public boolean done() { return "InCall".equals(screen()); } });
		assertEquals("5551234", ((TextView) byName("tvDisplayName_Incall")).getText().toString().replaceAll("\\D", ""));

		// hold and resume, mute and unmute, end
		byName("tibHoldCall_Incall").performClick();
		waitFor("held", new Check() { public boolean done() { return phone.getCallListCopy().get(0).getOnHold(); } });
		assertTrue(((Checkable) byName("tibHoldCall_Incall")).isChecked());
		byName("tibHoldCall_Incall").performClick();
		waitFor("resumed", new Check() { public boolean done() { return !phone.getCallListCopy().get(0).getOnHold(); } });
		byName("tibMute_Incall").performClick();
		assertTrue(phone.isMicrophoneMuted());
		assertTrue(((Checkable) byName("tibMute_Incall")).isChecked());
		byName("tibMute_Incall").performClick();
		assertFalse(phone.isMicrophoneMuted());
		byName("ibHangupCall_Incall").performClick();
		waitFor("ended", new Check() { public boolean done() { return phone.getCallCount() == 0; } });

		// the call log lists the call and opens its details
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogMainScreen", screen());
		waitFor("logged", new Check() { public boolean done() {
			return ((ListView) byName("lvCL_list")).getAdapter().getCount() == 1; } });
		ListView list = (ListView) byName("lvCL_list");
		assertEquals("5551234", ((CommLogDataObject) list.getAdapter().getItem(0)).getNumber());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("CommLogDetailScreen2", screen());
	}
}
