/*
 * Holds one view's coloring setup (a view ID, foreground and background color settings, a coloring
 * mode and a fade flag), set through init by either constructor and read back through getters.
 */
package com.lanvino.common.util.coloring;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;

public class ColoringData {
	private int                   mViewID;
	private ESetting              mForegroundColor;
	private ESetting              mBackgroundColor;
	private EColoringMode         mMode;
	private boolean               mShouldFade;
	
	/**
	 * Fading stays off because false is passed to init.
	 */
	public ColoringData(int view, ESetting foreground, ESetting background, EColoringMode mode) {
		init(view, foreground, background, mode, false);
	}
	
	public ColoringData(int view, ESetting foreground, 
			ESetting background, EColoringMode mode, boolean shouldFade) {
		
		init(view, foreground, background, mode, shouldFade);
	}
	
	public ESetting getBackgroundColor() {
		return mBackgroundColor;
	}
	
	public ESetting getForegroundColor() {
		return mForegroundColor;
	}
	
	public EColoringMode getMode() {
		return mMode;
	}
	
	public int getViewID() {
		return mViewID;
	}
	
	/**
	 * Package-private, so code in this package can refill an existing instance; all five fields
	 * are overwritten together, with no null checks.
	 */
	void init(int view, ESetting foreground, ESetting background, EColoringMode mode, boolean shouldFade) {
		mViewID             = view;
		mForegroundColor    = foreground;
		mBackgroundColor    = background;
		mMode               = mode;
		mShouldFade         = shouldFade;
	}
	
	public boolean shouldFade() {
		return mShouldFade;
	}
	
	@Override
	public String toString() {
		// Shows "NULL" for any unset setting or mode instead of throwing, and omits the view ID.
		return 
		      "Background: " + (mBackgroundColor == null ? "NULL": mBackgroundColor.getName()) + "\n" + 
		      ", foreground: " + (mForegroundColor == null ? "NULL": mForegroundColor.getName()) + "\n" + 
		      ", mode: " + (mMode == null ? "NULL": mMode.name()) + "\n" + 
		      ", fade: " + shouldFade() + "\n\n";
	}
}
