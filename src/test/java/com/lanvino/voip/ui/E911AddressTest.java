package com.lanvino.voip.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * An earlier run turned the carrier's E911 feature on (read at start); from the program's start,
 * with alice logged in to provisioning and an account registered, the dial pad shows the address
 * that the E911 stand-in holds for her, and, once it is changed there, exactly the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class E911AddressTest {
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	private final ProvisioningLoginDialogTest mServers = new ProvisioningLoginDialogTest();

	@After
	public void stopServers() {
		mServers.stopServers();
	}

	@Test
	public void dialPadShowsTheE911ServersAddressAndItsChange() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), false);
		// the carrier's E911 feature and the call management it comes with (the More list's E911 item is one of its items)
		SettingsPersister.writeRaw(ESetting.FeatureRogersE911Address, new String[] { "true" });
		SettingsPersister.writeRaw(ESetting.FeatureRogersCallManagement, new String[] { "true" });
		SettingsPersister.flush();
		// the E911 server knows alice by her provisioning credentials
		File dir = mDir.getRoot();
		Files.write(new File(dir, "users.properties").toPath(), "alice=alice-prov-pass\n".getBytes(StandardCharsets.UTF_8));
		File address = new File(dir, "alice.properties");
		Files.write(address.toPath(), "streetNumber=48\nstreetName=Birch Avenue\nsuiteApartment=Unit 3\ncity=Ottawa\nprovince=ON\npostalCode=K1A 0B1\n"
				.getBytes(StandardCharsets.UTF_8));
		MainActivity main = IncomingCallScreenTest.startOnWifi();
		SettingsCtrl.SettingsUpdateTransaction transaction = main.getUIController().getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
		transaction.set(ESetting.CpLicenseServerUrl, "http://127.0.0.1:" + mServers.start("-cp", "target/classes", "stubserver.license.LicenseServer", "0") + "/");
		transaction.set(ESetting.RogersPortalApiBaseURL, "http://127.0.0.1:" + mServers.start("-cp", "target/classes", "stubserver.e911.E911Server", dir.getPath(), "0"));
		transaction.set(ESetting.RogersPortalApi911, "/e911");
		transaction.commitUpdates();

		// alice logs in to provisioning; the licence server refuses her document's key, and what
		// provisioning does once a key is approved is run behind the check
		ProvisioningLoginDialogTest.aliceProvisionedBehindTheLicenceCheck("http://127.0.0.1:"
				+ mServers.start("-cp", "target/classes", "stubserver.provisioning.ProvisioningServer", "stubs/provisioningserver", "0") + "/");

		// the dial pad, and an account registered: the address is asked for and shown
		((ViewGroup) main.findViewById(R.id.navigation_control)).getChildAt(0).findViewById(R.id.sidetab_tab_button).performClick();
		ShadowLooper.idleMainLooper();
		IncomingCallScreenTest.registeredSipAccount(main, main.getUIController().getAccountsUICBase().getUICtrlEvents(), "bob", false);
		TextView shown = (TextView) main.findViewById(R.id.phone_dialer_e911_current_location);
		waitForText(shown, "48 Birch Avenue Unit 3, Ottawa K1A 0B1");

		// the address is changed on the carrier's E911 page (the stand-in holds the new one, with no
		// suite); the page, loaded again in the web view, gives a new hash in its "e911:<hash>" title
		Files.write(address.toPath(), "streetNumber=7\nstreetName=Quinpool Road\ncity=Halifax\nprovince=NS\npostalCode=B3L 1A1\n".getBytes(StandardCharsets.UTF_8));
		main.getUIController().getE911AddressManagementUICBase().getUICtrlEvents().webViewFinishedLoading("e911:7quinpool", "http://127.0.0.1/e911");
		waitForText(shown, "7 Quinpool Road, Halifax B3L 1A1");

		// a street name with an ampersand (sent as "&amp;") is shown whole
		Files.write(address.toPath(), "streetNumber=7\nstreetName=Quinpool & Robie Road\ncity=Halifax\nprovince=NS\npostalCode=B3L 1A1\n".getBytes(StandardCharsets.UTF_8));
		main.getUIController().getE911AddressManagementUICBase().getUICtrlEvents().webViewFinishedLoading("e911:7quinpoolrobie", "http://127.0.0.1/e911");
		waitForText(shown, "7 Quinpool & Robie Road, Halifax B3L 1A1");
	}

	private static void waitForText(TextView view, String text) throws InterruptedException {
		for (int i = 0; i < 600 && !text.equals(view.getText().toString()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(text, view.getText().toString());
	}
}
