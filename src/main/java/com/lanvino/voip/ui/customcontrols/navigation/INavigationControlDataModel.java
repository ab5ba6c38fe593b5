package com.lanvino.voip.ui.customcontrols.navigation;

import java.util.List;

/**
 * The tabs a NavigationControlView shows, and where it reports a tab the user picked.
 */
public interface INavigationControlDataModel
{
	List<INavigationDescriptor> getTabDescriptors();

	void onTabSelected( INavigationDescriptor descriptor );

	void attachDataModelObserver( INavigationControlDataModelObserver observer );
}
