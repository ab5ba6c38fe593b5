/*
 * Applies branded colors to a TextView: a state background, text colors, and a touch listener that
 * highlights its compound drawables. In inverse mode the foreground is the contrast of the
 * configured background, and the background switches to the brand default. The tag selects special
 * cases: 3 sets a plain text color, while 1 and 2 choose which brand color tints the drawables.
 * Each call installs a fresh ColoringTouchListener, replacing any earlier touch listener on the
 * view.
 */
package com.lanvino.common.customelements;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringFactory;

public class TextViewCustomizer extends ColoringProperties {
	

	private ISettingsCtrlActions mSettings;
	
	private ColoringFactory mFactory = ColoringFactory.get();
	
	private final String LOG_TAG = TextViewCustomizer.class.getSimpleName();
	
	public TextViewCustomizer(IController aController) {
		mSettings = aController.getSettingsCtrl().getEvents();
		if (mSettings == null) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanvino.common.customelements.ColoringProperties#applyChanges()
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
		background = mBackgroundColor == null ? 0x00000000 : mFactory.convertHexColor(mSettings.getStr(mBackgroundColor));
		if (mIsInverse) {
			foreground = mFactory.getContrastColor(background);
			background = mFactory.convertHexColor(mSettings.getStr(ESetting.ColorBrandDefault));
		}
		else {
			foreground = mForegroundColor == null ? 0xFF000000 : mFactory.convertHexColor(mSettings.getStr(mForegroundColor));
		}
		
		// Tag 3 in inverse mode uses the contrast of the brand default, not the foreground
		// computed above from the configured background.
		if (mSpecificTag == 3 && mIsInverse) { 
			((TextView) mTarget).setTextColor(mFactory.getContrastColor(background));	
		}
		else if (mSpecificTag == 3 && !mIsInverse) { 
			((TextView) mTarget).setTextColor(foreground);		
		}
		
		
		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
			mTarget.setBackground(mFactory.createStateDrawable(0, background, 0, mShouldFade));
		}
		else {
			mTarget.setBackgroundDrawable(mFactory.createStateDrawable(0, background, 0, mShouldFade));
		}
		
		// All other tags get a state color list built from foreground and background instead of
		// one plain color.
		if (mSpecificTag != 3) {
			((TextView) mTarget).setTextColor(mFactory.createContrastStateColors(foreground, background));
		}
		
		int tagColor;
		if (mSpecificTag == 1) {
			tagColor = mFactory.convertHexColor(mSettings.getStr(ESetting.ColorBrandDefault));
		}
		else if (mSpecificTag == 2) {
			tagColor = mFactory.convertHexColor(mSettings.getStr(ESetting.ColorBrandTint));
		}
		else {
			tagColor = Color.GRAY;
		}
		
		// The resolved background is the color the highlight contrasts against; the target must be
		// a TextView.
		mTarget.setOnTouchListener(new ColoringTouchListener((TextView) mTarget, tagColor, background));
	}
}
