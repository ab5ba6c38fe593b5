/*
 * A non-cancelable dialog in the light no-title-bar theme, built over the main activity.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;

public class HideMainActDlg extends Dialog {

	public HideMainActDlg(MainActivity main) {
		super(main, android.R.style.Theme_Light_NoTitleBar);

		setCancelable(false);
	}
}
