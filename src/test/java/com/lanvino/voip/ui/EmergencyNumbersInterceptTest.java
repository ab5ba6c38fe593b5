package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the program's start, with an enabled SIP account (behind the licence check) and call
 * interception set to Always: the app takes natively dialled numbers but leaves the brand's
 * emergency numbers to the native dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyNumbersInterceptTest {

	@Test
	public void emergencyNumberIsLeftToTheNativeDialer() throws Exception {
		MainActivity main = CallInterceptBroadcastReceiverTest.startWithAccount();
		main.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.CallIntercept, EInterceptType.Always);
		assertNull(CallInterceptBroadcastReceiverTest.dialNatively("5551234"));
		assertEquals("com.lanvino.voip.action.CALL_INTERCEPT", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		assertEquals("911", CallInterceptBroadcastReceiverTest.dialNatively("911"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
