package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the contact sync UI controller, which sends it nothing.
 */
public interface INabSyncUICtrlObserver extends IUICtrlObserver {
}
