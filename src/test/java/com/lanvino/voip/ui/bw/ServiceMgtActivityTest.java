package com.lanvino.voip.ui.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.contact.BroadWorksContactsScreenTest;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.solmetro.gd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * From the program's start with BroadWorks on and bought (see BroadWorksContactsScreenTest), the
 * More list's BroadWorks item opens the service settings, which show Refresh and each service's
 * row with its name and state, and what the XSI stand-in holds for alice; tapping Do Not
 * Disturb's box switches it on the stand-in; call forwarding always, busy and no answer to a
 * number, Do Not Disturb, remote office and simultaneous ring with a location, each row's dialog
 * opened by a tap at the row, switched on there, read back from the stand-in after Refresh, and
 * one switched off again reads back off; simultaneous ring's two choices for incoming calls, each
 * tapped, are stored on the stand-in as BroadWorks' values and read back checked after Refresh;
 * no service fails to load; the account dialog, opened again after a Refresh, stores the user name
 * typed in it. Left by Back, the screen is let go.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMgtActivityTest {

	@Rule
	public BroadWorksContactsScreenTest.Xsi mXsi = new BroadWorksContactsScreenTest.Xsi();

	/** Each service's row, its label and its state image on the screen. */
	private static final int[][] ROWS = { { R.id.rl_call_forward_always, R.id.tv_call_forward_always, R.id.iv_call_forward_always },
			{ R.id.rl_call_forward_busy, R.id.tv_call_forward_busy, R.id.iv_call_forward_busy },
			{ R.id.rl_call_forward_no_answer, R.id.tv_call_forward_no_answer, R.id.iv_call_forward_no_answer },
			{ R.id.rl_do_not_disturb, R.id.tv_do_not_disturb, R.id.iv_do_not_disturb },
			{ R.id.rl_remote_office, R.id.tv_remote_office, R.id.iv_remote_office },
			{ R.id.rl_simultaneous_ring, R.id.tv_simultaneous_ring, R.id.iv_simultaneous_ring } };

	/** alice's document of the service on the stand-in: GET without a body, PUT with one. */
	private static String service(String xsi, String name, String put) throws Exception {
		return alices(xsi, "services/" + name, put);
	}

	/** alice's document at the path on the stand-in: GET without a body, PUT with one. */
	private static String alices(String xsi, String path, String put) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://" + xsi
				+ "/com.broadsoft.xsi-actions/v2.0/user/alice@example.com/" + path).openConnection();
		http.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("alice@example.com:secret".getBytes(StandardCharsets.UTF_8)));
		if (put != null) {
			http.setRequestMethod("PUT");
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(put.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = http.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}

	private static int shownImage(ServiceMgtActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Runs the main looper until the app's BroadWorks requests, each on a thread of its controller,
	 * are done and their results taken in, for up to 30 s.
	 */
	private static void settle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		// a change's thread that has been started but has not run yet shows no frame at all
		for (int i = 0; i < 3000 && Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> !thread.getKey().isDaemon()
				&& thread.getValue().length == 0 || Arrays.stream(thread.getValue())
				.anyMatch(frame -> frame.getClassName().startsWith(BWServiceMgtController.class.getName()))); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Opens the row's dialog by a tap at the row, enters the number and applies it. */
	private static void applyNumber(ServiceMgtActivity services, int row, String number) {
		UserView.tap(services.findViewById(row));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(services.getResources().getResourceEntryName(row), dialog.isShowing());
		((EditText) dialog.findViewById(R.id.phone_number_edit)).setText(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void broadWorksItemShowsAndChangesTheServerSettings() throws Throwable {
		String xsi = mXsi.address();
		service(xsi, "DoNotDisturb", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DoNotDisturb xmlns=\"http://schema.broadsoft.com/xsi\">"
				+ "<active>true</active><ringSplash>false</ringSplash></DoNotDisturb>");
		MainActivity main = BroadWorksContactsScreenTest.startWithBroadWorks(xsi);

		Intent started = PreferencesActTest.clickMoreItem(main, "eBroadWorks");
		assertEquals(ServiceMgtActivity.class.getName(), started.getComponent().getClassName());
		ServiceMgtActivity services = Robolectric.buildActivity(ServiceMgtActivity.class, started).setup().get();

		// the settings the app loaded from the stand-in once alice registered
		for (int i = 0; i < 500 && shownImage(services, R.id.iv_do_not_disturb) != R.drawable.check_box_selected; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("alice", ((TextView) services.findViewById(R.id.tv_account_bottom)).getText().toString());
		assertEquals(xsi, ((TextView) services.findViewById(R.id.tv_enterprise_calls_bottom)).getText().toString());
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_do_not_disturb));
		assertEquals(R.drawable.check_box_unselected, shownImage(services, R.id.iv_call_forward_always));
		UserView.assertShownWithWordOrArt("Refresh", services.findViewById(R.id.btn_refresh));
		for (int[] row : ROWS) {
			String name = services.getResources().getResourceEntryName(row[0]);
			UserView.assertShown(name, services.findViewById(row[0]));
			UserView.assertShownWithWordOrArt(name + "'s label", services.findViewById(row[1]));
			UserView.assertShownWithWordOrArt(name + "'s state", services.findViewById(row[2]));
		}
		// below them, where the screen scrolls to
		UserView.assertShownWithWordOrArt("BroadWorks Anywhere", services.findViewById(R.id.tv_broadworks_anywhere));
		UserView.assertShownWithWordOrArt("Call number", services.findViewById(R.id.tv_call_number));

		UserView.tap(services.findViewById(R.id.iv_do_not_disturb));
		assertEquals(R.drawable.check_box_unselected, shownImage(services, R.id.iv_do_not_disturb));
		String stored = "";
		for (int i = 0; i < 500 && !stored.contains("<active>false</active>"); i++) {
			Thread.sleep(10);
			stored = service(xsi, "DoNotDisturb", null);
		}
		assertTrue(stored, stored.contains("<active>false</active>"));

		// the app loads alice's data twice as she registers: each change is made once the app's
		// requests before it are done, as the screen sends what the app holds
		settle();
		applyNumber(services, R.id.rl_call_forward_always, "5550100");
		settle();
		UserView.tap(services.findViewById(R.id.iv_call_forward_always));
		UserView.tap(services.findViewById(R.id.iv_do_not_disturb));
		applyNumber(services, R.id.rl_remote_office, "5550199");
		settle();
		UserView.tap(services.findViewById(R.id.iv_remote_office));
		applyNumber(services, R.id.rl_call_forward_busy, "5550111");
		applyNumber(services, R.id.rl_call_forward_no_answer, "5550122");
		UserView.tap(services.findViewById(R.id.rl_simultaneous_ring));
		AlertDialog simultaneousRing = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) simultaneousRing.findViewById(R.id.numbers_multiLine)).setText("5550133");
		simultaneousRing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		UserView.tap(services.findViewById(R.id.iv_call_forward_busy));
		UserView.tap(services.findViewById(R.id.iv_call_forward_no_answer));
		UserView.tap(services.findViewById(R.id.iv_simultaneous_ring));
		settle();

		// Refresh drops what the app holds and loads it from the stand-in again
		UserView.tap(services.findViewById(R.id.btn_refresh));
		settle();
		assertTrue(services.findViewById(R.id.btn_refresh).isEnabled());
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_call_forward_always));
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_do_not_disturb));
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_remote_office));
		IBWServiceMgtUICtrlActions bw = main.getUIController().getBWServiceMgtUICBase().getUICtrlEvents();
		assertEquals("5550100", bw.getCallForwardingAlways().getForwardToPhoneNumber());
		assertEquals("5550199", bw.getRemoteOffice().getRemoteOfficeNumber());
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_call_forward_busy));
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_call_forward_no_answer));
		assertEquals(R.drawable.check_box_selected, shownImage(services, R.id.iv_simultaneous_ring));
		assertEquals("5550111", bw.getCallForwardingBusy().getForwardToPhoneNumber());
		assertEquals("5550122", bw.getCallForwardingNoAnswer().getForwardToPhoneNumber());
		assertEquals("5550133", bw.getSimultaneousRingPersonal().getSimRingLocations().iterateSimRingLocation().next().getAddress());

		// one turned off again reads back off
		UserView.tap(services.findViewById(R.id.iv_call_forward_busy));
		settle();
		UserView.tap(services.findViewById(R.id.btn_refresh));
		settle();
		assertEquals(R.drawable.check_box_unselected, shownImage(services, R.id.iv_call_forward_busy));

		// simultaneous ring's choice for incoming calls, tapped, is stored as BroadWorks' value and reads back after Refresh
		int[] radios = { R.id.ring_for_all_incoming_calls_radio, R.id.do_not_ring_if_i_am_already_on_call_radio };
		String[] values = { "Ring for all incoming calls", "Do not Ring if on a Call" };
		for (int i = 0; i < radios.length; i++) {
			UserView.tap(services.findViewById(R.id.rl_simultaneous_ring));
			UserView.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(radios[i]));
			// the change goes out on a thread of its own, which may not have begun yet
			for (int wait = 0; wait < 300 && !service(xsi, "SimultaneousRingPersonal", null).contains(values[i]); wait++) {
				Thread.sleep(100);
				settle();
			}
			stored = service(xsi, "SimultaneousRingPersonal", null);
			assertTrue(stored, stored.contains("<incomingCalls>" + values[i] + "</incomingCalls>"));
			settle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			UserView.tap(services.findViewById(R.id.btn_refresh));
			settle();
			UserView.tap(services.findViewById(R.id.rl_simultaneous_ring));
			AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(values[i], reopened.isShowing() && ((RadioButton) reopened.findViewById(radios[i])).isChecked());
			reopened.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// Call number has BroadWorks call the number as typed, in international format too
		applyNumber(services, R.id.tv_call_number, "+15550100");
		settle();
		stored = alices(xsi, "directories/CallLogs", null);
		assertTrue(stored, stored.contains("<phoneNumber>+15550100</phoneNumber>"));

		// the one toast shown is the More item's: no loading failed after registering or on Refresh
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(services.getString(R.string.tBroadWorksSettingsLoad), PreferencesActTest.toastText());

		// the account dialog, opened before a Refresh and again after it: the user name typed in the
		// fields it shows is the one Apply stores; its row is below the services, where the screen scrolls to
		View accountRow = services.findViewById(R.id.ll_account);
		((ScrollView) accountRow.getParent().getParent()).scrollTo(0, accountRow.getTop());
		UserView.tap(accountRow);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		UserView.tap(services.findViewById(R.id.btn_refresh));
		settle();
		UserView.tap(accountRow);
		AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup credentials = (ViewGroup) ((ViewGroup) account.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) credentials.getChildAt(1)).setText("alice.b@example.com");
		account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("alice.b@example.com", main.getUIController().getSettingsUICBase().getUICtrlEvents().getBroadWorksAccount().getStr(EAccSetting.BwUserName));
	}

	/** The screen, opened from the More list and left by Back, is let go, as the app no longer holds it. */
	@Test
	public void leftScreenIsLetGo() throws Throwable {
		MainActivity main = BroadWorksContactsScreenTest.startWithBroadWorks(mXsi.address());
		ActivityController<ServiceMgtActivity> opened = Robolectric.buildActivity(ServiceMgtActivity.class,
				PreferencesActTest.clickMoreItem(main, "eBroadWorks")).setup();
		settle();
		opened.get().onBackPressed();
		assertTrue(opened.get().isFinishing());
		WeakReference<ServiceMgtActivity> left = new WeakReference<ServiceMgtActivity>(opened.pause().stop().destroy().get());
		opened = null;
		for (int i = 0; i < 1000 && left.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(left.get());
	}
}
