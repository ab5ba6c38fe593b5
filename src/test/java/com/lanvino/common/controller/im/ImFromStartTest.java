package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * From the program's start: an XMPP account made in the accounts screens is held back by the
 * licence check (the licence server stand-in refuses every key). A conversation opened on it is
 * listed, but the message typed there is not sent or stored, and no buddy is added on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImFromStartTest {

	@Test
	public void unlicensedXmppAccountSendsNoMessageAndAddsNoBuddy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		new File(lib, "libnativelib.so").createNewFile();
		IUIController ui = Robolectric.buildService(BriaVoipService.class).create().get().GetUIController();
		ShadowLooper.idleMainLooper();

		AccTemplate template = IncomingCallScreenTest.genericTemplate(ui.getSettingsUICBase().getUICtrlEvents(), EAccountType.Xmpp);
		IAccountsUiCtrlActions accounts = ui.getAccountsUICBase().getUICtrlEvents();
		EAccountResult created = IncomingCallScreenTest.save(accounts, template, IncomingCallScreenTest.form(template, "Alice", "alice", "secret", "example.org"));
		assertEquals(EAccountResult.Success, created);
		String nickname = (String) created.getResultDetails();
		assertEquals(EAccountResult.LicenseCheckFailed, accounts.enableAccount(accounts.getAccount(nickname)));
		assertEquals(EAccountStatus.Disabled, accounts.getAccount(nickname).getAccountStatus());

		IImUICtrlEvents im = ui.getImUICBase().getUICtrlEvents();
		ImSession session = im.startImSession(nickname, "bob@example.org", ImSession.ESessionType.eIM);
		assertTrue(im.getAllActiveSessions().contains(session));
		assertFalse(im.sendMessage(new InstantMessage(session, InstantMessage.EInstantMessageType.Outgoing, "hello bob")));
		ShadowLooper.idleMainLooper();
		assertEquals(0, im.getMessages4Session(session).size());

		assertFalse(ui.getBuddyUICBase().getUICtrlEvents()
				.addNewBuddyWithName(nickname, "bob@example.org", -1, "Bob", "", EAccountType.Xmpp));
	}
}
