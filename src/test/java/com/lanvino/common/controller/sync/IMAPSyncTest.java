package com.lanvino.common.controller.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.db.ImSyncTable;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import stubserver.imap.ImapStubServer;

/**
 * The IMAP sync keeps an account's IM messages in a folder of the sync mailbox (the stand-in on
 * 127.0.0.1): it logs in, makes the account's folders, appends a message there and reads the
 * folder back into the IM database, where the conversation is listed with its unread message.
 */
@RunWith(RobolectricTestRunner.class)
public class IMAPSyncTest {
	private ImapStubServer mServer;

	@After
	public void tearDown() throws Exception {
		if (mServer != null) mServer.stop();
	}

	@Test
	public void messagesKeptInTheAccountFolderAreReadBackIntoTheImDatabase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		new File(lib, "libnativelib.so").createNewFile();
		Controller controller = (Controller) Robolectric.buildService(BriaVoipService.class).create().get().GetController();
		ShadowLooper.idleMainLooper();

		// the branding leaves the feature off: the user turns it on and points it at this machine
		// (the client connects to the sync server's port 9143)
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		settings.set(ESetting.FeatureIMAPSync, true);
		settings.set(ESetting.IMAPSyncEnabled, true);
		settings.set(ESetting.IMAPSyncHost, "127.0.0.1");
		settings.set(ESetting.IMAPSyncMailbox, "alice@example.org");
		settings.set(ESetting.IMAPSyncPassword, "mail-secret");
		mServer = new ImapStubServer(9143, "alice@example.org", "mail-secret");
		// the IM database was made at the start without the sync table the feature needs
		ImSyncTable.onCreate(ImDatabaseHelper.getInstance(controller).getWritableDatabase(), true);

		AccTemplate template = new AccTemplate(settings.getGenericTemplate(EAccountType.Sip));
		Account form = new Account(template);
		form.set(EAccSetting.UserName, "alice");
		form.set(EAccSetting.Password, "secret");
		form.set(EAccSetting.Domain, "example.org");
		form.set(EAccSetting.AccountIMAPSyncEnabled, true);
		form.copyValuesToTemplate(template);
		IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
		EAccountResult created = accounts.createAccount(template);
		assertEquals(EAccountResult.Success, created);
		Account alice = accounts.getAccount((String) created.getResultDetails());

		// the sync controller as the Controller builds it, now with the feature on
		IMAPSyncController sync = new IMAPSyncController(controller);
		MimeMessage kept = new MimeMessage(Session.getInstance(new Properties()));
		kept.setFrom(new InternetAddress("bob@example.org"));
		kept.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@example.org"));
		kept.addHeader("CpcExtId", "ext-1");
		kept.addHeader("CpcType", "im");
		kept.addHeader("CpcHasBody", "no");
		kept.setSubject("see you at five");
		kept.setText("");
		kept.setSentDate(new java.util.Date(1700000000000L));
		sync.appendToIMAP(kept, alice, IMAPSyncController.EIMAPMessageType.IM);

		String folder = "INBOX.IMSYNC.alice_example_org";
		for (int i = 0; i < 200 && mServer.getMessages(folder).isEmpty(); i++) Thread.sleep(50);
		assertTrue(mServer.getFolderNames().contains("INBOX.CALLSYNC.alice_example_org"));
		assertEquals(1, mServer.getMessages(folder).size());

		sync.fetchFromIMAP(Collections.singletonList(alice));
		ShadowLooper.idleMainLooper();

		List<ImSession> listed = ImDatabaseHelper.getInstance(controller).getAllImConversations();
		assertEquals(1, listed.size());
		assertEquals("bob@example.org", listed.get(0).getRemoteAddress());
		assertEquals("see you at five", listed.get(0).getLastMessage().getMessage());
		assertEquals(1, listed.get(0).getNumberOfUnreadMessages());
		IImCtrlEvents im = controller.getImCtrl().getEvents();
		assertEquals(1, im.getNumberOfUnreadIMMessages());
	}
}
