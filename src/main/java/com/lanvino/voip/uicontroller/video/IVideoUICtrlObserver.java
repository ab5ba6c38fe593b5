package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the video UI controller, which sends it nothing.
 */
public interface IVideoUICtrlObserver extends IUICtrlObserver {
}
