package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Base of the observers of the settings controller.
 */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {
}
