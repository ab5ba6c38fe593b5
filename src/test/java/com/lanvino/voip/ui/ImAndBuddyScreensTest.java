package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * From the program's start, the IM list's header buttons and the buddy list's filter buttons
 * reach their handlers. With no licensed account the IM actions are refused with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ImAndBuddyScreensTest {

	private MainActivity mMain;

	/** The view of the given id name on main's details screen. */
	public static View byName(MainActivity main, String idName) {
		return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName()));
	}

	/** The name of the screen main's details screen shows. */
	public static String screen(MainActivity main) {
		return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private String click(String idName) {
		ShadowToast.reset();
		byName(mMain, idName).performClick();
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
	}

	/** The app's string of the given name. */
	public static String str(MainActivity main, String name) {
		return main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()));
	}

	@Test
	public void imListAndBuddyListButtonsReachTheirHandlers() throws Exception {
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		ShadowLooper.idleMainLooper();

		assertEquals(str(mMain, "tNoBuddiesToastAccountsIM"), click("im_session_screen_ibNewSession"));
		assertEquals(str(mMain, "tPresenceCannotBeChanged"), click("im_session_screen_ibPresenceStatus"));
		assertEquals("ImSessionScreen", screen(mMain));
		click("im_session_screen_b_switch_to_sms");
		assertEquals(ESessionType.eSMS, mMain.getUIController().getImUICBase().getUICtrlEvents().getSessionType());
		click("im_session_screen_b_switch_to_im");
		assertEquals(ESessionType.eIM, mMain.getUIController().getImUICBase().getUICtrlEvents().getSessionType());

		// The buddy list (IM and presence are on in a fresh app): its filter tabs and the switch
		// back to the contacts.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("BuddyListScreen", screen(mMain));
		click("b_display_online_buddies");
		assertEquals(EBuddyFilterType.eOnline, mMain.getUIController().getBuddyUICBase().getUICtrlEvents().getBuddyFilterType());
		assertEquals(View.VISIBLE, byName(mMain, "rl_buddy_list_layout").getVisibility());
		click("b_display_all_buddies");
		assertEquals(EBuddyFilterType.eAll, mMain.getUIController().getBuddyUICBase().getUICtrlEvents().getBuddyFilterType());
		click("b_switch_to_contacts");
		assertEquals("AllContacts", screen(mMain));
	}
}
