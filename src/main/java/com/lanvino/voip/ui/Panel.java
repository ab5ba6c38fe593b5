package com.lanvino.voip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A slider: a handle (its art the layout's android:src) at one end of a track that the user drags
 * across the track. A panel with right gravity has its handle at the right and is dragged to the
 * left. While dragging, the listener gets the content offset: from minus the content width
 * (closed) up to 0 (open) for a left panel, from the content width down to 0 for a right panel.
 * Releasing the handle near the far end opens the panel, anywhere else closes it again.
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);

		void onPanelFling(Panel panel, float velocity);

		void onPanelMoved(Panel panel, float dx, float dy);
	}

	private static final float FLING_VELOCITY = 1000f;

	private ImageView mHandle;
	private ImageView mContent;
	private OnPanelListener mListener;
	private boolean mCanFling = true;
	private boolean mOpen;
	private boolean mHandleAtRight;
	private float mDownX;
	private float mDownY;
	private VelocityTracker mVelocityTracker;

	public Panel(Context context) {
		this(context, null);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mHandleAtRight = (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
		mHandle = new ImageView(context);
		mContent = new ImageView(context);
		// the handle's art until the screen sets another, as the layout gives it
		if (attrs != null)
			mHandle.setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
		LayoutParams contentParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		if (mHandleAtRight) {
			addView(mContent, contentParams);
			addView(mHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		} else {
			addView(mHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(mContent, contentParams);
		}
		mHandle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onHandleTouch(event);
			}
		});
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	public void setContent(int resId) {
		mContent.setBackgroundResource(resId);
	}

	public void setHandle(int resId) {
		mHandle.setImageResource(resId);
	}

	public int getContentWidth() {
		int width = mContent.getWidth();
		if (width == 0 && mContent.getBackground() != null) {
			width = Math.max(0, mContent.getBackground().getIntrinsicWidth());
		}
		return width;
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void setOpen(boolean open, boolean animate) {
		mOpen = open;
		float travel = open ? (mHandleAtRight ? -getContentWidth() : getContentWidth()) : 0;
		mHandle.setTranslationX(travel);
	}

	private float closedOffset() {
		return mHandleAtRight ? getContentWidth() : -getContentWidth();
	}

	private boolean onHandleTouch(MotionEvent event) {
		int width = getContentWidth();
		float moved = event.getRawX() - mDownX;
		// The distance dragged towards the far end, within the track.
		float travel = Math.max(0, Math.min(width, mHandleAtRight ? -moved : moved));
		float offset = mHandleAtRight ? width - travel : travel - width;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
			}
			mHandle.setTranslationX(mHandleAtRight ? -travel : travel);
			if (mListener != null) {
				mListener.onPanelMoved(this, offset, event.getRawY() - mDownY);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float velocity = 0;
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				velocity = mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			boolean flung = mCanFling && event.getAction() == MotionEvent.ACTION_UP
					&& (mHandleAtRight ? -velocity : velocity) > FLING_VELOCITY;
			if (flung && mListener != null) {
				mListener.onPanelFling(this, velocity);
			}
			boolean open = event.getAction() == MotionEvent.ACTION_UP
					&& (flung || Math.abs(offset) <= width / 4f);
			setOpen(open, false);
			if (mListener != null) {
				if (open) {
					mListener.onPanelOpened(this);
				} else {
					mListener.onPanelMoved(this, closedOffset(), 0);
					mListener.onPanelClosed(this);
				}
			}
			return true;
		default:
			return false;
		}
	}
}
