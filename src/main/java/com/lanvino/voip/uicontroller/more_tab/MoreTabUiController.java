/*
 * Keeps one in-memory flag for the More tab UI, whether the account template screen is skipped,
 * which is set and read through the controller's own events interface; both shutdown callbacks do
 * nothing.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class MoreTabUiController
			extends SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>
			implements IUIBaseType.MoreTab, IMoreTabUiCtrlEvents {
	
	/**
	 * False until setSkipAccTemplateScreen is called; nothing here persists it.
	 */
	private boolean mSkip;

	/* *********************************** *
	 *        UI Controller Interface      *
     * *********************************** */

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
	}	

	/* *********************************** *
	 *      UI Controller integration      *
     * *********************************** */

	@Override
	public boolean getSkipAccTemplateScreen() {
		return mSkip;
	}

	@Override
	public void setSkipAccTemplateScreen(boolean val) {
		mSkip = val;
	}

	@Override
	public IMoreTabUiCtrlEvents getUICtrlEvents() {
		// The controller serves as its own events interface, so callers reach the flag accessors
		// on this same instance.
		return this;
	}
}
