package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Hears the result of an ITSP refresh.
 */
public interface IItspObserver extends ISettingsCtrlObserver {

	void onItspResult(EItspResult result);
}
