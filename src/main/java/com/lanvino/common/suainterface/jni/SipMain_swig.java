/*
 * Exposes stack setup and teardown, account handling, transport, codec, media, timer, presence and
 * messaging settings as static methods. Each passes its arguments unchanged and in order to the
 * same-named static method of SipMain_swigJNI and returns its result as it comes. The class keeps
 * no fields, so any state or call order these need, for example between initStack, the setters and
 * destroyStack, lives behind SipMain_swigJNI. Nothing is checked here, so null Strings and
 * out-of-range numbers pass through.
 */
package com.lanvino.common.suainterface.jni;

public class SipMain_swig {
  /**
   * The five _setGlobalReference methods accept any Object with no type check here, so whatever is
   * passed is what SipMain_swigJNI receives.
   */
  public static boolean CallManager_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.CallManager_setGlobalReference(jarg1);
  }

  public static boolean MwiManager_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.MwiManager_setGlobalReference(jarg1);
  }

  /**
   * Void, so the caller gets no status for this notification.
   */
  public static void NotifySpeakerphoneOn(boolean jarg1) {
    SipMain_swigJNI.NotifySpeakerphoneOn(jarg1);
  }

  public static boolean PresenceWatcherSubsClient_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.PresenceWatcherSubsClient_setGlobalReference(jarg1);
  }

  /**
   * The seven arguments mix String and int positions (String at 1, 4 and 6), and the adjacent ints
   * 2 and 3 can be swapped without a compile error.
   */
  public static int ProcessFetchedContent(String jarg1, int jarg2, int jarg3, String jarg4, int jarg5, String jarg6, int jarg7) {
    return SipMain_swigJNI.ProcessFetchedContent(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7);
  }

  public static boolean RegistrationManager_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.RegistrationManager_setGlobalReference(jarg1);
  }

  public static int SetECParams(int jarg1, int jarg2) {
    return SipMain_swigJNI.SetECParams(jarg1, jarg2);
  }

  public static boolean SimpleManager_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.SimpleManager_setGlobalReference(jarg1);
  }

  /**
   * Eight arguments by position: ints 2 to 4 sit side by side, as do Strings 5 to 7, so a swap
   * inside either run still compiles.
   */
  public static int SimplePublishMyPresence(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5, String jarg6, String jarg7, int jarg8) {
    return SipMain_swigJNI.SimplePublishMyPresence(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7, jarg8);
  }

  /**
   * Four Strings come first, so their order matters and a swap among them is not caught by the
   * compiler.
   */
  public static int SimpleSendMessage(String jarg1, String jarg2, String jarg3, String jarg4, int jarg5, boolean jarg6) {
    return SipMain_swigJNI.SimpleSendMessage(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6);
  }

  public static int SimpleSendTyping(String jarg1, String jarg2, int jarg3) {
    return SipMain_swigJNI.SimpleSendTyping(jarg1, jarg2, jarg3);
  }

  public static int SimpleSubscribe(String jarg1, int jarg2) {
    return SipMain_swigJNI.SimpleSubscribe(jarg1, jarg2);
  }

  public static int SimpleUnSubscribe(int jarg1) {
    return SipMain_swigJNI.SimpleUnSubscribe(jarg1);
  }

  public static boolean SopiAddrBookSubsClient_setGlobalReference(Object jarg1) {
    return SipMain_swigJNI.SopiAddrBookSubsClient_setGlobalReference(jarg1);
  }

  /**
   * Subscribe, SubscribePresenceList and UnsubscribePresenceList are separate forwards;
   * UnsubscribePresenceList takes no argument, so it acts on whatever list the SipMain_swigJNI
   * side holds.
   */
  public static int Subscribe(String jarg1) {
    return SipMain_swigJNI.Subscribe(jarg1);
  }

  public static int SubscribePresenceList(String jarg1, String jarg2, int jarg3) {
    return SipMain_swigJNI.SubscribePresenceList(jarg1, jarg2, jarg3);
  }

  public static int UnsubscribePresenceList() {
    return SipMain_swigJNI.UnsubscribePresenceList();
  }

  /**
   * Thirty-two arguments by position: Strings at 1, 3 to 7 and 29; booleans at 22 to 24, 27, 28
   * and 30 to 32; ints elsewhere. The run of fourteen ints from 8 to 21 can be reordered without a
   * compile error, so each value must land in its exact slot.
   */
  public static int addAccount(String jarg1, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8, int jarg9, int jarg10, int jarg11, int jarg12, int jarg13, int jarg14, int jarg15, int jarg16, int jarg17, int jarg18, int jarg19, int jarg20, int jarg21, boolean jarg22, boolean jarg23, boolean jarg24, int jarg25, int jarg26, boolean jarg27, boolean jarg28, String jarg29, boolean jarg30, boolean jarg31, boolean jarg32) {
    return SipMain_swigJNI.addAccount(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7, jarg8, jarg9, jarg10, jarg11, jarg12, jarg13, jarg14, jarg15, jarg16, jarg17, jarg18, jarg19, jarg20, jarg21, jarg22, jarg23, jarg24, jarg25, jarg26, jarg27, jarg28, jarg29, jarg30, jarg31, jarg32);
  }

  public static int checkCpuFeatures() {
    return SipMain_swigJNI.checkCpuFeatures();
  }

  public static int checkRegistration(String jarg1) {
    return SipMain_swigJNI.checkRegistration(jarg1);
  }

  public static int createSipHeaderInfo(int jarg1, int jarg2, int jarg3, String jarg4, String jarg5, int jarg6) {
    return SipMain_swigJNI.createSipHeaderInfo(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6);
  }

  public static int deleteAccount(String jarg1) {
    return SipMain_swigJNI.deleteAccount(jarg1);
  }

  /**
   * destroyStack returns a boolean, while initStack returns an int, so callers check their results
   * differently.
   */
  public static boolean destroyStack() {
    return SipMain_swigJNI.destroyStack();
  }

  public static int disableAccount(String jarg1) {
    return SipMain_swigJNI.disableAccount(jarg1);
  }

  public static int disableAll(boolean jarg1, boolean jarg2) {
    return SipMain_swigJNI.disableAll(jarg1, jarg2);
  }

  public static int enableAccount(String jarg1) {
    return SipMain_swigJNI.enableAccount(jarg1);
  }

  /**
   * Eleven ints passed by position; any swap compiles, so their order must match the
   * SipMain_swigJNI side.
   */
  public static boolean enableCodecs(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, int jarg11) {
    return SipMain_swigJNI.enableCodecs(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7, jarg8, jarg9, jarg10, jarg11);
  }

  public static void enableVideoCodecs(int jarg1, int jarg2) {
    SipMain_swigJNI.enableVideoCodecs(jarg1, jarg2);
  }

  public static String getPublicIPAddress(int jarg1) {
    return SipMain_swigJNI.getPublicIPAddress(jarg1);
  }

  public static String getTscfLibVersion() {
    return SipMain_swigJNI.getTscfLibVersion();
  }

  public static int initStack() {
    return SipMain_swigJNI.initStack();
  }

  public static int onTimerExpiry(int jarg1) {
    return SipMain_swigJNI.onTimerExpiry(jarg1);
  }

  public static boolean regEventSubscribeStart(String jarg1) {
    return SipMain_swigJNI.regEventSubscribeStart(jarg1);
  }

  public static boolean regEventSubscribeStop(String jarg1) {
    return SipMain_swigJNI.regEventSubscribeStop(jarg1);
  }

  public static int setAutoRecording(int jarg1) {
    return SipMain_swigJNI.setAutoRecording(jarg1);
  }

  public static void setCPUPerformance(int jarg1) {
    SipMain_swigJNI.setCPUPerformance(jarg1);
  }

  public static void setDestinationIpAffinity(boolean jarg1) {
    SipMain_swigJNI.setDestinationIpAffinity(jarg1);
  }

  /**
   * Four Strings in a row, so their order is kept only by the caller.
   */
  public static boolean setDnsServers(String jarg1, String jarg2, String jarg3, String jarg4) {
    return SipMain_swigJNI.setDnsServers(jarg1, jarg2, jarg3, jarg4);
  }

  public static boolean setHashInUri(int jarg1) {
    return SipMain_swigJNI.setHashInUri(jarg1);
  }

  /**
   * An int and then four Strings; a swap among the Strings compiles silently.
   */
  public static int setIMEncryptMode(int jarg1, String jarg2, String jarg3, String jarg4, String jarg5) {
    return SipMain_swigJNI.setIMEncryptMode(jarg1, jarg2, jarg3, jarg4, jarg5);
  }

  /**
   * Void, so whether the setting took effect cannot be seen from here.
   */
  public static void setIgnoreTlsCertVerify(boolean jarg1) {
    SipMain_swigJNI.setIgnoreTlsCertVerify(jarg1);
  }

  /**
   * Seventeen arguments by position: ints 1 to 3, boolean 4, ints 5 to 10, floats 11 and 12, int
   * 13, booleans 14 and 15, ints 16 and 17. Within each run of the same type, a swap still
   * compiles.
   */
  public static int setMediaOptions(int jarg1, int jarg2, int jarg3, boolean jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, float jarg11, float jarg12, int jarg13, boolean jarg14, boolean jarg15, int jarg16, int jarg17) {
    return SipMain_swigJNI.setMediaOptions(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7, jarg8, jarg9, jarg10, jarg11, jarg12, jarg13, jarg14, jarg15, jarg16, jarg17);
  }

  public static int setMicrophoneGain(float jarg1) {
    return SipMain_swigJNI.setMicrophoneGain(jarg1);
  }

  public static int setMinBufferSizePlay(int jarg1) {
    return SipMain_swigJNI.setMinBufferSizePlay(jarg1);
  }

  public static int setMinBufferSizeRec(int jarg1) {
    return SipMain_swigJNI.setMinBufferSizeRec(jarg1);
  }

  public static int setPeakMeterMode(int jarg1) {
    return SipMain_swigJNI.setPeakMeterMode(jarg1);
  }

  public static boolean setPrack(int jarg1) {
    return SipMain_swigJNI.setPrack(jarg1);
  }

  public static void setQosRtpDscpValue(int jarg1) {
    SipMain_swigJNI.setQosRtpDscpValue(jarg1);
  }

  public static void setQosSipDscpValue(int jarg1) {
    SipMain_swigJNI.setQosSipDscpValue(jarg1);
  }

  public static boolean setRport(int jarg1) {
    return SipMain_swigJNI.setRport(jarg1);
  }

  public static void setServerProbationPeriod(int jarg1) {
    SipMain_swigJNI.setServerProbationPeriod(jarg1);
  }

  /**
   * Eight ints passed by position and no result returned, so neither a wrong order nor a rejected
   * value shows up here.
   */
  public static void setSipTimers(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8) {
    SipMain_swigJNI.setSipTimers(jarg1, jarg2, jarg3, jarg4, jarg5, jarg6, jarg7, jarg8);
  }

  public static int setSpeakerGain(float jarg1) {
    return SipMain_swigJNI.setSpeakerGain(jarg1);
  }

  public static boolean setStunServer(String jarg1, String jarg2) {
    return SipMain_swigJNI.setStunServer(jarg1, jarg2);
  }

  public static int setTransport(int jarg1, int jarg2) {
    return SipMain_swigJNI.setTransport(jarg1, jarg2);
  }

  /**
   * Void, taking two ints and a boolean by position.
   */
  public static void setTscfMediaParams(int jarg1, int jarg2, boolean jarg3) {
    SipMain_swigJNI.setTscfMediaParams(jarg1, jarg2, jarg3);
  }

  public static boolean setTsmServer(String jarg1) {
    return SipMain_swigJNI.setTsmServer(jarg1);
  }

  public static boolean setTsmTransport(int jarg1, boolean jarg2, boolean jarg3) {
    return SipMain_swigJNI.setTsmTransport(jarg1, jarg2, jarg3);
  }

  public static void setUserAgent(String jarg1) {
    SipMain_swigJNI.setUserAgent(jarg1);
  }

  /**
   * Four ints by position and no result, so a wrong order goes unnoticed at this layer.
   */
  public static void setVqMonOptions(int jarg1, int jarg2, int jarg3, int jarg4) {
    SipMain_swigJNI.setVqMonOptions(jarg1, jarg2, jarg3, jarg4);
  }

  /**
   * startPresenceWatcherSubs takes two Strings, while stopPresenceWatcherSubs takes none, so the
   * stop acts on whatever subscription the SipMain_swigJNI side holds.
   */
  public static int startPresenceWatcherSubs(String jarg1, String jarg2) {
    return SipMain_swigJNI.startPresenceWatcherSubs(jarg1, jarg2);
  }

  public static int stopPresenceWatcherSubs() {
    return SipMain_swigJNI.stopPresenceWatcherSubs();
  }

}
