/*
 * Connects a native video engine to the app's per-call video state, and forwards app requests to
 * the native layer through VideoManager_swig. The private On* methods pack their event arguments
 * into a Message (what is MSG_VIDEO_STATE, arg1 is an event code, arg2 is a call id, obj is the
 * payload) and post it to mVideoHandler. handleMessage updates the matching call's VideoData and
 * reports it through CallManager.OnCallVideoState. Public control methods such as pause, resume
 * and swap update that same VideoData only when the native call returns true. As a
 * ConnectionManager listener, the class also turns connection types into a numeric network type
 * for the native side. A single instance is created lazily by getInstance and dropped by destroy.
 */
package com.lanvino.common.suainterface;

import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.suainterface.CallData.EOrientation;
import com.lanvino.common.suainterface.CallData.EVideoCapturingState;
import com.lanvino.common.suainterface.CallData.EVideoEvent;
import com.lanvino.common.suainterface.CallData.EVideoRenderingState;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.CallData.VideoData;
import com.lanvino.common.suainterface.jni.VideoManager_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.video.recorder.CameraRecorder;

import java.util.ArrayList;

public class VideoManager
        implements IConnectionManagerListener, IObservable<IVideoStateObserver> {

    private static final String LOG_TAG = "VideoManager";

    /**
     * Created on the first getInstance call and set back to null by destroy. Calling the
     * constructor directly does not set it.
     */
    private static VideoManager mInstance = null;

    /**
     * Static and shared. The constructor assigns and starts it, and destroy unregisters this
     * instance from it before clearing it.
     */
    private static IConnectionManager mConnectionManager = null;

    static {
        // Loads the native libraries when the class is initialised, before any VideoManager_swig
        // method is reached from this class.
        Utils.loadCPLibraries();
    }

    /**
     * INCOMING_VIDEO through REMOTE_ORIENTATION are event codes that travel in Message.arg1 and
     * select a branch in handleMessage.
     */
    private static final int INCOMING_VIDEO = 0;

    private static final int VIDEO_START = 1;

    private static final int VIDEO_STOP = 2;

    private static final int CAPTURE_START = 3;

    private static final int CAPTURE_STOP = 4;

    private static final int RENDER_START = 5;

    private static final int RENDER_STOP = 6;

    private static final int RENDER_SIZE_CHANGE = 7;

    private static final int REMOTE_ORIENTATION = 8;

    /**
     * Goes in Message.what. It shares the value 1 with VIDEO_START, but the two never clash
     * because they are read from different fields.
     */
    private static final int MSG_VIDEO_STATE = 1;

    /**
     * Field initialisers, including mVideoHandler, run before this body, so the handler already
     * exists when the instance is handed to the native side below.
     */
    public VideoManager() {
        Log.i(LOG_TAG, "VideoManager Constructor");

        // tell Video Manager that this java is instance is here to serve
        VideoManager_swig.VideoManager_setGlobalReference(this);
        // On a Nexus 6 the native side is told about the model before any call starts. Every other
        // model skips this.
        if (Utils.getDevice().getModel() == Device.EModel.GoogleNexus6) {
            VideoManager_swig.setNexus6();
        }

        // so we can manage hand off
        mConnectionManager = ConnectionManager.getInstance();
        mConnectionManager.start();
        mConnectionManager.addListener(this);
    }

    private void OnCaptureStart(int aLevel, int aCallId) {
        Log.i(LOG_TAG, "OnCaptureStart() level = " + aLevel + " callId = " + aCallId);

        VideoData videoData = new CallData.VideoData();
        videoData.setCaptureQualityLevel(aLevel);

        // Posting instead of handling directly means every state change runs on the handler's
        // thread, whichever thread this method is called on.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_START, aCallId, videoData));
    }

    private void OnCaptureStop(int aCallId) {
        Log.i(LOG_TAG, "OnCaptureStop()");

        // No payload is needed, because the CAPTURE_STOP branch reads only the call id in arg2.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, CAPTURE_STOP, aCallId, null));
    }

    private void OnIncomingVideo(int aCallId, String aUsername) {
        Log.i(LOG_TAG, "OnIncomingVideo()");

        // username is passed via accountNickname
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, INCOMING_VIDEO, aCallId, aUsername));
    }

    private void OnRenderChange(int aWidth, int aHeight, int aFps, int aCallId) {
        Log.i(LOG_TAG, "OnRenderChange(), w = " + aWidth + " h = " + aHeight + " fps = " + aFps + " callId = " + aCallId);

        // Carries only the new render size and frame rate. The RENDER_SIZE_CHANGE branch copies
        // these three values and leaves the states unchanged.
        VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(aWidth);
        videoData.setRenderHeight(aHeight);
        videoData.setRenderFps(aFps);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_SIZE_CHANGE, aCallId, videoData));
    }

    private void OnRenderStart(int aWidth, int aHeight, int aFps, int aCallId) {
        Log.i(LOG_TAG, "OnRenderStart(), w = " + aWidth + " h = " + aHeight + " fps = " + aFps);

        VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(aWidth);
        videoData.setRenderHeight(aHeight);
        videoData.setRenderFps(aFps);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_START, aCallId, videoData));
    }

    private void OnRenderStop(int aCallId) {
        Log.i(LOG_TAG, "OnRenderStop() callId = " + aCallId);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, RENDER_STOP, aCallId, null));
    }

    private void OnVideoExit(int aCallId, boolean aRejected) {
        Log.i(LOG_TAG, "OnVideoExit() callid = " + aCallId);

        VideoData videoData = new CallData.VideoData();
        // The rejected flag is the only payload. The VIDEO_STOP branch copies it before marking
        // every state Stopped.
        videoData.setRejected(aRejected);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_STOP, aCallId, videoData));
    }

    private void OnVideoRotate(int aRotate, int aCallId) {
        Log.i(LOG_TAG, "OnVideoRotate() rotate = " + aRotate + " callId = " + aCallId);

        // The rotation is boxed because Message.obj holds an Object. REMOTE_ORIENTATION casts it
        // back to Integer.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, REMOTE_ORIENTATION, aCallId, Integer.valueOf(aRotate)));
    }

    private void OnVideoStart(int aCallId, int aLevel, int aWidth, int aHeight, int aFps) {
        Log.i(LOG_TAG, "OnVideoStart() callid = " + aCallId + " level = " + aLevel + " ren width = " + aWidth + " ren height " + aHeight + " ren fps " + aFps);

        // Unlike the other payloads, this one carries both the render values and the capture
        // quality level, because VIDEO_START sets both sides at once.
        VideoData videoData = new CallData.VideoData();
        videoData.setRenderWidth(aWidth);
        videoData.setRenderHeight(aHeight);
        videoData.setRenderFps(aFps);
        videoData.setCaptureQualityLevel(aLevel);

        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(MSG_VIDEO_STATE, VIDEO_START, aCallId, videoData));
    }

    /**
     * Only unhooks the listener and drops both static references. A later getInstance builds a new
     * instance, which starts ConnectionManager again and registers with it again.
     */
    public static void destroy() {
        Log.i(LOG_TAG, "destroy");
        if (mInstance != null) {
            if (mConnectionManager != null) {
                mConnectionManager.removeListener(mInstance);
                mConnectionManager = null;
            }

            mInstance = null;
        }
    }

    /**
     * Builds the instance on first use and returns the same one until destroy clears it.
     */
    public static VideoManager getInstance() {
        if (mInstance == null) {
            mInstance = new VideoManager();
        }

        return mInstance;
    }

    /**
     * Never returns null. An id of -1 means the caller has no call id. If the call list holds
     * exactly one call, that call is used. Otherwise the first call whose captureAutoStart is
     * non-null is used. For example, with three calls where only the second was activated, the
     * second is returned. With an empty list and -1, neither branch finds a call and the fallback
     * below is built.
     */
    private CallData getVideoCallData(int aCallId) {
        CallData callData = null;
        if (aCallId == -1) {
            ArrayList<CallData> callList = CallManager.getInstance().getPhoneController().getCallListCopy();
            if (callList.size() == 1) {
                callData = callList.get(0);
            } else {
                for (CallData c: callList) {
                    if (c.getVideoData().getCaptureAutoStart() != null) {
                        callData = c;
                        break;
                    }
                }
            }
        } else {
            callData = CallManager.getInstance().getPhoneController().getCall(aCallId);
        }

        if (callData == null) {
            Log.e(LOG_TAG, "getCallData - call not found for id: " + aCallId);
            // A placeholder built from the id, so callers can set fields on the result without
            // checking for null.
            callData = new CallData(aCallId, "");
        }

        return callData;
    }

    /**
     * The captureAutoStart flag is set only when the native side accepts the activation. That flag
     * later makes a RENDER_SIZE_CHANGE resume transmit, and lets getVideoCallData(-1) pick this
     * call.
     */
    public boolean activateVideo(int aCallId) {
        boolean retVal = true;

        if (VideoManager_swig.activateVideoStream(aCallId)) {
            getVideoCallData(aCallId).getVideoData().setCaptureAutoStart(true);
        } else {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void attachObserver(IVideoStateObserver aObserver) {
        Log.d(LOG_TAG, "attachObserver VideoState");
        m_observableAdapter.attachObserver(aObserver);
    }

    /**
     * Numeric network type sent to the native side: 0 for none or unrecognised, 1 to 4 for the
     * connection kinds below. It starts at 0.
     */
    private int networkType;

    @Override
    public void dataConnected(EConnType aConnType) {
        Log.d(LOG_TAG, "mConnType = " + aConnType);
        int oldNetworkType = networkType;

        // Maps the connection type to its code. For example, Wifi gives 4 and CellLowSpeed gives
        // 3. Any type not listed falls to 0, the same code as None.
        if (aConnType == EConnType.None) {
            networkType = 0;
        } else if (aConnType == EConnType.CellUnknown) {
            networkType = 1;
        } else if (aConnType == EConnType.CellHighSpeed) {
            networkType = 2;
        } else if (aConnType == EConnType.CellLowSpeed) {
            networkType = 3;
        } else if (aConnType == EConnType.Wifi) {
            networkType = 4;
        } else {
            networkType = 0;
        }

        // The native side is told only when the code changes. If Wifi is reported twice, the
        // second call sends nothing.
        if (oldNetworkType != networkType) {
            VideoManager_swig.set_NetworkType(networkType);
        }
    }

    @Override
    public void dataDisconnected() {
        int oldNetworkType = networkType;
        // A disconnect resets the code to 0. If it was already 0, nothing is sent.
        networkType = 0;
        if (oldNetworkType != networkType) {
            VideoManager_swig.set_NetworkType(networkType);
        }
    }

    public boolean deActivateVideo(int aCallId) {
        return VideoManager_swig.deactivateVideoStream(aCallId);
    }

    @Override
    public void detachObserver(IVideoStateObserver aObserver) {
        Log.d(LOG_TAG, "detachObserver VideoState");
        m_observableAdapter.detachObserver(aObserver);
    }

    public void fireOnVideoStateChange(final EVideoState aState, final VideoData aVideoData) {
        notifyObserver(new INotificationAction<IVideoStateObserver>() {
            @Override
            public void execute(IVideoStateObserver aObserver) {
            }

        });
    }

    public int getVideoQualityLevel() {
        return VideoManager_swig.getEncodeQualityLevel();
    }

    public void hangupVideo(int aCallId) {
        VideoManager_swig.hangupVideoCall(aCallId);
    }

    public boolean isSwapVideoCameraSupported() {
        return VideoManager_swig.isSwapVideoCameraSupported();
    }

    public boolean isVideoTransmitStarted(int aCallId) {
        return VideoManager_swig.isVideoStreamTxStarted(aCallId);
    }

    /**
     * Delegates to the SyncObservableDelegate, which runs the action for the attached observers.
     */
    public void notifyObserver(INotificationAction<IVideoStateObserver> notification) {
        m_observableAdapter.notifyObserver(notification);
    }

    public boolean pauseVideoTransmit(int aCallId) {
        boolean result = false;

        // The call state changes and is reported only if the native pause succeeds. On false,
        // nothing local is touched and false is returned.
        if (VideoManager_swig.pauseVideoStream(aCallId)) {
            CallData callData = getVideoCallData(aCallId);
            callData.getVideoData().setCapturingState(EVideoCapturingState.Paused);
            callData.getVideoData().setLastEvent(EVideoEvent.TransmitPaused);
            CallManager.getInstance().OnCallVideoState(callData);
            result = true;
        }

        return result;
    }

    public boolean resumeVideoTransmit(int aCallId) {
        boolean result = false;

        // Mirrors pauseVideoTransmit, setting capturing back to Started. It is also called from
        // the RENDER_SIZE_CHANGE branch for calls that have captureAutoStart set to true.
        if (VideoManager_swig.resumeVideoStream(aCallId)) {
            CallData callData = getVideoCallData(aCallId);
            callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
            callData.getVideoData().setLastEvent(EVideoEvent.TransmitResumed);
            CallManager.getInstance().OnCallVideoState(callData);
            result = true;
        }

        return result;
    }

    // native side takes the parameters in reverse order
    public void setCaptureDeviceParams(int aCallId, int aHeight, int aWidth) {
        // For example, setCaptureDeviceParams(7, 480, 640) becomes setVideoCaptureParams(640, 480,
        // 7).
        VideoManager_swig.setVideoCaptureParams(aWidth, aHeight, aCallId);
    }

    public void setDeviceOrientation(int aCallId, EOrientation aOrientation) {
        Log.i(LOG_TAG, "setDeviceOrientation(" + aCallId + ", " + aOrientation.name() + ")");

        // The orientation is stored on the call's VideoData first, and then its numeric value is
        // passed to the native side.
        CallData callData = getVideoCallData(aCallId);
        if (callData != null) {
            callData.getVideoData().setLocalOrientation(aOrientation);
            VideoManager_swig.setVideoLocalOrientation(aCallId, aOrientation.getValue());
        }
    }

    public void setPreferedVideoLevel(int aLevel) {
        Log.i(LOG_TAG, "level = " + aLevel);
        VideoManager_swig.set_UserQualityLevel(aLevel);
    }

    public void setSendLandscape(boolean aLandscape) {
        Log.i(LOG_TAG, "landscape = " + aLandscape);
        VideoManager_swig.setLandscape(aLandscape);
    }

    public void setSlowDevice(boolean aIsSlow) {
        VideoManager_swig.setSlowDevice(aIsSlow);
    }

    public void setVideoEnable(boolean aValue) {
        VideoManager_swig.setVideoEnable(aValue);
    }

    public void setVideoOptions(int aCif_v, int aCif_cr1, int aCif_mr1, int aCif_cr2, int aCif_mr2, int aCif_cr3) {
        VideoManager_swig.setVideoOptions(aCif_v, aCif_cr1, aCif_mr1, aCif_cr2, aCif_mr2, aCif_cr3);
    }

    public boolean swapVideoCamera(int aCallId) {
        boolean result = VideoManager_swig.swapVideoCamera(aCallId);
        if (result) {
            CallData callData = getVideoCallData(aCallId);

            // Flips the recorded facing only after the native swap succeeds. Any facing other than
            // front is treated as back, so it switches to front. CameraRecorder's default is
            // updated to match, so it prefers the camera now in use.
            if (callData.getVideoData().getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT) {
                callData.getVideoData().setCameraFacing(CameraInfo.CAMERA_FACING_BACK);
                CameraRecorder.setUseFrontCameraByDefault(false);
            } else {
                callData.getVideoData().setCameraFacing(CameraInfo.CAMERA_FACING_FRONT);
                CameraRecorder.setUseFrontCameraByDefault(true);
            }
        }

        return result;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the VideoManager. That thread must have a Looper, and it is where every
     * video state update below runs.
     */
    private Handler mVideoHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_VIDEO_STATE: {
                Log.i(LOG_TAG, "Video state change");
                switch (msg.arg1) {
                case INCOMING_VIDEO:
                    // Sets the nickname from the posted username, marks the video Incoming, and
                    // reports the call.
                    CallData callData = getVideoCallData(msg.arg2);
                    callData.setAccountNickname((String) msg.obj);
                    callData.getVideoData().setState(EVideoState.Incoming);
                    callData.getVideoData().setLastEvent(EVideoEvent.IncomingVideo);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                case VIDEO_START:
                    // Copies render size, frame rate and capture level from the payload, then
                    // marks the overall, capturing and rendering states all Started before
                    // reporting.
                    VideoData data = (VideoData) msg.obj;
                    callData = getVideoCallData(msg.arg2);
                    callData.getVideoData().setRenderWidth(data.getRenderWidth());
                    callData.getVideoData().setRenderHeight(data.getRenderHeight());
                    callData.getVideoData().setRenderFps(data.getRenderFps());
                    callData.getVideoData().setCaptureQualityLevel(data.getCaptureQualityLevel());
                    callData.getVideoData().setState(EVideoState.Started);
                    callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
                    callData.getVideoData().setRenderingState(EVideoRenderingState.Started);
                    callData.getVideoData().setLastEvent(EVideoEvent.VideoStarted);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                case VIDEO_STOP:
                    // Records whether the video was rejected and marks all three states Stopped.
                    data = (VideoData) msg.obj;
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setRejected(data.getRejected());
                        callData.getVideoData().setState(EVideoState.Stopped);
                        callData.getVideoData().setCapturingState(EVideoCapturingState.Stopped);
                        callData.getVideoData().setRenderingState(EVideoRenderingState.Stopped);
                        callData.getVideoData().setLastEvent(EVideoEvent.VideoStopped);
                        CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                case CAPTURE_START:
                    // Only the capture quality level is taken from the payload. Rendering state is
                    // left as it was.
                    data = (VideoData) msg.obj;
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setCaptureQualityLevel(data.getCaptureQualityLevel());
                        callData.getVideoData().setCapturingState(EVideoCapturingState.Started);
                        callData.getVideoData().setLastEvent(EVideoEvent.CapturingStarted);
                        CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                case CAPTURE_STOP:
                    // Stopping capture leaves the overall and rendering states untouched.
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setCapturingState(EVideoCapturingState.Stopped);
                        callData.getVideoData().setLastEvent(EVideoEvent.CapturingStopped);
                        CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                case RENDER_START:
                    // Sets the render values and rendering state only. Capturing state is left
                    // unchanged.
                    data = (VideoData) msg.obj;
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setRenderWidth(data.getRenderWidth());
                        callData.getVideoData().setRenderHeight(data.getRenderHeight());
                        callData.getVideoData().setRenderFps(data.getRenderFps());
                        callData.getVideoData().setRenderingState(EVideoRenderingState.Started);
                        callData.getVideoData().setLastEvent(EVideoEvent.RenderingStarted);
                        CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                case RENDER_STOP:
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setRenderingState(EVideoRenderingState.Stopped);
                        callData.getVideoData().setLastEvent(EVideoEvent.RenderingStopped);
                        CallManager.getInstance().OnCallVideoState(callData);
                    }
                    break;
                case RENDER_SIZE_CHANGE:
                    data = (VideoData) msg.obj;
                    callData = getVideoCallData(msg.arg2);
                    if (callData != null) {
                        callData.getVideoData().setRenderWidth(data.getRenderWidth());
                        callData.getVideoData().setRenderHeight(data.getRenderHeight());
                        callData.getVideoData().setRenderFps(data.getRenderFps());
                        callData.getVideoData().setLastEvent(EVideoEvent.RenderingSizeChanged);
                        CallManager.getInstance().OnCallVideoState(callData);
                        // getCaptureAutoStart returns a Boolean, so the null check comes before
                        // unboxing it. For example, after activateVideo(5) succeeds, a size change
                        // for call 5 calls resumeVideoTransmit(5). If the native side accepts,
                        // that marks capturing Started and reports the call a second time.
                        if (callData != null && callData.getVideoData() != null && callData.getVideoData().getCaptureAutoStart() != null && callData.getVideoData().getCaptureAutoStart()) {
                            resumeVideoTransmit(callData.getCallId());
                        }
                    }
                    break;
                case REMOTE_ORIENTATION:
                    callData = getVideoCallData(msg.arg2);
                    // Stores the posted rotation as the call's remote rotation and reports the
                    // call.
                    callData.getVideoData().setRemoteRotation((Integer) msg.obj);
                    callData.getVideoData().setLastEvent(EVideoEvent.RemoteOrientation);
                    CallManager.getInstance().OnCallVideoState(callData);
                    break;
                default:
                    // An unknown event code is logged and dropped, and the call state is left as
                    // it was.
                    Log.i(LOG_TAG, "Invalid Video State");
                    break;
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Holds the attached IVideoStateObservers. attachObserver, detachObserver and notifyObserver
     * all go through it.
     */
    private SyncObservableDelegate<IVideoStateObserver> m_observableAdapter = new SyncObservableDelegate<IVideoStateObserver>();
}
