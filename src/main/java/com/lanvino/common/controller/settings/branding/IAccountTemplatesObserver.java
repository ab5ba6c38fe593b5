package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Hears account templates being added, changed and removed.
 */
public interface IAccountTemplatesObserver extends ISettingsCtrlObserver {

	void onAccTemplateAdded(AccTemplate accTemplate);

	void onAccTemplateChanged(AccTemplate accTemplate);

	void onAccTemplateRemoved(AccTemplate accTemplate);
}
