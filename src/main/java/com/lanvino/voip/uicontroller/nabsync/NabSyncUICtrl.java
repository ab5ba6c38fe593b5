/*
 * Exposes contact sync from the nab sync controller to the UI. The constructor caches the
 * controller's actions and attaches itself as its observer. Sync requests, the last sync time and
 * the in-progress check are forwarded unchanged. onUiCtrlShutDown detaches the observer again.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class NabSyncUICtrl
			extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>
			implements INabSyncCtrlObserver, IUIBaseType.NabSyncInterface, INabSyncUICtrlActions {

	/**
	 * Kept so onUiCtrlShutDown can detach from the same nab sync controller base it attached to.
	 */
	private IController mController;
	private INabSyncCtrlActions mNabSyncController;
	
	public NabSyncUICtrl(IController controller, IUIController uiController) {
		mController = controller;
		// Actions are looked up once; all later calls go to this cached instance.
		mNabSyncController = mController.getNabSyncCtrl().getEvents();
		mController.getNabSyncCtrl().getObservable().attachObserver(this);
	}
	
	/* **********************
	 *    UI BaseType       *
     * ********************** */

	@Override
	public INabSyncUICtrlActions getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// Pairs with the attach in the constructor so the nab sync controller stops notifying this
		// object after UI shutdown.
		mController.getNabSyncCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
		
	}

	/* **********************
	 *      Actions         *
     * ********************** */

	@Override
	public void syncContacts(NabSyncController.NabSyncTrigger trigger) {
		// The trigger is passed through as given.
		mNabSyncController.syncContacts(trigger);
	}

	@Override
	public long getLastSyncTime() {
		return mNabSyncController.getLastSyncTime();
	}

	@Override
	public boolean isSyncInProgress() {
		return mNabSyncController.isSyncInProgress();
	}
}
