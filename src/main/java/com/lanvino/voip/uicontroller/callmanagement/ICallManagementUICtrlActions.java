package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side call management actions: the items shown in the call management web views and the active rule.
 */
public interface ICallManagementUICtrlActions extends IUICtrlEvents {

	enum ECallManagementUIState implements IUIStateEnum {
	}

	void webViewFinishedLoading(String aURL, String aTitle);

	CallManagementItem getItem(String aName);

	void requestActiveRule();

	boolean hasActiveRule();

	CallManagementItem getCallManagementItem();

	void setCallManagementItem(CallManagementItem aCallManagementItem);
}
