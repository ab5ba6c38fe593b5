package com.lanvino.common.util.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The enterprise directory read over XSI from the stand-in server (stubserver.xsi), started on
 * 127.0.0.1 with two directory entries and one user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlSax.class)
public class BroadWorksDirectoryTest {

	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	private Process mServer;
	private String mAddress;

	@Before
	public void startServer() throws Exception {
		File dir = mDir.getRoot();
		Files.write(new File(dir, "users.properties").toPath(), "alice@example.com=secret\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "directory.txt").toPath(),
				("bob@example.com;Bob;Stone;sales;2001;201\n" + "carol@example.com;Carol;Ames;sales;2002;202\n").getBytes(StandardCharsets.UTF_8));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.xsi.XsiServer", dir.getPath(), "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
		mAddress = "127.0.0.1:" + line.substring("listening ".length());
	}

	@After
	public void stopServer() {
		mServer.destroy();
	}

	@Test
	public void enterpriseDirectoryListsTheServersEntries() throws Exception {
		ArrayList<BWContactDataObject> entries = BroadWorksObjectConversion.toDataObjects(
				BroadWorksConnectionManager.loadEnterprise("alice@example.com", "", "secret", mAddress));

		assertEquals(2, entries.size());
		assertEquals("Bob", entries.get(0).getFirstName());
		assertEquals("Stone", entries.get(0).getLastName());
		assertEquals("Ames", entries.get(1).getLastName());
	}

	@Test
	public void wrongPasswordFails() {
		try {
			BroadWorksConnectionManager.loadEnterprise("alice@example.com", "", "wrong", mAddress);
			fail("the server refused the credentials, so loading must fail");
		} catch (BroadWorksException expected) {
		}
	}
}
