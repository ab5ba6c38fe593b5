package com.lanvino.common.controller.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFacebookCtrlObserver extends IRealCtrlObserver {

    void onFacebookFriendPictureChanged();

    void onFacebookFriendStatusChanged();

    void onFacebookFriendStatusesDelivered();

    void onFacebookLoginStateChanged();

    void onFacebookPublishCompleted(FacebookController.FacebookPublishState state);
}
