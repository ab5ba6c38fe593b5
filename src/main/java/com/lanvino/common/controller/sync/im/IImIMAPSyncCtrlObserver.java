/*
 * Observer type for the IM sync controller, with no methods of its own.
 */
package com.lanvino.common.controller.sync.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
