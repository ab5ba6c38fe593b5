package com.lanvino.voip.uicontroller.facebook;

import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears Facebook login, friend and publish events.
 */
public interface IFacebookUiCtrlObserver extends IUICtrlObserver {

	void onFacebookFriendPictureChanged();

	void onFacebookFriendStatusChanged();

	void onFacebookLoginStateChanged();

	void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState);
}
