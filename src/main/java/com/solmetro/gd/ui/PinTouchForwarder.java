/*
 * Serves as the touch listener of the PIN container and re-dispatches each event to one PIN field,
 * checking from the third field backward and taking the first one with text, or the first field
 * when all are empty. The listener reports the result of that field's dispatch.
 */
package com.solmetro.gd.ui;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

final class PinTouchForwarder implements View.OnTouchListener {

	final ProvisionView screen;
	
	PinTouchForwarder(final ProvisionView screen) {
		this.screen = screen;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
        // Forward the touch to the last non-empty PIN field, or the first one
        final EditText destField;
        if (!TextUtils.isEmpty(screen.pin3Field.getText())) {
            destField = screen.pin3Field;
        } else if (!TextUtils.isEmpty(screen.pin2Field.getText())) {
            destField = screen.pin2Field;
        } else {
            destField = screen.pin1Field;
        }
        
        return destField.dispatchTouchEvent(event);
	}

}
