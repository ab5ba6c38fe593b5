package com.lanvino.common.controller.analytics;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the analytics controller; the controller fires no events of its own.
 */
public interface IAnalyticsCtrlObserver extends IRealCtrlObserver {
}
