package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side widget actions; the widget controller only listens to accounts and settings.
 */
public interface IWidgetUICtrlActions extends IUICtrlEvents {

	enum EWidgetUICtrlState implements IUIStateEnum {
	}
}
