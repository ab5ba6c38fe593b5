package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ProvisioningLoginDialogTest;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * From the program's start, with analytics on and the report URL at the report server stand-in:
 * the provisioning login (the licence server refuses its key; applied behind the check) starts
 * the analytics, and a call made and ended behind the licence check reaches the report server as
 * a report with the call's data.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEndAnalyticsReportTest {

	@Test
	public void endedCallIsReportedToTheReportServer() throws Exception {
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		IUIController ui = main.getUIController();
		BufferedReader reports = mServers.output("-cp", "target/classes", "stubserver.analytics.AnalyticsReportServer", "feedback", "feedback-pass", "0");
		SettingsCtrl.SettingsUpdateTransaction settings = ui.getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
		settings.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + mServers.start("-cp", "target/classes", "stubserver.license.LicenseServer", "0") + "/");
		settings.set(ESetting.FeatureAnalytics, true);
		settings.set(ESetting.AnalyticsSendAfterCallEnabled, true);
		settings.set(ESetting.VQmonFeedbackPostUrl, "http://127.0.0.1:" + ProvisioningLoginDialogTest.port(reports) + "/analytics");
		settings.set(ESetting.VQmonFeedbackUsername, "feedback");
		settings.set(ESetting.VQmonFeedbackPassword, "feedback-pass");
		settings.commitUpdates();

		// the provisioning login ends at the licence server's refusal of the document's key;
		// behind the check, what ProvisioningCtrl.onRequestedLicenseVerified1 runs once it passes
		ProvisioningCtrl provisioning = ProvisioningLoginDialogTest.aliceProvisionedBehindTheLicenceCheck("http://127.0.0.1:"
				+ mServers.start("-cp", "target/classes", "stubserver.provisioning.ProvisioningServer", "stubs/provisioningserver", "0") + "/");
		assertEquals(EProvisioningLoginState.LoggedIn, provisioning.getLoginState());

		// a call from carol's account connects and is ended
		String carol = IncomingCallScreenTest.registeredSipAccount(main, ui.getAccountsUICBase().getUICtrlEvents(), "carol", false);
		final IPhoneUIEvents phone = ui.getPhoneUICBase().getUICtrlEvents();
		assertTrue(phone.callFromDialer("5551234", carol));
		IncomingCallScreenTest.waitFor("connected", new IncomingCallScreenTest.Check() { public boolean done() {
			return phone.getCallCount() == 1 && phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED; } });
		phone.hangupAll();
		IncomingCallScreenTest.waitFor("ended", new IncomingCallScreenTest.Check() { public boolean done() { return phone.getCallCount() == 0; } });

		// the report server takes the report with the call
		final StringBuilder report = new StringBuilder();
		IncomingCallScreenTest.waitFor("report", new IncomingCallScreenTest.Check() { public boolean done() {
			try {
				while (reports.ready() && !report.toString().endsWith("end of report\n"))
					report.append(reports.readLine()).append('\n');
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return report.toString().endsWith("end of report\n"); } });
		String text = report.toString();
		assertTrue(text, text.startsWith("report /analytics?") && text.contains("&user=alice&"));
		assertTrue(text, text.contains("<call_activity_data accountId=\"" + carol + "\">"));
		assertTrue(text, text.contains("<incoming>false</incoming>"));
		assertTrue(text, text.contains("<callSuccessful>true</callSuccessful>"));
		assertTrue(text, text.contains("<dataNetworkType>WIFI</dataNetworkType>"));
		// and the call fields the analytics computed for it: the digits dialled, transfer, conference, media, devices
		for (String field : new String[] { "numDigitsDialed>7<", "callTransfer>false<", "localConference>false<", "mediaEncryption>None<", "recordedCall>false<",
				"usbDevice>handset<", "bluetoothDevice>none<", "oneWayAudio>false<", "poorNetworkQualityIndicated>false<", "networkIpChange>false<" })
			assertTrue(text, text.contains("<" + field));
	}

	private final ProvisioningLoginDialogTest mServers = new ProvisioningLoginDialogTest();

	@After
	public void stopServers() {
		mServers.stopServers();
	}
}
