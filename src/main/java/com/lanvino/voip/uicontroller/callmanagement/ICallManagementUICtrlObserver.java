package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears call management rule updates and web view refresh requests.
 */
public interface ICallManagementUICtrlObserver extends IUICtrlObserver {

	void onActiveRuleUpdated(boolean aActive);

	void onRefreshWebview(CallManagementItem aItem);
}
