/*
 * Turns the Enter key on a view into ProvisionView.onPrimaryAction for its owner, so Enter acts
 * like the primary button.
 */
package com.solmetro.gd.ui;

import android.view.KeyEvent;
import android.view.View;

final class EnterKeyListener implements View.OnKeyListener
{
    final ProvisionView owner;
    
    EnterKeyListener(final ProvisionView owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        // Only Enter's key-down fires, so the key-up never repeats the action.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            ProvisionView.onPrimaryAction(this.owner);
            // Returning true consumes the Enter key-down, while other keys return false and keep
            // their normal handling.
            return true;
        }
        return false;
    }
}
