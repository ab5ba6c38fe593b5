package com.lanvino.voip.uicontroller.dialog;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the dialog UI controller, which sends it nothing.
 */
public interface IDialogUiCtrlObserver extends IUICtrlObserver {
}
