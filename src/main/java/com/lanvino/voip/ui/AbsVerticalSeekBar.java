package com.lanvino.voip.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.briaccs.voip.R;

/**
* A vertical seek bar with a draggable thumb, built on {@link VerticalProgressBar}.
*/
public class AbsVerticalSeekBar extends VerticalProgressBar {
	
	/** Whether this SeekBar is seekable or not */
    boolean mIsUserSeekable = true;

    /**
     * On touch, this offset plus the scaled value from the position of the
     * touch will form the progress value. Usually 0.
     */
    float mTouchProgressOffset;
	
	/** Increment  */
    private int mKeyProgressIncrement = 1;
    /**
     * Set only by the three-argument constructor. With the other two constructors it stays 0, so a
     * disabled bar draws its progress drawable at alpha 0.
     */
    private float mDisabledAlpha;

    /**Constructor*/
    public AbsVerticalSeekBar(Context context) {
        super(context);
    }

    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by position in the styleable array: index 0 is the thumb and index 1
        // is the thumb offset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyle, 0);
        Drawable thumb = a.getDrawable(0);
        setThumb(thumb);
        // The fallback is the offset that setThumb just derived, which is half the thumb's height.
        int thumbOffset = a.getDimensionPixelOffset(1, getThumbOffset());
        setThumbOffset(thumbOffset);
        a.recycle();
        //now get disabled alpha value
        a = context.obtainStyledAttributes(attrs, R.styleable.Theme, 0, 0);
        // With the 0.5 default, a disabled bar's progress drawable gets alpha (int)(255 * 0.5) =
        // 127.
        mDisabledAlpha = a.getFloat(0, 0.5f);        
        a.recycle();
    }

    public AbsVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }  

    /**
     * Stops a scrolling parent from taking over the gesture while the thumb is being dragged.
     */
    private void attemptClaimDrag() {
        if (mParent!=null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This is called when the seek bar's drawable state changes.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null ) {
            progressDrawable.setAlpha( isEnabled() ? 0xFF : (int)(0xFF * mDisabledAlpha ) );
        }

        if (mThumb != null && mThumb.isStateful()) {
            int[] state = getDrawableState();
            mThumb.setState(state);
        }
    }
    
    /**
     * @return The amount of progress changed via the arrow keys.
     */
    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }
    
    /**
     * The thumb drawable that is dragged along the vertical seek bar's track.
     */
    private Drawable mThumb;
    
    /** The thumb's offset +/- from the track */
    private int mThumbOffset;
    
    /**
     * @return The offset of the thumb +/- from the track.
     */
    public int getThumbOffset() {
        return mThumbOffset;
    }

    public void setThumbOffset(int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
    	
    	super.onDraw(canvas);
        
        if (mThumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(mPaddingLeft, mPaddingTop - mThumbOffset);
            mThumb.draw(canvas);
            canvas.restore();
        }
         
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean keyHandled = false;
    	
        int progress = getProgress();
        
        switch (keyCode) {
        	
            case KeyEvent.KEYCODE_DPAD_UP:
            	
                // Only the current value is checked, so one step can request a value past a limit.
                // For example, 95 + 10 asks for 105 when max is 100.
                if ( progress < getMax()) {
                    progress += mKeyProgressIncrement;
                    setProgress(progress, true);
                    onKeyChange();
                    keyHandled = true;
                }
                
                break;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	
                if (progress > 0) {
                    progress -= mKeyProgressIncrement;
                    setProgress(progress, true);
                    onKeyChange();
                    keyHandled = true;
                }
                
                break;
        }

        // Unhandled keys, and UP at max or DOWN at 0, fall through to the superclass.
        if(!keyHandled ) {
            keyHandled = super.onKeyDown(keyCode, event);
        }

        return keyHandled;
    }    
	
	/**
     * Callback when the progress is changed through arrow keys or touch gesture.
     */
    void onKeyChange() {
        
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        Drawable d = getCurrentDrawable();

        int thumbWidth = mThumb == null ? 0 : mThumb.getIntrinsicWidth();
        
        int dw = 0;
        int dh = 0;
        
        if (d != null) {
        	
            // The width comes from the thumb alone, and it stays 0 when there is no current
            // drawable, even if a thumb is set.
            dw = Math.max( thumbWidth, 0 );
            // The track's intrinsic height is clamped to the range [mMinHeight, mMaxHeight].
            dh = Math.max( mMinHeight, Math.min( mMaxHeight, d.getIntrinsicHeight() ) );
        }
        
        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec) );        

    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        
        // The zero check guards the division. Example: max 1000 with increment 1 gives 1000 > 20,
        // so the increment becomes round(1000 / 20) = 50. The Math.max keeps the increment at 1 or
        // more when max is small.
        if (mKeyProgressIncrement == 0 || getMax()/mKeyProgressIncrement > 20) {
        	
            // It will take the user too long to change this via keys, change it
            // to something more reasonable
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }

    /**
     * @param increment The amount to increment or decrement when the user
     *            presses the arrow keys.
     */
    public void setKeyProgressIncrement(int increment) {
        mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }
    
    /**
    * Sets the thumb that will be drawn on the vertical progress bar
    */
   public void setThumb(Drawable thumb) {
	       
	   if (thumb != null) {
	    	
	        // The bounds start at the origin. setThumbPos later moves them into place.
	        thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()) );
	        // The callback routes the thumb's invalidations to this view, and verifyDrawable
	        // accepts mThumb.
	        thumb.setCallback(this);
		    // Each new non-null thumb resets the offset to half its height, replacing any earlier
		    // setThumbOffset. A null thumb keeps the old offset.
		    mThumbOffset = thumb.getIntrinsicHeight() / 2;
	   }
	   
	   mThumb = thumb;
	   invalidate();
   }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        Drawable d = getCurrentDrawable();
        Drawable thumb = mThumb;
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        
        // The width for this View
        int paddedAvailableWidth = Math.min(mMaxWidth, w - mPaddingRight - mPaddingLeft);
        int max = getMax();
        // A max of 0 gives scale 0 rather than a division by zero.
        float scale = max > 0 ? (float) getProgress() / max : 0.0f;
        
        if (thumbWidth > paddedAvailableWidth) {
        	
        	/** Over sized thumb's overhang on the left and right 
        	 * of the VerticalProgressBar's drawable (track)
        	 */
        	
            int thumbHalfWidth = (thumbWidth - paddedAvailableWidth)/2;
            
            if (thumb != null) {
                setThumbPos(h, thumb, scale, -1 * thumbHalfWidth );
            }
            
            if (d != null) {
                d.setBounds(thumbHalfWidth, 0, w - mPaddingRight - mPaddingLeft - thumbHalfWidth, h - mPaddingBottom - mPaddingTop );
            }
            
        } else {
            
        	/**Thumb is smaller than the VerticalProgressBar's drawable (track) 
        	if the VerticalSeekBar is bigger than its drawable track */	
            
        	if (d != null) {
                d.setBounds(0, 0, w - mPaddingRight - mPaddingLeft, h - mPaddingBottom - mPaddingTop );
            }
            
        	// This centres a narrower thumb. Example: a 30 px track with a 20 px thumb puts the
        	// thumb at x = 5.
        	int thumbHalfWidth = (paddedAvailableWidth - thumbWidth)/2;
            if (thumb != null) {
                setThumbPos(h, thumb, scale, thumbHalfWidth);
            }
        }
    }
     
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mThumb || super.verifyDrawable(who);
    }

    /**
     * Sets the thumb bounds within the VerticalProgressBar's track
     * 
     */
    private void setThumbPos(int h, Drawable thumb, float scale, int gap) {
        
    	int available = h - mPaddingTop - mPaddingBottom;
        
        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbHeight;
        
        /** The extra space for the thumb to move on the track */
        available += mThumbOffset * 2;
        
        /** Vertical coord of the thumb, measured from the top */
        int thumbPos = (int) ((1 - scale) * available);

        int leftBound, rightBound;
        
        // Integer.MIN_VALUE is the marker for "keep the current horizontal bounds".
        // onProgressRefresh passes it.
        if (gap == Integer.MIN_VALUE) {
        	
            Rect oldBounds = thumb.getBounds();
            leftBound = oldBounds.left;
            rightBound = oldBounds.right;
        } else {
            leftBound = gap;
            rightBound = gap + thumbWidth;
        }

        thumb.setBounds(leftBound, thumbPos, rightBound, thumbPos + thumbHeight);

    }

    @Override
    void onProgressRefresh(float scale, boolean fromUser) {

        Drawable thumb = mThumb;
        
        if (thumb != null) {
            // Before layout, getHeight() is 0, so the position is only provisional until
            // onSizeChanged runs.
            setThumbPos( getHeight(), thumb, scale, Integer.MIN_VALUE );

            /*
             * Since we draw translated, the drawable's bounds that it
             * signals for invalidation won't be the actual bounds we want
             * invalidated, so just invalidate this whole view.
             */
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	boolean value = false;
    	
        // While seekable and enabled, every event is consumed. Otherwise false is returned and the
        // superclass is never consulted.
        if (mIsUserSeekable && isEnabled()) {
        	
        	value = true;

            switch (event.getAction()) {
            
            case MotionEvent.ACTION_DOWN:
            	
                setPressed(true);
                onStartTrackingTouch();
                trackTouchEvent(event);
                break;
                
            case MotionEvent.ACTION_MOVE:
            	
                trackTouchEvent(event);
                attemptClaimDrag();
                break;
                
            case MotionEvent.ACTION_UP:
            	
                trackTouchEvent(event);
                onStopTrackingTouch();
                setPressed(false);
                // ProgressBar doesn't know to repaint the thumb drawable
                // in its inactive state when the touch stops (because the
                // value has not apparently changed)
                invalidate();
                break;
                
            case MotionEvent.ACTION_CANCEL:
            	
                onStopTrackingTouch();
                setPressed(false);
                invalidate(); // see above explanation
                break;
            }
        }
        
        return value;
    }

    /**
     * Tracks the user's drag
     */
    private void trackTouchEvent(MotionEvent event) {
    	
        final int height = getHeight();
        final int available = height - mPaddingTop - mPaddingBottom;
        // distance from the bottom edge of the view
        int y = height - (int) event.getY();

        float scale;
        float progress = 0;

        // Touches below the bottom padding give 0 and touches above the top padding give max.
        // mTouchProgressOffset is added only inside the track. Example: height 200, padding 10,
        // getY 50 gives y = 150, scale 140 / 180 ≈ 0.78, and progress 77 when max is 100.
        if (y < mPaddingBottom) {
        	
        	scale = 0.0f;
            
        } else if (y > height - mPaddingTop) {
        	
            scale = 1.0f;
            
        } else {
        	
            scale = (float)(y - mPaddingBottom) / available;
            progress = mTouchProgressOffset;
        }

        final int max = getMax();
        progress += scale * max;

        // The cast truncates toward zero.
        setProgress( (int)progress, true);        
    }

    /** 
     * Callback that will be called when the user starts dragging the thumb
     */
    void onStartTrackingTouch() {
       
    }

    /**
     * Callback that will be called when the user stops dragging the thumb
     */
    void onStopTrackingTouch() {
    	
    }
}
