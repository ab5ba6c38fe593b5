package com.lanvino.common.controller.commlog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the call log controllers.
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver
{
	void onCallLogCursorRefreshed();
	void onLogListUpdated();
	void onMissedCallListUpdated(int missedCallCount);
}
