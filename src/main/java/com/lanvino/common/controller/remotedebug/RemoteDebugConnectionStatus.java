package com.lanvino.common.controller.remotedebug;

/**
 * State of the connection to the remote debug server.
 */
public enum RemoteDebugConnectionStatus {
	Closed,
	Connecting,
	Connected
}
