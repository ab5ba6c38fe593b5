package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the program's start, with an enabled SIP account (behind the licence check): with call
 * interception set to Ask, "No" on the question lets the native call it places through, once; set
 * to Always, the app calls the number without its separators, and an address as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInterceptBroadcastReceiverTest {

	/** The app started, with a SIP account enabled behind the licence check. */
	static MainActivity startWithAccount() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		return main;
	}

	/** NEW_OUTGOING_CALL as Android sends it: ordered, the number as its result data; returns the number left to the native call (null when the app took it). */
	static String dialNatively(String number) {
		final String[] left = { "not delivered" };
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { left[0] = getResultData(); } },
				null, Activity.RESULT_OK, number, null);
		PreferencesActTest.idle();
		return left[0];
	}

	private String askedAbout() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallSelectActivity.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra("number");
	}

	@Test
	public void noOnTheQuestionLetsThatNativeCallThroughOnceAndAlwaysCallsTheNumberWithoutSeparators() throws Exception {
		MainActivity main = startWithAccount();
		// CallIntercept=Ask, the brand's default: the number is held back and the question asked
		assertNull(dialNatively("5559876"));
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("5559876", askedAbout());
		CallSelectActivity question = Robolectric.buildActivity(CallSelectActivity.class, ask).setup().get();
		CallSelectActivityTest.choose(1);
		assertEquals(Intent.ACTION_CALL, shadowOf(question).getNextStartedActivity().getAction());

		// the native call that "No" placed goes through without a second question
		assertEquals("5559876", dialNatively("5559876"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// only once: dialled again, the number is asked about again
		assertNull(dialNatively("5559876"));
		assertEquals("5559876", askedAbout());

		// (the app starts once a JVM) set to Always, the app calls a number without its separators, an address as it is
		main.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.CallIntercept, EInterceptType.Always);
		IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		String[][] calls = { { "+1 212-555-0416", "sip:+12125550416@example.org" }, { "(020) 7946-0417", "sip:02079460417@example.org" },
				{ "grace@example.org", "sip:grace@example.org" } };
		for (String[] call : calls) {
			assertNull(dialNatively(call[0]));
			// the service the receiver starts places the call
			BriaVoipService.Instance().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
			IncomingCallScreenTest.waitFor("called " + call[0], () -> phone.getCallCount() == 1);
			assertEquals(call[1], phone.getCallListCopy().get(0).getRemoteUri());
			phone.hangupAll();
			IncomingCallScreenTest.waitFor("ended", () -> phone.getCallCount() == 0);
		}
	}
}
