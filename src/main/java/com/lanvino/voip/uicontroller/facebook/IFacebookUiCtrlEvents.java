package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side Facebook actions: login, friend pictures and statuses.
 */
public interface IFacebookUiCtrlEvents extends IUICtrlEvents {

	enum EFacebookUiState implements IUIStateEnum {
	}

	void clearMemory();

	void doLogin(Activity iActivity);

	void doLogout();

	Bitmap getFriendProfilePicture(String iFriendId);

	FacebookStatus getLastFriendStatus(String iFriendId);

	boolean isFacebookAppInstalled(Context iContext);

	boolean isLoggedIn();

	void requestFriendProfilePicture(String iFriendId);

	void requestLastStatus(String iFriendId);
}
