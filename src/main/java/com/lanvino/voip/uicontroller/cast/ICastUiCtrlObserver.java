package com.lanvino.voip.uicontroller.cast;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the cast UI controller, which sends it nothing.
 */
public interface ICastUiCtrlObserver extends IUICtrlObserver {
}
