package com.solmetro.gd.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that triggers the owning ProvisionView's primary action when Enter is pressed.
 */
final class EnterKeyListener implements View.OnKeyListener
{
    final ProvisionView owner;
    
    EnterKeyListener(final ProvisionView owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        // Only Enter's key-down (ACTION_DOWN is 0, KEYCODE_ENTER is 66) fires, so the key-up never
        // repeats the action.
        if (keyEvent.getAction() == 0 && keyCode == 66) {
            ProvisionView.onPrimaryAction(this.owner);
            return true;
        }
        return false;
    }
}
