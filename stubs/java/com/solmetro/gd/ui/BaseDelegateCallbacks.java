// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.os.Bundle;

/**
 * Lifecycle callbacks of a library screen; each does nothing unless overridden.
 */
public class BaseDelegateCallbacks {

    public BaseDelegateCallbacks() {
    }

    public void onShow() {
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    public void onSubmit() {
    }

    public void onSaveState(Bundle out) {
    }

    public void onRestoreState(Bundle state) {
    }

    public void saveState(Bundle out) {
    }

    public void restoreState(Bundle state) {
    }

    public void restoreFocus() {
    }
}
