/*
 * Exposes call control, audio levels, recording, on-hold playback and DTMF sending as public
 * static methods. Each method passes its arguments unchanged and in the same order to the
 * same-named static method of CallManager_swigJNI, and returns that method's result as it comes.
 * The class keeps no fields, so any state these calls share, and any order they need (such as
 * init, start, stop and terminate for the on-hold player), is held behind CallManager_swigJNI. No
 * argument is checked here, so null strings and out-of-range numbers reach the other side as
 * given.
 */
package com.lanvino.common.suainterface.jni;

/**
 * Every member is static and there are no fields, so callers use the class without creating an
 * instance.
 */
public class CallManager_swig {
  /**
   * This is the only method here whose name carries the CallManager_ prefix, and the call it
   * forwards to has the same prefixed name, so a rename of either side has to be matched on the
   * other.
   */
  public static int CallManager_hangup(int jarg1) {
    return CallManager_swigJNI.CallManager_hangup(jarg1);
  }

  public static boolean answer(int jarg1, boolean jarg2, boolean jarg3) {
    return CallManager_swigJNI.answer(jarg1, jarg2, jarg3);
  }

  public static boolean callDisposition(int jarg1, int jarg2, String jarg3) {
    return CallManager_swigJNI.callDisposition(jarg1, jarg2, jarg3);
  }

  /**
   * Like every void method in this class, it hands back no status, so a failure on the
   * CallManager_swigJNI side cannot be seen through this call.
   */
  public static void callFailedStart() {
    CallManager_swigJNI.callFailedStart();
  }

  public static void callFailedStop() {
    CallManager_swigJNI.callFailedStop();
  }

  public static void changeVolume(float jarg1) {
    CallManager_swigJNI.changeVolume(jarg1);
  }

  public static void confConnect(int jarg1, int jarg2) {
    CallManager_swigJNI.confConnect(jarg1, jarg2);
  }

  public static void confDisconnect(int jarg1, int jarg2) {
    CallManager_swigJNI.confDisconnect(jarg1, jarg2);
  }

  public static int connectConference(int jarg1, int jarg2) {
    return CallManager_swigJNI.connectConference(jarg1, jarg2);
  }

  public static int disconnectFromConference(int jarg1, int jarg2) {
    return CallManager_swigJNI.disconnectFromConference(jarg1, jarg2);
  }

  /**
   * The array from CallManager_swigJNI is returned as it comes; nothing here guards against a null
   * array or a short length before a caller indexes into it.
   */
  public static int[] getCallStatParams(boolean jarg1) {
    return CallManager_swigJNI.getCallStatParams(jarg1);
  }

  public static String getCallStats(int jarg1) {
    return CallManager_swigJNI.getCallStats(jarg1);
  }

  public static int getCurrentTxLevel(int jarg1) {
    return CallManager_swigJNI.getCurrentTxLevel(jarg1);
  }

  public static int getMicrophoneLevelDb() {
    return CallManager_swigJNI.getMicrophoneLevelDb();
  }

  public static int getMicrophoneMaxLevelDb() {
    return CallManager_swigJNI.getMicrophoneMaxLevelDb();
  }

  public static boolean getRxProcessed() {
    return CallManager_swigJNI.getRxProcessed();
  }

  public static int getSpeakerLevelDb() {
    return CallManager_swigJNI.getSpeakerLevelDb();
  }

  public static int getSpeakerMaxLevelDb() {
    return CallManager_swigJNI.getSpeakerMaxLevelDb();
  }

  public static boolean getVideoRxProcessed() {
    return CallManager_swigJNI.getVideoRxProcessed();
  }

  /**
   * The name is kept as spelled because it must match the forwarded method getVqmonFinalReprot.
   */
  public static String getVqmonFinalReprot(int jarg1) {
    return CallManager_swigJNI.getVqmonFinalReprot(jarg1);
  }

  public static boolean hangupAll() {
    return CallManager_swigJNI.hangupAll();
  }

  public static boolean hangupBusy(int jarg1) {
    return CallManager_swigJNI.hangupBusy(jarg1);
  }

  public static boolean hold(int jarg1, int jarg2) {
    return CallManager_swigJNI.hold(jarg1, jarg2);
  }

  public static boolean initCallStat(int jarg1) {
    return CallManager_swigJNI.initCallStat(jarg1);
  }

  /**
   * The String and the boolean travel in that order; initOnHoldPlayer, startOnHoldPlayer,
   * stopOnHoldPlayer and terminateOnHoldPlayer only forward, so any order they need between them
   * is enforced on the other side, if anywhere.
   */
  public static boolean initOnHoldPlayer(String jarg1, boolean jarg2) {
    return CallManager_swigJNI.initOnHoldPlayer(jarg1, jarg2);
  }

  public static void initOnHoldTones() {
    CallManager_swigJNI.initOnHoldTones();
  }

  public static boolean initVideoStat(int jarg1) {
    return CallManager_swigJNI.initVideoStat(jarg1);
  }

  public static boolean isAudioMediaActiveForCall(int jarg1) {
    return CallManager_swigJNI.isAudioMediaActiveForCall(jarg1);
  }

  public static boolean isMicMute() {
    return CallManager_swigJNI.isMicMute();
  }

  public static boolean isRecordingActive() {
    return CallManager_swigJNI.isRecordingActive();
  }

  public static boolean isRecordingPaused() {
    return CallManager_swigJNI.isRecordingPaused();
  }

  /**
   * makeCall and makeCallAsAVP take the same (String, String, boolean) and return int; they differ
   * only in which CallManager_swigJNI method they reach, so swapping the two String arguments
   * compiles silently.
   */
  public static int makeCall(String jarg1, String jarg2, boolean jarg3) {
    return CallManager_swigJNI.makeCall(jarg1, jarg2, jarg3);
  }

  public static int makeCallAsAVP(String jarg1, String jarg2, boolean jarg3) {
    return CallManager_swigJNI.makeCallAsAVP(jarg1, jarg2, jarg3);
  }

  public static void pauseRecording() {
    CallManager_swigJNI.pauseRecording();
  }

  /**
   * The four int arguments are passed by position only, so swapping any two of them still
   * compiles; callers must keep the order the CallManager_swigJNI side expects.
   */
  public static boolean recoverCall(int jarg1, int jarg2, int jarg3, int jarg4, boolean jarg5) {
    return CallManager_swigJNI.recoverCall(jarg1, jarg2, jarg3, jarg4, jarg5);
  }

  public static boolean rejectCall(int jarg1, int jarg2, String jarg3) {
    return CallManager_swigJNI.rejectCall(jarg1, jarg2, jarg3);
  }

  public static boolean resume(int jarg1) {
    return CallManager_swigJNI.resume(jarg1);
  }

  public static void resumeRecording() {
    CallManager_swigJNI.resumeRecording();
  }

  /**
   * sendDtmf2833, sendDtmfInfo and send_DtmfInband share the signature (int, String) and differ
   * only in their target method, so choosing one picks the sending method and nothing else.
   */
  public static boolean sendDtmf2833(int jarg1, String jarg2) {
    return CallManager_swigJNI.sendDtmf2833(jarg1, jarg2);
  }

  public static boolean sendDtmfInfo(int jarg1, String jarg2) {
    return CallManager_swigJNI.sendDtmfInfo(jarg1, jarg2);
  }

  public static boolean sendRinging(int jarg1) {
    return CallManager_swigJNI.sendRinging(jarg1);
  }

  public static boolean send_DtmfInband(int jarg1, String jarg2) {
    return CallManager_swigJNI.send_DtmfInband(jarg1, jarg2);
  }

  public static boolean setCodecMode(int jarg1, int jarg2) {
    return CallManager_swigJNI.setCodecMode(jarg1, jarg2);
  }

  public static void setDevice() {
    CallManager_swigJNI.setDevice();
  }

  public static void setMicMute(boolean jarg1) {
    CallManager_swigJNI.setMicMute(jarg1);
  }

  public static void setNoDevice() {
    CallManager_swigJNI.setNoDevice();
  }

  public static void setNullDevice() {
    CallManager_swigJNI.setNullDevice();
  }

  public static void setRecordingFileName(String jarg1) {
    CallManager_swigJNI.setRecordingFileName(jarg1);
  }

  public static boolean setTxLevel(int jarg1, int jarg2) {
    return CallManager_swigJNI.setTxLevel(jarg1, jarg2);
  }

  /**
   * Five ints passed by position; any two can be swapped without a compile error, so the order
   * must match the CallManager_swigJNI side.
   */
  public static boolean startCallOnHoldTones(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5) {
    return CallManager_swigJNI.startCallOnHoldTones(jarg1, jarg2, jarg3, jarg4, jarg5);
  }

  public static boolean startOnHoldPlayer(int jarg1) {
    return CallManager_swigJNI.startOnHoldPlayer(jarg1);
  }

  /**
   * startRecording, pauseRecording, resumeRecording and stopRecording take no arguments and return
   * nothing, so their effect can only be checked through isRecordingActive and isRecordingPaused.
   */
  public static void startRecording() {
    CallManager_swigJNI.startRecording();
  }

  public static boolean stopOnHoldPlayer(int jarg1) {
    return CallManager_swigJNI.stopOnHoldPlayer(jarg1);
  }

  public static boolean stopOnHoldTones() {
    return CallManager_swigJNI.stopOnHoldTones();
  }

  public static void stopRecording() {
    CallManager_swigJNI.stopRecording();
  }

  public static boolean terminateOnHoldPlayer(int jarg1) {
    return CallManager_swigJNI.terminateOnHoldPlayer(jarg1);
  }

  public static void terminateOnHoldTones() {
    CallManager_swigJNI.terminateOnHoldTones();
  }

  public static void toggleMicMute() {
    CallManager_swigJNI.toggleMicMute();
  }

  public static boolean transfer(int jarg1, String jarg2) {
    return CallManager_swigJNI.transfer(jarg1, jarg2);
  }

  public static boolean transferReplaces(int jarg1, int jarg2) {
    return CallManager_swigJNI.transferReplaces(jarg1, jarg2);
  }

}
