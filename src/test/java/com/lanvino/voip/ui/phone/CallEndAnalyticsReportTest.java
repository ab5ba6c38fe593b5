package com.lanvino.voip.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
		BufferedReader reports = start("stubserver.analytics.AnalyticsReportServer", "feedback", "feedback-pass", "0");
		SettingsCtrl.SettingsUpdateTransaction settings = ui.getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
		settings.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + port(start("stubserver.license.LicenseServer", "0")) + "/");
		settings.set(ESetting.FeatureAnalytics, true);
		settings.set(ESetting.AnalyticsSendAfterCallEnabled, true);
		settings.set(ESetting.VQmonFeedbackPostUrl, "http://127.0.0.1:" + port(reports) + "/analytics");
		settings.set(ESetting.VQmonFeedbackUsername, "feedback");
		settings.set(ESetting.VQmonFeedbackPassword, "feedback-pass");
		settings.commitUpdates();

		// the provisioning login ends at the licence server's refusal of the document's key;
		// behind the check, what ProvisioningCtrl.onRequestedLicenseVerified1 runs once it passes
		String provisioningUrl = "http://127.0.0.1:" + port(start("stubserver.provisioning.ProvisioningServer", "stubs/provisioningserver", "0")) + "/";
		final ProvisioningCtrl provisioning = (ProvisioningCtrl) BriaVoipService.Instance().GetController().getProvisioningCtrl();
		provisioning.logIn("alice", "alice-prov-pass", provisioningUrl, true);
		IncomingCallScreenTest.waitFor("licence refused", new IncomingCallScreenTest.Check() { public boolean done() {
			ProvisioningCtrl.ProvRequest request = ReflectionHelpers.getField(provisioning, "mCurrentProvRequest");
			return request.licenseVerificationError; } });
		ReflectionHelpers.callInstanceMethod(provisioning, "applyProvisioningData",
				ClassParameter.from(ProvisioningCtrl.ProvRequest.class, ReflectionHelpers.getField(provisioning, "mCurrentProvRequest")));
		ShadowLooper.idleMainLooper();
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
	}

	private final List<Process> mServers = new ArrayList<Process>();

	@After
	public void stopServers() {
		for (Process server : mServers)
			server.destroy();
	}

	/** Starts a stand-in server of stubs/ as a process and returns its output. */
	private BufferedReader start(String... classAndArgs) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", "target/classes"));
		command.addAll(Arrays.asList(classAndArgs));
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		mServers.add(server);
		return new BufferedReader(new InputStreamReader(server.getInputStream()));
	}

	/** The port of the "listening PORT" line that a stand-in prints first. */
	private static int port(BufferedReader server) throws IOException {
		return Integer.parseInt(server.readLine().substring("listening ".length()).trim());
	}
}
