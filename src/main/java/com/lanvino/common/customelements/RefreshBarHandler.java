/*
 * Drags a refresh bar along with a list's vertical finger movement by changing its top margin.
 * Each scroll delta from ScrollCallback is added to the margin. Lifting the finger or a canceled
 * gesture sets the margin back to minus the bar height, placing the bar that far above its normal
 * spot. The animation and list scroll callbacks do nothing.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;

public class RefreshBarHandler implements Animation.AnimationListener, AbsListView.OnScrollListener, ScrollCallback {
    
    private final String LOG_TAG = RefreshBarHandler.class.getSimpleName();
    
    private ViewGroup.MarginLayoutParams mLayoutParams;
    
    private ViewGroup mRefreshBar;
    
    private ObservableListView mList;
    
    private Context mContext;
    
    private int mHeight = 0;

    public RefreshBarHandler(ViewGroup aRefreshBar, ObservableListView aList, Context aContext) {
        if (null == aRefreshBar || null == aList || null == aContext) {
            throw new IllegalArgumentException("All parameters must be non-null values!");
        }
        mRefreshBar = aRefreshBar;
        mList = aList;
        mContext = aContext;
        // Height is read once here and used for every reset; the layout params must be
        // MarginLayoutParams or the cast throws.
        mHeight = mRefreshBar.getHeight();
        mLayoutParams = (ViewGroup.MarginLayoutParams) mRefreshBar.getLayoutParams();
    }
    
    /**
     * Edits the shared layout params in place and requests a relayout so the new margin takes
     * effect.
     */
    private void moveIt(int margin, boolean isValueRelative) {
        if (isValueRelative) {
            mLayoutParams.topMargin += margin;
        }
        else {
            mLayoutParams.topMargin = margin;
        }
        mRefreshBar.requestLayout();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    
    }

    @Override
    public void onAnimationStart(Animation animation) {
    
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    
    }

    @Override
    public void onFingerDown() {
    
    }

    @Override
    /**
     * Used for the case where ListView thinks that an event could be a scroll, 
     * canceling any further events from that touch
     */
    public void onCancel() {
        moveIt(-mHeight, false);
    }

    @Override
    public void onFingerUp() {
        moveIt(-mHeight, false);
    }

    @Override
    public void onScrollChanged(float delta) {
        // A delta of 20 raises the top margin by 20 pixels from wherever it currently is.
        moveIt((int) delta, true);
    }
    
    

}
