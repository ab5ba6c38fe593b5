package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side presence actions; the presence UI controller only passes presence changes on.
 */
public interface IPresenceUIEvents extends IUICtrlEvents {

	enum EPresenceUIState implements IUIStateEnum {
	}
}
