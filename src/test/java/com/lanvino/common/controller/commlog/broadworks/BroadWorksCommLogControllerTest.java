package com.lanvino.common.controller.commlog.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.contact.BroadWorksContactsScreenTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * From the program's start with BroadWorks on and bought, alice registered and the BroadWorks
 * settings pointing at the XSI stand-in, which holds two calls alice placed: the app loads both, and deleting one entry
 * of the enterprise call log leaves the other on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksCommLogControllerTest {

	@Rule
	public BroadWorksContactsScreenTest.Xsi mXsi = new BroadWorksContactsScreenTest.Xsi();

	/** The numbers alice placed calls to, as the stand-in holds them. */
	private List<String> placedOnServer() throws Exception {
		List<String> numbers = new ArrayList<String>();
		Iterator<CallLogsEntry> entries = BroadWorksConnectionManager.loadCallLogs("alice@example.com", "example.com",
				"secret", mXsi.address()).getPlaced().iterateCallLogsEntry();
		while (entries.hasNext())
			numbers.add(entries.next().getPhoneNumber());
		return numbers;
	}

	@Test
	public void deletingOneEntryLeavesTheOtherOnTheServer() throws Throwable {
		BroadWorksContactsScreenTest.startWithBroadWorks(mXsi.address());
		BroadWorksConnectionManager.callEnterpriseNumber("2001", "alice@example.com", "example.com", "secret", mXsi.address());
		BroadWorksConnectionManager.callEnterpriseNumber("2002", "alice@example.com", "example.com", "secret", mXsi.address());
		ICommLogCtrlEvents log = BriaVoipService.Instance().GetController().getBroadWorksCommLogCtrl().getEvents();
		// the app loads both from the server
		log.reloadCommLogData();
		for (int i = 0; i < 1000 && log.getListSize() < 2; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, log.getListSize());

		// the entry with call log id 1, the call to 2001, as placed (1)
		log.deleteLog(1, null, 1);
		for (int i = 0; i < 200 && placedOnServer().size() == 2; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(placedOnServer().contains("2002"));
	}
}
