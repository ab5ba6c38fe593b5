/*
 * Ties each screen container to the resource id of its host view; OverlayScreen carries -1 instead
 * of a resource id.
 */
package com.lanvino.voip.ui.base;

import com.solmetro.gd.R;

public enum EScreenContainer {

	NavigationScreen( R.id.mainactivity_tab_screen ),
	DetailsScreen( R.id.mainactivity_display_screen ),
	OverlayScreen(-1);

	private int mContainerResourceId;

	public int getContainerResourceId() {
		return mContainerResourceId;
	}

	EScreenContainer( int resourceId ) {
		mContainerResourceId = resourceId;
	}
}
