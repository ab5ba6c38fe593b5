package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import stubserver.smssync.SmsSyncStubServer;

import static com.lanvino.common.controller.contact.buddy.XmppBuddyPresenceTest.ctrl;
import static com.lanvino.common.controller.contact.buddy.XmppBuddyPresenceTest.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The SMS sync asks the SMS sync service (the stand-in on 127.0.0.1) for the subscriber's threads
 * and hands them, parsed, to its observers.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {
	private SmsSyncStubServer mServer;

	@After
	public void tearDown() {
		if (mServer != null) mServer.stop();
	}

	@Test
	public void threadsOfTheSubscriberAreRetrievedFromTheSyncService() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		mServer = new SmsSyncStubServer(0, "subscriber", "pass", "+15550001");
		mServer.record("+15557777", true, "are you there?", new Date(1700000000000L));
		mServer.record("+15557777", false, "yes", new Date(1700000060000L));

		final ISettingsCtrlActions settings = fake(ISettingsCtrlActions.class, (name, a) -> {
			if (!name.equals("getStr")) return null;
			if (a[0] == ESetting.RogersPortalApiBaseURL) return mServer.getBaseUrl();
			if (a[0] == ESetting.ProvisioningUsername) return "subscriber";
			if (a[0] == ESetting.ProvisioningPassword) return "pass";
			return "";
		});
		final IProvisioningCtrlActions provisioning = fake(IProvisioningCtrlActions.class,
				(name, a) -> name.equals("getLoginState") ? EProvisioningLoginState.LoggedIn : null);
		final ReentrantLock imLock = new ReentrantLock();
		final IImCtrlEvents im = fake(IImCtrlEvents.class, (name, a) -> name.equals("getImUpdateLock") ? imLock : null);
		IController controller = fake(IController.class, (name, a) -> {
			switch (name) {
				case "getContext": return RuntimeEnvironment.getApplication();
				case "getSettingsCtrl": return ctrl(settings);
				case "getProvisioningCtrl": return ctrl(provisioning);
				case "getImCtrl": return ctrl(im);
				case "getAccountsCtrl": return ctrl(fake(com.lanvino.common.controller.accounts.IAccountsCtrlActions.class, null));
				case "getNetworkCtrl": return ctrl(fake(com.lanvino.common.controller.network.INetworkCtrlEvents.class, null));
				default: return ctrl(null);
			}
		});

		final SmsThreadsParsedResult[] retrieved = new SmsThreadsParsedResult[1];
		SmsSyncController sync = new SmsSyncController(controller);
		sync.getObservable().attachObserver(fake(ISmsSyncCtrlObserver.class, (name, a) -> {
			if (name.equals("onSmsThreadsRetrieved")) retrieved[0] = (SmsThreadsParsedResult) a[0];
			return null;
		}));
		sync.onProvisioningLoginStateChanged(EProvisioningLoginState.LoggedIn);
		sync.startSmsSync();
		for (int i = 0; i < 200 && retrieved[0] == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}

		assertNotNull("threads retrieved", retrieved[0]);
		assertEquals(2, retrieved[0].apiVersion);
		assertEquals(1, retrieved[0].getThreads().size());
		SmsThread thread = retrieved[0].getThreads().get(0);
		assertEquals("+15557777", thread.otherPartysNumber());
		assertEquals(2, thread.messages.size());
		assertEquals("are you there?", thread.messages.get(0).body);
		assertEquals(SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived, thread.messages.get(0).direction);
		assertEquals("yes", thread.messages.get(1).body);
	}
}
