package com.lanvino.common.suainterface.jni;

/**
 * Static native entry points behind CallManager_swig, implemented by the nativelib library.
 */
public class CallManager_swigJNI {
  public final static native int CallManager_hangup(int jarg1);
  public final static native boolean answer(int jarg1, boolean jarg2, boolean jarg3);
  public final static native boolean callDisposition(int jarg1, int jarg2, String jarg3);
  public final static native void callFailedStart();
  public final static native void callFailedStop();
  public final static native void changeVolume(float jarg1);
  public final static native void confConnect(int jarg1, int jarg2);
  public final static native void confDisconnect(int jarg1, int jarg2);
  public final static native int connectConference(int jarg1, int jarg2);
  public final static native int disconnectFromConference(int jarg1, int jarg2);
  public final static native int[] getCallStatParams(boolean jarg1);
  public final static native String getCallStats(int jarg1);
  public final static native int getCurrentTxLevel(int jarg1);
  public final static native int getMicrophoneLevelDb();
  public final static native int getMicrophoneMaxLevelDb();
  public final static native boolean getRxProcessed();
  public final static native int getSpeakerLevelDb();
  public final static native int getSpeakerMaxLevelDb();
  public final static native boolean getVideoRxProcessed();
  public final static native String getVqmonFinalReprot(int jarg1);
  public final static native boolean hangupAll();
  public final static native boolean hangupBusy(int jarg1);
  public final static native boolean hold(int jarg1, int jarg2);
  public final static native boolean initCallStat(int jarg1);
  public final static native boolean initOnHoldPlayer(String jarg1, boolean jarg2);
  public final static native void initOnHoldTones();
  public final static native boolean initVideoStat(int jarg1);
  public final static native boolean isAudioMediaActiveForCall(int jarg1);
  public final static native boolean isMicMute();
  public final static native boolean isRecordingActive();
  public final static native boolean isRecordingPaused();
  public final static native int makeCall(String jarg1, String jarg2, boolean jarg3);
  public final static native int makeCallAsAVP(String jarg1, String jarg2, boolean jarg3);
  public final static native void pauseRecording();
  public final static native boolean recoverCall(int jarg1, int jarg2, int jarg3, int jarg4, boolean jarg5);
  public final static native boolean rejectCall(int jarg1, int jarg2, String jarg3);
  public final static native boolean resume(int jarg1);
  public final static native void resumeRecording();
  public final static native boolean sendDtmf2833(int jarg1, String jarg2);
  public final static native boolean sendDtmfInfo(int jarg1, String jarg2);
  public final static native boolean sendRinging(int jarg1);
  public final static native boolean send_DtmfInband(int jarg1, String jarg2);
  public final static native boolean setCodecMode(int jarg1, int jarg2);
  public final static native void setDevice();
  public final static native void setMicMute(boolean jarg1);
  public final static native void setNoDevice();
  public final static native void setNullDevice();
  public final static native void setRecordingFileName(String jarg1);
  public final static native boolean setTxLevel(int jarg1, int jarg2);
  public final static native boolean startCallOnHoldTones(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native boolean startOnHoldPlayer(int jarg1);
  public final static native void startRecording();
  public final static native boolean stopOnHoldPlayer(int jarg1);
  public final static native boolean stopOnHoldTones();
  public final static native void stopRecording();
  public final static native boolean terminateOnHoldPlayer(int jarg1);
  public final static native void terminateOnHoldTones();
  public final static native void toggleMicMute();
  public final static native boolean transfer(int jarg1, String jarg2);
  public final static native boolean transferReplaces(int jarg1, int jarg2);
}
