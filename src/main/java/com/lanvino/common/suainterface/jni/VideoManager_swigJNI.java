package com.lanvino.common.suainterface.jni;

/**
 * Static native entry points behind VideoManager_swig, implemented by the nativelib library.
 */
public class VideoManager_swigJNI {
  public final static native boolean deactivateVideoStream(int streamId);
  public final static native boolean activateVideoStream(int streamId);
  public final static native void SetGl20Supported(int value);
  public final static native void setClassReference(Object target);
  public final static native boolean setVideoLocalOrientation(int streamId, int orientation);
  public final static native boolean pauseVideoStream(int streamId);
  public final static native boolean resumeVideoStream(int streamId);
  public final static native boolean isVideoStreamTxStarted(int streamId);
  public final static native boolean VideoManager_setGlobalReference(Object target);
  public final static native void setVideoOptions(int encodeCrOp, int w, int h, int bitRate, int frameRat, int refreshCoef);
  public final static native void setVideoCaptureParams(int w, int h, int directSurfaceRendering);
  public final static native void setVideoEnable(boolean enabled);
  public final static native void set_UserQualityLevel(int userQualityLevel);
  public final static native void set_NetworkType(int type);
  public final static native int getEncodeQualityLevel();
  public final static native void setLandscape(boolean landscape);
  public final static native void setSlowDevice(boolean slowDevice);
  public final static native void setNexus6();
  public final static native boolean swapVideoCamera(int streamId);
  public final static native void hangupVideoCall(int callId);
  public final static native boolean isSwapVideoCameraSupported();
}
