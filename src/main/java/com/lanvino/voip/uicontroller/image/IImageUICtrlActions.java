package com.lanvino.voip.uicontroller.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;

/**
 * UI-side image actions: picking, cropping and shaping contact images.
 */
public interface IImageUICtrlActions extends IUICtrlEvents {

	enum EImageUIState implements IUIStateEnum {
	}

	void respondToIntent(MainActivity activity, int requestCode, int resultCode, Intent data);

	Bitmap cropToCircle(Bitmap bitmap);

	Uri getImageCaptureUri();

	Bitmap getTransparentCircle();
}
