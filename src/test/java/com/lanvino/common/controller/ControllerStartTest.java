package com.lanvino.common.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: the service builds the central Controller, which builds every controller in
 * order; the rest of the program reaches them through IController.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerStartTest {

	/** Builds the central Controller as the service does. */
	public static Controller startController(Context context) {
		Threading.Initialize(context);
		UtilsController.init(context, true);
		LocalString.setContext(context);
		return new Controller(context);
	}

	@Test
	public void controllerBuildsEveryControllerAsTheServiceDoes() throws Throwable {
		Controller controller = startController(RuntimeEnvironment.getApplication());
		IController ctrl = controller.getEvents();

		assertSame(controller, ctrl);
		ISettingsCtrlActions settings = ctrl.getSettingsCtrl().getEvents();
		// The constructor's last settings step ran and was stored.
		assertTrue(settings.getBool(ESetting.AudioSourceFixApplied));
		IAccountsCtrlActions accounts = ctrl.getAccountsCtrl().getEvents();
		assertNotNull(accounts);
		IPhoneCtrlEvents phone = ctrl.getPhoneCtrl().getEvents();
		assertNotNull(phone);
		assertNotNull(ctrl.getNetworkCtrl().getEvents().getConnectivityCtrl());
		assertNotNull(ctrl.getLicenseCtrl().getEvents());
		assertNotNull(ctrl.getProvisioningCtrl().getEvents());
		assertNotNull(ctrl.getLocalCommLogCtrl().getEvents());
		assertNotNull(ctrl.getImCtrl().getEvents());
		controller.stop();
	}
}
