package com.lanvino.common.video.player;

import com.lanvino.common.suainterface.CallData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.0 renderer of the received video: the I420 frame is turned into RGBA in the pixel
 * buffer, uploaded as one texture and drawn over the view, turned by the remote rotation.
 */
public class Video10Renderer extends AbstractVideoRenderer {

	private final int[] mTexture = new int[1];
	private final FloatBuffer mVertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer mTexCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public Video10Renderer() {
		mVertices.put(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });
		mVertices.position(0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, mTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		setOrientationChanged(true);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		int w = mVideoWidth;
		int h = mVideoHeight;
		byte[] frame = PlayerGLSurfaceView.getFrameToRender();
		if (frame == null || mPixelBuffer == null || w <= 0 || h <= 0 || frame.length < w * h * 3 / 2
				|| w > mTexW || h > mTexH) {
			return;
		}
		toRgba(frame, w, h);
		if (getOrientationChanged()) {
			float u = (float) w / mTexW;
			float v = (float) h / mTexH;
			mTexCoords.clear();
			mTexCoords.put(getRemoteRotation() == CallData.ERotation.Ninety
					? new float[] { u, v, u, 0f, 0f, v, 0f, 0f }
					: new float[] { 0f, v, u, v, 0f, 0f, u, 0f });
			mTexCoords.position(0);
			setOrientationChanged(false);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		mPixelBuffer.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, mTexW, mTexH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mPixelBuffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * I420 to RGBA into the top left corner of the texture-sized pixel buffer.
	 */
	private void toRgba(byte[] frame, int w, int h) {
		int uBase = w * h;
		int vBase = uBase + (w / 2) * (h / 2);
		for (int y = 0; y < h; y++) {
			mPixelBuffer.position(y * mTexW * 4);
			for (int x = 0; x < w; x++) {
				int c = (frame[y * w + x] & 0xff) - 16;
				int chroma = (y / 2) * (w / 2) + x / 2;
				int d = (frame[uBase + chroma] & 0xff) - 128;
				int e = (frame[vBase + chroma] & 0xff) - 128;
				mPixelBuffer.put(clamp((298 * c + 409 * e + 128) >> 8));
				mPixelBuffer.put(clamp((298 * c - 100 * d - 208 * e + 128) >> 8));
				mPixelBuffer.put(clamp((298 * c + 516 * d + 128) >> 8));
				mPixelBuffer.put((byte) 0xff);
			}
		}
	}

	private static byte clamp(int v) {
		return (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
	}
}
