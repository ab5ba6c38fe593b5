package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * From the program's start, with a SIP account registered behind the licence check: the app's own
 * CALL broadcast carrying a tel: number, then one carrying a sip: address, reaches SystemIntentsReceiver
 * through its manifest filter, and the service and main activity it goes through call the number
 * (dial=true) and put the address on the dial pad, which calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCallBroadcastTest {

	@Test
	public void callBroadcastWithANumberOrAnAddressPlacesTheCall() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		String alice = IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		callFromBroadcast(main, alice, "tel:5551234?dial=true", null, "sip:5551234@example.org");
		callFromBroadcast(main, alice, "sip:grace@example.org", "grace@example.org", "sip:grace@example.org");
	}

	/** Sends the CALL broadcast for the URI and calls, from the dial pad it fills (shown), the number or address it carries (null: called at once). */
	private static void callFromBroadcast(MainActivity main, String alice, String uri, String shown, String callee) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null)
			;

		// As Android delivers a broadcast to manifest receivers: to each one whose manifest filter matches it
		// (Robolectric's own delivery matches the manifest's actions only, not its data).
		Intent call = new Intent(app.getPackageName() + ".action.CALL", Uri.parse(uri)).setPackage(app.getPackageName());
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(call, 0))
			app.sendBroadcast(new Intent(call).setClassName(app, receiver.activityInfo.name));
		ShadowLooper.idleMainLooper();

		// the receiver hands it to the running service, which hands it to the main activity
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), toService.getComponent().getClassName());
		BriaVoipService.Instance().onStartCommand(toService, 0, 1);
		// the main activity (singleTask) runs already: Android hands it the intent
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, shadowOf(app).getNextStartedActivity()));
		ShadowLooper.idleMainLooper();

		// without dial=true the address waits on the dial pad, whose dial button calls it
		View dialPad = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		if (shown != null) {
			assertEquals(shown, ((TextView) dialPad.findViewById(R.id.phone_edit)).getText().toString());
			dialPad.findViewById(R.id.phone_dial).performClick();
		}
		final IPhoneUIEvents phone = main.getUIController().getPhoneUICBase().getUICtrlEvents();
		IncomingCallScreenTest.waitFor("called", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 1; } });
		assertEquals(alice, phone.getCallListCopy().get(0).getAccountNickname());
		assertEquals(callee, phone.getCallListCopy().get(0).getRemoteUri());
		phone.hangupAll();
		IncomingCallScreenTest.waitFor("ended", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });
	}
}
