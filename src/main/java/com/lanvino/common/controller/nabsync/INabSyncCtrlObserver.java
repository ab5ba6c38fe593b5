package com.lanvino.common.controller.nabsync;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the network address book sync controller; it adds nothing to IRealCtrlObserver.
 */
public interface INabSyncCtrlObserver extends IRealCtrlObserver
{
}
