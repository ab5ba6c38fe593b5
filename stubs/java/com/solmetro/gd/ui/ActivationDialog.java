// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * The activation dialog: its content, the view shown to retry, and the activation attempts made.
 */
public class ActivationDialog extends Dialog {

    View contentView;
    View retryView;
    int attempts;

    public ActivationDialog(Context context) {
        super(context);
    }

    static void onActivationClick(ActivationDialog dialog) {
        dialog.attempts++;
    }

    static void onRetry(ActivationDialog dialog) {
        dialog.attempts++;
    }

    void showView(View view) {
        if (view != null) {
            setContentView(view);
        }
    }
}
