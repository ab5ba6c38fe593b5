/*
 * Base for OpenGL video renderers, holding state shared with subclasses: frame size and ratio, a
 * square power-of-two texture size, an optional CPU pixel buffer, orientation, rotation and
 * rendering mode. setLocalOrientation and setRemoteRotation raise orientationChanged only on a
 * real change, and subclasses clear it through setOrientationChanged. setVideoSize reads the GL
 * 2.0 flag, so onGL20Supported has to run first to affect buffer allocation.
 */
package com.lanvino.common.video.player;

import android.opengl.GLSurfaceView;

import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData;

import java.nio.ByteBuffer;

public abstract class AbstractVideoRenderer implements GLSurfaceView.Renderer {

	protected ByteBuffer mPixelBuffer;
	protected int mVideoWidth;
	protected int mVideoHeight;
	protected float mFrameRatio = 0.0f;
	protected int mTexW = 256;
	protected int mTexH = 256;

	private boolean mGL20SupportedFlag = false;

	private CallData.EOrientation localOrientation = CallData.EOrientation.Portariat;
	private CallData.ERotation remoteRotation = CallData.ERotation.Zero;
	private boolean orientationChanged = false;

	private EVideoRenderingMode mVideoRenderingMode = EVideoRenderingMode.Custom; // default value

	/**
	 * Returns twice the largest power of two not above frameSize. For 640, nine halvings reach 1
	 * while textureSize doubles to 512, so the result is 1024. An exact power such as 512 also
	 * gives 1024, and values of 1 or less give 2.
	 */
	private int getTextureSize(int frameSize) {

		int textureSize = 1;
		int valueToDivide = frameSize;

		while (valueToDivide > 1) {
			valueToDivide = valueToDivide / 2;
			textureSize = textureSize * 2;
		}

		return textureSize * 2;
	}

	protected CallData.EOrientation getLocalOrientation() {
		return localOrientation;
	}

	protected boolean getOrientationChanged() {
		return orientationChanged;
	}

	protected CallData.ERotation getRemoteRotation() {
		return remoteRotation;
	}

	protected EVideoRenderingMode getVideoRenderingMode() {
		return mVideoRenderingMode;
	}

	public void onGL20Supported(boolean isSupported) {
		mGL20SupportedFlag = isSupported;
	}

	public void setLocalOrientation(CallData.EOrientation orientation) {
		if (orientation != localOrientation) {
			localOrientation = orientation;
			orientationChanged = true;
		}
	}

	protected void setOrientationChanged(boolean isOrientationChanged) {
		orientationChanged = isOrientationChanged;
	}

	public void setRemoteRotation(CallData.ERotation rotation) {
		if (rotation != remoteRotation) {
			remoteRotation = rotation;
			orientationChanged = true;
		}
	}

	protected void setVideoRenderingMode(EVideoRenderingMode mode) {
		mVideoRenderingMode = mode;
	}

	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		// Height over width, for example 480/640 = 0.75. Because the division is in float, a zero
		// width gives Infinity or NaN rather than an exception.
		mFrameRatio = (float) mVideoHeight / mVideoWidth;
		// The texture side follows the larger dimension, so 640x480 uses 640 and gives 1024.
		if (width > height)
			mTexW = getTextureSize(mVideoWidth);
		else
			mTexW = getTextureSize(mVideoHeight);
		// mTexH copies mTexW, so the texture is square. The buffer below holds 4 bytes per texel
		// (1024*1024*4 = 4,194,304 bytes) and is allocated only when GL 2.0 is unsupported.
		mTexH = mTexW;
		// Allocating ideal size of buffer
		if (!mGL20SupportedFlag)
			this.mPixelBuffer = ByteBuffer.allocateDirect(this.mTexW * this.mTexH * 4);
	}
}
