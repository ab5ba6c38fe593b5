package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side video call actions.
 */
public interface IVideoUICtrlEvents extends IUICtrlEvents {

	enum EVideoUIState implements IUIStateEnum {
	}

	boolean pauseVideoTransmit(int videoCallId);

	boolean addVideo(int videoCallId);

	boolean resumeVideoTransmit(int videoCallId);

	boolean removeVideo(int videoCallId);

	boolean isVideoTransmitStarted(int videoCallId);
}
