/*
 * Adapts the instant-messaging interface onto the XMPP calls inherited from XmppManager, and is
 * reached through a lazily created singleton. Group invites, room creation and message sends first
 * check isConnected for the account. When it is connected they issue the call and mark the
 * MessageReturn as validly sent; otherwise they log an error and return ValidSending false.
 * Presence and typing go straight to the inherited calls, and error codes always map to eNoError.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.util.Log;

public class XMPPImManager extends XmppManager implements IImManager {
    /**
     * Created on the first getInstance call; destroyInstance clears it so the next call builds a
     * new manager.
     */
    private static XMPPImManager mSingletonInstance = null;
    private static final String LOG_TAG = "XMPPImManager";
    private XMPPImManager()
    {
    }

    public static void destroyInstance()
    {
        mSingletonInstance = null;
    }

    public static XMPPImManager getInstance()
    {
        if(mSingletonInstance == null)
        {
            mSingletonInstance = new XMPPImManager();
        }

        return mSingletonInstance;
    }
    
    @Override
    public EImErrorType getImErrorType(int error) {
        return EImErrorType.eNoError;
    }

    public void leaveRoomUponDeletion(String accountId, String roomAddress) {
        // The leave request is sent only while the account is connected; otherwise the call does
        // nothing and reports nothing.
        if(isConnected(accountId))
            SendLeaveReq(accountId, roomAddress);
    }
    
    @Override
    public MessageReturn sendGroupChatInvite(String accountId, String roomAddress, String invitee) {    
        MessageReturn mr = new MessageReturn();
        mr.ValidSending = false;
        
        if(isConnected(accountId)){
            SendGCInvite(accountId, roomAddress, invitee);
            mr.ValidSending = true;
        }else{
            Log.e(LOG_TAG, "Account is not connected!");
        }
        return mr;
    }

    @Override
    public MessageReturn sendInstantMessage(InstantMessage message, String sessionCreatorURI) {
        MessageReturn mr = new MessageReturn();
        // Starts as not sent, so a disconnected account gets ValidSending false and no MessageID.
        mr.ValidSending = false;
        
        String accountId = message.getImSession().getAccountId();
        String remoteAddress = message.getImSession().getRemoteAddress();
        String msgContent = message.getMessage(); 
        if(isConnected(accountId)){
            // The second parameter goes through as the session creator URI, where the SIP manager
            // passes the session type instead.
            mr.MessageID = SendMessage(accountId, remoteAddress, msgContent, sessionCreatorURI);
            mr.ValidSending = true;
        }else{
            Log.e(LOG_TAG, "Account is not connected!");
        }
        return mr;
    }
    
    @Override
    public boolean sendPresenceUpdate(Account account, Presence presence, boolean fullUpdate)
    {
        // A null account or a status other than Registered returns false without publishing or
        // reading the presence.
        boolean isRegistered = account != null && account.getAccountStatus() == EAccountStatus.Registered;
        return isRegistered && PublishMyPresence(account.getNickname(), presence.getStatus(), presence.getPresenceNote(), fullUpdate);
    }

    @Override
	public MessageReturn sendRoomCreationRequest(String accountId, String roomName, String roomSubject, String Invitees) {
        MessageReturn mr = new MessageReturn();
        mr.ValidSending = false;
        
        if(isConnected(accountId)){
            SendGCCreationReq(accountId, roomName, roomSubject, Invitees);
            mr.ValidSending = true;
        }else{
            Log.e(LOG_TAG, "Account is not connected!");
        }
        return mr;
	}

    @Override
    public boolean sendTypingNotification(ImSession imSess){
        // The typing flag goes through as a boolean.
        return SendTyping(imSess.getAccountId(), imSess.getRemoteAddress(), imSess.isUserTyping());
    }
}
