package com.lanvino.common.customelements;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringFactory;

/**
 * <p>This is a base abstract class for other coloring classes (such as {@link TextViewCustomizer} and so on).<p>
 * <p>
 * <b>Implementation details</b><br>
 * The way of how it is supposed to be used is simple: you must set foreground color, background color
 * and description which states if you'd like the colors to be blended or just using inverted background color
 * as a foreground one what makes the object fully visible on it normally and against a different background then. <br />
 * Also it has such a feature as tagging which allows some customisation in accordance with specific
 * object type which is intended to be customised.<br />
 * There is also a flag for adding visual effects.<br />
 * </p>
 *
 */
public abstract class ColoringProperties {

	/**
	 * Setting keys whose string values subclasses convert as hex colors. A null key makes the
	 * subclass use its default color.
	 */
	protected ESetting mBackgroundColor;

	protected ESetting mForegroundColor;

	protected boolean mShouldFade;

	// For specific classes tagging may be useful to handle special cases
	protected int mSpecificTag;

	
	/**
	 * When true, subclasses derive the foreground as the contrast of the background color and use
	 * ColorBrandDefault as the background. mForegroundColor is then not read.
	 */
	protected boolean mIsInverse;

	/**
	 * Must be set before applyChanges. Subclasses log and return when it is null, and cast it to
	 * their own widget type.
	 */
	protected View mTarget;

	/**
	 * The subclasses shown declare their own mFactory field, which hides this one.
	 */
	protected ColoringFactory mFactory = ColoringFactory.get();

	/**
	 * <p>
	 * Check {@link ColoringProperties} for details.
	 * </p>
	 *
	 * @param aBackgroundColor
	 */
	public void setBackgroundColor(ESetting aBackgroundColor) {
		mBackgroundColor = aBackgroundColor;
	}

	/**
	 * <p>
	 * Check {@link ColoringProperties} for details.
	 * </p>
	 *
	 * @param aForegroundColor
	 * @param isInverse
	 */
	public void setForegroundColor(ESetting aForegroundColor, boolean isInverse) {
		mForegroundColor = aForegroundColor;
		mIsInverse = isInverse;
	}

	/**
	 * <p>
	 * Check {@link ColoringProperties} for details.
	 * </p>
	 *
	 * @param shouldFade
	 */
	public void setShouldFade(boolean shouldFade) {
		mShouldFade = shouldFade;
	}

	/**
	 * <p>
	 * Check {@link ColoringProperties} for details.
	 * </p>
	 *
	 * @param tag
	 */
	public void setTag(int tag) {
		mSpecificTag = tag;
	}

	/**
	 * <p>
	 * Check {@link ColoringProperties} for details.
	 * </p>
	 *
	 * @param target
	 */
	public void setTarget(View target) {
		mTarget = target;
	}

	/**
	 * <p>
	 * Use the method to notify customizer about all properties are set and
	 * ready to start working.
	 * </p>
	 */
	public abstract void applyChanges();
}
