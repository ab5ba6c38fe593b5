/*
 * An ImageView that implements Checkable by adding the platform state_checked flag to its drawable
 * state while mChecked is true, so state-list drawables can show a checked look.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	protected boolean mChecked = false;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if( getDrawable() != null){
			// Pushes the view's current state onto the image drawable itself and redraws, so that
			// drawable follows checked changes.
			getDrawable().setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that state_checked can be merged in without running past
		// the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshes only on a real change, so repeated setChecked calls with the same value cost
		// nothing.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
