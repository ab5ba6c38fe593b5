/*
 * Observer type for the contact sync controller, with no methods of its own.
 */
package com.lanvino.common.controller.sync.contact;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactIMAPSyncCtrlObserver extends IRealCtrlObserver {

}
