/*
 * Contact IMAP sync controller whose constructor ignores its argument, whose shutDown does
 * nothing, and whose getEvents returns the instance itself.
 */
package com.lanvino.common.controller.sync.contact;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;

public class ContactIMAPSyncController extends RCtrlBase<
	IContactIMAPSyncCtrlObserver, 
	IContactIMAPSyncCtrlActions> 

	implements IContactIMAPSyncCtrlActions {

	public ContactIMAPSyncController(Controller controller) {
		
	}

	@Override
	public void shutDown() throws Throwable {
		
	}

	@Override
	public IContactIMAPSyncCtrlActions getEvents() {
		return this;
	}

}
