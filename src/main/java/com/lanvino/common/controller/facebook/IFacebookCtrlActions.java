package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.Session;

import java.util.List;

/**
 * Facebook controller actions: login state, publishing, and the friends' pictures and statuses,
 * which are requested first and then read from the controller's memory once delivered.
 */
public interface IFacebookCtrlActions {

    void clearMemory();

    void createPublishDialog(Activity activity);

    void doLogin(Activity activity);

    void doLogout();

    boolean isLoggedIn();

    boolean isFacebookAppInstalled(Context context);

    Session getSession();

    /**
     * Null until requestFriendProfilePicture has delivered the picture.
     */
    Bitmap getFriendProfilePicture(String userName);

    void requestFriendProfilePicture(String userName);

    List<FacebookStatus> getFriendsStatuses(String userName);

    void requestFriendsStatuses(String userName, int numberOfStatuses);

    FacebookStatus getLastFriendStatus(String userName);

    void requestLastFriendStatus(String userName);
}
