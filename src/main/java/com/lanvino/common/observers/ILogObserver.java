package com.lanvino.common.observers;

/**
 * Told when the call log gets an entry for a call.
 */
public interface ILogObserver {
	void OnLogChange(int callId, int callDirection);
}
