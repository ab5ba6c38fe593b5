package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Any observer of SettingsUiCtrl: settings, account template or ITSP observer.
 */
public interface ISettingsUiCtrlObserver extends IUICtrlObserver {
}
