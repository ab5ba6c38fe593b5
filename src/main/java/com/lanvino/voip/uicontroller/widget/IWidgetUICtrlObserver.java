package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the widget UI controller, which sends it nothing.
 */
public interface IWidgetUICtrlObserver extends IUICtrlObserver {
}
