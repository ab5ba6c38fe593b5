package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side E911 address actions.
 */
public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {

	enum E911AddressManagementUiState implements IUIStateEnum {
	}

	String getFormattedE911Address();

	void requestE911Address();

	void webViewFinishedLoading(String pageTitle, String url);
}
