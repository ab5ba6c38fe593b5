package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the dialog controller; the controller fires no events of its own.
 */
public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
