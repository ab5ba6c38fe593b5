package com.lanvino.common.controller.remotedebug;

/**
 * A remote debug message could not be read, built or sent, or a command failed.
 */
public class RemoteDebugException extends Exception {

	private static final long serialVersionUID = 3279871318265096425L;

	public RemoteDebugException(String message) {
		super(message);
	}

	public RemoteDebugException(Throwable cause) {
		super(cause);
	}
}
