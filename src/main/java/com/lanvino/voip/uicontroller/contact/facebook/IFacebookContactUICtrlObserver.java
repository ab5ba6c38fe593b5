package com.lanvino.voip.uicontroller.contact.facebook;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears Facebook friend list changes.
 */
public interface IFacebookContactUICtrlObserver extends IUICtrlObserver {

	void onFacebookFriendListChanged();
}
