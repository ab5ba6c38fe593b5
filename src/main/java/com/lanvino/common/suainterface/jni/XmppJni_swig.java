/*
 * Offers XMPP client operations as static methods that forward each argument list unchanged to the
 * native XmppJni_swigJNI methods and return their results directly. The class keeps no state and
 * enforces no call order, and nothing is checked before the native call.
 */
package com.lanvino.common.suainterface.jni;

public class XmppJni_swig {

  public final static boolean setGlobalReference(Object xmppMgrObj) {
    return XmppJni_swigJNI.setGlobalReference(xmppMgrObj);
  }

  public final static int	XmppInit() {
	  return XmppJni_swigJNI.XmppInit();
  }

  /**
   * Seven arguments are passed by position, six of them Strings, so swapped String arguments
   * compile unnoticed. Null values reach native code as null references.
   */
  public final static int	XmppConnect(String xmppServer, String xmppUserId, String xmppUserPw, String resource, int priority, String boshUrl, String caCertPath) {
	  return XmppJni_swigJNI.XmppConnect(xmppServer, xmppUserId, xmppUserPw, resource, priority, boshUrl, caCertPath);
  }

  public final static int	XmppDisconnect(String xmppAccountId) {
	  return XmppJni_swigJNI.XmppDisconnect(xmppAccountId);
  }

  public final static int	XmppPing(String xmppAccountId) {
	  return XmppJni_swigJNI.XmppPing(xmppAccountId);
  }

  public final static int	XmppIsConnected(String xmppAccountId) {
	  return XmppJni_swigJNI.XmppIsConnected(xmppAccountId);
  }

  public final static int	XmppSubscribe(String xmppAccountId, String uri, String nickname) {
	  return XmppJni_swigJNI.XmppSubscribe(xmppAccountId, uri, nickname);
  }

  public final static int	XmppSubscriptionAck(String xmppAccountId, String uri, int accept) {
	  return XmppJni_swigJNI.XmppSubscriptionAck(xmppAccountId, uri, accept);
  }

  public final static int	XmppUnsubscribe(String xmppAccountId, String uri) {
	  return XmppJni_swigJNI.XmppUnsubscribe(xmppAccountId, uri);
  }

  public final static int	XmppAdd(String xmppAccountId, String uri) {
	  return XmppJni_swigJNI.XmppAdd(xmppAccountId, uri);
  }

  public final static int	XmppAddWithName(String xmppAccountId, String uri, String nickname) {
	  return XmppJni_swigJNI.XmppAddWithName(xmppAccountId, uri, nickname);
  }

  public final static int	XmppRemove(String xmppAccountId, String uri) {
	  return XmppJni_swigJNI.XmppRemove(xmppAccountId, uri);
  }

  public final static int	XmppCancel(String xmppAccountId, String uri) {
	  return XmppJni_swigJNI.XmppCancel(xmppAccountId, uri);
  }

 /**
  * Unlike the other calls, this one returns a String from native code rather than an int.
  */
 public final static String XmppSendMessage(String xmppAccountId, String uri, String message) {
    return XmppJni_swigJNI.XmppSendMessage(xmppAccountId, uri, message);
  }

  public final static int XmppSendTyping(String xmppAccountId, String to, int status) {
    return XmppJni_swigJNI.XmppSendTyping(xmppAccountId, to, status);
  }

  /**
   * These group-chat calls name their first parameter accountPtr but, like the rest, pass it as a
   * String.
   */
  public final static int XmppSendGCCreationReq(String accountPtr, String roomName){
    return XmppJni_swigJNI.XmppSendGCCreationReq(accountPtr, roomName);
  }

  public final static int XmppSendGCInvite(String accountPtr, String participant, String roomId, String roomName){
    return XmppJni_swigJNI.XmppSendGCInvite(accountPtr, participant, roomId, roomName);
  }

  public final static int XmppSendGCLeaveReq(String accountPtr, String roomId){
    return XmppJni_swigJNI.XmppSendGCLeaveReq(accountPtr, roomId);
  }

  /**
   * status, activity and callNum are separate ints that are passed to native code by position.
   */
  public final static int XmppPublish(String xmppAccountId, int status, int activity, int callNum, String note) {
    return XmppJni_swigJNI.XmppPublish(xmppAccountId, status, activity, callNum, note);
  }
}
