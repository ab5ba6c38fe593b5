package com.lanvino.common.video.recorder;

import android.hardware.Camera;

/**
 * A capture size in pixels.
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Size(Camera.Size size) {
		this(size.width, size.height);
	}
}
