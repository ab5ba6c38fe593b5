// Native entry points of the XMPP stack; stubs/native/messaging.c stands in for them (libnativelib).
package com.lanvino.common.suainterface.jni;

/**
 * Native declarations that XmppJni_swig forwards to. The signatures follow those forwarders.
 */
public class XmppJni_swigJNI {
  public final static native boolean setGlobalReference(Object xmppMgrObj);
  public final static native int XmppInit();
  public final static native int XmppConnect(String xmppServer, String xmppUserId, String xmppUserPw, String resource, int priority, String boshUrl, String caCertPath);
  public final static native int XmppDisconnect(String xmppAccountId);
  public final static native int XmppPing(String xmppAccountId);
  public final static native int XmppIsConnected(String xmppAccountId);
  public final static native int XmppSubscribe(String xmppAccountId, String uri, String nickname);
  public final static native int XmppSubscriptionAck(String xmppAccountId, String uri, int accept);
  public final static native int XmppUnsubscribe(String xmppAccountId, String uri);
  public final static native int XmppAdd(String xmppAccountId, String uri);
  public final static native int XmppAddWithName(String xmppAccountId, String uri, String nickname);
  public final static native int XmppRemove(String xmppAccountId, String uri);
  public final static native int XmppCancel(String xmppAccountId, String uri);
  public final static native String XmppSendMessage(String xmppAccountId, String uri, String message);
  public final static native int XmppSendTyping(String xmppAccountId, String to, int status);
  public final static native int XmppSendGCCreationReq(String accountPtr, String roomName);
  public final static native int XmppSendGCInvite(String accountPtr, String participant, String roomId, String roomName);
  public final static native int XmppSendGCLeaveReq(String accountPtr, String roomId);
  public final static native int XmppPublish(String xmppAccountId, int status, int activity, int callNum, String note);
}
