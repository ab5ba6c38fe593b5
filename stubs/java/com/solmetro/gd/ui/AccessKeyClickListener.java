// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.view.View;

import com.solmetro.gd.ndkproxy.ui.GDLibraryUI;

/**
 * "Setup using your Access Key": opens the provisioning screen.
 */
final class AccessKeyClickListener implements View.OnClickListener {

    final ActivationDelegateView owner;

    AccessKeyClickListener(ActivationDelegateView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        GDLibraryUI.getInstance().openProvisionUI(true);
    }
}
