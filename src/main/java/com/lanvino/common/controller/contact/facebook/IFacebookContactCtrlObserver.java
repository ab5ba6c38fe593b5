package com.lanvino.common.controller.contact.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the Facebook contacts controller.
 */
public interface IFacebookContactCtrlObserver extends IRealCtrlObserver
{
	void onFacebookFriendListChanged();
}
