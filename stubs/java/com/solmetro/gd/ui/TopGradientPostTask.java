// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

/**
 * Once the top gradient is laid out, scrolls the content back under it.
 */
final class TopGradientPostTask implements Runnable {

    final TopGradientLayoutListener listener;

    TopGradientPostTask(TopGradientLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.screen.scrollView.scrollTo(0, 0);
        listener.screen.scrollOffset = 0;
    }
}
