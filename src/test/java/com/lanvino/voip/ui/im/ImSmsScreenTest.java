package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start, with a SIP account with SMS on registered behind the licence check
 * (see IncomingCallScreenTest): the IM list's new-session button, in SMS mode, opens the SMS screen
 * on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSmsScreenTest {

	@Test
	public void newSmsOnSipAccountOpensSmsScreen() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IAccountsUiCtrlActions accounts = main.getUIController().getAccountsUICBase().getUICtrlEvents();
		String carol = IncomingCallScreenTest.registeredSipAccount(main, accounts, "carol", true);
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
		ShadowLooper.idleMainLooper();
		View screen = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
		screen.findViewById(R.id.im_session_screen_b_switch_to_sms).performClick();
		screen.findViewById(R.id.im_session_screen_ibNewSession).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("ImSmsScreen", main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString());
		assertEquals(carol, main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getAccountId());
	}
}
