package com.lanvino.common.controller.settings;

/**
 * Told when the data behind a list changed.
 */
public interface OnListDataChangedListener {

	void onListDataChanged();
}
