package com.lanvino.common.controller.settings.branding;

/**
 * Told when an observed object changed.
 */
public interface IObjectChangedObserver {

	void onObjectChanged(Object item);
}
