/*
 * Exposes video controls as static methods that each forward their arguments unchanged to the
 * matching VideoManager_swigJNI native method and return its result as is. The class has no
 * fields, so nothing is cached or checked on the Java side, and stream and call ids pass through
 * as plain ints.
 */
package com.lanvino.common.suainterface.jni;

public class VideoManager_swig {

	/**
	 * Boolean results from this and the other stream calls come straight from native code and are
	 * not checked here.
	 */
	public static boolean deactivateVideoStream(int streamId) {
		return VideoManager_swigJNI.deactivateVideoStream(streamId);
	}

	public static boolean activateVideoStream(int streamId) {
		return VideoManager_swigJNI.activateVideoStream(streamId);
	}

	public static void SetGl20Supported(int value) {
		VideoManager_swigJNI.SetGl20Supported(value);
	}

	/**
	 * This method and VideoManager_setGlobalReference both accept any Object; native code decides
	 * what it requires.
	 */
	public static void setClassReference(Object target) {
		VideoManager_swigJNI.setClassReference(target);
	}

	public static boolean setVideoLocalOrientation(int streamId, int orientation){
		return VideoManager_swigJNI.setVideoLocalOrientation(streamId, orientation);
	}
	
	public static boolean pauseVideoStream(int streamId) {
		return VideoManager_swigJNI.pauseVideoStream(streamId);
	}

	public static boolean resumeVideoStream(int streamId) {
		return VideoManager_swigJNI.resumeVideoStream(streamId);
	}

	public static boolean isVideoStreamTxStarted(int streamId) {
		return VideoManager_swigJNI.isVideoStreamTxStarted(streamId);
	}

	public static boolean VideoManager_setGlobalReference(Object target) {
		return VideoManager_swigJNI.VideoManager_setGlobalReference(target);
	}

	/**
	 * The six int parameters pass by position, so a caller can swap w and h, or bitRate and
	 * frameRat, with no compile error.
	 */
	public static void setVideoOptions(int encodeCrOp, int w, int h, int bitRate, int frameRat, int refreshCoef) {	
		VideoManager_swigJNI.setVideoOptions(encodeCrOp, w, h, bitRate, frameRat, refreshCoef);
	}

	public static void setVideoCaptureParams(int w, int h, int directSurfaceRendering) {
		VideoManager_swigJNI.setVideoCaptureParams(w, h, directSurfaceRendering);
	}

	public static void setVideoEnable(boolean enabled) {
		VideoManager_swigJNI.setVideoEnable(enabled);
	}

	public static void set_UserQualityLevel(int userQualityLevel) {
		VideoManager_swigJNI.set_UserQualityLevel(userQualityLevel);
	}

	public static void set_NetworkType(int type) {
		VideoManager_swigJNI.set_NetworkType(type);
	}

	public static int getEncodeQualityLevel() {
		return VideoManager_swigJNI.getEncodeQualityLevel();
	}

	public static void setLandscape(boolean landscape){
		VideoManager_swigJNI.setLandscape(landscape);
	}

	public static void setSlowDevice(boolean slowDevice){
		VideoManager_swigJNI.setSlowDevice(slowDevice);
	}
	
	public static void setNexus6(){
		VideoManager_swigJNI.setNexus6();
	}
	
	public static boolean swapVideoCamera(int streamId) {
		return VideoManager_swigJNI.swapVideoCamera(streamId);
	}

	public static void hangupVideoCall(int callId) {
		VideoManager_swigJNI.hangupVideoCall(callId);
	}

	public static boolean isSwapVideoCameraSupported() {
		return VideoManager_swigJNI.isSwapVideoCameraSupported();
	}

}
