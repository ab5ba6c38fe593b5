/*
 * On a global layout pass, reads the measured height of the top gradient view, passes it to the
 * activity and removes itself. Further passes therefore do not repeat the work.
 */
package com.solmetro.gd.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.solmetro.gd.R;

final class TopGradientLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final ProvisionActivity screen;
	
	TopGradientLayoutListener(final ProvisionActivity screen) {
		this.screen = screen;
	}

	@Override
	public final void onGlobalLayout() {
        // Once laid out, hand the gradient height to the screen and stop listening
        final View top = screen.findViewById(R.id.COM_GOOD_GD_TOP_GRADIENT);
        final int height = top.getHeight();
        
        screen.setTopGradientHeight(height);
        
        screen.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        
        // The follow-up task goes onto the scroll view's message queue, so it runs after this
        // layout callback returns.
        screen.scrollView.post(new TopGradientPostTask(this));
	}
	
}
