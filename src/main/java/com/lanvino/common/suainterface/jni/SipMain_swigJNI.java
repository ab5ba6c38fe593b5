/*
 * Declares the Java side of a JNI bridge: every member is a static native method with no Java
 * body, so each call passes its arguments straight into a native library and returns whatever that
 * library gives back. No Java state is kept and nothing is checked here, so argument validation
 * and any required call order are left to the native implementation. Calling any of these methods
 * before the JVM has linked its native counterpart throws UnsatisfiedLinkError.
 */
package com.lanvino.common.suainterface.jni;

public class SipMain_swigJNI {
  public final static native void NotifySpeakerphoneOn(boolean jarg1);
  public final static native int onTimerExpiry(int jarg1);
  public final static native boolean setStunServer(String jarg1, String jarg2);
  public final static native int initStack();
  public final static native void setUserAgent(String jarg1);
  /**
   * Native code reads arguments by position, so adding, removing or reordering any of these
   * thirty-two parameters must be matched exactly in the native implementation. Swapping two
   * arguments of the same type compiles and links but silently sends each value to the wrong slot.
   */
  public final static native int addAccount(String jarg1, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8, int jarg9, int jarg10, int jarg11, int jarg12, int jarg13, int jarg14, int jarg15, int jarg16, int jarg17, int jarg18, int jarg19, int jarg20, int jarg21, boolean jarg22, boolean jarg23, boolean jarg24, int jarg25, int jarg26, boolean jarg27, boolean jarg28, String jarg29, boolean jarg30, boolean jarg31, boolean jarg32);
  public final static native int checkRegistration(String jarg1);
  public final static native int disableAccount(String jarg1);
  public final static native int disableAll(boolean jarg1, boolean jarg2);
  public final static native int enableAccount(String jarg1);
  public final static native int deleteAccount(String jarg1);
  public final static native boolean destroyStack();
  /**
   * Like addAccount, this method and enableCodecs below take long runs of same-typed ints, so a
   * caller that shifts one value by a position compiles cleanly yet sets the wrong option.
   */
  public final static native void setSipTimers(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8);
  public final static native boolean enableCodecs(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, int jarg11);
  public final static native void enableVideoCodecs(int jarg1, int jarg2);
  public final static native String getPublicIPAddress(int jarg1);
  public final static native boolean setDnsServers(String jarg1, String jarg2, String jarg3, String jarg4);
  public final static native void setIgnoreTlsCertVerify(boolean jarg1);
  /**
   * The mixed int, float and boolean parameters map to JNI primitive types, so changing any
   * parameter's type here must be matched in the native signature at the same time.
   */
  public final static native int setMediaOptions(int jarg1, int jarg2, int jarg3, boolean jarg4, int jarg5, int jarg6, int jarg7, int jarg8, int jarg9, int jarg10, float jarg11, float jarg12, int jarg13, boolean jarg14, boolean jarg15, int jarg16, int jarg17);
  public final static native void setCPUPerformance(int jarg1);
  public final static native int setMinBufferSizePlay(int jarg1);
  public final static native int setMinBufferSizeRec(int jarg1);
  public final static native int setMicrophoneGain(float jarg1);
  public final static native void setDestinationIpAffinity(boolean jarg1);
  public final static native int setSpeakerGain(float jarg1);
  public final static native void setTscfMediaParams(int jarg1, int jarg2, boolean jarg3);
  public final static native int setAutoRecording(int jarg1);
  public final static native void setServerProbationPeriod(int jarg1);
  public final static native boolean setPrack(int jarg1);
  public final static native boolean setRport(int jarg1);
  public final static native int setPeakMeterMode(int jarg1);
  public final static native boolean setTsmTransport(int jarg1, boolean jarg2, boolean jarg3);
  public final static native boolean setTsmServer(String jarg1);
  public final static native boolean setHashInUri(int jarg1);
  public final static native void setQosSipDscpValue(int jarg1);
  public final static native void setQosRtpDscpValue(int jarg1);
  public final static native String getTscfLibVersion();
  public final static native int checkCpuFeatures();
  /**
   * Each *_setGlobalReference method takes a plain Object, so the compiler accepts any reference
   * at all. Which type is expected and what is done with the object are decided in native code,
   * and the boolean result is passed back unchanged.
   */
  public final static native boolean CallManager_setGlobalReference(Object jarg1);
  public final static native int createSipHeaderInfo(int jarg1, int jarg2, int jarg3, String jarg4, String jarg5, int jarg6);
  public final static native boolean RegistrationManager_setGlobalReference(Object jarg1);
  public final static native boolean SopiAddrBookSubsClient_setGlobalReference(Object jarg1);
  public final static native boolean PresenceWatcherSubsClient_setGlobalReference(Object jarg1);
  /**
   * The presence, MWI and SIMPLE calls from here down return int codes straight from native code;
   * nothing here interprets them.
   */
  public final static native int SubscribePresenceList(String jarg1, String jarg2, int jarg3);
  public final static native int UnsubscribePresenceList();
  public final static native int SetECParams(int jarg1, int jarg2);
  public final static native int startPresenceWatcherSubs(String jarg1, String jarg2);
  public final static native int stopPresenceWatcherSubs();
  public final static native boolean regEventSubscribeStart(String jarg1);
  public final static native boolean regEventSubscribeStop(String jarg1);
  public final static native void setVqMonOptions(int jarg1, int jarg2, int jarg3, int jarg4);
  public final static native int setTransport(int jarg1, int jarg2);
  public final static native boolean MwiManager_setGlobalReference(Object jarg1);
  public final static native int ProcessFetchedContent(String jarg1, int jarg2, int jarg3, String jarg4, int jarg5, String jarg6, int jarg7);
  public final static native boolean SimpleManager_setGlobalReference(Object jarg1);
  public final static native int SimpleSendMessage(String jarg1, String jarg2, String jarg3, String jarg4, int jarg5, boolean jarg6);
  public final static native int SimpleSendTyping(String jarg1, String jarg2, int jarg3);
  public final static native int SimpleSubscribe(String jarg1, int jarg2);
  public final static native int SimpleUnSubscribe(int jarg1);
  public final static native int SimplePublishMyPresence(String jarg1, int jarg2, int jarg3, int jarg4, String jarg5, String jarg6, String jarg7, int jarg8);
  public final static native int Subscribe(String jarg1);
  /**
   * Java null values for any String parameter reach native code as null jstring references, since
   * nothing here replaces them.
   */
  public final static native int setIMEncryptMode(int jarg1, String jarg2, String jarg3, String jarg4, String jarg5);
}
