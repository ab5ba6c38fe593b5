package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Hears changes of the BroadWorks service data.
 */
public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {

	/** One kind of BroadWorks service data was loaded or stored. */
	void onDataChanged();

	/** A reload of all BroadWorks service data finished. */
	void onReloadDataFinished();
}
