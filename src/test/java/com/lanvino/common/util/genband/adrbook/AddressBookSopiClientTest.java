package com.lanvino.common.util.genband.adrbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The GENBAND personal and global address books over SOAP, against the SOPI stand-in
 * (stubserver.sopi) started on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookSopiClientTest {

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	private Process mServer;
	private String mNamespace;

	@Before
	public void startServer() throws Exception {
		Utils.init(RuntimeEnvironment.getApplication(), true);
		File dir = mDir.getRoot();
		Files.write(new File(dir, "users.properties").toPath(), "alice=secret\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "gab.txt").toPath(),
				("name=bob;firstName=Bob;lastName=Stone;businessPhoneNumber=2001\n"
						+ "name=carol;firstName=Carol;lastName=Ames;mobile=2002\n").getBytes(StandardCharsets.UTF_8));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.sopi.SopiServer", dir.getPath(), "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
		mNamespace = "http://127.0.0.1:" + line.substring("listening ".length()) + "/sopi/";
	}

	@After
	public void stopServer() {
		mServer.destroy();
	}

	@Test
	public void addedEntryIsInTheAddressBook() throws Exception {
		GenbandContactDataObject dave = new GenbandContactDataObject(GenbandContactDataObject.ContactType.ePab, "dave", -1, "alice", true,
				"3001", "dave@example.com", "", "Dave", "", "Hill", "", "", "", "");
		AddressBookSopiClient.addAddressBookEntry("alice", "secret", mNamespace, dave, "agent", false);

		List<GenbandContactDataObject> book = AddressBookSopiClient.getAddressBook("alice", "secret", mNamespace, "agent", false, "alice");
		assertEquals(1, book.size());
		assertEquals("dave", book.get(0).getName());
		assertEquals("Hill", book.get(0).getLastName());

		try {
			AddressBookSopiClient.addAddressBookEntry("alice", "secret", mNamespace, dave, "agent", false);
			fail("the server already holds an entry of that name");
		} catch (GenbandException expected) {
		}
	}

	@Test
	public void globalAddressBookSearchListsMatches() throws Exception {
		List<GenbandContactDataObject> found = AddressBookSopiClient.searchGABByNameRange("alice", "secret", mNamespace, "am", "agent", false, "alice");
		assertEquals(1, found.size());
		assertEquals("Carol", found.get(0).getFirstName());
	}
}
