/*
 * Forwards every click on its view to ProvisionScreen.onOptionSelected for the screen it was built
 * with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class OptionClickListener implements View.OnClickListener
{
    final ProvisionScreen owner;
    
    OptionClickListener(final ProvisionScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        ProvisionScreen.onOptionSelected(this.owner);
    }
}
