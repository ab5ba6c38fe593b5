package com.lanvino.common.util;

/**
 * Told how sending the log archive goes.
 */
public interface ISendLogObserver {
	void OnSendLogArchiveCreated();

	void OnSendLogArchiveCreationFailed();

	void OnSendLogCanceled();

	void OnSendLogFailed();

	void OnSendLogFailed(String message);

	void OnSendLogSuccess(String fileName);
}
