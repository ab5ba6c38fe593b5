/*
 * Forwards every click on its view to ProvisionScreen.onPrimaryAction for the screen it was built
 * with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class ProvisionClickListener implements View.OnClickListener
{
    final ProvisionScreen owner;
    
    ProvisionClickListener(final ProvisionScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        ProvisionScreen.onPrimaryAction(this.owner);
    }
}
