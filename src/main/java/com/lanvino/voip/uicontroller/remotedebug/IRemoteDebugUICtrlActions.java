/*
 * Declares what the UI can ask of remote debugging: starting a session with a message,
 * disconnecting, and reading the current connection status.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IRemoteDebugUICtrlActions extends IUICtrlEvents {

    public enum ERemoteDebugUIState implements IUIStateEnum {
        eDefault
    }

    public void disconnect();

    public RemoteDebugConnectionStatus getStatus();

    /**
     * The text is only used when a session is already connected, where it becomes the help-desk
     * dialog text.
     */
    public void start(String aTextMsg);

}
