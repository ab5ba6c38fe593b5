package com.lanvino.common.controller.dialog;

import android.app.Dialog;

/**
 * Shows dialogs through the dialog controller, which hides them while an incoming call rings.
 */
public interface IDialogCtrlActions {

	void show(Dialog dialog);

	/**
	 * A dialog shown with a type replaces any tracked dialog of the same type.
	 */
	void show(Dialog dialog, String type);

	void hide(Dialog dialog);

	void dismiss(Dialog dialog);
}
