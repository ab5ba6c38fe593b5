/*
 * Forwards every click on its view to ActivationDialog.onActivationClick for the dialog it was
 * built with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class ActivationClickListener implements View.OnClickListener
{
    final ActivationDialog owner;
    
    ActivationClickListener(final ActivationDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        ActivationDialog.onActivationClick(this.owner);
    }
}
