/*
 * Callback through which status-bar observers receive each new status message.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IStBarUICtrlObserver  extends IUICtrlObserver
{
    public void onNewStatusMessage(StatusMessage msg);
}
