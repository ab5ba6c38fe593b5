package com.lanvino.common.controller.contact.facebook;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Calls into the Facebook contacts controller.
 */
public interface IFacebookContactCtrlEvents
{
	Map<String, FacebookContactDataObject> getFilteredFbFriends(String keyFilter);
	void shutDown() throws Throwable;
	Bitmap getFacebookAvatarByUid(String uid);
	boolean wasFacebookUsed();
}
