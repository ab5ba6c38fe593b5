package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ConnectionManager;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * From the program's start: the service builds the real controllers; a SIP account made in the
 * accounts screens is held back by the licence check (the licence server stand-in refuses every
 * key), so it does not register and the idle phone screen dials nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFromStartTest {

	@Test
	public void unlicensedAccountFromTheAccountsScreenStaysDisabledAndDialsNothing() throws Exception {
		// a fresh process: no registration or call manager left from an earlier start in this JVM
		Utils.init(RuntimeEnvironment.getApplication(), true);
		CallManager.destroy();
		ReflectionHelpers.setStaticField(RegistrationManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ConnectionManager.class, "mInstance", null);
		// the installation check looks for the native library beside the files directory
		File lib = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		new File(lib, "libnativelib.so").createNewFile();
		// the device is on Wi-Fi, and the system says so to the receivers
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		IUIController ui = Robolectric.buildService(BriaVoipService.class).create().get().GetUIController();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		shadowOf(Looper.getMainLooper()).idle();

		// template list -> account details screen -> saved; the generic template enables the account
		final IAccountsUiCtrlActions accounts = ui.getAccountsUICBase().getUICtrlEvents();
		AccTemplate template = IncomingCallScreenTest.genericTemplate(ui.getSettingsUICBase().getUICtrlEvents(), EAccountType.Sip);
		EAccountAction.eCreateNew.setAccTemplate(template);
		accounts.setAccountAction(EAccountAction.eCreateNew);
		Account form = IncomingCallScreenTest.form(accounts.getAccountAction().getAccountTemplate(), "Alice", "alice", "secret", "example.org");
		EAccountResult created = IncomingCallScreenTest.save(accounts, template, form);
		assertEquals(EAccountResult.Success, created);
		final String nickname = (String) created.getResultDetails();
		// the licence check stays in force: with no licence the account does not register and nothing is dialled
		for (int n = 0; n < 50; n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(EAccountStatus.Disabled, accounts.getAccount(nickname).getAccountStatus());
		IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();
		assertFalse(phone.callFromDialer("1234", nickname));
		assertEquals(0, phone.getCallCount());
	}
}
