package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears BroadWorks service-management data changes and the end of a reload.
 */
public interface IBWServiceMgtUICtrlObserver extends IUICtrlObserver {

	void onDataChanged();

	void onReloadDataFinished();
}
