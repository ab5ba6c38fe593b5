package com.lanvino.common.controller.billing;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;

/**
 * With the build's billing service (a stand-in that answers unpaid) every premium feature reads as
 * not purchased, before and after the user asks to buy one.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingUnpaidTest {

	@Test
	public void premiumFeaturesStayUnpaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Controller controller = ControllerStartTest.startController(app);
		IBillingCtrlActions billing = controller.getBillingCtrl().getEvents();
		settle();
		for (EBillingItem item : EBillingItem.values())
			assertFalse(item + " reads as purchased", billing.isPurchased(item));

		billing.purchase(EBillingItem.VideoFeature, app);
		settle();
		assertFalse(billing.isPurchased(EBillingItem.VideoFeature));
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
