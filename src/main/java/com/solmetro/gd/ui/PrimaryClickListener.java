/*
 * Forwards every click on its view to ProvisionView.onPrimaryAction for the view it was built
 * with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class PrimaryClickListener implements View.OnClickListener
{
    final ProvisionView owner;
    
    PrimaryClickListener(final ProvisionView owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        ProvisionView.onPrimaryAction(this.owner);
    }
}
