package com.solmetro.gd.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that triggers the owning ProvisionScreen's Enter handling.
 */
final class ProvisionEnterKeyListener implements View.OnKeyListener
{
    final ProvisionScreen owner;
    
    ProvisionEnterKeyListener(final ProvisionScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        // Only Enter's key-down fires; returning true consumes it, and other keys pass through.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            ProvisionScreen.onEnterKey(this.owner);
            return true;
        }
        return false;
    }
}
