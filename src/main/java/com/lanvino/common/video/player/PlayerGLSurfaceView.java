/*
 * Surface view that shows call video through OpenGL, choosing a GLES 2.0 or 1.0 renderer from the
 * device configuration. Frame buffers are static and registered with native code.
 * setVideoFrameSize sizes a direct buffer of width*height*3/2 bytes for vc_interface_swig.
 * updateRgbVideoFrameSize keeps a 4-bytes-per-pixel RGB buffer only while a VideoFrameBuffer
 * stream is running. OnVideoFrameReady marks the flow started and asks the last created view to
 * render, since it renders only on request.
 */
package com.lanvino.common.video.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.jni.VideoManager_swig;
import com.lanvino.common.suainterface.jni.vc_interface_swig;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class PlayerGLSurfaceView extends GLSurfaceView implements
        SurfaceHolder.Callback, VideoFrameBuffer.IVideoFrameStreamObserver {

    private AbstractVideoRenderer mRenderer;
    private static final String LOG_TAG = "PlayerGLSurfaceView";

    /**
     * Allocated only when GLES 2.0 is unsupported; its length matches frameBuffer's capacity, so
     * getFrameToRender can copy it whole.
     */
    private static byte[] frameToRender = null;
    private static ByteBuffer frameBuffer = null;
    private static ByteBuffer rgbFrameBuffer = null;
    /**
     * Last constructed view. OnVideoFrameReady and getVideoFrameBuffer act on it, and the
     * constructor hands it to native code.
     */
    private static PlayerGLSurfaceView mInstance = null;
    /**
     * Counts frames reported through OnVideoFrameReady; this class never resets it.
     */
    public static int curReceivedFrameCtr = 0;
    public static boolean mVideoFlowStarted = false;
    private static boolean mGL20SupportedFlag = false;

    public int receivedWidth = -1;
    public int receivedHeight = -1;
    private VideoFrameBuffer mVideoFrameBuffer = null;

    private WeakReference<OnDoubleTapListener> mOnDoubleTapListener = null;
    /**
     * Handles double taps only. The listener is held weakly, so once it is collected the tap is
     * reported as unhandled.
     */
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        public boolean onDoubleTap(MotionEvent event) {
            OnDoubleTapListener listener = mOnDoubleTapListener != null ? mOnDoubleTapListener.get() : null;
            if (listener != null) {
                return listener.onDoubleTap(PlayerGLSurfaceView.this);
            }
            else {
            	return false;
            }
        }
    });

    public static boolean IsVideoFlowStarted ()
    {
        return mVideoFlowStarted;
    }

    /**
     * Static so it can be called without a view reference. requestRender is what triggers drawing,
     * because the render mode is RENDERMODE_WHEN_DIRTY.
     */
    public static void OnVideoFrameReady()
    {
        mVideoFlowStarted = true;

        ++curReceivedFrameCtr;

        if(mInstance != null)
            mInstance.requestRender();
    }

    // To check if OpenGLES 2.0 can be used
    private boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        Log.d(LOG_TAG, "OpenGL Ver: " + info.getGlEsVersion());
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means 2.0 and
        // any later version also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    public PlayerGLSurfaceView(Context context, int pixelW, int pixelH, EVideoRenderingMode mode) {
        super(context);

        // The static GL 2.0 flag is only ever set to true here, so once any instance sets it,
        // later instances still see true.
        if(detectOpenGLES20()) {
            VideoManager_swig.SetGl20Supported(1);
            // Tell the surface view to create an OpenGL ES 2.0-compatible
            // context, and set an OpenGL ES 2.0-compatible renderer.
            this.setEGLContextClientVersion(2);
            mRenderer = new Video20Renderer();
            mGL20SupportedFlag = true;
        }
        else {
            VideoManager_swig.SetGl20Supported(0);
            // Tell the surface view to create an OpenGL ES 1.0-compatible
            // OpenGL ES 1.0 renderer
            mRenderer = new Video10Renderer();
        }

        // Passed height first to match setVideoFrameSize(pixelH, pixelW). This sizes the renderer
        // and native buffers before setRenderer starts rendering.
        this.setVideoFrameSize(pixelH, pixelW);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mRenderer.setVideoRenderingMode(mode);

        mInstance = this;

        VideoManager_swig.setClassReference(mInstance);

    }

    /**
     * Copies the native-filled buffer into the reused array. rewind moves to position 0, get reads
     * frameToRender.length bytes, and clear resets position and limit for the next copy. Returns
     * null before the first setVideoFrameSize.
     */
    public static byte[] getFrameToRender() {
        if(frameBuffer == null)
            return null;
        frameBuffer.rewind();
        frameBuffer.get(frameToRender);
        frameBuffer.clear();
        return frameToRender;
    }

    public static ByteBuffer getFrameToRenderAsByteBuffer() {
        return frameBuffer;
    }

    public static PlayerGLSurfaceView getInstance(Context context, int SizeW, int SizeH, EVideoRenderingMode mode ) {
        // A new view is built when none exists or the Context differs by identity. Otherwise the
        // existing view is only resized, so its original renderer and rendering mode are kept and
        // mode is not applied.
        if (mInstance == null || mInstance.getContext() != context) {
            mInstance = new PlayerGLSurfaceView(context, SizeW, SizeH, mode);
        }
        else {
            mInstance.setVideoFrameSize(SizeH, SizeW);
        }

        return mInstance;
    }

    public static ByteBuffer getRgbFrameToRenderAsByteBuffer() {
        return rgbFrameBuffer;
    }

    /**
     * Returns the current instance of video frame buffer.
     */
    public static VideoFrameBuffer getVideoFrameBuffer() {
        if (mInstance != null) {
            return mInstance.mVideoFrameBuffer;
        }
        return null;
    }

    public CallData.EOrientation getLocalOrientation() {
        return mRenderer.getLocalOrientation();
    }

    public CallData.ERotation getRemoteRotation() {
        return mRenderer.getRemoteRotation();
    }

    public int getRenderHeight() {
        return receivedHeight;
    }

    public int getRenderWidth() {
        return receivedWidth;
    }

    @Override
    public void onStreamStarted(boolean isStarted) {
        // Re-evaluates the RGB buffer when the stream starts or stops, using the size last given
        // to setVideoFrameSize.
        updateRgbVideoFrameSize(receivedHeight, receivedWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event first; only events it does not consume reach the
        // default handling.
        return mGestureDetector.onTouchEvent(ev) ? true : super.onTouchEvent(ev);
    }

    public void setLocalOrientation(CallData.EOrientation orientation) {
        mRenderer.setLocalOrientation(orientation);
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListener = new WeakReference<OnDoubleTapListener>(listener);
    }

    public void setRemoteRotation(CallData.ERotation rotation) {
        mRenderer.setRemoteRotation(rotation);
    }

    /**
     * Sets the video frame buffer.
     */
    public void setVideoFrameBuffer(VideoFrameBuffer videoFrameBuffer) {
        // Detaches from the previous buffer before attaching to the new one, so only the current
        // buffer reports stream changes. Passing null just detaches.
        if (mVideoFrameBuffer != null) {
            mVideoFrameBuffer.setStreamObserver(null);
        }
        mVideoFrameBuffer = videoFrameBuffer;
        if (mVideoFrameBuffer != null) {
            mVideoFrameBuffer.setStreamObserver(this);
        }
    }

    public void setVideoFrameSize(int pixelH, int pixelW) {
        Log.d(LOG_TAG, "Received from native Width = " + pixelW + ", Height = " + pixelH);

        // Cleared so a new size counts as frameless until OnVideoFrameReady runs again.
        mVideoFlowStarted = false;

        this.receivedWidth = pixelW;
        this.receivedHeight = pixelH;

        mRenderer.setVideoSize(receivedWidth, receivedHeight);

        // One and a half bytes per pixel, so 640x480 gives 921,600/2 = 460,800. Integer division
        // rounds an odd product down.
        int length = pixelW * pixelH * 3 / 2;

        // A size change drops the old array; it is rebuilt below only on the GLES 1.0 path.
        if(frameToRender != null && frameToRender.length != length) {
            frameToRender = null;
        }

        if(!mGL20SupportedFlag && frameToRender == null) {
            frameToRender = new byte[length];
        }

        // Reallocated only when the length changes; a buffer of the same size is reused.
        if(frameBuffer == null || frameBuffer.capacity() != length) {
            frameBuffer = null;
            frameBuffer = ByteBuffer.allocateDirect(length);
        }

        // Always non-null here, since the block above allocates it, so native code gets the
        // pointer and length on every resize.
        if(frameBuffer != null) {
            vc_interface_swig.setFramePtr(frameBuffer, length);
        }

        updateRgbVideoFrameSize(receivedHeight, receivedWidth);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Log.d(LOG_TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    public interface OnDoubleTapListener {
        public boolean onDoubleTap(View view);
    }

    public void updateRgbVideoFrameSize(int pixelH, int pixelW) {
        // Without an attached buffer whose stream has started, the RGB buffer is dropped and
        // native code is told to stop using it.
        if(mVideoFrameBuffer == null || !mVideoFrameBuffer.getStreamStarted()) {
            rgbFrameBuffer = null;
            vc_interface_swig.unsetRgbFramePtr();
            return;
        }

        // Four bytes per pixel, so 640x480 gives 1,228,800.
        int length = pixelW * pixelH * 4;

        // Native code gets the pointer only when a new buffer is made; a buffer that already has
        // the right size stays registered.
        if(rgbFrameBuffer == null || rgbFrameBuffer.capacity() != length) {
            rgbFrameBuffer = null;
            rgbFrameBuffer = ByteBuffer.allocateDirect(length);
            vc_interface_swig.setRgbFramePtr(rgbFrameBuffer, length);
        }
    }

}
