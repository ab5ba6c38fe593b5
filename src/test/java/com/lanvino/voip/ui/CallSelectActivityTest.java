package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the question the call interceptor asks about a dialed number (the
 * intent CallInterceptBroadcastReceiver sends when call interception is set to Ask): Yes hands the number
 * to the service to call, No lets the native dialer call it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSelectActivityTest {

	private static CallSelectActivity ask(String number) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CallSelectActivity.class);
		in.setAction("com.lanvino.voip.action.CALL_ASK");
		in.putExtra("number", number);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(CallSelectActivity.class, in).setup().get();
	}

	static void choose(int item) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		ListView items = dlg.getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
	}

	@Test
	public void answerDecidesWhoCalls() throws Exception {
		// The interceptor asks while the program runs.
		MainActivityTabsTest.startMainActivity();
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null)
			;
		CallSelectActivity yes = ask("5551234");
		assertEquals(yes.getString(R.string.tYes), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		choose(0);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.lanvino.voip.action.CALL_INTERCEPT", service.getAction());
		assertEquals("5551234", service.getStringExtra("number"));
		assertTrue(yes.isFinishing());

		CallSelectActivity no = ask("5559876");
		choose(1);
		Intent call = shadowOf(no).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.fromParts("tel", "5559876", null), call.getData());
		assertEquals("5559876", CallInterceptBroadcastReceiver.mIgnoreNumber);
		assertTrue(no.isFinishing());
	}
}
