// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.view.View;
import android.widget.EditText;

/**
 * Remembers the field that last took focus.
 */
final class PinFocusChangeListener implements View.OnFocusChangeListener {

    final ProvisionView owner;

    PinFocusChangeListener(ProvisionView owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view instanceof EditText) {
            owner.focusedField = (EditText) view;
        }
    }
}
