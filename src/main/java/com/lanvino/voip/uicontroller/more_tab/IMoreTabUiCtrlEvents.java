package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side More tab actions.
 */
public interface IMoreTabUiCtrlEvents extends IUICtrlEvents {

	enum EMoreTabUiCtrlState implements IUIStateEnum {
	}

	boolean getSkipAccTemplateScreen();

	void setSkipAccTemplateScreen(boolean val);
}
