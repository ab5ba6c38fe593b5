/*
 * Call-log IMAP sync controller whose constructor ignores its argument, whose shutDown does
 * nothing, and whose getEvents returns the instance itself.
 */
package com.lanvino.common.controller.sync.callog;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;

public class CallLogIMAPSyncController extends RCtrlBase<
	ICallLogIMAPSyncCtrlObserver, 
	ICallLogIMAPSyncCtrlActions> 

	implements ICallLogIMAPSyncCtrlActions {

	public CallLogIMAPSyncController(Controller controller) {
		
	}

	@Override
	public void shutDown() throws Throwable {
		
	}

	@Override
	public ICallLogIMAPSyncCtrlActions getEvents() {
		return this;
	}

}
