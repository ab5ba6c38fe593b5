package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * Hears account template changes.
 */
public interface IAccountTemplatesUiObserver extends ISettingsUiCtrlObserver {

	void onAccTemplateAdded(AccTemplate aTemplate);

	void onAccTemplateChanged(AccTemplate aTemplate);

	void onAccTemplateRemoved(AccTemplate aTemplate);
}
