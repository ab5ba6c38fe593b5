/*
 * Handles a dialog button press by calling ActivationDialog.onRetry for its owner and then showing
 * a view in that dialog.
 */
package com.solmetro.gd.ui;

import android.content.DialogInterface;
import android.view.View;

final class DialogRetryListener implements DialogInterface.OnClickListener
{
    final ActivationDialog owner;
    
    DialogRetryListener(final ActivationDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        ActivationDialog.onRetry(this.owner);
        // Shows retryView when the dialog has one and falls back to contentView otherwise.
        View view;
        if (this.owner.retryView != null) {
            view = this.owner.retryView;
        }
        else {
            view = this.owner.contentView;
        }
        this.owner.showView(view);
    }
}
