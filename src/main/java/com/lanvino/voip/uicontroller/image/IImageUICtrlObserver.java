package com.lanvino.voip.uicontroller.image;

import android.graphics.Bitmap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears the image picked for a contact.
 */
public interface IImageUICtrlObserver extends IUICtrlObserver {

	void onContactImageSelected(Bitmap aImage);
}
