package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side SMS sync actions.
 */
public interface ISmsSyncUICtrlEvents extends IUICtrlEvents {

	enum ESmsSyncUIState implements IUIStateEnum {
	}

	boolean canRequestMoreMessages();

	void onMainActStopped();

	void pauseSmsSync();

	void requestOlderMessagesForImSession(ImSession imSession, int smallestMsgIdSeen);

	void startSmsSync();
}
