package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.UserView;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * From the program's start, behind the licence check, on a device with a camera and with video
 * bought: in a call, the in-call screen's video button shows the video screen (waiting for the
 * remote picture, as the stack stand-in starts no streams), whose mute and speaker buttons act on
 * the call and whose keypad sends a key, Add call, shown with its word, opens the Add Call pad at a tap, back returns to
 * the in-call screen, and hang-up, shown with its word, ends the call at a tap; with two calls, Transfer, shown with its
 * word, hands the held call over to the other at a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallScreenTest {
	private MainActivity mMain;

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	private void waitForScreen(final String screen) throws InterruptedException {
		IncomingCallScreenTest.waitFor(screen, new IncomingCallScreenTest.Check() { public boolean done() { return screen.equals(details().getScreen().toString()); } });
	}

	@Test
	public void videoButtonShowsVideoScreenWhoseButtonsAct() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		mMain = IncomingCallScreenTest.startOnWifi();
		IncomingCallScreenTest.registeredSipAccount(mMain, mMain.getUIController().getAccountsUICBase().getUICtrlEvents(), "alice", false);
		// the billing service reports the video feature bought (its stand-in answers unpaid)
		((IBillingImplListener) BriaVoipService.Instance().GetController().getBillingCtrl().getEvents())
				.onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
		final IPhoneUIEvents phone = mMain.getUIController().getPhoneUICBase().getUICtrlEvents();

		// a call dialled on the dial pad
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen);
		ShadowLooper.idleMainLooper();
		for (int key : new int[] { R.id.button5, R.id.button5, R.id.button5, R.id.button1, R.id.button2, R.id.button3, R.id.button4 })
			view(key).performClick();
		view(R.id.phone_dial).performClick();
		IncomingCallScreenTest.waitFor("connected", new IncomingCallScreenTest.Check() { public boolean done() {
			return phone.getCallCount() == 1 && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED; } });
		waitForScreen("InCall");

		// the video button shows the video screen for the call, waiting for the remote picture
		assertEquals(View.VISIBLE, view(R.id.ibVideo_Incall).getVisibility());
		view(R.id.ibVideo_Incall).performClick();
		waitForScreen("InCallVideoPhoneScreen");
		assertEquals("5551234", ((TextView) view(R.id.tvDisplayName_IncallVideo)).getText().toString().replaceAll("\\D", ""));
		assertEquals(View.VISIBLE, view(R.id.tvMessagesWaitingForRemoteVideo_IncallVideo).getVisibility());

		// mute and speaker act on the call
		view(R.id.tibMute_IncallVideo).performClick();
		assertTrue(phone.isMicrophoneMuted());
		boolean speaker = phone.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone;
		view(R.id.tibSpeakerphone_IncallVideo).performClick();
		assertEquals(!speaker, phone.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone);
		assertEquals(!speaker, ((Checkable) view(R.id.tibSpeakerphone_IncallVideo)).isChecked());

		// the keypad button shows the keypad (hidden at first); a key there is sent and shown in the name's place
		assertEquals(View.GONE, view(R.id.dtmfKeypadLayout).getVisibility());
		view(R.id.ibDtmfKeypad_IncallVideo).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view(R.id.dtmfKeypadLayout).getVisibility());
		view(R.id.dtmf5).performClick();
		assertEquals("5", ((TextView) view(R.id.tvDisplayName_IncallVideo)).getText().toString());
		// back closes the keypad first and brings the name back
		view(R.id.ibBackToCall_IncallVideo).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(R.id.dtmfKeypadLayout).getVisibility());
		assertEquals("5551234", ((TextView) view(R.id.tvDisplayName_IncallVideo)).getText().toString().replaceAll("\\D", ""));

		// Add call, shown with its word, opens the Add Call pad at a tap; its cancel returns to the call
		UserView.assertShownWithWord("add call", view(R.id.ibAddCall_IncallVideo), mMain.getString(R.string.tCallScrAddCallTitle));
		UserView.tap(view(R.id.ibAddCall_IncallVideo));
		waitForScreen("AddCallPhoneScreen");
		view(R.id.ibAddCall_cancel).performClick();
		waitForScreen("InCall");
		view(R.id.ibVideo_Incall).performClick();
		waitForScreen("InCallVideoPhoneScreen");

		// back returns to the in-call screen; from video again, hang-up ends the call
		view(R.id.ibBackToCall_IncallVideo).performClick();
		waitForScreen("InCall");
		view(R.id.ibVideo_Incall).performClick();
		waitForScreen("InCallVideoPhoneScreen");
		UserView.assertShownWithWord("hang-up", view(R.id.ibHangupCall_IncallVideo), mMain.getString(R.string.tCallScrHangUp));
		UserView.tap(view(R.id.ibHangupCall_IncallVideo));
		IncomingCallScreenTest.waitFor("ended", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });

		// with a second call added from the video screen, the video screen for the two calls shows Transfer with its word,
		// and a tap at its place hands the held call over to the other: the stack stand-in ends both
		AddCallConferenceTest calls = new AddCallConferenceTest();
		calls.mMain = mMain;
		calls.dial();
		view(R.id.ibVideo_Incall).performClick();
		waitForScreen("InCallVideoPhoneScreen");
		UserView.tap(view(R.id.ibAddCall_IncallVideo));
		waitForScreen("AddCallPhoneScreen");
		calls.addSecondCall();
		view(R.id.ibVideo_IncallAndHold).performClick();
		waitForScreen("InCallVideoPhoneScreen");
		UserView.assertShownWithWord("transfer", view(R.id.ibTransferCall_Video), mMain.getString(R.string.tCallScrTransfer));
		UserView.tap(view(R.id.ibTransferCall_Video));
		IncomingCallScreenTest.waitFor("transferred", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });
	}
}
