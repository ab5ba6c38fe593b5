// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

/**
 * Moves focus to the next PIN field once one is full.
 */
final class AutoAdvanceTask implements Runnable {

    final ProvisionView.FieldTextWatcher watcher;

    AutoAdvanceTask(ProvisionView.FieldTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.focusNextField();
    }
}
