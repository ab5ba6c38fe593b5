package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour inside a thin border, over a checkerboard for translucent colours.
 */
public class ColorPickerPanelView extends View {

	private int mColor = 0xff000000;
	private Paint mBorderPaint = new Paint();
	private Paint mColorPaint = new Paint();
	private AlphaPatternDrawable mAlphaPattern;
	private Rect mColorRect = new Rect();

	public ColorPickerPanelView(Context context) {
		this(context, null);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setColor(0xff6e6e6e);
		mAlphaPattern = new AlphaPatternDrawable((int) (5 * context.getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mColorRect.set(getPaddingLeft() + 1, getPaddingTop() + 1, w - getPaddingRight() - 1, h - getPaddingBottom() - 1);
		mAlphaPattern.setBounds(mColorRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(mColorRect.left - 1, mColorRect.top - 1, mColorRect.right + 1, mColorRect.bottom + 1, mBorderPaint);
		mAlphaPattern.draw(canvas);
		mColorPaint.setColor(mColor);
		canvas.drawRect(mColorRect, mColorPaint);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}
}
