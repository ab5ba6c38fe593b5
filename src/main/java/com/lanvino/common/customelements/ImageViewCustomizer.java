/*
 * Applies branded colors to an ImageView: a state background from the background setting, and a
 * recolored image from a foreground color. In inverse mode the foreground is the contrast of the
 * configured background, and the background itself becomes the brand default color. applyChanges
 * reads the settings at call time, so the properties must be set first and the target must be an
 * ImageView.
 */
package com.lanvino.common.customelements;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringFactory;

public final class ImageViewCustomizer extends ColoringProperties {

	private ISettingsCtrlActions mSettings;

	private ColoringFactory mFactory = ColoringFactory.get();

	private final String LOG_TAG = ImageViewCustomizer.class.getSimpleName();

	public ImageViewCustomizer(IController aController) {
		mSettings = aController.getSettingsCtrl().getEvents();
		if (mSettings == null) {
			throw new IllegalArgumentException("Controllers must be non-null!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("NewApi")
	@Override
	public void applyChanges() {
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}

		int background = 0;
		int foreground = 0;
		// With no background setting the background is 0, and in inverse mode the foreground then
		// becomes the contrast of that 0.
		background = mBackgroundColor == null ? 0 : mFactory.convertHexColor(mSettings.getStr(mBackgroundColor));
		if (mIsInverse) {
			foreground = mFactory.getContrastColor(background);
			background = mFactory.convertHexColor(mSettings.getStr(ESetting.ColorBrandDefault));
		} else {
			foreground = mForegroundColor == null ? Color.BLACK : mFactory.convertHexColor(mSettings
					.getStr(mForegroundColor));
		}

		// setBackground exists from Jelly Bean on; older levels use setBackgroundDrawable with the
		// same drawable.
		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
			mTarget.setBackground(mFactory.createStateDrawable(0, background, 0, mShouldFade));
		} else {
			mTarget.setBackgroundDrawable(mFactory.createStateDrawable(0, background, 0, mShouldFade));
		}
		boolean skiplogo = false;

		// Raw logo images are left uncolored for the default tag
		if (mSpecificTag == 0){
			if (mSettings.getBool(ESetting.UseRawLogoImages)) skiplogo = true;
		}
		
		// A foreground of 0, or the raw-logo case, leaves the current image untouched; otherwise
		// the existing drawable is wrapped by createContrastStateDrawable.
		if (foreground != 0 && !skiplogo) {
			Drawable src = ((ImageView) mTarget).getDrawable();
			((ImageView) mTarget).setImageDrawable(mFactory.createContrastStateDrawable(foreground, 
					background, mShouldFade,	src));
		}
	}
}
