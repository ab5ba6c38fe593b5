package com.lanvino.common.controller.settings;

import java.util.Set;

/**
 * Hears setting changes; the set holds every setting changed in one commit.
 */
public interface ISettingsObserver extends ISettingsCtrlObserver {

	void onSettingsChanged(Set<ESetting> changedSettings);
}
