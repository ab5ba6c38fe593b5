package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears call log list, cursor, filter and missed call changes.
 */
public interface ICommLogUICtrlObserver extends IUICtrlObserver {

	void onCallLogCursorRefreshed();

	void onChangeCallLogFilterType(LocalCommLogController.ECallLogFilterType aFilterType);

	void onLogListUpdated();

	void onMissedCallListUpdated(int aMissedCallCount);
}
