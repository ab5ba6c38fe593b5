/*
 * Relays a dialog button press to ProvisionView.onDialogOk for its owner view, ignoring which
 * dialog and button fired.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener
{
    final ProvisionView owner;
    
    DialogOkListener(final ProvisionView owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        ProvisionView.onDialogOk(this.owner);
    }
}
