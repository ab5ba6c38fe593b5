package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the analytics UI controller, which sends it nothing.
 */
public interface IAnalyticsUICtrlObserver extends IUICtrlObserver {
}
