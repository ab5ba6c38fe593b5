/*
 * Scrolls the activity's scroll view when the computed position changes, moving by scrollRatio for
 * each position step and keeping the new offset.
 */
package com.solmetro.gd.ui;

final class ScrollToPositionTask implements Runnable {

	final ProvisionActivity screen;
	
	ScrollToPositionTask(final ProvisionActivity screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
        final int newPosition = screen.computePosition(screen.positionSource.getValue());
        if (newPosition != screen.lastPosition) {
            // For example, with ratio 40, last position 2, new position 5 and offset 100, newY is
            // 40*3+100=220.
            final int newY = screen.scrollRatio * (newPosition - screen.lastPosition) + screen.scrollOffset;
            screen.scrollView.smoothScrollTo(screen.scrollOffset, newY);
            screen.scrollOffset = newY;
            screen.lastPosition = newPosition;
        }
	}

}
