package com.lanvino.voip.ui.customcontrols.navigation;

/**
 * Told by the data model when a tab changes or another tab gets selected.
 */
public interface INavigationControlDataModelObserver
{
	void onSelectedTabChanged( INavigationDescriptor descriptor, boolean notifyClients );

	void onTabDescriptorChanged( INavigationDescriptor descriptor );
}
