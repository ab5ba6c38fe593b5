package com.lanvino.voip.ui.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.contact.BroadWorksContactsScreenTest;
import com.solmetro.gd.R;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * From the program's start with BroadWorks on and bought (see BroadWorksContactsScreenTest), the
 * More list's BroadWorks item opens the service settings, which show what the XSI stand-in holds
 * for alice, and tapping Do Not Disturb's box switches it on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMgtActivityTest {

	@Rule
	public BroadWorksContactsScreenTest.Xsi mXsi = new BroadWorksContactsScreenTest.Xsi();

	/** alice's Do Not Disturb document on the stand-in: GET without a body, PUT with one. */
	private static String doNotDisturb(String xsi, String put) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://" + xsi
				+ "/com.broadsoft.xsi-actions/v2.0/user/alice@example.com/services/DoNotDisturb").openConnection();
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

	@Test
	public void broadWorksItemShowsAndChangesTheServerSettings() throws Throwable {
		// Android's own HTTP stack is OkHttp's, which, unlike the JVM's, reads a PUT's answer without doInput
		URL.setURLStreamHandlerFactory(new OkHttpClient());
		String xsi = mXsi.address();
		doNotDisturb(xsi, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DoNotDisturb xmlns=\"http://schema.broadsoft.com/xsi\">"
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

		services.findViewById(R.id.iv_do_not_disturb).performClick();
		assertEquals(R.drawable.check_box_unselected, shownImage(services, R.id.iv_do_not_disturb));
		String stored = "";
		for (int i = 0; i < 500 && !stored.contains("<active>false</active>"); i++) {
			Thread.sleep(10);
			stored = doNotDisturb(xsi, null);
		}
		assertTrue(stored, stored.contains("<active>false</active>"));
	}
}
