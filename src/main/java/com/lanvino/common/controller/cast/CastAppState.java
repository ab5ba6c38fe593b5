/*
 * Holds the cast controller's view of the current call, video flag, call stats and IM session, and
 * each setter returns true when the caller should treat the state as changed.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.suainterface.CallData;

public class CastAppState {
	
	private CallData mActiveCall = null;
	private boolean mVideoActive = false;
	private String mCallStatsStr = null;
	private ImSession mActiveImSession = null;


	public CallData getActiveCall() {
		return mActiveCall;
	}
	/**
	 * Reports a change only when a call appears, disappears or has a different call id: null to a
	 * call gives true, while a new object with the same id gives false but still replaces the
	 * stored reference.
	 */
	public boolean setActiveCall(CallData aActiveCall) {
		boolean wasUpdated = (mActiveCall == null && aActiveCall != null) ||
				(mActiveCall != null && aActiveCall == null) ||
				(mActiveCall != null && aActiveCall != null && mActiveCall.getCallId() != aActiveCall.getCallId());
		
		mActiveCall = aActiveCall;
		return wasUpdated;
	}
	public boolean setActiveImSession(ImSession aActiveImSession) {
		mActiveImSession = aActiveImSession;
		return true;
	}
	public boolean setCallStatsStr(String aCallStatsStr) {
		mCallStatsStr = aCallStatsStr;
		return true;
	}
	public boolean setVideoActive(boolean aVideoActive) {
		if(mVideoActive != aVideoActive) {
			mVideoActive = aVideoActive;
			return true;
		}
		return false;
	}
 }
