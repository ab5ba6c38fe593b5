/*
 * ListView that reports touch gestures to registered ScrollCallback listeners: finger down, up,
 * cancel, and the vertical distance between successive moves. Callbacks run before the list's own
 * touch handling, which still receives every event, so the list scrolls normally. dispatchDraw
 * also catches IndexOutOfBoundsException from drawing and prints it instead of letting it
 * propagate.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ObservableListView extends ListView {
    
    /**
     * Created lazily by addCallback or the first touch event; callbacks run in registration order,
     * and one added twice is called twice.
     */
    private List<ScrollCallback> mCallbacks;
    
    private float mLastRawY = -1f;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getTop();
    }
    
    public void addCallback(ScrollCallback aCallback) {
        if (null == mCallbacks) {
            mCallbacks = new ArrayList<ScrollCallback>();
        }
        mCallbacks.add(aCallback);
    }
    
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	try {
    		super.dispatchDraw(canvas);
    	}
    	catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (null == mCallbacks) {
            // Ensures the loops below can run when no callback was ever added.
            mCallbacks = new ArrayList<ScrollCallback>();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts measuring from its own first move
                mLastRawY = -1f;
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerDown();
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onCancel();
                }
                break;
                
            case MotionEvent.ACTION_UP:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerUp();
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // A value of -1 marks no previous position, so the first move of a gesture only
                // records where it is and reports nothing.
                if (mLastRawY == -1f) {
                    mLastRawY = ev.getRawY();
                    break;
                }
                // Positive when the finger moves up: last 500 and now 480 give 20, and the int
                // cast drops fractions, so 20.7 is reported as 20.
                float delta = mLastRawY - ev.getRawY();
                for (ScrollCallback callback : mCallbacks) {
                    callback.onScrollChanged((int) delta);
                }
                mLastRawY = ev.getRawY();
                break;
        }
        return super.onTouchEvent(ev);
    }
    
}
