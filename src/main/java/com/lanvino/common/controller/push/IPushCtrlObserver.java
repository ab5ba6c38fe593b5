/*
 * Observer interface that adds a single callback, onPushInitiatedShutdown, to IRealCtrlObserver.
 */
package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPushCtrlObserver extends IRealCtrlObserver {
	public void onPushInitiatedShutdown();
}
