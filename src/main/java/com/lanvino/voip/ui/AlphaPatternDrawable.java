package com.lanvino.voip.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard of squares of the given size, drawn behind translucent colours.
 */
public class AlphaPatternDrawable extends Drawable {

	private int mRectangleSize;
	private Paint mPaint = new Paint();
	private Paint mPaintWhite = new Paint();
	private Paint mPaintGray = new Paint();
	private Bitmap mBitmap;

	public AlphaPatternDrawable(int rectangleSize) {
		mRectangleSize = Math.max(1, rectangleSize);
		mPaintWhite.setColor(0xffffffff);
		mPaintGray.setColor(0xffcbcbcb);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (bounds.width() <= 0 || bounds.height() <= 0) {
			mBitmap = null;
			return;
		}
		mBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		Rect r = new Rect();
		boolean verticalStartWhite = true;
		for (int top = 0; top < bounds.height(); top += mRectangleSize) {
			boolean isWhite = verticalStartWhite;
			for (int left = 0; left < bounds.width(); left += mRectangleSize) {
				r.set(left, top, left + mRectangleSize, top + mRectangleSize);
				canvas.drawRect(r, isWhite ? mPaintWhite : mPaintGray);
				isWhite = !isWhite;
			}
			verticalStartWhite = !verticalStartWhite;
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
