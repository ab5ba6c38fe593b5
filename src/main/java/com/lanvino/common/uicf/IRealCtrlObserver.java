package com.lanvino.common.uicf;

/**
 * Base of every observer of a real (non-UI) controller.
 */
public interface IRealCtrlObserver {
	/**
	 * Told when the observed controller is going down.
	 */
	void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController);
}
