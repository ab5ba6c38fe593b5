package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.itsp.EItspResult;

/**
 * Hears the result of an ITSP refresh.
 */
public interface IItspUiObserver extends ISettingsUiCtrlObserver {

	void onItspResult(EItspResult aResult);
}
