package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of the received video: the I420 frame is uploaded as three luminance
 * planes and turned into RGB in the fragment shader, drawn fitted, cropped or stretched to the
 * view by the rendering mode, and turned by the remote rotation.
 */
public class Video20Renderer extends AbstractVideoRenderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D yTex;\n"
			+ "uniform sampler2D uTex;\n"
			+ "uniform sampler2D vTex;\n"
			+ "void main() {\n"
			+ "  float y = 1.1643 * (texture2D(yTex, vTexCoord).r - 0.0625);\n"
			+ "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.81290 * v, y + 2.017 * u, 1.0);\n"
			+ "}\n";

	private int mProgram;
	private final int[] mTextures = new int[3];
	private int mViewWidth;
	private int mViewHeight;
	private final FloatBuffer mVertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer mTexCoords = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public Video20Renderer() {
		onGL20Supported(true);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		GlHelper.checkGlError(Video20Renderer.class, "glCompileShader");
		return shader;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		GlHelper.checkGlError(Video20Renderer.class, "glLinkProgram");
		GLES20.glGenTextures(3, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		setOrientationChanged(true);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
		GLES20.glViewport(0, 0, width, height);
		setOrientationChanged(true);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		ByteBuffer frame = PlayerGLSurfaceView.getFrameToRenderAsByteBuffer();
		int w = mVideoWidth;
		int h = mVideoHeight;
		if (frame == null || w <= 0 || h <= 0 || frame.capacity() < w * h * 3 / 2) {
			return;
		}
		if (getOrientationChanged()) {
			updateGeometry();
			setOrientationChanged(false);
		}
		GLES20.glUseProgram(mProgram);
		upload(0, frame, 0, w, h, "yTex");
		upload(1, frame, w * h, w / 2, h / 2, "uTex");
		upload(2, frame, w * h + (w / 2) * (h / 2), w / 2, h / 2, "vTex");

		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mVertices.position(0);
		mTexCoords.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	private void upload(int unit, ByteBuffer frame, int offset, int width, int height, String sampler) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[unit]);
		frame.position(offset);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.slice());
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, sampler), unit);
		frame.position(0);
	}

	/**
	 * The quad covers the view (Custom), fits inside it (CenterInside) or covers it with the
	 * video's proportions kept (CenterCrop); the texture is turned for a remote rotation of 90.
	 */
	private void updateGeometry() {
		boolean turned = getRemoteRotation() == CallData.ERotation.Ninety;
		float videoRatio = turned ? (float) mVideoHeight / mVideoWidth : (float) mVideoWidth / mVideoHeight;
		float viewRatio = mViewHeight > 0 ? (float) mViewWidth / mViewHeight : videoRatio;
		float sx = 1f;
		float sy = 1f;
		EVideoRenderingMode mode = getVideoRenderingMode();
		if (mode != EVideoRenderingMode.Custom) {
			boolean wider = videoRatio > viewRatio;
			if (wider == (mode == EVideoRenderingMode.CenterInside)) {
				sy = viewRatio / videoRatio;
			} else {
				sx = videoRatio / viewRatio;
			}
		}
		mVertices.clear();
		mVertices.put(new float[] { -sx, -sy, sx, -sy, -sx, sy, sx, sy });
		mTexCoords.clear();
		mTexCoords.put(turned ? new float[] { 1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f }
				: new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
	}
}
