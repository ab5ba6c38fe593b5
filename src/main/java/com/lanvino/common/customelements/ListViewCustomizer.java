/*
 * Colors a ListView's item selector from the background setting. Only the background and fade flag
 * are read; foreground, inverse and tag values set through the base class have no effect here.
 */
package com.lanvino.common.customelements;

import android.widget.ListView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringFactory;

public class ListViewCustomizer extends ColoringProperties {
	
	private ISettingsCtrlActions mSettings;
	
	private ColoringFactory mFactory = ColoringFactory.get();
	
	private final String LOG_TAG = ListViewCustomizer.class.getSimpleName();
	
	public ListViewCustomizer(IController aController) {
		mSettings = aController.getSettingsCtrl().getEvents();
		if (mSettings == null) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanvino.common.customelements.ColoringProperties#applyChanges()
	 */
	@Override
	public void applyChanges() {
		if (mTarget == null) {
        	Log.e(LOG_TAG, "Target should be set prior to this call");
            return;
        }
		
		int background = 0;
		// Without a background setting the selector is built from 0; the target must be a
		// ListView, or the cast below throws ClassCastException.
		background = mBackgroundColor == null ? 0x00000000 : mFactory.convertHexColor(mSettings.getStr(mBackgroundColor));
		
		((ListView) mTarget).setSelector(mFactory.createStateDrawable(0, background, 0, mShouldFade));
	}
	
}
