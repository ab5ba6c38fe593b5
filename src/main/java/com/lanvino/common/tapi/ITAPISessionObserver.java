package com.lanvino.common.tapi;

/**
 * Receives the session events of a TAPICallSession.
 */
public interface ITAPISessionObserver {

	public void OnTAPICallStatusChanged(ITAPICallSession call);

	public void OnNativeIncomingCall(ITAPICallSession incomingCall);

	public void OnExternallyDialedNumber(String targetAddress);

	public void OnNativeCallTerminated(ITAPICallSession call);

	public void OnPhoneReady();
}
