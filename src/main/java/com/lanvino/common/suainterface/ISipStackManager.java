package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Access to the stack's managers.
 */
public interface ISipStackManager {

    ICallManager getCallManger();

    SoundManager getSoundMgr();

    void init(IController controller, ISettingsCtrlActions settingsCtrl,
            IAccountsCtrlActions accountsCtrl) throws StackInitException;
}
