package com.lanvino.common.controller.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Temporary photo files for taking and cropping a contact photo, and circular bitmaps.
 */
public interface IImageCtrlActions {

	Uri getImageCaptureUri();

	void setImageCaptureUri(Uri value);

	Uri getCropImageCaptureUri();

	void clearCropResources();

	void clearResources();

	Bitmap getTransparentCircle(float diameter, Resources.Theme theme);

	Bitmap cropToCircle(Bitmap bitmap);

	Bitmap getSmallerImage(int maxSize);
}
