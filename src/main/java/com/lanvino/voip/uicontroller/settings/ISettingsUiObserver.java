package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Hears changes of the settings in the groups it was attached for.
 */
public interface ISettingsUiObserver extends ISettingsUiCtrlObserver {

	void onSettingsChanged(Set<ESetting> aChangedSettings);
}
