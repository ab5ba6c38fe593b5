package com.lanvino.voip.ui.customWebview;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start with the brand's call management on, the More list's call management
 * item opens its page in the web view screen; with nothing answering at the page's address the
 * screen shows the app's error page for the item, a link that no installed app opens leaves the
 * screen as it is, and back returns to the More list.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomWebViewScreenTest {

	@Test
	public void callManagementItemOpensItsPage() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		String url = "http://127.0.0.1:" + port + "/dnd";
		// Call management (off in this brand) is read once, when the app's controllers start, so it
		// is in the app's stored settings as an earlier run left them: the feature and the "Call
		// Management" view whose item the More list opens. (Utils first: the store takes its context as it loads.)
		Utils.init(RuntimeEnvironment.getApplication(), false);
		SettingsPersister.writeRaw(ESetting.FeatureRogersCallManagement, new String[] { "true" });
		SettingsPersister.writeRaw(ESetting.CustomGuiViews, new String[] { "Call Management:<gui_custom_view name=\"Call Management\" icon=\"\" url=\"\">"
				+ "<segment name=\"dnd\"><item name=\"call_management_DoNotDisturb\" icon=\"\" url=\"" + url + "\"/></segment></gui_custom_view>" });
		SettingsPersister.flush();
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();

		PreferencesActTest.clickMoreItem(main, "eDoNotDisturb");
		assertEquals(EScreen.CustomWebViewScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		CustomWebViewScreen screen = (CustomWebViewScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ShadowWebView page = shadowOf((WebView) screen.getScreenLayout().findViewById(R.id.custom_web_view));
		for (int i = 0; i < 500 && page.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// the page cannot be fetched: the error page names the item and offers its address again
		ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
		assertEquals(url, shown.historyUrl);
		assertTrue(shown.data, shown.data.contains("<title>Do not disturb</title>") && shown.data.contains("href=\"" + url + "\""));
		assertEquals(View.GONE, screen.getScreenLayout().findViewById(R.id.custom_webview_progressBar).getVisibility());
		// a link that no installed app opens (Android throws for it, as here) is taken and the screen stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading((WebView) screen.getScreenLayout().findViewById(R.id.custom_web_view), "mailto:help@example.com"));
		assertEquals(EScreen.CustomWebViewScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
	}
}
