/*
 * Observer callback that asks the UI to show a help-desk dialog.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver {

    void showHelpDeskDialog(String aTextForHelpDesk);

}
