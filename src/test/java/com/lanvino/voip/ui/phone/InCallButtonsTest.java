package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.MediaOptionsFromStartTest;
import com.lanvino.common.suainterface.RegistrationManagerTest;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * From the program's start, behind the licence check, in a call dialled on the dial pad: the
 * in-call keypad sends keys, each reaching the call, and goes back to the call, the add-call
 * screen's cancel button and Back return to the call, and its transfer button refuses a number left
 * empty, hands the call to another number, which ends it (its outcome reaching the screens on the
 * main thread), or to a SIP address.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallButtonsTest {
	private final AddCallConferenceTest mCall = new AddCallConferenceTest();

	@Test
	public void keypadCancelBackAndTransferFromAddCall() throws Exception {
		final IPhoneUIEvents phone = mCall.firstCall();

		// the keypad button shows the keypad; a key there is sent and shown in the name's place,
		// and the back-to-call button brings the name back
		mCall.view(R.id.ibDtmfKeypad_Incall).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, mCall.view(R.id.dtmfKeypadLayout).getVisibility());
		assertEquals(View.VISIBLE, mCall.view(R.id.ibBackToCall_Incall).getVisibility());
		mCall.view(R.id.dtmf5).performClick();
		assertEquals("5", ((TextView) mCall.view(R.id.tvDisplayName_Incall)).getText().toString());
		// the keys reach the call: the stack logs each tone on it
		for (int key : new int[] { R.id.dtmf1, R.id.dtmfHash, R.id.dtmfAstx })
			mCall.view(key).performClick();
		int call = phone.getCallListCopy().get(0).getCallId();
		assertEquals(Arrays.asList("dtmf on call " + call + ": 5 by RFC 2833", "dtmf on call " + call + ": 1 by RFC 2833",
				"dtmf on call " + call + ": # by RFC 2833", "dtmf on call " + call + ": * by RFC 2833"), MediaOptionsFromStartTest.stackLogs("dtmf"));
		mCall.view(R.id.ibBackToCall_Incall).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, mCall.view(R.id.dtmfKeypadLayout).getVisibility());
		assertEquals("5551234", ((TextView) mCall.view(R.id.tvDisplayName_Incall)).getText().toString().replaceAll("\\D", ""));

		// the add-call screen's cancel button, and Back there, return to the call
		mCall.view(R.id.ibAddCall_Incall).performClick();
		mCall.waitForScreen("AddCallPhoneScreen");
		mCall.view(R.id.ibAddCall_cancel).performClick();
		mCall.waitForScreen("InCall");
		mCall.view(R.id.ibAddCall_Incall).performClick();
		mCall.waitForScreen("AddCallPhoneScreen");
		mCall.mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mCall.waitForScreen("InCall");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("InCall", mCall.details().getScreen().toString());

		// a SIP address typed into the pad as it opens (a phone number's box, which keeps only its
		// separators) is refused as an empty number is, and the call stays
		mCall.view(R.id.ibAddCall_Incall).performClick();
		mCall.waitForScreen("AddCallPhoneScreen");
		mCall.view(R.id.editText_AddCall).onCreateInputConnection(new EditorInfo()).commitText("grace@example.org", 1);
		mCall.view(R.id.ibTransferCall_AddCall).performClick();
		assertEquals(LocalString.getStr(R.string.msgTransferError), PreferencesActTest.toastText());
		assertNull(MediaOptionsFromStartTest.stackLog("transfer"));
		mCall.waitForScreen("InCall");
		assertEquals(ECallStates.STATE_CONFIRMED, phone.getCallListCopy().get(0).getCallState());

		// the transfer's outcome reaches the screens on the main thread
		final List<Thread> outcomes = new ArrayList<Thread>();
		IPhoneUIObserver screen = RegistrationManagerTest.proxy(IPhoneUIObserver.class, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) {
				if (m.getName().equals("OnCallDataUpdated") && ((CallData) args[0]).getTransferStatus() != 0)
					outcomes.add(Thread.currentThread());
				return m.getName().equals("equals") ? p == args[0] : null;
			}
		});
		mCall.mMain.getUIController().getPhoneUICBase().getObservable().attachObserver(screen);

		// transfer from the add-call screen hands the call to the number entered there, which ends it;
		// the stack is given the number without the formatting's separators
		mCall.view(R.id.ibAddCall_Incall).performClick();
		mCall.waitForScreen("AddCallPhoneScreen");
		for (char digit : "15550104466".toCharArray())
			mCall.view(mCall.mMain.getResources().getIdentifier("ib" + digit + "_AddCall", "id", mCall.mMain.getPackageName())).performClick();
		mCall.view(R.id.ibTransferCall_AddCall).performClick();
		assertEquals(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " 1 (555) 010-4466", PreferencesActTest.toastText());
		assertEquals("transfer to sip:15550104466@example.org", MediaOptionsFromStartTest.stackLog("transfer"));
		IncomingCallScreenTest.waitFor("transferred", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });
		assertTrue(PreferencesActTest.toastText().startsWith(LocalString.getStr(R.string.tPhoneTabCallEnded)));
		assertFalse(outcomes.isEmpty());
		for (Thread thread : outcomes)
			assertEquals(Looper.getMainLooper().getThread(), thread);
		mCall.mMain.getUIController().getPhoneUICBase().getObservable().detachObserver(screen);

		// a SIP address typed there (a press on the pad first gives the box text input) goes as typed
		mCall.dial();
		mCall.view(R.id.ibAddCall_Incall).performClick();
		mCall.waitForScreen("AddCallPhoneScreen");
		mCall.view(R.id.ibBackspace_AddCall_Icon).performClick();
		mCall.view(R.id.editText_AddCall).onCreateInputConnection(new EditorInfo()).commitText("grace@example.org", 1);
		mCall.view(R.id.ibTransferCall_AddCall).performClick();
		assertEquals("transfer to sip:grace@example.org", MediaOptionsFromStartTest.stackLog("transfer"));
	}
}
