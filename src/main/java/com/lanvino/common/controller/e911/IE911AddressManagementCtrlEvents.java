package com.lanvino.common.controller.e911;

/**
 * Calls into the emergency (E911) address controller.
 */
public interface IE911AddressManagementCtrlEvents
{
	String getFormattedE911Address();
	void requestE911Address();
	void webViewFinishedLoading(String pageTitle, String currentUrl);
}
