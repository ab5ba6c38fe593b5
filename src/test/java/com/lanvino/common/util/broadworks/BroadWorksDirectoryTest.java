package com.lanvino.common.util.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.voip.ui.contact.BroadWorksContactsScreenTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The enterprise directory read over XSI from the stand-in server (stubserver.xsi), started on
 * 127.0.0.1 with two directory entries and one user.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksDirectoryTest {

	@Rule
	public BroadWorksContactsScreenTest.Xsi mXsi = new BroadWorksContactsScreenTest.Xsi();

	@Test
	public void enterpriseDirectoryListsTheServersEntries() throws Exception {
		ArrayList<BWContactDataObject> entries = BroadWorksObjectConversion.toDataObjects(
				BroadWorksConnectionManager.loadEnterprise("alice@example.com", "", "secret", mXsi.address()));

		assertEquals(3, entries.size());
		assertEquals("Bob", entries.get(0).getFirstName());
		assertEquals("Stone", entries.get(0).getLastName());
		assertEquals("Ames", entries.get(1).getLastName());
	}

	@Test
	public void wrongPasswordFails() {
		try {
			BroadWorksConnectionManager.loadEnterprise("alice@example.com", "", "wrong", mXsi.address());
			fail("the server refused the credentials, so loading must fail");
		} catch (BroadWorksException expected) {
		}
	}
}
