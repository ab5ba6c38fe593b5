package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the web view UI controller, which sends it nothing.
 */
public interface IWebViewUICtrlObserver extends IUICtrlObserver {
}
