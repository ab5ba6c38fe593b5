package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side tab actions.
 */
public interface ITabUICtrlEvents extends IUICtrlEvents {

	enum ETamUIState implements IUIStateEnum {
	}

	void mainActDestroyed();

	void bringMainActToForeground();
}
