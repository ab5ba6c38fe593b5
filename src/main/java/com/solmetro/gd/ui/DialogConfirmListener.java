/*
 * Forwards a click on any dialog button to the activity's onDialogConfirmed, ignoring which button
 * was pressed.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {

	final ProvisionActivity screen;
	
	DialogConfirmListener(final ProvisionActivity screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		screen.onDialogConfirmed();
	}

}
