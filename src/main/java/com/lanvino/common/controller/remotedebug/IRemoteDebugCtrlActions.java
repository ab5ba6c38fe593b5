package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

/**
 * Remote debug controller actions: the connection to the remote debug server, the replies of the
 * commands it runs and the events those commands raise. It also watches the log sending that a
 * command starts.
 */
public interface IRemoteDebugCtrlActions extends ISendLogObserver {

	/**
	 * Connects to the remote debug server; a no-op unless the connection is closed.
	 */
	void start();

	void disconnect();

	RemoteDebugConnectionStatus getStatus();

	/**
	 * Sends a reply to the request being executed.
	 */
	void sendResponse(String response) throws RemoteDebugException;

	void sendPing() throws RemoteDebugException;

	/**
	 * Closes the connection once the given number of seconds has passed.
	 */
	void startConnectionTimer(int expirationSecs);

	void statusChanged(RemoteDebugStatusMessage statusMsg);

	void appExit();

	void logSettingsToLog();

	/**
	 * The device's last known location, as a report section.
	 */
	String getLocationString();
}
