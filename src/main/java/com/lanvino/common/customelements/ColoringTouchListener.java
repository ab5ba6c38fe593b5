/*
 * Touch highlight for a TextView's compound drawables. The constructor tints the view's drawables
 * with a tag color and builds a second set in the contrast of a given color. Presses and moves
 * inside the view show the second set, while release, cancel, hover exit or a drag leaving the
 * view bounds restore the first. The listener never consumes events, so the view's own click and
 * press handling still run.
 */
package com.lanvino.common.customelements;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.util.coloring.ColoringFactory;

class ColoringTouchListener implements View.OnTouchListener {
	
	private TextView mParent;
    
    private Drawable[] mOriginal;

    private Drawable[] mColored;
    
    private ColoringFactory mFactory;
    
    private boolean mIsDragging;

	public ColoringTouchListener(TextView aParent, int aTagColor, int aContrastColor) {
		mFactory = ColoringFactory.get();
        mParent = aParent;
        // Indexes 0 to 3 are left, top, right and bottom, the order
        // setCompoundDrawablesWithIntrinsicBounds expects; empty slots stay null in both arrays.
        mOriginal = mParent.getCompoundDrawables();
        if (mOriginal == null) {
        	return;
        }
        for (int i = 0; i < mOriginal.length; i++) {
            if (null != mOriginal[i]) {
                mOriginal[i] = mFactory.colorDrawable(mOriginal[i], aTagColor);
            }
        }
        mColored = new Drawable[mOriginal.length];
        for (int i = 0; i < mOriginal.length; i++) {
            if (null != mOriginal[i]) {
                // The highlight set is derived from the already tinted drawables, replacing the
                // tag color with the contrast color.
                mColored[i] = mFactory.colorDrawable(mOriginal[i], mFactory.getContrastColor(aContrastColor));
            }
            else {
            	mColored[i] = mOriginal[i];
            }
        }
        mParent.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Coordinates are view-relative and cast before comparing: with width 100, x of 100.5
    	// becomes 100 and still counts as inside, while x of -0.5 is outside.
    	boolean xOutsideBounds = event.getX() < 0 || (int) event.getX() > v.getWidth();
        boolean yOutsideBounds = event.getY() < 0 || (int) event.getY() > v.getHeight();
        // Leaving the bounds mid-drag shows the plain set and returns before the switch, so moves
        // outside never re-highlight; dragging ends only on up or cancel.
        if ((xOutsideBounds || yOutsideBounds) && mIsDragging && mOriginal != null && mColored != null) {
        	mParent.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	mIsDragging = false;
            }
            return false;
        }
        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN :
	        case MotionEvent.ACTION_MOVE :
	        case MotionEvent.ACTION_HOVER_ENTER :
	        	mIsDragging = true;
	        	if (mOriginal != null && mColored != null) {
	        		mParent.setCompoundDrawablesWithIntrinsicBounds(mColored[0], mColored[1], mColored[2], mColored[3]);
	        	}
	            break;
	        case MotionEvent.ACTION_UP :
	        case MotionEvent.ACTION_CANCEL :
	        case MotionEvent.ACTION_OUTSIDE :
	        case MotionEvent.ACTION_HOVER_EXIT :
	        	if (mOriginal != null && mColored != null) {
	    			mParent.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
	    		}
	            break;
            default : break;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        	mIsDragging = false;
        }
		return false;
	}
    
}
