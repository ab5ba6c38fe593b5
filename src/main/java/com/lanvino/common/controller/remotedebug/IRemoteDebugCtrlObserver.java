package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {

	/**
	 * A status to show to the user (dialog, status bar or notification icon).
	 */
	void onStatusChanged(RemoteDebugStatusMessage statusMsg);

	/**
	 * The remote side asked the application to exit.
	 */
	void onAppExit();

	/**
	 * The settings are to be written to the log before it is sent.
	 */
	void onLogSettingsToLog();
}
