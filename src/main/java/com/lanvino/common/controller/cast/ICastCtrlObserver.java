package com.lanvino.common.controller.cast;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the cast controller; the controller fires no events of its own.
 */
public interface ICastCtrlObserver extends IRealCtrlObserver {
}
