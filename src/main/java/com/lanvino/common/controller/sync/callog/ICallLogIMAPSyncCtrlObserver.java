/*
 * Observer type for the call-log sync controller, with no methods of its own.
 */
package com.lanvino.common.controller.sync.callog;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICallLogIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
