package com.lanvino.common.util.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.customelements.ColoringProperties;
import com.lanvino.common.customelements.ImageViewCustomizer;
import com.lanvino.common.customelements.ListViewCustomizer;
import com.lanvino.common.customelements.TextViewCustomizer;
import com.lanvino.common.util.Log;

/**
 * Makes the colored drawables and colors the customizers apply, and the customizer for a view
 * type. Created once by the Controller, then reached through get().
 */
public class ColoringFactory {

	private static final String LOG_TAG = "ColoringFactory";

	private static ColoringFactory sInstance;

	private final Context mContext;
	private final IController mController;

	private ColoringFactory(Context context, IController controller) {
		mContext = context;
		mController = controller;
	}

	public static synchronized void create(Context context, IController controller) {
		sInstance = new ColoringFactory(context, controller);
	}

	/**
	 * @return the factory made by the last create(), or null before it
	 */
	public static synchronized ColoringFactory get() {
		return sInstance;
	}

	/**
	 * @return a new customizer for a view of the given type (ImageView, ListView, TextView and
	 *         their subclasses), or null for any other type
	 */
	public ColoringProperties getCustomizer(Class<?> viewType) {
		if (ImageView.class.isAssignableFrom(viewType))
			return new ImageViewCustomizer(mController);
		if (ListView.class.isAssignableFrom(viewType))
			return new ListViewCustomizer(mController);
		if (TextView.class.isAssignableFrom(viewType))
			return new TextViewCustomizer(mController);
		Log.w(LOG_TAG, "No customizer for " + viewType.getName());
		return null;
	}

	/**
	 * Parses a hex color ("#AARRGGBB", "RRGGBB", "0x..."); an unreadable value gives 0
	 * (transparent).
	 */
	public int convertHexColor(String color) {
		try {
			return ColoringHelper.convertToColorInt(color);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Not a color: " + color);
			return 0;
		}
	}

	/**
	 * Black or white, whichever reads better on the given color.
	 */
	public int getContrastColor(int color) {
		int gluma = (Color.red(color) * 2 + Color.green(color) * 3 + Color.blue(color)) / 6;
		return gluma < 180 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Tints a copy of the drawable with the color.
	 */
	public Drawable colorDrawable(Drawable drawable, int color) {
		Drawable colored = copyOf(drawable);
		colored.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return colored;
	}

	/**
	 * A background showing baseColor normally, pressedColor while pressed and focusColor while
	 * checked; Integer.MAX_VALUE for base or focus means transparent. With fade the pressed color
	 * fades out on release.
	 */
	public Drawable createStateDrawable(int baseColor, int pressedColor, int focusColor, boolean fade) {
		StateListDrawable states = ColoringHelper.createStateList(baseColor, pressedColor, focusColor, false);
		states.setExitFadeDuration(fade ? 300 : 0);
		return states;
	}

	/**
	 * The image tinted with foreground normally, and while pressed (when the background shows
	 * background) with the contrast color of background.
	 */
	public Drawable createContrastStateDrawable(int foreground, int background, boolean fade, Drawable src) {
		if (src == null)
			return null;
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, colorDrawable(src, getContrastColor(background)));
		states.addState(new int[] {}, colorDrawable(src, foreground));
		states.setExitFadeDuration(fade ? 300 : 0);
		return states;
	}

	/**
	 * Text colors: foreground normally, the contrast color of background while pressed.
	 */
	public ColorStateList createContrastStateColors(int foreground, int background) {
		return new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} },
				new int[] { getContrastColor(background), foreground });
	}

	private Drawable copyOf(Drawable drawable) {
		Drawable.ConstantState state = drawable.getConstantState();
		Drawable copy = state != null ? state.newDrawable(mContext.getResources()) : drawable;
		return copy.mutate();
	}
}
