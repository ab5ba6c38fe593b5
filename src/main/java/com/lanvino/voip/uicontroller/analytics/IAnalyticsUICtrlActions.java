package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side analytics actions, forwarded to the analytics controller.
 */
public interface IAnalyticsUICtrlActions extends IUICtrlEvents {

	enum EAnalyticsUIState implements IUIStateEnum {
	}

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event);
}
