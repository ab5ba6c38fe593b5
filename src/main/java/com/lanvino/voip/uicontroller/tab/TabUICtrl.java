/*
 * Forwards main-activity lifecycle requests between the tab UI and its observers. When the main
 * activity is reported destroyed, or the UI controller shuts down, each observer receives
 * onMainActDestroyed. bringMainActToForeground starts or reorders the main activity through the UI
 * controller's context.
 */
package com.lanvino.voip.uicontroller.tab;

import android.content.Intent;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class TabUICtrl extends SpecUICtrl<ITabUICtrlObserver,	ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> implements
		IUIBaseType.Tab, ITabUICtrlEvents {
	// ----------------------------------------------------------------------------------------------------
	// private members
	// ----------------------------------------------------------------------------------------------------
	private UIController mUiController;

	// ----------------------------------------------------------------------------------------------------
	// public methods
	// ----------------------------------------------------------------------------------------------------
	public TabUICtrl(UIController uiController) {
		// Kept to reach the Android context when starting the main activity.
		mUiController = uiController;
	}

	@Override
	public ITabUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {

	}

	@Override
	public void onUiCtrlShutDown() {
		// A shutdown is reported to observers the same way as destruction of the main activity.
		mainActDestroyed();

	}

	// ITabUICtrlEvents
	void fireOnMainActDestroyed() {
		// Wraps the callback in an INotificationAction so that notifyObserver can deliver it to
		// the registered tab observers.
		notifyObserver(new INotificationAction<ITabUICtrlObserver>() {
			@Override
			public void execute(ITabUICtrlObserver aObserver) {
				aObserver.onMainActDestroyed();
			}
		});
	};

	/**
	 * Called when the UI controller is shutting down.
	 */
	@Override
	public void mainActDestroyed() {
		Log.d("TabUiCtrl", "#3# TabUiCtrl::mainActDestroyed(): firing onMainActDestroyed()");
		fireOnMainActDestroyed();
	}

	@Override
	public void bringMainActToForeground() {
		// FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
		// non-activity context, and FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity
		// forward instead of creating another instance.
		Intent it = new Intent(mUiController.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Tags the intent with its source and this instance's string form, so that the receiving
		// activity can tell where the launch came from.
		it.putExtra("EXTRA_INTENT_SOURCE", "TabUiCtrl#2 intSrcThis=" + this);
		mUiController.getContext().startActivity(it);
	}
} // TabUICtrl
