/*
 * Exposes dialog show, hide and dismiss to the UI layer by forwarding each call unchanged to the
 * dialog controller reached through the core controller given at construction. The object hands
 * itself out as its actions interface and keeps no dialog state of its own. Its shutdown hooks do
 * nothing, so the cached dialog controller stays referenced for the object's whole lifetime.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class DialogUiCtrl extends SpecUICtrl<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState>
	implements IUIBaseType.DialogInterface, IDialogUiCtrlActions
{
	private IDialogCtrlActions mDialogCtrl;
	
	public DialogUiCtrl(UIController iUiController, IRealCtrlBase<IControllerObserver, IController> iCtrl)
	{
		// The dialog actions are looked up once and cached here, so iCtrl must already expose a
		// dialog controller when this object is built.
		mDialogCtrl = iCtrl.getEvents().getDialogCtrl().getEvents();
	}

	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() {
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> iRC) {
	}

	
    @Override
    public void show(Dialog dialog, String tag) {
        mDialogCtrl.show(dialog, tag);
    }

    @Override
    public void show(Dialog dialog) {
        mDialogCtrl.show(dialog);
    }

    @Override
    public void dismiss(Dialog dialog) {
        mDialogCtrl.dismiss(dialog);
    }

    @Override
    public void hide(Dialog dialog) {
        mDialogCtrl.hide(dialog);
    }


}
