package com.lanvino.common.controller.remotedebug;

import android.app.Application;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerStartTest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The remote debug controller connects to the server named by RemoteDebugUrl (the stand-in on this
 * machine), joins the session it opens and answers the commands it sends; an unknown command gets
 * an error message.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugSessionTest {
	private Process mServer;

	@After
	public void stop() {
		if (mServer != null)
			mServer.destroy();
	}

	@Test
	public void commandsOfTheSessionAreAnswered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Controller controller = ControllerStartTest.startController(app);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		mServer = new ProcessBuilder(java, "-cp", "target/classes", "stubserver.remotedebug.RemoteDebugServer", "0", "600", "ping", "reboot now")
				.redirectErrorStream(true).start();
		BufferedReader server = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
		String port = server.readLine().substring("listening ".length()).trim();
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		settings.set(ESetting.RemoteDebugUrl, "tcp://127.0.0.1:" + port);

		RemoteDebugController remoteDebug = new RemoteDebugController(controller, app);
		remoteDebug.start();

		assertTrue(server.readLine().contains("\"content\":\"init\""));
		String pong = server.readLine();
		assertTrue(pong, pong.contains("\"type\":\"response\"") && pong.contains("\"content\":\"pong\"") && pong.contains("\"refId\":\"RD1-1\""));
		String error = server.readLine();
		assertTrue(error, error.contains("\"type\":\"error\"") && error.contains("\"refId\":\"RD1-2\""));
		ShadowLooper.idleMainLooper();
		assertEquals(RemoteDebugConnectionStatus.Connected, remoteDebug.getStatus());
		remoteDebug.disconnect();
		assertEquals(RemoteDebugConnectionStatus.Closed, remoteDebug.getStatus());
	}
}
