/*
 * Bridges a native SIP call engine and the Android app. Requests are forwarded to static methods
 * of CallManager_swig and SipMain_swig. The private On* methods have no caller in this class and
 * are marked unused; they take call events in, and most of them post a CallData to mCallHandler,
 * so ICallStateObserver and ILogObserver instances are notified on that handler's thread. A lazily
 * created singleton registers itself with SipMain_swig in its constructor, loads per-device
 * microphone gains from settings and copies the hold audio assets into app storage. Besides
 * dialing, hold, transfer and DTMF, it mirrors a single native recorder into per-call flags. It
 * also tracks, in two slots, which held calls own the hold player or tones, driven by
 * java.util.Timer tasks that touch those slots from timer threads.
 */
package com.lanvino.common.suainterface;

import android.content.res.AssetManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.mdm.MdmFileUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;


/**
 * getGenericContext returns this, so the instance is its own IGenericContext. attachObserver and
 * detachObserver serve only call-state observers; log observers use the separate attachLogObserver
 * and detachLogObserver pair.
 */
public class CallManager implements IGenericContext, ICallManager, IObservable<ICallStateObserver> {
    /**
     * Range for a device gain. setTxLevel checks the literal bounds 1 and 10, and the constructor
     * raises a stored gain of 0 or less to the minimum of 1.
     */
    public static final int AUDIOGAIN_MAX_LEVEL = 10;
    public static final int AUDIOGAIN_MIN_LEVEL = 1;

    /**
     * Positions in the list filled by getCallStatistic. The first four take transmit counters
     * res[0..3] and the last four take receive counters res[4..7], each group ordered packets,
     * loss, reorder, jitter.
     */
    public static final int TX_PKG = 0;
    public static final int TX_LOSS = 1;
    public static final int TX_REORDER = 2;
    public static final int TX_JITTER = 3;
    public static final int RX_PKG = 4;
    public static final int RX_LOSS = 5;
    public static final int RX_REORDER = 6;
    public static final int RX_JITTER = 7;

    private static final String LOG_TAG = "CallManager";
    /**
     * Length of the per-call recording flag arrays, so every recording method accepts only call
     * ids 0 to 3 and logs and ignores any other id.
     */
    private static final int MAX_CALLS = 4;
    /**
     * Slot passed to confConnect, confDisconnect, setTxLevel and getCurrentTxLevel while a
     * microphone test runs.
     */
    private static final int AUDIO_TEST_SLOT = 0;
    static {
        Utils.loadCPLibraries();
    }


    /**
     * Codes switched on by mCallHandler.handleMessage; a code without a case falls to default and
     * is dropped.
     */
    private static final int MSG_CALL_STATE = 1;
    private static final int MSG_OUTGOING_CALL = 2;
    private static final int MSG_INCOMING_CALL = 3;
    private static final int MSG_CALL_VIDEO_STATE = 4;
    private static final int MSG_CALL_LOG = 5;
    private static final int MSG_INCOMING_DTMF = 6;

    /**
     * Code for mUiHandler, kept apart from the call codes; OnTransferStatus uses it to show a
     * transfer failure text.
     */
    private static final int MSG_DISPLAY_MESSAGE = 101;

    /**
     * Shared by all instances and read through getPhoneController and getSettingsController, which
     * yield null until setController runs. setController should run before the first getInstance,
     * because the constructor reads gain settings only once.
     */
    private static IController mController;
    private static CallManager mInstance = null;

    /**
     * Switches tested by the hold-audio methods: when native interruption and sending music on
     * hold are both false, those methods return at once. As initialised, only sending music on
     * hold is on. _onHoldPlayerDoubleTalk is raised by advisePlayerOnHoldStart for announcements
     * and consumed by scheduleHoldPlayerReplay.
     */
    private static boolean gFeatureMusicOnHold = true;
    private static boolean gFeatureNativeCallInterruption = false;
    private static boolean gFeatureSendMusicOnHold = true;
    private static boolean _onHoldPlayerDoubleTalk = false;

    /**
     * Marker for an empty slot in mFirstMoHcallId and mSecondMoHcallId; setMoHCallId compares
     * against the literal -1, which is the same value.
     */
    final int KMOHInvalidCallId = -1;
    /**
     * Two slots holding the call ids that own the hold player or tones. setMoHCallId fills the
     * first free slot, resetMoHCallId frees any slot matching an id, and isTerminateCoHPlayerNeed
     * clears both once no calls remain.
     */
    private int mFirstMoHcallId = -1;
    private int mSecondMoHcallId = -1;
    /**
     * Arguments of the latest dial. OnCallState reuses them to redial through reDialAsAVP when a
     * call fails with reason 488; reDialAsAVP itself does not overwrite them.
     */
    private String mFallBackSipUri = "";
    private String mFallBackNickname = "";
    private boolean mFallBackEnableVideo = false;

    /**
     * Set by a successful dial or reDialAsAVP from its video flag. It is consumed by the next
     * MSG_CALL_STATE for a known call whose id differs from mDialedWithVideoPrevCallId. That field
     * holds the first listed call's id at dial time, or -1 when no call was listed.
     */
    private boolean mDialedWithVideo=false;
    private int mDialedWithVideoPrevCallId=-1;

    /**
     * Tone parameters passed to the native startCallOnHoldTones. getTonesLength treats toneOn and
     * toneOff as milliseconds.
     */
    static int onHoldFreq1 = 850;
    static int onHoldFreq2 = 850;
    static int toneOn = 200;
    static int toneOff = 200;

    /**
     * onHoldInterval is also summed in milliseconds by getTonesLength. BaseInterval and
     * InitialDelay are seconds, because startCoHPlayerWithDelay multiplies its delay by 1000.
     * BaseInterval spaces repeated tone bursts, and InitialDelay is the wait after a call is put
     * on hold.
     */
    static int onHoldInterval = 1000;
    static int BaseInterval = 5;
    static int InitialDelay = 1;

    /**
     * Device under microphone test, or null when no test runs; the tx-level getters and the setter
     * act only for this device. currentLevel records the gain applied when the test started.
     */
    private ICallManager.AudioCaptureDevice currentDevice;
    private int currentLevel;
    /**
     * Gain per capture device, indexed by AudioCaptureDevice ordinal. The constructor fills it,
     * and setTxLevel updates one entry with a value from 1 to 10 after the engine accepts it.
     */
    private int[] txLevels = new int[ICallManager.AudioCaptureDevice.values().length];

    /**
     * Path last given to setRecordingFileName. It is null until the first update, so that first
     * update never stops and restarts the recorder.
     */
    private String prevCallRecordingFilePath;

    /**
     * Like the other static audio helpers below, this asks the SoundManager held by
     * SipStackManager; when there is none it logs and returns the default, 0 here.
     */
    public static int getAECMode() {
        int mode = 0;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            mode = soundMgr.getAECMode();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return mode;
    }

    public static int getAudioApiType() {
        int api = 0;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            api = soundMgr.getAudioApiType();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return api;
    }

    /**
     * Recording source also used by testAudioRecord's AudioRecord; when no SoundManager exists, 0
     * is logged and returned.
     */
    public static int getAudioSource() {
        Log.i(LOG_TAG,"getAudioSource");
        int source = 0;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            source = soundMgr.getAudioSource();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: "+source);
        }

        Log.d(LOG_TAG, "Audio source: "+source);
        Log.printlnSimplified(4, "Call", "Audio source: "+source);
        return source;
    }

    /**
     * Creates the instance on first use. The constructor registers it natively, reads gains and
     * copies assets, so the first call belongs after setController.
     */
    public static CallManager getInstance() {
        Log.i(LOG_TAG,"getInstance");
        if (mInstance == null) {
            mInstance = new CallManager();
        }
        return mInstance;
    }

    public static void initAudioForCall() {
        Log.i(LOG_TAG,"Setting up audio for call");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            soundMgr.initAudioForCall();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }

    public static boolean isAutoGainControlEnabled() {
        boolean enabled = false;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            enabled = soundMgr.isAutoGainControlEnabled();
            Log.d(LOG_TAG, "isAutoGainControlEnabled = " + enabled);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return enabled;
    }

    public static boolean isEchoCancelationEnabled() {
        boolean enabled = false;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            enabled = soundMgr.isEchoCancelationEnabled();
            Log.d(LOG_TAG, "isEchoCancelationEnabled = " + enabled);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return enabled;
    }

    public static boolean isNoiseReductionEnabled() {
        boolean enabled = false;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            enabled = soundMgr.isNoiseReductionEnabled();
            Log.d(LOG_TAG, "isNoiseReductionEnabled =" + enabled);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return enabled;
    }

    public static boolean isLowLatencyControlEnabled() {
        boolean enabled = false;

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            enabled = soundMgr.isLowLatencyControlEnabled();
            Log.d(LOG_TAG, "isLowLatencyControlEnabled = " + enabled);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return enabled;
    }

    /**
     * Requires a SoundManager instance to exist, but reads the rate through the static
     * SoundManager method; returns 0 when there is no instance.
     */
    public static int getLowLatencySampleRate() {
        int rate = 0;

        if ( SipStackManager.getInstance().getSoundMgr() != null )
        {
            rate = SoundManager.getLowLatencySampleRate();
            Log.d(LOG_TAG, "getLowLatencySampleRate = " + rate);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return rate;
    }

    public static int getLowLatencyBufferSize() {
        int size = 0;

        if ( SipStackManager.getInstance().getSoundMgr() != null )
        {
            size = SoundManager.getLowLatencyBufferSize();
            Log.d(LOG_TAG, "getLowLatencyBufferSize = " + size);
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
        return size;
    }

    public static int getPlaybackStream() {
        int stream = 0;

        Log.i(LOG_TAG,"getPlaybackStream");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            stream = soundMgr.getPlaybackStream();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null, using default value: "+stream);
        }

        Log.d(LOG_TAG, "Playback stream: "+stream);
        Log.printlnSimplified(4, "Call", "Playback stream: "+stream);
        return stream;
    }

    public static void restoreAudioForCall() {
        Log.i(LOG_TAG,"Restoring settings after call");

        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            soundMgr.restoreAudioForCall();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }

    /**
     * Unlike the other helpers here, nothing is logged when no SoundManager exists; the call is
     * simply skipped.
     */
    public static void setAudioSource(int audioSource) {
        Log.i(LOG_TAG,"setAudioSource");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            soundMgr.setAudioSource(audioSource);
            Log.d(LOG_TAG, "Audio source set to: "+audioSource);
            Log.printlnSimplified(4, "Call", "Audio source set to: "+audioSource);
        }
    }

    public static void setController(Controller controller) {
        CallManager.mController = controller;
    }

    /**
     * Probes the microphone by opening, starting, stopping and releasing an AudioRecord with the
     * source from getAudioSource. Returns 1 on success, and also returns 1 without probing when
     * Utils' device check is true. After any exception it releases the recorder, shows a short
     * centered toast and returns 0; the toast needs a thread with a Looper, as Toast.makeText
     * does.
     */
    public static int testAudioRecord(int sampleRateInHz, int channelConfig, int encoding) {
        int success = 1;

        if( !Utils.isSamsung() )
        {
            Log.i(LOG_TAG, "testAudioRecord before setting recording stream");
            AudioRecord recorder = null;
            try {
                int recBufSize = AudioRecord.getMinBufferSize(
                        sampleRateInHz,
                        channelConfig,
                        encoding);

                if (recBufSize == AudioRecord.ERROR_BAD_VALUE)
                {
                    Log.e(LOG_TAG,"getMinBufferSize failed");
                }

                recorder = new AudioRecord(getAudioSource(), sampleRateInHz,
                        channelConfig, encoding, recBufSize);
                recorder.startRecording();

                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                Log.e(LOG_TAG,"testAudioRecord failed", e);
                if (recorder != null) {
                    recorder.release();
                }

                String msg = "Audio Failure\n";
                msg += "Please ensure other voice recording apps are not running.";
                Toast toast = Toast.makeText(Utils.getContext(), msg,
                        Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                success = 0;
            }
        }

        return success;
    }

    public static void unsetAudioForCallWithBluetooth() {
        Log.i(LOG_TAG,"CM: unsetAudioForCallWithBluetooth");
        SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
        if( soundMgr != null )
        {
            soundMgr.unsetAudioForCallWithBluetooth();
        }
        else
        {
            Log.e(LOG_TAG, "SoundManager instance is null");
        }
    }

    /**
     * Drops only the singleton reference. The next getInstance builds a new instance, which
     * registers itself again with setGlobalReference and copies the hold assets again.
     */
    public static void destroy()
    {
        Log.i(LOG_TAG,"destroy");
        if(mInstance != null) {
            mInstance = null;
        }
    }


    /**
     * Two observer lists: call-state observers receive every fire* event except call-log changes,
     * which go only to the ILogObserver list.
     */
    private SyncObservableDelegate<ICallStateObserver> m_observableAdapter = new SyncObservableDelegate<ICallStateObserver>();
    private SyncObservableDelegate<ILogObserver> m_logObservableAdapter = new SyncObservableDelegate<ILogObserver>();

    /**
     * Each timer is non-null while its task is pending. The methods that create them skip creation
     * while one exists, so each timer carries at most one task at a time.
     */
    private Timer mCallFailedRingTimer = null;
    private Timer mCallOnHoldTonesTimer = null;
    private Timer mDelayedStartOfCallOnHoldTimer = null;

    /**
     * Counts tone bursts started by startCallOnHoldTones; stopCallOnHoldTones uses its value
     * modulo 9 to interleave the announcement. Nothing in this class resets it, so the count runs
     * on across hold periods.
     */
    private int _onHoldTonesCounter = 0;

    /**
     * Per-call copy of the native recorder's active and paused state, indexed by call id. The
     * entries are boxed, but the constructor sets each to false, so the getters never unbox null.
     */
    private Boolean[] callRecordingActive = new Boolean[MAX_CALLS];
    private Boolean[] callRecordingPaused = new Boolean[MAX_CALLS];

    /**
     * Returns null until setController has run. Most callers here dereference the result directly,
     * so the controller must be set before call events arrive.
     */
    public IPhoneCtrlEvents getPhoneController()
    {
        return mController != null ? mController.getPhoneCtrl().getEvents() : null;
    }

    private ISettingsCtrlActions getSettingsController()
    {
        return mController != null ? mController.getSettingsCtrl().getEvents() : null;
    }

    /**
     * The order of steps is fixed: the native side receives this reference first, then gains are
     * loaded, recording flags cleared and hold assets copied. Gains come from settings only if
     * setController ran earlier; otherwise every device starts at 1. A stored gain of 0 or less
     * becomes 1, so AudioGainMain 0 gives MIC level 1 while 7 gives 7.
     */
    private CallManager() {
        Log.i(LOG_TAG,"CallManager Constructor");

        Log.i(LOG_TAG,"CallManager calling setGlobalReference");
        SipMain_swig.CallManager_setGlobalReference(this);

        ISettingsCtrlActions settings = getSettingsController();

        for (int i = 0; i < ICallManager.AudioCaptureDevice.values().length; i++) {
            if (settings != null) {
                if (ICallManager.AudioCaptureDevice.MIC.ordinal() == i) {
                    txLevels[i] = (settings.getInt(ESetting.AudioGainMain) > 0) ? settings.getInt(ESetting.AudioGainMain) : 1;
                } else if (ICallManager.AudioCaptureDevice.HEADSET.ordinal() == i) {
                    txLevels[i] = (settings.getInt(ESetting.AudioGainHeadphone) > 0) ? settings.getInt(ESetting.AudioGainHeadphone) : 1;
                } else {
                    txLevels[i] = (settings.getInt(ESetting.AudioGainBluetooth) > 0) ? settings.getInt(ESetting.AudioGainBluetooth) : 1;
                }
            } else {
                txLevels[i] = 1;
            }
        }

        for (int i = 0; i < callRecordingActive.length; ++i)
        {
            callRecordingActive[i] = false;
            callRecordingPaused[i] = false;
        }

        prevCallRecordingFilePath = null;

        setMusicOnHoldResource();
    }


    /**
     * Entered as a callback (it has no caller in this class) with a call's media and video status.
     * It builds a fresh CallData carrying only the fields set below, adjusts the hold player, and
     * posts MSG_CALL_STATE. Status 4 stops the player and posts nothing. Statuses 2, 3 and 5 are
     * always posted, while an active status is posted only when the call id is in the phone
     * controller's list.
     */
    @SuppressWarnings("unused")
    private void OnCallMediaState(final int media_status, final int videoStatus,
                                     final int call_id,  final String nickname,
                                     String mediaCodec, final int srtpMode)
    {
        Log.d(LOG_TAG, "OnCallMediaState - call " + call_id + " nickname " + nickname +
                " media_status " + media_status + " mediaCodec " + mediaCodec + " srtp "+ srtpMode +
                " moh1 = " + mFirstMoHcallId + " moh2 = " + mSecondMoHcallId);
        CallData cdata = new CallData(call_id, "");
        cdata.setAccountNickname(nickname);
        boolean found = true;

        // media status: 2 local hold, 3 remote hold, 4 error, 5 double hold, other values active
        if (media_status == 4) {
            Log.e(LOG_TAG, "Call media problem " + media_status);
            Log.printlnSimplified(4, "Call", "Call media problem " + media_status);

            advisePlayerOnHoldStop(call_id);
        } else {
            // Double hold and local hold both report STATE_ON_HOLD, but only local hold starts the
            // hold player; double hold stops it. Remote hold alone keeps the state CONFIRMED and
            // just sets the remote-hold flag.
            if (media_status == 5) {
                Log.d(LOG_TAG, "Double Hold");
                Log.printlnSimplified(4, "Call", "Double Hold");
                cdata.setRemoteHold(true);
                cdata.setCallState(ECallStates.STATE_ON_HOLD);
                advisePlayerOnHoldStop(call_id);
            } else if (media_status == 2) {
                Log.d(LOG_TAG, "Local hold");
                Log.printlnSimplified(4, "Call", "Local hold");
                cdata.setCallState(ECallStates.STATE_ON_HOLD);
                advisePlayerOnHoldStart();
            } else if (media_status == 3) {
                Log.d(LOG_TAG, "Remote Hold");
                Log.printlnSimplified(4, "Call", "Remote Hold");
                cdata.setRemoteHold(true);
                cdata.setCallState(ECallStates.STATE_CONFIRMED);
            } else {
                // Active media: the existing call is looked up so an EARLY call stays EARLY
                // instead of becoming CONFIRMED. If the id is not listed, found becomes false and
                // the update is not posted.
                ArrayList<CallData> list = getPhoneController().getCallListCopy();

                Log.d(LOG_TAG, "Num: " + list.size() + " " + call_id);
                CallData call = null;
                found = false;
                for (CallData c : list) {
                    Log.d(LOG_TAG, "ID: " + c.getCallId());
                    if (c.getCallId() == call_id) {
                        Log.i(LOG_TAG, "Expected: found record");
                        call = c;
                        found = true;
                        break;
                    }
                }

                if (call != null && call.getCallState() == ECallStates.STATE_EARLY) {
                    cdata.setCallState(ECallStates.STATE_EARLY);
                } else {
                    cdata.setCallState(ECallStates.STATE_CONFIRMED);
                }
                SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();

                boolean newMuteState = isMicrophoneMuted();
                if(soundMgr!=null && newMuteState!= isMicrophoneMuted()) {
                    setMicrophoneMute(newMuteState);
                }

                // If this call still owns a hold-player slot, its media is active again, so its
                // player stops. With exactly two calls, the player is started again for the other
                // call when that call is held.
                if (isPlayerExistForCallId(call_id)) {
                    advisePlayerOnHoldStop(call_id);
                    if (getPhoneController().getCallCount() == 2) {
                        for (CallData c : list) {
                            if (c.getCallId() != call_id && c.getOnHold()) {
                                advisePlayerOnHoldStart();
                            }
                        }
                    }
                }
            }

            // video status 3 and 5 mean the video stream is held
            if (videoStatus == 3 || videoStatus == 5)
            {
                cdata.setVideoRemoteHold(true);
            }

            // Only the first matching name is replaced. For example "PCMU8000" becomes "G711u" and
            // "SILK16000" becomes "SILK-WB"; names not listed pass through unchanged.
            if (mediaCodec.contains("PCMU8000")) {
                mediaCodec = mediaCodec.replace("PCMU8000", "G711u");
            } else if (mediaCodec.contains("PCMA8000")) {
                mediaCodec = mediaCodec.replace("PCMA8000", "G711a");
            } else if (mediaCodec.contains("SILK8000")) {
                mediaCodec = mediaCodec.replace("SILK8000", "SILK-NB");
            } else if (mediaCodec.contains("SILK16000")) {
                mediaCodec = mediaCodec.replace("SILK16000", "SILK-WB");
            } else if (mediaCodec.contains("SILK24000")) {
                mediaCodec = mediaCodec.replace("SILK24000", "SILK-SWB");
            } else if (mediaCodec.contains("G72216000")) {
                mediaCodec = mediaCodec.replace("G72216000", "G722-WB");
            } else if (mediaCodec.contains("iLBC8000")) {
                mediaCodec = mediaCodec.replace("iLBC8000", "iLBC");
            } else if (mediaCodec.contains("G7298000")) {
                mediaCodec = mediaCodec.replace("G7298000", "G729");
            } else if (mediaCodec.contains("GSM8000")) {
                mediaCodec = mediaCodec.replace("GSM8000", "GSM");
            }
            cdata.setMediaCodec(mediaCodec);
            // Any nonzero SRTP mode counts as encrypted.
            if (srtpMode == 0) {
                cdata.setIsEncrypted(false);
            }
            else {
                cdata.setIsEncrypted(true);
            }

            Log.d(LOG_TAG, "OnCallMediaState - call " + call_id + " updated media_status " + media_status);
            Log.printlnSimplified(4, "Call", "call " + call_id + " updated media_status " + media_status);
            if (found) {
                Log.i(LOG_TAG, "found. Update");
                // arg2 is 1 here and 0 in OnCallState, but the handler's MSG_CALL_STATE case reads
                // only the CallData. Media and signalling updates therefore take the same path to
                // fireOnCallStateChange.
                mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, call_id, 1, cdata));
            }
        }
    }

    /**
     * Runs after the hold player reports back. When native interruption is enabled and the first
     * slot is in use, it stops that player and leaves scheduleHoldPlayerReplay to decide what
     * plays next.
     */
    @SuppressWarnings("unused")
    private void OnHoldPlayerCallback(final int status) {
        Log.i(LOG_TAG, "OnHoldPlayerCallback status: call id = " + mFirstMoHcallId);
        if ((mFirstMoHcallId != KMOHInvalidCallId) && CallManager.gFeatureNativeCallInterruption) {
            stopOnHoldPlayer(mFirstMoHcallId);
            scheduleHoldPlayerReplay();
        }
    }

    /**
     * Callback for a signalling state change. Status -1 means disconnected; it is dropped when the
     * call is unknown or its disconnect was already handled, so each disconnect is processed once.
     * Other values map through ECallStates.lookup. On the first disconnect it may redial, marks
     * the call processed and stops its hold player, then posts a fresh CallData to mCallHandler.
     */
    @SuppressWarnings("unused")
    private void OnCallState(final int status, final int call_id, final String nickname,
                             final String remote_user, int reason,
                             final String reason_text, final String sipCallID) {
        Log.i(LOG_TAG, "OnCallState - enter status: "+status+" callId "+call_id+" nickname "+nickname+
                        " remoteUri "+remote_user+" Reason "+reason+" "+reason_text+" callInfo "+sipCallID);
        ECallStates state = ECallStates.STATE_NULL;
        CallData call = getPhoneController().getCall(call_id);
        ECallStates newState;

        if (status == -1) {
            Log.i(LOG_TAG, "OnCallState: call disconnected");
            if(call == null) {
                return;
            }
            if(call.disconnectedProcessed()) {
                Log.i(LOG_TAG, "OnCallState: disconnected event already handled");
                return;
            }
            newState = ECallStates.STATE_DISCONNECTED;
        } else {
            newState = ECallStates.lookup(status);
        }
        if (call!=null && newState == ECallStates.STATE_DISCONNECTED) {
            // Reason 488 on a call offered in SAVP mode triggers one redial through makeCallAsAVP
            // (plain AVP profile), using the arguments of the latest dial; the redial's result is
            // only logged.
            if(reason == 488 && call.isSRTPInSAVPMode()) {
                int redialStatus = reDialAsAVP(mFallBackSipUri,mFallBackNickname, mFallBackEnableVideo);
                Log.d(LOG_TAG, " reDialAsAVP - status is " + redialStatus);
            }

            call.setDisconnectedProcessed(true);
            advisePlayerOnHoldStop(call_id);
        }

        CallData cdata = new CallData(call_id, remote_user);
        cdata.setCallState(newState);
        if (cdata.getCallState() == ECallStates.STATE_CALLING) {
            cdata.setDirection(0);
        }

        cdata.setStatusCode(reason);
        cdata.setAccountNickname(nickname);
        // Text from the first '(' onward is dropped unless '(' is the first character. For example
        // "Busy Here (486)" becomes "Busy Here " with its trailing space, while "(486)" stays
        // whole. reason_text must not be null.
        int paren = reason_text.indexOf('(');
        cdata.setStatusText(paren > 0 ? reason_text.substring(0, paren) : reason_text);
        cdata.setCallInfo(sipCallID);

        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_STATE, call_id, 0, cdata));
    }

    /**
     * Public, and unlike the other callbacks it fires observers on the calling thread instead of
     * posting to mCallHandler. The event is suppressed only when all four conditions hold: no
     * capture auto-start value, a last event of VideoStopped, a rejected video and no pending
     * video dial.
     */
    public void OnCallVideoState(final CallData cdata) {
        Log.d(LOG_TAG, "OnCallVideoState - call "+cdata.getCallId()+" state "+cdata.getVideoData().getState().name());
        Log.printlnSimplified(4, "Call", "call video state - call " + cdata.getCallId() + " state " +cdata.getVideoData().getState().name());

        if (      cdata.getVideoData().getCaptureAutoStart() != null
               || cdata.getVideoData().getLastEvent() != CallData.EVideoEvent.VideoStopped
               || !cdata.getVideoData().getRejected()
               || mDialedWithVideo )
        {
            fireOnCallVideoStateChange(cdata.getVideoData().getState(), cdata);
        }
    }

    /**
     * Callback for a new incoming call. The CallData carries the remote URI, nickname and
     * Call-Info, and the handler fires STATE_INCOMING with it; acc_id is only logged.
     */
    @SuppressWarnings("unused")
    private void OnIncoming(final int call_id, final String remote_user, final int acc_id,
                               final String nickname, final String sipCallID)
    {
        Log.i(LOG_TAG, "OnIncoming() remoteUri: " + remote_user + " callId: " + call_id);
        Log.i(LOG_TAG, "Account: "+nickname+" "+acc_id);
        Log.i(LOG_TAG,"Account: callInfo " + sipCallID);
        Log.printlnSimplified(4, "Call", "incoming call - remoteUri: " + remote_user + " callId: " + call_id
                                                + ", Account: " + nickname + " " + acc_id+", Account: Call-Info " + sipCallID);

        CallData cdata = new CallData(call_id, remote_user);
        cdata.setAccountNickname(nickname);
        cdata.setCallInfo(sipCallID);

        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_INCOMING_CALL, call_id, 0, cdata));
    }

    /**
     * Posts MSG_CALL_LOG with the call direction in arg2; it ends at the log observers, not the
     * call-state observers.
     */
    @SuppressWarnings("unused")
    private void OnSupressCallLog(final int call_id, final int call_dir){
        Log.d(LOG_TAG, "OnSupressCallLog - call " + call_id );
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_CALL_LOG, call_id, call_dir, null));
    }

    /**
     * The DTMF value travels as an int in arg2 and reaches each observer's OnIncomingDtmf
     * unchanged.
     */
    @SuppressWarnings("unused")
    private void OnIncomingDtmf(final int call_id, int dtmf)
    {
        Log.i(LOG_TAG, "OnIncomingDtmf() dtmf: " + dtmf + " callId: " + call_id);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_INCOMING_DTMF, call_id, dtmf, null));
    }

    /**
     * A status of 400 or above also queues a display message on mUiHandler; 486, for example,
     * yields the two resource strings followed by " 486". Every status, failing or not, is then
     * fired to observers directly on the calling thread.
     */
    @SuppressWarnings("unused")
    private void OnTransferStatus(final int call_id, final int status)
    {
        Log.i(LOG_TAG, "OnTransferStatus statusCode: " + status + " callId: " + call_id);
        if (status >= 400) {
            String msg = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
            msg += Utils.getResourceString("tPhoneTabCallFailed");
            msg += " " + status;

            Bundle data = new Bundle();
            data.putString("message", msg);
            Message m = mUiHandler.obtainMessage(MSG_DISPLAY_MESSAGE, 0, 0);
            m.setData(data);
            mUiHandler.sendMessage(m);
        }

        fireOnTransferStatus(call_id, status);
    }

    @SuppressWarnings("unused")
    private void OnRedirected(final int call_id, final String remote_user)
    {
        Log.i(LOG_TAG, "OnRedirected remoteUser: " + remote_user + " callId: " + call_id);
    }

    /**
     * Flags the matching call in the controller's list copy as being replaced. Nothing is posted
     * or fired, and an unknown id changes nothing.
     */
    @SuppressWarnings("unused")
    private void OnTransferRequest(final int call_id, final String transferTo)
    {
        Log.i(LOG_TAG, "OnTransferRequest remoteUri: " + transferTo + " callId: " + call_id);
        ArrayList<CallData> list = getPhoneController().getCallListCopy();
        for (CallData call : list) {
            if (call.getCallId() == call_id)
            {
                Log.i(LOG_TAG, "Call " + call_id + " is being replaced");
                call.setCallBeingReplaced(true);
                break;
            }
        }
    }


    /**
     * Only logs the count; no state changes.
     */
    @SuppressWarnings("unused")
    private void onCallStatReceived(int len)
    {
        Log.i(LOG_TAG, "Number of packages in this call is: " + len);
        Log.printlnSimplified(4, "Call", "Number of packages in this call is: " + len);
    }

    @SuppressWarnings("unused")
    private void OnDisconnected(int sessions, String accountName)
    {
        Log.i(LOG_TAG, "Number of sessions is " + sessions);
        Log.printlnSimplified(4, "Call", "Number of sessions is " + sessions);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created this instance. The callbacks post here so that observers receive call events on that
     * thread.
     */
    private Handler mCallHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                // Sent by makeOutboundCall with arg1 -1. The reported CallData therefore has id -1
                // and the destination string, and observers see STATE_ATTEMPT_OUTCALL.
                case MSG_OUTGOING_CALL: {
                    Log.d(LOG_TAG, "MSG_OUTGOING_CALL");
                    int call_id = message.arg1;
                    String remoteURI = (String) message.obj;
                    
                    CallData call = new CallData(call_id, remoteURI);
                    Log.printlnSimplified(4, "Call", "outgoing call - callID: " + call_id + ", remoteURI: " + remoteURI);
                    CallManager.this.fireOnOutgoingCall(call_id, call);
                    break;
                }
                case MSG_INCOMING_CALL: {
                    Log.i(LOG_TAG, "MSG_INCOMING_CALL");
                    int call_id = message.arg1;
                    CallData call = (CallData)message.obj;
                    Log.printlnSimplified(4, "Call", "incoming call - callID: " + call_id + ", remoteURI: " + call.getRemoteUri());
                    CallManager.this.fireOnCallStateChange(ECallStates.STATE_INCOMING, call);
                    break;
                }
                case MSG_CALL_STATE: {
                    CallData cd = (CallData)message.obj;
                    CallData currentCall = CallManager.this.getPhoneController().getCall(cd.getCallId());
                   // Hold and disconnect updates for a call the controller no longer lists are
                   // dropped. Any other state passes even when the call is unknown.
                   if( (currentCall == null && (cd.getCallState() == ECallStates.STATE_ON_HOLD
                                                || cd.getCallState() == ECallStates.STATE_DISCONNECTED)))
                   {
                        Log.w(LOG_TAG, "No call found that this state can be applied to!");
                        break;
                    }
                    else if (mDialedWithVideo && (currentCall!=null && currentCall.getCallId() != mDialedWithVideoPrevCallId)) {
                        Log.e(LOG_TAG,"Dialed with video!");
                        Log.printlnSimplified(4, "Call", "Dialed vith video");
                        currentCall.getVideoData().setCaptureAutoStart(true);
                        mDialedWithVideo = false;
                        mDialedWithVideoPrevCallId = -1;
                    }

                    ECallStates cs = cd.getCallState();
                    if (cs == ECallStates.STATE_EARLY) {
                        Log.i(LOG_TAG, "MSG_CALL_STATE - early");
                    } else if (cs == ECallStates.STATE_DISCONNECTED) {
                        Log.i(LOG_TAG, "MSG_CALL_STATE - disconnected");
                    }

                    CallManager.this.fireOnCallStateChange(cd.getCallState(), cd);
                    break;
                }

                case MSG_CALL_LOG: {
                    int call_id = message.arg1;
                    int call_dir = message.arg2;

                    CallManager.this.fireOnCallLogChange(call_id, call_dir);
                    break;
                }

                // Handles a posted video update the same way OnCallVideoState fires one directly;
                // the CallData already carries the call id.
                case MSG_CALL_VIDEO_STATE: {
                    int call_id = message.arg1;
                    CallData cd = (CallData)message.obj;
                    CallManager.this.fireOnCallVideoStateChange(cd.getVideoData().getState(), cd);
                    break;
                }
                case MSG_INCOMING_DTMF: {
                    Log.i(LOG_TAG, "MSG_INCOMING_DTMF");
                    int call_id = message.arg1;
                    int dtmf = message.arg2;
                    CallManager.this.fireOnIncomingDtmf(call_id, dtmf);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Also bound to the creating thread's Looper. It takes the "message" string from the Bundle,
     * or null when the Bundle is absent, and fires it to observers.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CallManager.MSG_DISPLAY_MESSAGE: {
                    Bundle data = message.getData();
                    String msg = null;
                    if( data != null ) {
                        msg = data.getString("message");
                    }
                    Log.i(LOG_TAG, "handleMessage MSG_DISPLAY_MESSAGE - " + msg);
                    CallManager.this.fireDisplayMessage(msg);
                    break;
                }
                default:
                    Log.e(LOG_TAG, "Unknown message type");
            }
        }
    };


    /**
     * Queues r on mCallHandler's thread, after any messages already queued there.
     */
    public void Post(Runnable r)
    {
        mCallHandler.post(r);
    }


    @Override
    public void detachObserver(ICallStateObserver observer) {
        Log.d(LOG_TAG, "detachObserver CallState");
        m_observableAdapter.detachObserver(observer);
    }

    @Override
    public void attachObserver(ICallStateObserver observer) {
        Log.d(LOG_TAG, "attachObserver CallState");
        m_observableAdapter.attachObserver(observer);
    }

    public void  attachLogObserver(ILogObserver observer)
    {
        Log.d(LOG_TAG,"attachObserver CallState");
        m_logObservableAdapter.attachObserver(observer);
    }
    public void  detachLogObserver(ILogObserver observer)
    {
        Log.d(LOG_TAG,"detachObserver CallState");
        m_logObservableAdapter.detachObserver(observer);
    }


    /**
     * Every call-state fire* method below goes through here, each wrapping one observer method in
     * an INotificationAction for the delegate to apply.
     */
    public void notifyObserver(INotificationAction<ICallStateObserver> action) {
        m_observableAdapter.notifyObserver(action);
    }

    public void notifyLogObserver(INotificationAction<ILogObserver> action)
    {
        m_logObservableAdapter.notifyObserver(action);
    }

    void fireOnCallStateChange(final ECallStates newState, final CallData callData)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {

            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(newState, callData);
            }
        });
    }

    void fireOnCallVideoStateChange(final EVideoState newState, final CallData callData)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {

            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallVideoStateChange(newState, callData);
            }
        });
    }

    /**
     * callId is not passed on; observers receive the CallData together with STATE_ATTEMPT_OUTCALL.
     */
    void fireOnOutgoingCall(int callId, final CallData callData)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {

            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(ECallStates.STATE_ATTEMPT_OUTCALL, callData);
            }
        });

    }

    /**
     * Goes to the log observer list, not the call-state list.
     */
    void fireOnCallLogChange(int call_id, int call_dir)
    {
        notifyLogObserver(new INotificationAction<ILogObserver>() {

            @Override
            public void execute(ILogObserver observer) {
                observer.OnLogChange(call_id, call_dir);
            }
        });

    }

    void fireOnIncomingDtmf(int call_id, int dtmf)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnIncomingDtmf(call_id, dtmf);
            }
        });
    }

    void fireDisplayMessage(final String message)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {

            @Override
            public void execute(ICallStateObserver observer) {
                observer.displayMessage(message);
            }
        });

    }

    void fireOnTransferStatus(final int callId, final int status)
    {
        notifyObserver(new INotificationAction<ICallStateObserver>() {

            @Override
            public void execute(ICallStateObserver observer) {
                observer.OnTransferStatus(callId, status);
            }
        });

    }



    /**
     * Returns true whatever disconnectFromConference does.
     */
    public boolean splitConference(int callId1, int callId2) {
        boolean success = true;
        Log.d(LOG_TAG, "splitConference: " + callId1 + " " + callId2);
        Log.printlnSimplified(4, "Call", "splitConference: " + callId1 + " " + callId2);
        CallManager_swig.disconnectFromConference(callId1, callId2);

        return success;
    }

    /**
     * Returns 1 when the engine accepted the call. Returns 0 when the mobile-data policy blocks it
     * or makeCall returned -1. Any engine code below -1 is returned as is, so -3 comes back as -3.
     * The arguments are saved for a later AVP redial before any check, so even a blocked dial
     * replaces them.
     */
    public int dial(String sipUri,String nick,boolean video) {
        int result = 0;

        Log.i(LOG_TAG, "dial: " + sipUri + " using "+ nick + (video ? " video call":" audio call"));
        Log.printlnSimplified(4, "Call", "dial: " + sipUri + " using "+ nick + (video ? " video call":" audio call"));

        mFallBackSipUri = sipUri;
        mFallBackNickname = nick;
        mFallBackEnableVideo = video;

        ISettingsCtrlActions settings = getSettingsController();
        // The mobile-data policy applies only when that settings flag is on, Wi-Fi is off and
        // mobile data is on; is3GVoIPAllowed then needs both the global and the primary-account
        // permissions.
        if ( settings != null && settings.genbandEnabled() &&
                !Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled() ) {
            if (!is3GVoIPAllowed(false)) {
                Log.w(LOG_TAG, "3G calls are not allowed!");


                return 0;
            }
        }

        IPhoneCtrlEvents ctrl = getPhoneController();
        boolean ringing = false;
        boolean inProgress = false;

        if (ctrl != null) {
            ringing = ctrl.isNativeCallRinging();
            inProgress = ctrl.isNativeCallInProgress();
        }

        boolean allowHldOnlyWhenInCall = false;
        if (settings != null) {
            allowHldOnlyWhenInCall = !settings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
        }

        // The null device is chosen when a native call is in progress, or when one is ringing and
        // FeatureHldCallOnlyWhenNativeCncted is off; otherwise setDevice is used. With the setting
        // on, only an in-progress native call selects the null device.
        if ((allowHldOnlyWhenInCall && ringing) || inProgress) {
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            soundMgr.setNullDevice();
        }
        else {
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            soundMgr.setDevice();
        }

        int call_id = CallManager_swig.makeCall(sipUri, nick, video);
        // On failure, the sound device is released only when no call remains, so a failed second
        // dial leaves the existing calls' device alone.
        if (call_id < 0) {
            if (getPhoneController().getCallListCopy().size() <1 ) {
                SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
                soundMgr.setNoDevice();
            }

            if (call_id < -1) {
                result = call_id;
            }
        }
        else {
            // The first listed call is remembered so MSG_CALL_STATE can tell the new call apart
            // and apply video auto-start only to it.
            mDialedWithVideo = video;
            mDialedWithVideoPrevCallId = -1;
            if (getPhoneController().getCallCount()>0) {
                mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
            }
            result = 1;
        }
        return result;
    }

    /**
     * Mirrors dial step by step, but places the call through makeCallAsAVP and leaves the stored
     * fallback arguments untouched.
     */
    public int reDialAsAVP(String sipUri,String nick,boolean video) {
        int result = 0;

        Log.i(LOG_TAG, "redial: " + sipUri + " using "+ nick + (video ? " video call":" audio call"));
        Log.printlnSimplified(4, "Call", "dial: " + sipUri + " using "+ nick + (video ? " video call":" audio call"));

        ISettingsCtrlActions settings = getSettingsController();
        if ( settings != null && settings.genbandEnabled() &&
                !Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled() ) {
            if (!is3GVoIPAllowed(false)) {
                Log.w(LOG_TAG, "3G calls are not allowed!");
                return 0;
            }
        }

        IPhoneCtrlEvents ctrl = getPhoneController();
        boolean ringing = false;
        boolean inProgress = false;

        if (ctrl != null) {
            ringing = ctrl.isNativeCallRinging();
            inProgress = ctrl.isNativeCallInProgress();
        }

        boolean allowHldOnlyWhenInCall = false;
        if (settings != null) {
            allowHldOnlyWhenInCall = !settings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
        }

        if ((allowHldOnlyWhenInCall && ringing) || inProgress) {
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            soundMgr.setNullDevice();
        }
        else {
            SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
            soundMgr.setDevice();
        }

        int call_id = CallManager_swig.makeCallAsAVP(sipUri, nick, video);
        if (call_id < 0) {
            if (getPhoneController().getCallListCopy().size() <1 ) {
                SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
                soundMgr.setNoDevice();
            }

            if (call_id < -1) {
                result = call_id;
            }
        }
        else {
            mDialedWithVideo = video;
            mDialedWithVideoPrevCallId = -1;
            if (getPhoneController().getCallCount()>0) {
                mDialedWithVideoPrevCallId = getPhoneController().getCallListCopy().get(0).getCallId();
            }
            result = 1;
        }
        return result;
    }

    public boolean holdCall(final int callId) {
        return holdCall(callId, false);
    }

    /**
     * remoteOnly is sent as 1 or 0, and a false result is logged as a hold already in progress.
     */
    public boolean holdCall(final int callId, final boolean remoteOnly)
    {
        Log.d(LOG_TAG, "Holding call!");
        Log.printlnSimplified(4, "Call", "Holding call");
        boolean success = CallManager_swig.hold(callId, remoteOnly ? 1 : 0);
        if (!success) {
            Log.d(LOG_TAG, "Call hold in progress!");
            Log.printlnSimplified(4, "Call", "Call hold in progress");
        }
        return success;
    }

    public void changeOutputVolume(float volume) {
        CallManager_swig.changeVolume(volume);
    }

    public boolean answerCall(int callId, boolean video,boolean audio)
    {
        return CallManager_swig.answer(callId,video,audio);
    }

    public boolean rejectCall(final int callId, final int statusCode, final String statusText)
    {
        return CallManager_swig.rejectCall(callId, statusCode, statusText);
    }

    /**
     * Fires STATE_RESET at once with a placeholder call id of -1 and an empty URI, without going
     * through mCallHandler.
     */
    public void resetCalls() {
        CallData cdata = new CallData(-1, "");
        fireOnCallStateChange(ECallStates.STATE_RESET, cdata);
    }

    public int hangupCall(final int callId)
    {
        return CallManager_swig.CallManager_hangup(callId);
    }

    @Override
    public boolean hangupAllCalls()
    {
        return CallManager_swig.hangupAll();
    }

    public boolean hangupCallBusy(final int call_id)
    {
        return CallManager_swig.hangupBusy(call_id);
    }

    public void toggleMicrophoneMute() {
        CallManager_swig.toggleMicMute();
    }

    public void setMicrophoneMute(boolean mute){
        CallManager_swig.setMicMute(mute);
    }

    public boolean isMicrophoneMuted(){
        return CallManager_swig.isMicMute();
    }

    public boolean callDisposition (int callId, int disposition, String payload)
    {
        return CallManager_swig.callDisposition(callId, disposition, payload);
    }

    /**
     * Any negative result from connectConference is logged and counts as failure; zero and
     * positive results count as success.
     */
    public boolean connectCallMedia(final int callId, final int newCallId)
    {
        boolean success = true;

        final int res = CallManager_swig.connectConference(callId, newCallId);

        if (res < 0)
        {
            success = false;
            Log.d(LOG_TAG, "connectConference failed " + res);
        }

        return success;
    }

    public boolean startRingback(int callId)
    {
        return CallManager_swig.sendRinging(callId);
    }

    public boolean resumeCall(final int callId)
    {
        Log.d(LOG_TAG, "Resuming call!");
        return CallManager_swig.resume(callId);
    }

    /**
     * RFC uses the RFC 2833 method and INBAND the in-band method. Every other type, null included,
     * falls through to sendDtmfInfo.
     */
    public boolean sendDtmf(final int callId, final String digit, final EDtmfType type)
    {
        boolean success = false;
        if (type==EDtmfType.RFC)
        {
            success = CallManager_swig.sendDtmf2833(callId, digit);
        }
        else if (type==EDtmfType.INBAND){
            success = CallManager_swig.send_DtmfInband(callId, digit);
        }
        else {
            success = CallManager_swig.sendDtmfInfo(callId, digit);
        }
        return success;
    }

    /**
     * mode must be decimal text, or Integer.parseInt throws NumberFormatException. Modes 0 to 8
     * reach the engine, so "3" is applied while "9" or "-1" is only logged as invalid.
     */
    public void setCodecModeTest(int callId, String mode) {
        int codecMode = Integer.parseInt(mode);
        if (codecMode < 9 && codecMode >= 0) {
            if (CallManager_swig.setCodecMode(callId, codecMode)) {
                Log.i(LOG_TAG, "Codec mode changed to " + mode);
                Log.printlnSimplified(4, "Call", "Codec mode changed to " + mode);
            } else {
                Log.e(LOG_TAG, "Unable to change codec mode " + mode);
                Log.printlnSimplified(6, "Call", "Unable to change codec mode " + mode);
            }
        } else {
            Log.w(LOG_TAG, "Invalid mode " + mode);
            Log.printlnSimplified(4, "Call", "Invalid codec mode " + mode);
        }
    }

    /**
     * The payload is forwarded only for the pushCell disposition, compared by ordinal; any other
     * disposition sends null. callDisposition, by contrast, forwards the payload unchanged.
     */
    public boolean incomingCallDisposition (int callId, int disposition, String payload)
    {
        return CallManager_swig.callDisposition(callId, disposition, disposition != ECallDispositionMode.pushCell.ordinal() ? null : payload);
    }

    /**
     * Initialises video or audio statistics for the call, then appends eight values with
     * List.add(index, value). On an empty list this fills exactly the TX_ and RX_ positions: res
     * {10,1,0,5,12,2,0,4} gives stat.get(RX_LOSS) == 2. Items already in the list are shifted by
     * the inserts. Returns false when initialisation fails or stat is null.
     */
    public boolean getCallStatistic(int callId, List<Integer> stat, boolean isVideo) {
        boolean success = isVideo?CallManager_swig.initVideoStat(callId):CallManager_swig.initCallStat(callId);

        if (success && stat != null)
        {
            int[] res = CallManager_swig.getCallStatParams(isVideo);
            stat.add(TX_PKG, res[0]);
            stat.add(TX_LOSS, res[1]);
            stat.add(TX_REORDER, res[2]);
            stat.add(TX_JITTER, res[3]);
            stat.add(RX_PKG, res[4]);
            stat.add(RX_LOSS, res[5]);
            stat.add(RX_REORDER, res[6]);
            stat.add(RX_JITTER, res[7]);
        }

        return success && stat != null;
    }

    public String getPublicIpAddress(int callId) {
        return SipMain_swig.getPublicIPAddress(callId);
    }

    public void onVQmonAlert(int callId, String errorMessage) {
    }

    /**
     * Hands the alert to the phone controller's events. mController must be set, because it is
     * read here without the null check that getPhoneController has.
     */
    public void onVQmonAlert(int callId, int alertLevel, int alertType, String payload) {
        IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
        phoneCtrlEvents.handleVQmonAlert(callId, alertLevel,  alertType, payload);
    }

    public String getVQmonFinalReport(int callId) {
        return CallManager_swig.getVqmonFinalReprot(callId);
    }

    public void initVQmon(int period, int holdTimer, int thresholdRating, int thresholdHighCount) {
        SipMain_swig.setVqMonOptions(period, holdTimer, thresholdRating, thresholdHighCount);
    }

    public boolean getRxProcessed() {

        return CallManager_swig.getRxProcessed();
    }

    public boolean getVideoRxProcessed() {
        return CallManager_swig.getVideoRxProcessed();
    }



    public String getCallStatistics(int callId) {
        return CallManager_swig.getCallStats(callId);
    }

    public boolean transferCall(int callId, String target_uri)
    {
        return CallManager_swig.transfer(callId, target_uri);
    }

    public boolean transferWithReplaces(int transferToId, int transferCallId)
    {
        return CallManager_swig.transferReplaces(transferToId,transferCallId);
    }

    /**
     * Places no call itself: it only posts MSG_OUTGOING_CALL with call id -1, so observers learn
     * that an outgoing attempt is starting.
     */
    public void makeOutboundCall(String destination,String nickname) {
        Log.i(LOG_TAG, "makeOutboundCall: "+ destination);
        Log.printlnSimplified(4, "Call", "makeOutboundCall: "+ destination);
        mCallHandler.sendMessage(mCallHandler.obtainMessage(MSG_OUTGOING_CALL, -1,0, destination));
    }

    /**
     * Returns true only when external storage is available and the recording folder could be
     * created.
     */
    public boolean initializeCallRecordingStorage() {
        boolean success = false;

        if (RecordingUtils.isStorageAvailable())
        {
            success = RecordingUtils.createRecordingFolder();
        } else {
            Log.e(LOG_TAG, "External storage is not available, call recording is disabled");
        }
        return success;
    }

    /**
     * One native recorder serves every call. Starting for a call first points it at that call's
     * file and starts it only if it is not already running. Both flags for the call are then read
     * back from the engine, so they stay false if the start failed.
     */
    public void startCallRecording(int callId) {
        if (callId >= 0 && callId < callRecordingActive.length) {
            Log.d(LOG_TAG, "startCallRecording() callID: " + callId);
            if (!isCallRecordingActive(callId)) {
                if (initializeCallRecordingStorage()) {
                    updateCallRecordingFileName(callId);
                    if (!CallManager_swig.isRecordingActive()) {
                        CallManager_swig.startRecording();
                    }
                    callRecordingActive[callId] = CallManager_swig.isRecordingActive();
                    callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
                }
            } else {
                Log.w(LOG_TAG, "startCallRecording() recording already started");
            }
        } else {
            Log.e(LOG_TAG, "startCallRecording() invalid callID: " + callId);
        }
    }
    /**
     * Stops the shared native recorder, then reads the engine's flags back into this call's slot
     * only.
     */
    public void stopCallRecording(int callId) {
        if (callId >= 0 && callId < callRecordingActive.length) {
            Log.d(LOG_TAG, "stopCallRecording() callID: " + callId);
            if (isCallRecordingActive(callId)) {
                CallManager_swig.stopRecording();
                callRecordingActive[callId] = CallManager_swig.isRecordingActive();
                callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
            } else {
                Log.w(LOG_TAG, "stopCallRecording() recording not active");
            }
        } else {
            Log.e(LOG_TAG, "stopCallRecording() invalid callID: " + callId);
        }
    }
    /**
     * Visits every slot whose flag is set and stops it through stopCallRecording, so each of those
     * slots is refreshed from the engine.
     */
    public void stopCallRecordingAll() {
        for (int i = 0; i < callRecordingActive.length; ++i) {
            if (callRecordingActive[i]) {
                stopCallRecording(i);
            }
        }
    }
    public boolean isCallRecordingActive(int callId) {
        if (callId >= 0 && callId < callRecordingActive.length) {
            return callRecordingActive[callId].booleanValue();
        } else {
            Log.e(LOG_TAG, "isCallRecordingActive() invalid callID: " + callId);
        }
        return false;
    }

    /**
     * Points the recorder at the call's temp file. If recording is running and the path differs
     * from the previous one, recording stops, the name changes and recording restarts in the new
     * file. Moving from call 0's file to call 1's therefore restarts it, while the same path or a
     * first-ever name just sets the name.
     */
    public void updateCallRecordingFileName(int callId) {
        if (callId >= 0 && callId < callRecordingActive.length) {
            Log.d(LOG_TAG, "updateCallRecordingFileName() callID: " + callId);
            String path = RecordingUtils.getTempFileAbsolutePath(callId);
            boolean activeRec = false;

            if (CallManager_swig.isRecordingActive() && prevCallRecordingFilePath != null && !path.equals(prevCallRecordingFilePath)) {
                CallManager_swig.stopRecording();
                activeRec = true;
            }
            CallManager_swig.setRecordingFileName(path);
            prevCallRecordingFilePath = path;
            if (activeRec) {
                CallManager_swig.startRecording();
            }
        } else {
            Log.e(LOG_TAG, "updateCallRecordingFileName() invalid callID: " + callId);
        }
    }
    /**
     * Engine-wide state, unlike the per-call overload, which reads the mirrored flag.
     */
    public boolean isCallRecordingActive() {
        return CallManager_swig.isRecordingActive();
    }
    /**
     * Pauses the shared recorder and refreshes only the paused flag; the active flag keeps its
     * value.
     */
    public void pauseCallRecording(int callId) {
         if (callId >= 0 && callId < callRecordingPaused.length) {
            Log.d(LOG_TAG, "pauseCallRecording() callID: " + callId);
            if (isCallRecordingActive(callId)) {
                CallManager_swig.pauseRecording();
                callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
            } else {
                Log.w(LOG_TAG, "pauseCallRecording() recording not active");
            }
        } else {
            Log.e(LOG_TAG, "pauseCallRecording() invalid callID: " + callId);
        }
    }
    /**
     * Requires the call's active flag. The file name is refreshed first, which may restart the
     * recorder on another path. A running recorder is then resumed and a stopped one started, and
     * both flags are read back.
     */
    public void resumeCallRecording(int callId) {
         if (callId >= 0 && callId < callRecordingPaused.length) {
            Log.d(LOG_TAG, "resumeCallRecording() callID: " + callId);
            if (isCallRecordingActive(callId)) {
                updateCallRecordingFileName(callId);
                if (CallManager_swig.isRecordingActive()) {
                    CallManager_swig.resumeRecording();
                } else {
                    CallManager_swig.startRecording();
                }
                callRecordingActive[callId] = CallManager_swig.isRecordingActive();
                callRecordingPaused[callId] = CallManager_swig.isRecordingPaused();
            } else {
                Log.w(LOG_TAG, "resumeCallRecording() recording not active");
            }
        } else {
            Log.e(LOG_TAG, "resumeCallRecording() invalid callID: " + callId);
        }
    }
    public boolean isCallRecordingPaused(int callId) {
        if (callId >= 0 && callId < callRecordingPaused.length) {
            return callRecordingPaused[callId].booleanValue();
        } else {
            Log.e(LOG_TAG, "isCallRecordingPaused() invalid callID: " + callId);
        }
        return false;
    }
    public boolean isCallRecordingPaused() {
        return CallManager_swig.isRecordingPaused();
    }

    public IGenericContext  getGenericContext() {
        return this;
    }

    /**
     * Returns the first call in the controller's list that is CONFIRMED, or null; a held call is
     * never returned, even when it is the only call.
     */
    public CallData getActiveCall() {    	
    	ArrayList<CallData> list = getPhoneController().getCallListCopy();
    	
        for (int i=0; i < list.size(); i++) {
        	CallData call = list.get(i);

        	if (call.getCallState() == ECallStates.STATE_CONFIRMED) {
        		return call;
        	}
        }
        return null;
	}
    
    /**
     * Returns the first ON_HOLD call in the list, or null. The tones timer task relies on this and
     * cancels the tones when nothing is held.
     */
    public CallData getCallOnHold() {
    	ArrayList<CallData> list = getPhoneController().getCallListCopy();  
    	
        for (int i=0; i < list.size(); i++) {
        	CallData call = list.get(i);

        	if (call.getCallState() == ECallStates.STATE_ON_HOLD) {
        		return call;
        	}
        }
        return null;
	}

    /**
     * Connects AUDIO_TEST_SLOT to 0 with confConnect, then applies the device's stored gain.
     * currentDevice is set first because getTxLevel returns the stored level only for the device
     * under test.
     */
    public void startAudioTest(AudioCaptureDevice device) {
        currentDevice = device;
        CallManager_swig.confConnect(AUDIO_TEST_SLOT, 0);
        currentLevel = getTxLevel(currentDevice);
        Log.i(LOG_TAG,"current level = " + currentLevel);

        CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, currentLevel);
    }

    /**
     * Clears currentDevice. From then on getCurrentTxLevel returns -1, getTxLevel returns 1 and
     * setTxLevel returns false for any device passed.
     */
    public void stopAudioTest(AudioCaptureDevice device) {
        currentDevice = null;
        CallManager_swig.confDisconnect(AUDIO_TEST_SLOT, 0);
    }

    /**
     * Reads the live level from the engine only for the device under test; any other device gets
     * -1.
     */
    public int getCurrentTxLevel(AudioCaptureDevice device) {
        int result = -1;
        if (currentDevice != null && device.ordinal() == currentDevice.ordinal()) {
            result = CallManager_swig.getCurrentTxLevel(AUDIO_TEST_SLOT);
        }
        return result;
    }

    /**
     * Accepts 1 to 10, and only for the device under test. The stored level changes only when the
     * engine accepts it, so tx 11 or a failed native set leaves txLevels as it was and returns
     * false. The value is kept in memory only; nothing is written to settings here.
     */
    public boolean setTxLevel(AudioCaptureDevice device, int tx) {
        if (currentDevice != null && device.ordinal() == currentDevice.ordinal()) {
        	if (tx <= 10 && tx >= 1)
        	{
            	boolean result = CallManager_swig.setTxLevel(AUDIO_TEST_SLOT, tx);
            	if (result)
            	{
                    txLevels[currentDevice.ordinal()] = tx;
                    return true;
            	}
        	}
        }
        return false;
    }

    /**
     * Returns the stored gain of the device under test; any other device, or no test at all, gets
     * 1.
     */
    public int getTxLevel(AudioCaptureDevice device) {
        if (currentDevice != null && device.ordinal() == currentDevice.ordinal()) {
            return txLevels[currentDevice.ordinal()];
        }
        return 1;
    }

    /**
     * Copies hold.wav, then the announcement for the device language into interrupt.wav, falling
     * back to interrupt_en.wav when that asset cannot be copied. A German locale, for example,
     * tries interrupt_de.wav first. Nothing is copied when gFeatureMusicOnHold is false.
     */
    private void setMusicOnHoldResource() {
        final String CopyFileNameTo  = "hold.wav";

        if( !gFeatureMusicOnHold ) {
            Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
        }
        else {
            final String CopyMoHfileNameFrom = "hold.wav";
            CopyMoHFile(CopyMoHfileNameFrom, CopyFileNameTo);
            final String language = Locale.getDefault().getLanguage();
            final String CopyFileNameFrom = "interrupt_" + language + ".wav";
            final String CopyFileNameTo1 = "interrupt.wav";

            if (!CopyMoHFile(CopyFileNameFrom, CopyFileNameTo1)) {
                if (CopyMoHFile("interrupt_en.wav", CopyFileNameTo1))
                    Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + language + "will be used default");
            }
        }
    }

    /**
     * Streams an asset into the app's files directory through the file utilities from
     * MdmUtils.getAppropriateFileUtils. Returns true only when opening, copying, flushing and
     * closing all finish without IOException; a missing asset, as in the language fallback,
     * returns false.
     */
    boolean CopyMoHFile(String CopyFileNameFrom, String CopyFileNameTo) {
        Log.i(LOG_TAG, "setMusicOnHoldResource " + CopyFileNameFrom);
        AssetManager assetManager = Utils.getResources().getAssets();
        OutputStream out = null;
        InputStream in = null;
        boolean result = false;
        try {
            in = assetManager.open(CopyFileNameFrom);
            String dstPathName = Utils.getContext().getFilesDir().getAbsolutePath();
            MdmFileUtils fu = MdmUtils.getAppropriateFileUtils();
            out = fu.getFileOutputStream(fu.newFile(dstPathName + File.separator + CopyFileNameTo));
            copyFile(in,out);
            in.close();
            out.flush();
            out.close();
            result = true;
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + e);
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read.
     * Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Cancels any pending delayed start and tone timer, then replays only when the setting is
     * Announcement and a native call is in progress: if the double-talk flag was set, the stopped
     * player's slot is freed and the player restarts after BaseInterval seconds plus the tone
     * length, in place of the tones (only one delayed start can be pending); otherwise tones
     * follow after BaseInterval seconds.
     */
    private void scheduleHoldPlayerReplay() {
        Log.i(LOG_TAG, "scheduleHoldPlayerReplay enter");

        // Both timers are cleared first, so the startCoHPlayerWithDelay calls below are not
        // refused by its pending-timer check.
        CancelDelayedStartOfCallOnHoldTimer();
        cancelCallOnHoldTimer();

        final int KBaseInterval = BaseInterval;
        final boolean nativeInterruption = isNativeInterruption();

        ISettingsCtrlActions settings = getSettingsController();
        ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
        Boolean _playMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

        if (nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Announcement)) {
            Log.i(LOG_TAG, "scheduleHoldPlayerReplay Tones Announcement recall");

            if (CallManager._onHoldPlayerDoubleTalk) {
                Log.i(LOG_TAG, "scheduleHoldPlayerReplay Announcement recall PlayerDoubleTalk");
                CallManager._onHoldPlayerDoubleTalk = false;
                resetMoHCallId(mFirstMoHcallId);
                // With the defaults this delay is 5 + getTonesLength() = 5 + 1 = 6 seconds.
                startCoHPlayerWithDelay(true, KBaseInterval + getTonesLength());
            }
            startCoHPlayerWithDelay(false, KBaseInterval);
        }
    }

    /**
     * Sums onHoldInterval, toneOn, toneOff and toneOn again in milliseconds and truncates to whole
     * seconds. With the defaults, 1000 + 200 + 200 + 200 = 1600 ms gives 1. The result serves both
     * as the tone timer's length and as an extra start delay.
     */
    private int getTonesLength() {
        int _onHoldTones = onHoldInterval + toneOn + toneOff;
        _onHoldTones += toneOn;

        return (int) (_onHoldTones / 1000.0);

    }

    /**
     * Allows mobile-data VoIP only when settings exist, AllowVoipCalls is on and the primary
     * account permits both 3G and VoIP calls. Each failed condition is logged and gives false.
     */
    private boolean is3GVoIPAllowed(boolean bCallIsVideo)
    {
        boolean allowed = false;

        ISettingsCtrlActions settings = getSettingsController();
        if (settings == null) {
            Log.e(LOG_TAG, "settings is null!");
        } else if (!settings.getBool(ESetting.AllowVoipCalls)) {
            Log.i(LOG_TAG, "VoIP on Cell is not allowed!");
        }
        else
        {
            IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl()
                    .getEvents();
            if (accountsCtrl != null) {
                Account acc = accountsCtrl.getPrimaryAccount();
                if (acc != null) {
                    boolean allow3G = acc.getAllow3gCallAcc();

                    if (!allow3G) {
                        Log.w(LOG_TAG, "Using 3G is not enabled!");
                    } else if (!acc.getAllowVoipCallAcc()) {
                        Log.i(LOG_TAG, "VoIP on Cell is not allowed on this account!");
                    }
                    else {
                        allowed = true;
                    }
                } else {
                    Log.w(LOG_TAG, "No primary account!");
                }
            } else {
                Log.e(LOG_TAG, "accountCtrl is null!");
            }
        }

        return allowed;

    }


    /**
     * Prepares and schedules hold audio when a call is held locally. Tones are initialised when
     * native interruption is enabled, a native call is in progress and the setting is not Silence;
     * the player is initialised for music on hold or an announcement. Tones then start after
     * InitialDelay (1 s). An announcement raises the double-talk flag and starts the player after
     * 1 + getTonesLength() = 2 s. Plain music on hold without a native call starts after 1 s. With
     * the default flags only initialisation and that last start can happen.
     */
    public void advisePlayerOnHoldStart() {
        Log.i(LOG_TAG, "advisePlayerOnHoldStart ");
        if ((!CallManager.gFeatureNativeCallInterruption && !CallManager.gFeatureSendMusicOnHold)) {
            return;
        }
        final boolean nativeInterruption = isNativeInterruption();
        ISettingsCtrlActions settings = getSettingsController();
        ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
        Boolean _playMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

        if (CallManager.gFeatureNativeCallInterruption && nativeInterruption && (nativeInterruptionSetting != ENativeCallInterruption.Silence)) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> initOnHoldTones");
            CallManager_swig.initOnHoldTones();
        }

        if (_playMusicOnHold || (nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Announcement))) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> initOnHoldPlayer");
            initOnHoldPlayer();

        }

        if (CallManager.gFeatureNativeCallInterruption && nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Tones)) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
            startCoHPlayerWithDelay(false, InitialDelay);
        }

        if (CallManager.gFeatureNativeCallInterruption && nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Announcement)) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
            _onHoldPlayerDoubleTalk = true;
            startCoHPlayerWithDelay(true, InitialDelay + getTonesLength());
        }

        if (CallManager.gFeatureSendMusicOnHold && !nativeInterruption && _playMusicOnHold) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> startCoHPlayerWithDelay");
            startCoHPlayerWithDelay(true, InitialDelay);
        }
    }

    /**
     * Cancels both hold timers, then stops and terminates the native tones unless the setting is
     * Silence. When music on hold or Announcement applies, it stops call_id's player and
     * terminates the whole player only if isTerminateCoHPlayerNeed allows it (passing 0 when
     * call_id is -1). The slot is freed last, after that check has seen it.
     */
    public void advisePlayerOnHoldStop(int call_id) {
        Log.i(LOG_TAG, "advisePlayerOnHoldStop  callid = " + call_id);

        if ((!CallManager.gFeatureNativeCallInterruption && !CallManager.gFeatureSendMusicOnHold)) {
            return;
        }
        ISettingsCtrlActions settings = getSettingsController();
        ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
        Boolean _playMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

        CancelDelayedStartOfCallOnHoldTimer();

        cancelCallOnHoldTimer();

        if (nativeInterruptionSetting != ENativeCallInterruption.Silence) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stopOnHoldTones");
            CallManager_swig.stopOnHoldTones();
            CallManager_swig.terminateOnHoldTones();
        }
        if (_playMusicOnHold || (nativeInterruptionSetting == ENativeCallInterruption.Announcement)) {
            int cID = call_id;
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stopOnHoldPlayer mFirstMoHcallId= " + cID);
            if (cID != KMOHInvalidCallId) {
                stopOnHoldPlayer(cID);
            }

            if (isTerminateCoHPlayerNeed()) {
                CallManager_swig.terminateOnHoldPlayer((cID == KMOHInvalidCallId) ? 0 : cID);
            }

            resetMoHCallId(cID);
        }
    }

    /**
     * Worked cases: first = 2 and second = -1 returns true at once. With both slots empty or both
     * used, it returns false while any call remains; with no calls left it clears both slots and
     * returns true.
     */
    public boolean isTerminateCoHPlayerNeed() {
        Log.d(LOG_TAG, "isTerminateCoHPlayerNeed ");
        // unless exactly one player slot is in use, terminate only when no calls are left
        if ((mFirstMoHcallId == KMOHInvalidCallId || mSecondMoHcallId != KMOHInvalidCallId)
                && (mSecondMoHcallId == KMOHInvalidCallId || mFirstMoHcallId != KMOHInvalidCallId)) {
            if (getPhoneController().getCallCount() == 0) {
                mSecondMoHcallId = KMOHInvalidCallId;
                mFirstMoHcallId = KMOHInvalidCallId;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Frees every slot holding call_id. It is synchronized like setMoHCallId because both timer
     * tasks and callbacks change the slots.
     */
    public synchronized void  resetMoHCallId(final int call_id) {
        Log.d(LOG_TAG, "resetMoHCallId: " + call_id + " first = " + mFirstMoHcallId + " sec= " + mSecondMoHcallId);
        if (call_id == mFirstMoHcallId) {
            mFirstMoHcallId = KMOHInvalidCallId;
        }
        if (call_id == mSecondMoHcallId) {
            mSecondMoHcallId = KMOHInvalidCallId;
        }
    }

    private boolean isPlayerExistForCallId(int call_id) {
        return (mFirstMoHcallId == call_id) || (mSecondMoHcallId == call_id);
    }

    /**
     * Claims a slot first and gives up when both are taken, so a third held call gets no player.
     * The slot stays claimed even when the settings then skip the native start, in which case
     * false is returned.
     */
    boolean startOnHoldPlayer(final int callId) {
        boolean res = false;
        Log.i(LOG_TAG, "startOnHoldPlayer callid = " + callId);
        if (!CallManager.gFeatureNativeCallInterruption && !CallManager.gFeatureSendMusicOnHold) {
            return (res);
        }
        if (!setMoHCallId(callId)) {
            return res;
        }

        cancelCallOnHoldTimer();

        final boolean nativeInterruption = isNativeInterruption();

        Log.d(LOG_TAG, "startOnHoldPlayer nativeInterruption = " + nativeInterruption);

        ISettingsCtrlActions settings = getSettingsController();
        ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
        Boolean _playMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);

        if (_playMusicOnHold || (nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Announcement))) {
            Log.i(LOG_TAG, "startOnHoldPlayer call native");
            res = CallManager_swig.startOnHoldPlayer(callId);
        }

        return res;
    }

    /**
     * Cancels the tone timer and stops the native player for callId, but leaves the slots alone;
     * callers free them with resetMoHCallId.
     */
    boolean stopOnHoldPlayer(int callId) {
        boolean res = false;
        Log.i(LOG_TAG, "stopOnHoldPlayer enter call_id = " + callId);
        if (!CallManager.gFeatureNativeCallInterruption && !CallManager.gFeatureSendMusicOnHold) {
            return (res);
        }
        cancelCallOnHoldTimer();
        res = CallManager_swig.stopOnHoldPlayer(callId);
        return res;
    }

    /**
     * Uses interrupt.wav, flagged as an announcement, only when a native call is in progress, the
     * native interruption feature is on and the setting is Announcement; otherwise it uses
     * hold.wav. Both are the copies made by setMusicOnHoldResource in the app files directory.
     */
    private void initOnHoldPlayer() {
        if (CallManager.gFeatureNativeCallInterruption || CallManager.gFeatureSendMusicOnHold) {
            ISettingsCtrlActions settings = getSettingsController();
            ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            Boolean _playMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
            Boolean useAnnounce = false;
            final boolean nativeInterruption = isNativeInterruption();
            String path = Utils.getContext().getFilesDir().getAbsolutePath() + File.separator;
            String FileName;
            if (nativeInterruption && CallManager.gFeatureNativeCallInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Announcement)) {
                FileName = path + "interrupt.wav";
                useAnnounce = true;
            } else
                FileName = path + "hold.wav";
            Log.i(LOG_TAG, "initOnHoldPlayer: file name: " + FileName);
            CallManager_swig.initOnHoldPlayer(FileName, useAnnounce);
        }
    }

    /**
     * Synchronized on this, like startCoHPlayerWithDelay. The pending task also calls it first
     * thing, which clears the field so the next delayed start can be created.
     */
    public synchronized void CancelDelayedStartOfCallOnHoldTimer() {
        Log.i(LOG_TAG, "CancelDelayedStartOfCallOnHoldTime");

        if (mDelayedStartOfCallOnHoldTimer != null) {
            mDelayedStartOfCallOnHoldTimer.purge();
            mDelayedStartOfCallOnHoldTimer.cancel();
            mDelayedStartOfCallOnHoldTimer = null;
        }
    }

    /**
     * Schedules one delayed start, with delay in seconds; a request made while one is pending is
     * only logged and dropped. The player task gives a slot and a player to held calls that lack
     * one, trying once per current call. The tones task plays tones for the first held call.
     */
    public synchronized void startCoHPlayerWithDelay(final boolean moHPlayer, final int delay) {
        TimerTask tt;

        Log.i(LOG_TAG, "startCoHPlayerWithDelay isMoHPlayer = " + moHPlayer + " delay = " + delay);

        if (mDelayedStartOfCallOnHoldTimer != null) {
            Log.w(LOG_TAG, "MoH delay timer already created!");
        } else {

            if (moHPlayer) {
                tt = new TimerTask() {
                    @Override
                    public void run() {
                        CancelDelayedStartOfCallOnHoldTimer();
                        // Each pass asks getMoHCallId afresh, and startOnHoldPlayer claims a slot,
                        // so the next pass finds a different held call. With calls 1 and 2 held
                        // and both slots empty, the first pass starts call 1 and the second starts
                        // call 2.
                        for (int i = 0; i < getPhoneController().getCallCount(); i++) {
                            int call_id = getMoHCallId();
                            if (call_id != KMOHInvalidCallId) {
                                startOnHoldPlayer(call_id);
                            }
                        }
                    }
                };
            } else {
                tt = new TimerTask() {
                    @Override
                    public void run() {
                        CancelDelayedStartOfCallOnHoldTimer();

                        CallData call = getCallOnHold();

                        if(call != null) {
                            startCallOnHoldTones(call.getCallId());
                        } else {
                            Log.i(LOG_TAG, "MOH canceled: No call on hold!");
                        }
                    }
            };
            }

            mDelayedStartOfCallOnHoldTimer = new Timer();
            mDelayedStartOfCallOnHoldTimer.schedule(tt, delay * 1000);

        }
    }

    /**
     * Returns the first ON_HOLD call that owns neither slot, or -1 when there is none.
     */
    public int getMoHCallId() {
        Log.d(LOG_TAG, "getMoHCallId: ");
        ArrayList<CallData> callList = getPhoneController().getCallListCopy();

        for (CallData call : callList) {
            if (call.getCallState() == ECallStates.STATE_ON_HOLD &&
                    call.getCallId() != mFirstMoHcallId && call.getCallId() != mSecondMoHcallId) {
                Log.d(LOG_TAG, "getMoHCallId: " + call.getCallId());
                return call.getCallId();
            }
        }
        return -1;
    }

    private synchronized void cancelCallOnHoldTimer() {
        if (mCallOnHoldTonesTimer != null) {
            mCallOnHoldTonesTimer.purge();
            mCallOnHoldTonesTimer.cancel();
            mCallOnHoldTonesTimer = null;
        }
    }

    /**
     * Fills the first empty slot and returns false when both are used; it does not check whether
     * callId already holds the other slot.
     */
    private synchronized boolean setMoHCallId(final int callId) {
        Log.d(LOG_TAG, "setMoHCallId call_id =" + callId + " first = " + mFirstMoHcallId + " sec = " + mSecondMoHcallId);
        boolean res = false;
        if (mFirstMoHcallId == -1) {
            mFirstMoHcallId = callId;
            res = true;
        } else if (mSecondMoHcallId == -1) {
            mSecondMoHcallId = callId;
            res = true;
        } else
            Log.e(LOG_TAG, "setMoHCallId invalid call_id =" + callId);

        return res;
    }

    /**
     * True while the phone controller reports a native call in progress; the controller must be
     * set.
     */
    private boolean isNativeInterruption() {
        IPhoneCtrlEvents ctrl = getPhoneController();
        boolean natCallPresent = false;
        natCallPresent = ctrl.isNativeCallInProgress();

        return natCallPresent;
    }


    /**
     * Starts the native failure tone and schedules stopCallFailedRing 2000 ms later. If a timer is
     * still pending, the tone is started again but no new timer is made, so the earlier timer
     * still ends it.
     */
    public void startCallFailedRing() {
        CallManager_swig.callFailedStart();
        if (mCallFailedRingTimer != null) {
            Log.w(LOG_TAG, "mCallFailedRingTimer already created!");
        } else {
            TimerTask tt;
            tt = new TimerTask() {
                @Override
                public void run() {
                    stopCallFailedRing();
                }
            };
            mCallFailedRingTimer = new Timer();
            long delay = 2000L;
            mCallFailedRingTimer.schedule(tt, delay);
        }
    }

    /**
     * Stops the tone and discards the timer; the timer's own task also runs this.
     */
    public void stopCallFailedRing() {
        CallManager_swig.callFailedStop();
        if (mCallFailedRingTimer != null) {
            mCallFailedRingTimer.purge();
            mCallFailedRingTimer.cancel();
            mCallFailedRingTimer = null;
        }
    }

    /**
     * Starts native tones for callId. When no tone timer exists and a slot can be claimed, it
     * counts the burst and schedules the tones' end after getTonesLength() seconds (1 s by
     * default).
     */
    public void startCallOnHoldTones(int callId)
    {

        Log.i(LOG_TAG, "startCallOnHoldTones enter call_id = " + callId);

        CallManager_swig.startCallOnHoldTones(callId, onHoldFreq1, onHoldFreq2, toneOn, toneOff);

        synchronized (this) {
            if (mCallOnHoldTonesTimer != null) {
                Log.w(LOG_TAG, "mCallOnHoldTonesTimer already created!");
            } else {
                if (setMoHCallId(callId)) {
                    _onHoldTonesCounter++;
                    final int KtonesLen = getTonesLength();
                    mCallOnHoldTonesTimer = new Timer();
                        mCallOnHoldTonesTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // stopCallOnHoldTones cancels this very timer and may schedule the
                                // next burst; freeing the slot afterwards lets that burst claim it
                                // again.
                                stopCallOnHoldTones(mFirstMoHcallId);
                                resetMoHCallId(callId);
                            }
                        }, KtonesLen * 1000);

                }
            }
        }
    }

    /**
     * getCall(callId) must return a call here, because its state is read without a null check.
     * While the call is still held and tones or an announcement apply, the next tone burst is
     * scheduled BaseInterval seconds (5 by default) later, so the tones repeat until hold ends;
     * with an announcement, every ninth burst schedules the announcement player instead.
     */
    public void stopCallOnHoldTones(int callId) {
        Log.i(LOG_TAG, "stopCallOnHoldTones callid = " + callId);
        // Cancelling here also discards the timer whose task called this method, so the next
        // startCallOnHoldTones can create a new one.
        CallManager_swig.stopOnHoldTones();

        cancelCallOnHoldTimer();
        ECallStates state = getPhoneController().getCall(callId).getCallState();

        if (state == ECallStates.STATE_ON_HOLD) {
            final boolean nativeInterruption = isNativeInterruption();
            ISettingsCtrlActions settings = getSettingsController();
            ENativeCallInterruption nativeInterruptionSetting = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            if ((CallManager.gFeatureNativeCallInterruption && nativeInterruption && (nativeInterruptionSetting == ENativeCallInterruption.Tones)) ||
                    (nativeInterruptionSetting == ENativeCallInterruption.Announcement)) {

                final int KBaseInterval = BaseInterval;

                // With the counter at 9, 18 and so on, the player is due after 5 + 1 = 6 seconds
                // by default, and the tone request on the next line is then dropped by
                // startCoHPlayerWithDelay's pending check.
                if ((nativeInterruptionSetting == ENativeCallInterruption.Announcement) && (_onHoldTonesCounter % 9 == 0)) {
                    startCoHPlayerWithDelay(true, KBaseInterval + getTonesLength());
                }

                startCoHPlayerWithDelay(false, KBaseInterval);

                return;
            }
        }
    }

    public int getCurrentMicrophoneLevelDb() {
        return CallManager_swig.getMicrophoneLevelDb();
    }

    public int getCurrentSpeakerLevelDb() {
        return CallManager_swig.getSpeakerLevelDb();
    }

    public int getMaxMicrophoneLevelDb() {
        return CallManager_swig.getMicrophoneMaxLevelDb();
    }

    public int getMaxSpeakerLevelDb() {
        return CallManager_swig.getSpeakerMaxLevelDb();
    }

    public boolean isAudioActiveForCall(int callId) {
        return CallManager_swig.isAudioMediaActiveForCall(callId);
    }
}
