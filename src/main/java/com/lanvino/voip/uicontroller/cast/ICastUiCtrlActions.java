package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side cast actions.
 */
public interface ICastUiCtrlActions extends IUICtrlEvents {

	enum ECastUiCtrlState implements IUIStateEnum {
	}

	MediaRouteSelector getMediaRouteSelector();

	VideoFrameBuffer getVideoFrameBuffer();
}
