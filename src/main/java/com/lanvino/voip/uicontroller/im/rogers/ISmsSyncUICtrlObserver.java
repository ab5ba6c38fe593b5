package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears the SMS sync progress.
 */
public interface ISmsSyncUICtrlObserver extends IUICtrlObserver {

	void onSmsSyncFailed();

	void onSmsSyncPaused();

	void onSmsSyncStarted();

	void onSmsSyncSucceeded();
}
