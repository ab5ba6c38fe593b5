// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A touched PIN field becomes the focused one; the touch itself goes on to the field.
 */
final class PinTouchListener implements View.OnTouchListener {

    final ProvisionView owner;

    PinTouchListener(ProvisionView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && view instanceof EditText) {
            owner.focusedField = (EditText) view;
        }
        return false;
    }
}
