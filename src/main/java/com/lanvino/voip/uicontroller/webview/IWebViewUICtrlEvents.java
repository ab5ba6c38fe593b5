package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;

/**
 * UI-side actions on the cached call management web views.
 */
public interface IWebViewUICtrlEvents extends IUICtrlEvents {

	enum EWebViewUIState implements IUIStateEnum {
	}

	void clearWebViews(MainActivity mainActivity);

	void refreshAllCallManagementWebViews();

	void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem cmi);

	void refreshCallManagementWebView(CallManagementItem cmi);

	void removeWebView(MainActivity mainActivity, CustomWebViewScreen webview);

	void showWebView(MainActivity mainActivity, CallManagementItem item);
}
