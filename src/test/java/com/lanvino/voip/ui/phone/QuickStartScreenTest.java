package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The quick start screen, which the dialer offers when the Genband feature is on and an outgoing
 * call is possible: with alice registered behind the licence check, the idle dialer's voicemail
 * button opens the quick start list, whose voicemail item dials her voicemail.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStartScreenTest {
	private MainActivity mMain;

	private String screen() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen().toString();
	}

	private void waitFor(String what, String screen) throws InterruptedException {
		for (int i = 0; i < 1000 && !screen.equals(screen()); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(what, screen, screen());
	}

	@Test
	public void dialerVoicemailButtonOpensQuickStart() throws Exception {
		mMain = IncomingCallScreenTest.startOnWifi();
		// the brand's Genband feature (off in this brand) is what gives the dialer its quick start menu
		mMain.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.FeatureGenband, true);
		IncomingCallScreenTest.registeredSipAccount(mMain, mMain.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		// the phone tab (the first) shows the dialer
		((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(0).findViewById(R.id.sidetab_tab_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("IdlePhoneScreen", screen());

		// the registered account turns the dialer's voicemail button into the quick start menu
		mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.phone_vm).performClick();
		waitFor("quick start", "eQuickStart");
		QuickStartPhoneScreen quickStart = (QuickStartPhoneScreen) mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ListView list = (ListView) quickStart.getScreenLayout().findViewById(R.id.quickstart_list);
		// alice has no Genband call features, so voicemail is the one item
		assertEquals(1, list.getAdapter().getCount());
		TextView item = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.quickstart_item_text);
		assertEquals(LocalString.getStr(R.string.tVoiceMail), item.getText().toString());
		// voicemail dials alice's voicemail number; she has none, which the status bar reports
		final StringBuilder errors = new StringBuilder();
		mMain.getUIController().getStatusBarUICBase().getObservable().attachObserver(new IStBarUICtrlObserver() {
			public void onNewStatusMessage(StatusMessage msg) { errors.append(msg.Message); } });
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("No voicemail number", errors.toString());
		// back leaves it for the idle dialer
		quickStart.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("back", "IdlePhoneScreen");
	}
}
