package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the central controller; it is told when the controller goes down.
 */
public interface IControllerObserver extends IRealCtrlObserver {
}
