/*
 * Adapts the instant-messaging interface onto the SIP calls inherited from SimpleManager, and is
 * reached through a lazily created singleton. The group-invite, room-creation and message sends
 * build a MessageReturn with ValidSending already true and then hand off to the inherited call, so
 * ValidSending never reflects the outcome. Presence and typing return the boolean the inherited
 * call gives back. getImErrorType turns SIP response codes into error categories.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.suainterface.SimpleManager;

public class SIPImManager extends SimpleManager implements IImManager {
	
	/**
	 * Created on the first getInstance call and cleared by destroyInstance, so the next
	 * getInstance after a destroy builds a new manager.
	 */
	private static SIPImManager mSingletonInstance = null;	

	private SIPImManager()
	{
	}
	
	public static void destroyInstance()
	{
		mSingletonInstance = null;
	}

	public static SIPImManager getInstance()
	{
		if(mSingletonInstance == null)
		{
			mSingletonInstance = new SIPImManager();
		}

		return mSingletonInstance;
	}

	@Override
	public EImErrorType getImErrorType(int error){
		// The hundreds range is classified first, and then the switch overrides two codes. For
		// example, 404 is first eClientError and becomes eNotFound, 501 becomes eNotImplemented
		// instead of eServerError, and 200 or 302 stays eNoError.
		EImErrorType type = EImErrorType.eNoError;
		if(error >= 400 && error < 500)
			type = EImErrorType.eClientError;
		else if(error >= 500 && error < 600)
			type = EImErrorType.eServerError;
		else if(error >= 600 && error < 700)
			type = EImErrorType.eGlobalFailure;
		
		switch(error){
			case 404:
				type = EImErrorType.eNotFound;
				break;
			case 501:
				type = EImErrorType.eNotImplemented;
				break;
		}
		return type;
	}

	@Override
	public void leaveRoomUponDeletion(String accountId, String roomAddress) { }

	@Override
	public MessageReturn sendGroupChatInvite(String accountId, String roomAddress, String invitee) {
	    MessageReturn mr = new MessageReturn();
	    mr.ValidSending = true;
	    SendGCInvite(accountId, roomAddress, invitee);
		return mr;
	}

	@Override
	public MessageReturn sendInstantMessage(InstantMessage message, String messageType) {
	    MessageReturn mr = new MessageReturn();
	    // Set before the send and kept true whatever happens; only MessageID comes from the send
	    // call.
	    mr.ValidSending = true;
		String accountId = message.getImSession().getAccountId();
		String msgContent = message.getMessage(); 
		String remoteAddress = message.getImSession().getRemoteAddress();
		// SMS sessions carry a prefix on the remote address that must be stripped
		if((message.getImSession().getSessionType() == ImSession.ESessionType.eSMS)
				&& remoteAddress.startsWith("#SMS_SESSION#")){
			// For example, "#SMS_SESSION#12345" is sent as "12345"; other sessions keep their
			// address unchanged.
			remoteAddress = remoteAddress.substring("#SMS_SESSION#".length(), remoteAddress.length());
		}
		
        mr.MessageID = SendMessage(accountId, remoteAddress, msgContent, message.getImSession().getSessionType(), 
        		false);
        
		return mr;
	}

	@Override
	public boolean sendPresenceUpdate(Account account, Presence presence, boolean fullUpdate) {
        // A null account or any status other than Registered short-circuits to false without
        // publishing, so presence is read only for a registered account.
        boolean isRegistered = account != null && account.getAccountStatus() == EAccountStatus.Registered;
        return isRegistered && PublishMyPresence(account.getNickname(), presence.getStatus(), presence.getPresenceNote(), fullUpdate);
	}

	@Override
	public MessageReturn sendRoomCreationRequest(String accountId, String roomName, String roomSubject, String invitees) {
        MessageReturn mr = new MessageReturn();
        mr.ValidSending = true;
        SendGCCreationReq(accountId, roomName, roomSubject, invitees);
		return mr;
	}

	@Override
	public boolean sendTypingNotification(ImSession imSess) { return SendTyping(imSess.getAccountId(), imSess.getRemoteAddress(), imSess.isUserTyping() ? 1 : 0); }
}
