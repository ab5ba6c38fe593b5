package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears that the main activity was destroyed.
 */
public interface ITabUICtrlObserver extends IUICtrlObserver {

	void onMainActDestroyed();
}
