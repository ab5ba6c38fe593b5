package com.lanvino.voip.ui.customcontrols.navigation;

import android.graphics.drawable.Drawable;

import java.util.Map;

/**
 * One tab of a NavigationControlView.
 */
public interface INavigationDescriptor
{
	boolean isVisible();

	Drawable getIcon();

	/** Text of the tab's notification badge, or null for none. */
	String getNotification();

	/** View id inside the tab button mapped to the visibility to apply, or null. */
	Map<Integer, Integer> getCustomViews();
}
