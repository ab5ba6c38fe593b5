package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the More tab UI controller, which sends it nothing.
 */
public interface IMoreTabUiCtrlObserver extends IUICtrlObserver {
}
