package com.lanvino.common.controller.image;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the image controller; it has only the shutdown callback.
 */
public interface IImageCtrlObserver extends IRealCtrlObserver {
}
