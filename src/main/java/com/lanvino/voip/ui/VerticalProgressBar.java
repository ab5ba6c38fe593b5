package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A progress bar that fills from the bottom up. Its track is a layer drawable whose progress and
 * secondary progress layers are clipped to the current values.
 */
public class VerticalProgressBar extends View {

    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    private int mProgress;
    private int mSecondaryProgress;
    private int mMax;
    private Drawable mProgressDrawable;
    private Drawable mCurrentDrawable;

    public VerticalProgressBar(Context context) {
        this(context, null);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        mMax = 100;
        mMinWidth = (int) (24 * density);
        mMaxWidth = (int) (48 * density);
        mMinHeight = (int) (24 * density);
        mMaxHeight = Integer.MAX_VALUE;
        setProgressDrawable(createDefaultTrack());
    }

    private static Drawable createDefaultTrack() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff555555);
        GradientDrawable secondary = new GradientDrawable();
        secondary.setColor(0xff888888);
        GradientDrawable progress = new GradientDrawable();
        progress.setColor(0xff33b5e5);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { background,
                new ClipDrawable(secondary, Gravity.BOTTOM, ClipDrawable.VERTICAL),
                new ClipDrawable(progress, Gravity.BOTTOM, ClipDrawable.VERTICAL) });
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    public void setProgressDrawable(Drawable d) {
        if (mProgressDrawable != null) {
            mProgressDrawable.setCallback(null);
        }
        if (d != null) {
            d.setCallback(this);
        }
        mProgressDrawable = d;
        mCurrentDrawable = d;
        refreshLevel(android.R.id.progress, mProgress);
        refreshLevel(android.R.id.secondaryProgress, mSecondaryProgress);
        requestLayout();
        invalidate();
    }

    Drawable getCurrentDrawable() {
        return mCurrentDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mProgressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mProgressDrawable != null && mProgressDrawable.isStateful()) {
            mProgressDrawable.setState(getDrawableState());
        }
    }

    private void refreshLevel(int id, int progress) {
        float scale = mMax > 0 ? (float) progress / mMax : 0;
        Drawable d = mCurrentDrawable;
        if (d != null) {
            Drawable layer = null;
            if (d instanceof LayerDrawable) {
                layer = ((LayerDrawable) d).findDrawableByLayerId(id);
            }
            int level = (int) (scale * 10000);
            (layer != null ? layer : d).setLevel(level);
        }
        if (id == android.R.id.progress) {
            onProgressRefresh(scale, false);
        }
    }

    /**
     * Called with the new progress scale (0 to 1) whenever the progress changes.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    synchronized void setProgress(int progress, boolean fromUser) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress != mProgress) {
            mProgress = progress;
            refreshLevel(android.R.id.progress, mProgress);
            onProgressRefreshFromUser(fromUser);
            invalidate();
        }
    }

    /**
     * Hook for subclasses that report progress changes to a listener.
     */
    void onProgressRefreshFromUser(boolean fromUser) {
    }

    public synchronized void setSecondaryProgress(int secondaryProgress) {
        if (secondaryProgress < 0) {
            secondaryProgress = 0;
        }
        if (secondaryProgress > mMax) {
            secondaryProgress = mMax;
        }
        if (secondaryProgress != mSecondaryProgress) {
            mSecondaryProgress = secondaryProgress;
            refreshLevel(android.R.id.secondaryProgress, mSecondaryProgress);
            invalidate();
        }
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized int getSecondaryProgress() {
        return mSecondaryProgress;
    }

    public synchronized int getMax() {
        return mMax;
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            refreshLevel(android.R.id.progress, mProgress);
            refreshLevel(android.R.id.secondaryProgress, mSecondaryProgress);
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(0, 0, w - getPaddingRight() - getPaddingLeft(),
                    h - getPaddingBottom() - getPaddingTop());
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = mCurrentDrawable;
        if (d != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            d.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = mCurrentDrawable;
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight()));
        }
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }
}
