/*
 * Observer type for the push UI controller, adding no callbacks beyond its parent.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPushUICtrlObserver extends IUICtrlObserver {


}
