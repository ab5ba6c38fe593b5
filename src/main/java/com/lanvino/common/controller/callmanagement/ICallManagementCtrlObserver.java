package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the call management controller.
 */
public interface ICallManagementCtrlObserver extends IRealCtrlObserver {

	void onActiveRuleUpdated(boolean listHasChanged);

	void onRefreshWebView(CallManagementItem item);
}
