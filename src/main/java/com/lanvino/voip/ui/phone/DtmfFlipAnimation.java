/*
 * Flips two views around their vertical axis over half a second. The front view turns away, is
 * hidden at the midpoint while the back view is shown, and the back view turns the rest of the way
 * in. The camera created in initialize turns the angle into a matrix about the view centre.
 * reverse swaps the views and the rotation sign for the return flip.
 */
package com.lanvino.voip.ui.phone;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DtmfFlipAnimation extends Animation {
	private final long DURATION = 500;
	private float centerX;
	private float centerY;
	private Camera camera;
	private View frontView;
	private View backView;
	private boolean forward = true;

	public DtmfFlipAnimation(View front, View back) {
		this.frontView = front;
		this.backView = back;
		this.setDuration(DURATION);
		this.setFillAfter(false);
		this.setInterpolator(new DecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		// The PI factors cancel, so the angle runs from 0 to 180; at 0.75 it becomes 135 - 180 =
		// -45 before the direction sign.
		float degress = (float) (interpolatedTime * Math.PI * 180 / Math.PI);

		if (interpolatedTime >= 0.5f) {
			degress -= 180;
			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
		}
		if (forward) {
			degress = -degress;
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degress);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		this.centerX = width / 2;
		this.centerY = height / 2;
		this.camera = new Camera();
	}

	/**
	 * change the animation direction
	 */
	public void reverse() {
		forward = false;
		View switchView = backView;
		backView = frontView;
		frontView = switchView;
	}

}
