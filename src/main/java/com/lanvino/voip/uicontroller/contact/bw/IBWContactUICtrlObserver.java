package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the BroadWorks directory UI controller, which sends it nothing.
 */
public interface IBWContactUICtrlObserver extends IUICtrlObserver {
}
