package com.lanvino.common.tapi;

/**
 * Receives the raw cellular call-state changes relayed by TAPI.
 */
public interface ITAPIObserver {

	public void onCallStateChanged(int state, String incomingNumber);
}
