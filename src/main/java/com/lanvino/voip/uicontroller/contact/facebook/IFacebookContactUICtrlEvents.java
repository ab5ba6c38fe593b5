package com.lanvino.voip.uicontroller.contact.facebook;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Map;

/**
 * UI-side Facebook contact actions.
 */
public interface IFacebookContactUICtrlEvents extends IUICtrlEvents {

	enum EFacebookContactUIState implements IUIStateEnum {
	}

	Bitmap getFacebookAvatarByUid(String fbAccountId);

	boolean wasFacebookUsed();

	Map<String, FacebookContactDataObject> getFilteredFbFriends(String pFilter);
}
