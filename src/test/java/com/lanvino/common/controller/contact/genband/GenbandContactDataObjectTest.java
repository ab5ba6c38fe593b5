package com.lanvino.common.controller.contact.genband;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * A directory contact kept in a set is still found and removed there while its photo loads in
 * the background.
 */
@RunWith(RobolectricTestRunner.class)
public class GenbandContactDataObjectTest {

	@Test
	public void contactStaysFoundInItsSetWhileItsPhotoLoads() throws Exception {
		// a photo server that takes the request and has not answered yet
		try (ServerSocket photoServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			GenbandContactDataObject contact = new GenbandContactDataObject(GenbandContactDataObject.ContactType.eGab,
					"alee", 7, "gab", false, "", "ann@example.com", "", "Ann", "", "Lee", "5551234", "",
					"http://127.0.0.1:" + photoServer.getLocalPort() + "/ann.png", "");
			Set<GenbandContactDataObject> contacts = new HashSet<GenbandContactDataObject>();
			contacts.add(contact);

			contact.loadPhotoBitmapOnDifferentThread();

			assertTrue(contacts.contains(contact));
			assertTrue(contacts.remove(contact));
		}
	}
}
