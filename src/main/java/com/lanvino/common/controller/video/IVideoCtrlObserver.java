/*
 * Marker observer type for the video controller, adding nothing to its base.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IVideoCtrlObserver extends IRealCtrlObserver {

}
