/*
 * Forwards every click on its view to ProvisionView.onSecondaryAction for the view it was built
 * with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class SecondaryClickListener implements View.OnClickListener
{
    final ProvisionView owner;
    
    SecondaryClickListener(final ProvisionView owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        ProvisionView.onSecondaryAction(this.owner);
    }
}
