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

	private View byName(String idName) {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout()
				.findViewById(mMain.getResources().getIdentifier(idName, "id", mMain.getPackageName()));
	}

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private String click(String idName) {
		ShadowToast.reset();
		byName(idName).performClick();
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
	}

	private String str(String name) {
		return mMain.getString(mMain.getResources().getIdentifier(name, "string", mMain.getPackageName()));
	}

	@Test
	public void imListAndBuddyListButtonsReachTheirHandlers() throws Exception {
		mMain = (MainActivity) MainActivityTabsTest.startMainActivity();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		ShadowLooper.idleMainLooper();

		assertEquals(str("tNoBuddiesToastAccountsIM"), click("im_session_screen_ibNewSession"));
		assertEquals(str("tPresenceCannotBeChanged"), click("im_session_screen_ibPresenceStatus"));
		assertEquals("ImSessionScreen", screen());
		click("im_session_screen_b_switch_to_sms");
		assertEquals(ESessionType.eSMS, mMain.getUIController().getImUICBase().getUICtrlEvents().getSessionType());
		click("im_session_screen_b_switch_to_im");
		assertEquals(ESessionType.eIM, mMain.getUIController().getImUICBase().getUICtrlEvents().getSessionType());

		// The buddy list (IM and presence are on in a fresh app): its filter tabs and the switch
		// back to the contacts.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		ShadowLooper.idleMainLooper();
		assertEquals("BuddyListScreen", screen());
		click("b_display_online_buddies");
		assertEquals(EBuddyFilterType.eOnline, mMain.getUIController().getBuddyUICBase().getUICtrlEvents().getBuddyFilterType());
		assertEquals(View.VISIBLE, byName("rl_buddy_list_layout").getVisibility());
		click("b_display_all_buddies");
		assertEquals(EBuddyFilterType.eAll, mMain.getUIController().getBuddyUICBase().getUICtrlEvents().getBuddyFilterType());
		click("b_switch_to_contacts");
		assertEquals("AllContacts", screen());
	}
}
