// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.DialogInterface;

/**
 * Dismissing the invalid-PIN alert gives the fields back to the user.
 */
final class InvalidPinDismissListener implements DialogInterface.OnClickListener {

    final ProvisionView owner;

    InvalidPinDismissListener(ProvisionView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.resetFields();
    }
}
