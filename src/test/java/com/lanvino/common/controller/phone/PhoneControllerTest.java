package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static com.lanvino.common.suainterface.RegistrationManagerTest.account;
import static com.lanvino.common.suainterface.RegistrationManagerTest.accounts;
import static com.lanvino.common.suainterface.RegistrationManagerTest.controller;
import static com.lanvino.common.suainterface.RegistrationManagerTest.proxy;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone controller with the real call manager and the native stack stand-in: a dialled
 * number goes through the account's dial plan to a call that rings and connects, can be held,
 * muted and ended, and leaves its call log entry with the observers.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneControllerTest {

	private PhoneController mPhone;
	private Account mAccount;
	private SettingsCtrl mSettings;
	private final List<ICommLog> mLogs = new ArrayList<ICommLog>();
	private final List<IPhoneCtrlEvents.EPhoneState> mStates = new ArrayList<IPhoneCtrlEvents.EPhoneState>();

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		Utils.init(context, true);
		Threading.Initialize(context);
		Utils.loadCPLibraries();
		// a fresh stack and call manager for every test; registrations are not followed here
		SipMain_swig.destroyStack();
		SipMain_swig.RegistrationManager_setGlobalReference(null);
		CallManager.destroy();

		final Object[] settings = new Object[1];
		IController controller = controller(() -> settings[0], accounts(() -> mAccount), () -> mPhone);
		mSettings = new SettingsCtrl(controller, context);
		settings[0] = mSettings;
		// the ringing is IncomingCallRingingTest's: this harness has no Bluetooth controller behind the sound manager
		mSettings.set(ESetting.PlayRingtone, false);
		mAccount = account(mSettings, "alice");
		mAccount.setAccountStatus(EAccountStatus.Registered);
		// The stack is up and the account registered, as after the account's registration.
		SipMain_swig.initStack();
		SipMain_swig.addAccount("alice", 1, "\"Alice\" <sip:alice@example.org>", "sip:example.org", "", "alice", "pw",
				3600, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, 0, 0, false, false, "", false, false, false);
		// What BriaVoipService does for the call manager.
		ReflectionHelpers.setStaticField(CallManager.class, "mController", controller);

		mPhone = new PhoneController(controller, context);
		mPhone.attachObserver(proxy(IPhoneCtrlObserver.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) {
				if (m.getName().equals("OnNewCommLog")) mLogs.add((ICommLog) args[0]);
				if (m.getName().equals("OnPhoneStateChanged")) mStates.add((IPhoneCtrlEvents.EPhoneState) args[0]);
				return null;
			}
		}));
		waitFor(new Check() { public boolean done() { return SipMain_swig.checkRegistration("alice") == 200; } });
	}

	@After
	public void tearDown() throws Throwable {
		mPhone.shutDown();
	}

	private interface Check {
		boolean done();
	}

	/** Lets the stand-in's thread and the main looper run until the check holds. */
	private static void waitFor(Check check) {
		for (int i = 0; i < 200 && !check.done(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", check.done());
	}

	private CallData onlyCall() {
		return mPhone.getCallListCopy().isEmpty() ? null : mPhone.getCallListCopy().get(0);
	}

	@Test
	public void dialledNumberConnectsHoldsMutesAndEndsInTheCallLog() {
		Map<EDialPlanElem, String> plan = new HashMap<EDialPlanElem, String>();
		plan.put(EDialPlanElem.Match, "xxxx");
		plan.put(EDialPlanElem.Add, "9");
		mAccount.set(EAccSetting.DialPlan1, plan);

		assertTrue(mPhone.call("1234", "alice"));
		waitFor(new Check() { public boolean done() {
			return onlyCall() != null && onlyCall().getCallState() == ECallStates.STATE_CONFIRMED; } });
		final CallData call = onlyCall();
		assertEquals("91234", call.getRemoteUser());
		assertEquals(IPhoneCtrlEvents.EPhoneState.eInCall, mStates.get(mStates.size() - 1));

		assertTrue(mPhone.hold(call.getCallId()));
		waitFor(new Check() { public boolean done() { return call.getOnHold(); } });
		assertTrue(mPhone.resume(call.getCallId()));
		waitFor(new Check() { public boolean done() { return !call.getOnHold(); } });

		mPhone.setMicrophoneMute(true);
		assertTrue(mPhone.isMicrophoneMuted());
		mPhone.setMicrophoneMute(false);

		mPhone.hangup(call.getCallId());
		waitFor(new Check() { public boolean done() { return mPhone.getCallCount() == 0; } });
		assertEquals(1, mLogs.size());
		ICommLog log = mLogs.get(0);
		assertEquals("1234", log.getRemoteExtension());
		assertEquals(ICommLog.ECallStatus.CALL_STATUS_ANSWERED, log.getCallStatus());
		assertEquals(0, log.getDirection());
		// the end of the last call is told, then the phone is idle again
		assertEquals(Arrays.asList(IPhoneCtrlEvents.EPhoneState.eCallEnded, IPhoneCtrlEvents.EPhoneState.eIdle),
				mStates.subList(mStates.size() - 2, mStates.size()));
	}

	@Test
	public void prefixCallDialsTheNumberBehindTheCustomPrefix() {
		mSettings.set(ESetting.CustomPrefixCallingNumber, "77");
		// as the contact and call log screens call it: number, account, display name
		assertTrue(mPhone.prefixCall("1234", "alice", null));
		waitFor(new Check() { public boolean done() { return onlyCall() != null; } });
		assertEquals("771234", onlyCall().getRemoteUser());
	}

	@Test
	public void callToAnotherAccountOfTheStackIsIncomingAndMissedWhenNotAnswered() {
		SipMain_swig.addAccount("bob", 0, "\"Bob\" <sip:bob@example.org>", "sip:example.org", "", "bob", "pw",
				3600, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, 0, 0, false, false, "", false, false, false);
		waitFor(new Check() { public boolean done() { return SipMain_swig.checkRegistration("bob") == 200; } });

		assertTrue(mPhone.call("sip:bob@example.org", "alice"));
		waitFor(new Check() { public boolean done() { return mPhone.isIncomingCallInProgress(); } });
		assertEquals(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall, mStates.get(mStates.size() - 1));

		CallData outgoing = null;
		for (CallData c : mPhone.getCallListCopy()) {
			if (c.getDirection() == 0) outgoing = c;
		}
		assertNotNull(outgoing);
		mPhone.hangup(outgoing.getCallId());
		waitFor(new Check() { public boolean done() { return mPhone.getCallCount() == 0; } });

		ICommLog missed = null;
		for (ICommLog l : mLogs) {
			if (l.getDirection() != 0) missed = l;
		}
		assertNotNull(missed);
		assertEquals(ICommLog.ECallStatus.CALL_STATUS_MISSED, missed.getCallStatus());
		assertFalse(mPhone.isIncomingCallInProgress());
	}
}
