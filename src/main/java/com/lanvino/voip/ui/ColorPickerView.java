package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour: a saturation/value square, a hue bar at its right and, when shown, an alpha bar
 * below. Every change made by touch is reported to the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int PANEL_SV = 0;
	private static final int PANEL_HUE = 1;
	private static final int PANEL_ALPHA = 2;

	private float mDensity;
	private float mHue = 360f;
	private float mSat = 0f;
	private float mVal = 0f;
	private int mAlpha = 0xff;
	private boolean mShowAlphaPanel;
	private int mTouchedPanel = -1;
	private OnColorChangedListener mListener;

	private RectF mSatValRect = new RectF();
	private RectF mHueRect = new RectF();
	private RectF mAlphaRect = new RectF();
	private Paint mPaint = new Paint();
	private Paint mTrackerPaint = new Paint();

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		mTrackerPaint.setStrokeWidth(2f * mDensity);
		mTrackerPaint.setColor(0xff1c1c1c);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		if (mShowAlphaPanel != visible) {
			mShowAlphaPanel = visible;
			if (!visible) {
				mAlpha = 0xff;
			}
			layoutPanels(getWidth(), getHeight());
			invalidate();
		}
	}

	public void setColor(int color) {
		setColor(color, false);
	}

	public void setColor(int color, boolean callback) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mAlpha = Color.alpha(color);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		if (callback && mListener != null) {
			mListener.onColorChanged(getColor());
		}
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPanels(w, h);
	}

	private void layoutPanels(int w, int h) {
		float spacing = 10f * mDensity;
		float barSize = 30f * mDensity;
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = w - getPaddingRight();
		float bottom = h - getPaddingBottom() - (mShowAlphaPanel ? barSize + spacing : 0);
		mSatValRect.set(left, top, Math.max(left, right - barSize - spacing), bottom);
		mHueRect.set(right - barSize, top, right, bottom);
		mAlphaRect.set(left, bottom + spacing, right, bottom + spacing + barSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSatValRect.width() <= 0 || mSatValRect.height() <= 0) {
			return;
		}
		int hueColor = Color.HSVToColor(new float[] { mHue, 1f, 1f });
		Shader valShader = new LinearGradient(mSatValRect.left, mSatValRect.top, mSatValRect.left, mSatValRect.bottom,
				0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		Shader satShader = new LinearGradient(mSatValRect.left, mSatValRect.top, mSatValRect.right, mSatValRect.top,
				0xffffffff, hueColor, Shader.TileMode.CLAMP);
		mPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(mSatValRect, mPaint);

		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
		}
		mPaint.setShader(new LinearGradient(mHueRect.left, mHueRect.top, mHueRect.left, mHueRect.bottom, hues, null,
				Shader.TileMode.CLAMP));
		canvas.drawRect(mHueRect, mPaint);

		if (mShowAlphaPanel) {
			int opaque = Color.HSVToColor(new float[] { mHue, mSat, mVal });
			mPaint.setShader(new LinearGradient(mAlphaRect.left, mAlphaRect.top, mAlphaRect.right, mAlphaRect.top,
					opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
			canvas.drawRect(mAlphaRect, mPaint);
		}
		mPaint.setShader(null);

		float x = mSatValRect.left + mSat * mSatValRect.width();
		float y = mSatValRect.top + (1f - mVal) * mSatValRect.height();
		canvas.drawCircle(x, y, 5f * mDensity, mTrackerPaint);
		float hy = mHueRect.top + (360f - mHue) / 360f * mHueRect.height();
		canvas.drawRect(mHueRect.left, hy - 2f * mDensity, mHueRect.right, hy + 2f * mDensity, mTrackerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mSatValRect.contains(x, y)) {
				mTouchedPanel = PANEL_SV;
			} else if (mHueRect.contains(x, y)) {
				mTouchedPanel = PANEL_HUE;
			} else if (mShowAlphaPanel && mAlphaRect.contains(x, y)) {
				mTouchedPanel = PANEL_ALPHA;
			} else {
				mTouchedPanel = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean update = moveTracker(x, y);
			mTouchedPanel = -1;
			return update || super.onTouchEvent(event);
		default:
			return super.onTouchEvent(event);
		}
		return moveTracker(x, y) || super.onTouchEvent(event);
	}

	private boolean moveTracker(float x, float y) {
		switch (mTouchedPanel) {
		case PANEL_SV:
			mSat = clamp((x - mSatValRect.left) / mSatValRect.width());
			mVal = 1f - clamp((y - mSatValRect.top) / mSatValRect.height());
			break;
		case PANEL_HUE:
			mHue = 360f - clamp((y - mHueRect.top) / mHueRect.height()) * 360f;
			break;
		case PANEL_ALPHA:
			mAlpha = 0xff - (int) (clamp((x - mAlphaRect.left) / mAlphaRect.width()) * 0xff);
			break;
		default:
			return false;
		}
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		invalidate();
		return true;
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
