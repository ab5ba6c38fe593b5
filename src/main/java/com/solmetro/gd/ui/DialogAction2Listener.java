/*
 * Relays a dialog button press to ProvisionScreen.onDialogAction2 for its owner screen, ignoring
 * which dialog and button fired.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

final class DialogAction2Listener implements DialogInterface.OnClickListener
{
    final ProvisionScreen owner;
    
    DialogAction2Listener(final ProvisionScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        ProvisionScreen.onDialogAction2(this.owner);
    }
}
