package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side dialog actions, forwarded to the dialog controller.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {

	enum EDialogUiState implements IUIStateEnum {
	}

	void show(Dialog dialog, String tag);

	void show(Dialog dialog);

	void dismiss(Dialog dialog);

	void hide(Dialog dialog);
}
