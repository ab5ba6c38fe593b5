package com.lanvino.voip.ui.more;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomNotificDlg;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, each item of the More list opens what it names: the settings
 * activities, the licence screen, the help page in the browser, the share screen (its row, the last,
 * shown whole above Log out and tapped at its middle), and the About dialog with its link and its
 * copyright statement.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMoreScreenTest {

	private static void idle() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper();
	}

	private static void click(MainActivity main, EMainMoreScreenItemType item) {
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		MainMoreScreenListAdapter adapter = (MainMoreScreenListAdapter) more.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemType(i) == item) {
				more.performItemClick(adapter.getView(i, null, more), i, i);
				idle();
				return;
			}
		throw new AssertionError(item + " is not listed");
	}

	/** A tap at the middle of the item's row, which the list shows whole, above the log out button. */
	private static void tap(MainActivity main, EMainMoreScreenItemType item) {
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		MainMoreScreenListAdapter adapter = (MainMoreScreenListAdapter) more.getAdapter();
		for (int i = 0; i < more.getChildCount(); i++)
			if (adapter.getItemType(more.getFirstVisiblePosition() + i) == item) {
				View row = more.getChildAt(i);
				assertTrue(item + "'s row lies below the list's end", row.getBottom() <= more.getHeight());
				UserView.assertShownWithWordOrArt(item + "'s title", row.findViewById(R.id.tv_MainMoreScreenItem));
				UserView.tap(row);
				idle();
				return;
			}
		throw new AssertionError(item + " is not shown");
	}

	private static String startedClass(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void moreItemsOpenTheirScreens() throws Exception {
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		MainActivity main = (MainActivity) start.invoke(null);
		ISettingsUiCtrlActions settings = (ISettingsUiCtrlActions) main.getUIController().getSettingsUICBase().getUICtrlEvents();
		settings.set(ESetting.AboutUrl1, "http://127.0.0.1/about");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(EScreen.MainMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());

		click(main, EMainMoreScreenItemType.ePreferences);
		assertEquals("com.lanvino.voip.ui.PreferencesAct", startedClass(main));
		click(main, EMainMoreScreenItemType.eAdvancedSettings);
		assertEquals("com.lanvino.voip.ui.AdvancedSettingsAct", startedClass(main));
		tap(main, EMainMoreScreenItemType.eSocialMediaShare);
		assertEquals("com.lanvino.voip.ui.share.ShareActivity", startedClass(main));
		click(main, EMainMoreScreenItemType.eHelp);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(settings.getStr(ESetting.HelpServerUrl), help.getDataString());

		// About: the dialog shows the credits and the branded link, which opens in the browser.
		click(main, EMainMoreScreenItemType.eAbout);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue("no About dialog", about instanceof CustomNotificDlg && about.isShowing());
		// This brand shows the vendor's notice, which closes the credits as a copyright statement.
		String credits = ((TextView) about.findViewById(R.id.tvText2_aboutDlg)).getText().toString().trim();
		assertTrue(credits, credits.substring(credits.lastIndexOf('\n') + 1).matches(".*[Cc]opyright © .+"));
		assertFalse(credits, credits.contains("${"));
		View link = about.findViewById(R.id.tvAboutUrl1Link);
		assertEquals(View.VISIBLE, link.getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.tvAboutUrl2Link).getVisibility());
		link.performClick();
		assertEquals("http://127.0.0.1/about", shadowOf(main).getNextStartedActivity().getDataString());
		UserView.assertShownWithWordOrArt("OK", about.findViewById(R.id.btnOk_customNotifDlg));
		UserView.tap(about.findViewById(R.id.btnOk_customNotifDlg));
		assertFalse(about.isShowing());

		// A brand without the notice, the logo and the other credits shows the dialog's own copyright lines.
		Map<IGuiKey, EGuiVisibility> hidden = new HashMap<IGuiKey, EGuiVisibility>();
		for (int key : new int[] { R.string.AboutCounterPathCopyRights_PrefKey, R.string.CoBrandingLogo_PrefKey,
				R.string.AboutCopyRightsLicensors_PrefKey, R.string.AboutThirdPartyCredits_PrefKey })
			hidden.put(settings.getGuiKeyMap().getGuiKey(key), EGuiVisibility.Hidden);
		settings.setGuiVisibilities(hidden);
		click(main, EMainMoreScreenItemType.eAbout);
		credits = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText2_aboutDlg)).getText().toString();
		assertTrue(credits, credits.contains("Copyright ©\n" + Utils.getLongVendorName() + "\n"));
		assertFalse(credits, credits.contains("${"));
		ShadowDialog.getLatestDialog().dismiss();

		click(main, EMainMoreScreenItemType.eBaseLicence);
		assertEquals(EScreen.LicenseMoreScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
	}
}
