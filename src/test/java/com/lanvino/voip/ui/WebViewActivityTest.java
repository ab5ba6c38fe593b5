package com.lanvino.voip.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, with the branded web tab on, the More list's web item opens the web
 * page for the signed-in user, with the scheme the page lacked.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void webItemOpensTheUsersPage() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		settings.set(ESetting.FeatureShowWebTab, true);
		settings.set(ESetting.WebUrl, "127.0.0.1:8080/portal?user=loginusername");
		settings.set(ESetting.ProvisioningUsername, "alice");

		Intent sent = PreferencesActTest.clickMoreItem(main, "eExtraSettingsItemOne");
		assertEquals(WebViewActivity.class.getName(), sent.getComponent().getClassName());
		WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class, sent).setup().get();
		WebView page = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:8080/portal?user=alice", shadowOf(page).getLastLoadedUrl());
	}
}
