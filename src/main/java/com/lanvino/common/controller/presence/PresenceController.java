/*
 * Bridges the SIP and XMPP instant-messaging managers to presence observers. The constructor
 * registers this controller with both manager singletons. From their callbacks, only remote-party
 * presence changes are acted on: each one resolves the account id to an Account through the
 * accounts controller and is passed to every registered IPresenceCtrlObserver. shutDown undoes the
 * registration and clears the references.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.Date;

/**
 * Implements IPresenceCtrlEvents itself, so the events object the base class hands out is this
 * controller.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> implements IPresenceCtrlEvents, IImManagerObserver {
    private IAccountsCtrlActions mAccountController;
    private SIPImManager mSipManager;
    private XMPPImManager mXmppManager;
    
    /**
     * The accounts controller must already exist, because its events are read here. Registering on
     * both singletons means presence events from either protocol reach this object until shutDown
     * detaches it.
     */
    public PresenceController(IController controller) {
        mAccountController =  controller.getAccountsCtrl().getEvents();
        mSipManager = SIPImManager.getInstance();
        mSipManager.attachObserver(this);
        mXmppManager = XMPPImManager.getInstance();
        mXmppManager.attachObserver(this);
    }

    /**
     * Wraps the arguments in an INotificationAction that the base class runs for each observer.
     * The parameters are final so the anonymous class can capture them.
     */
    private void fireOnPresenceStatusChanged(final Account aAccount, final String aRemoteAddress, final Presence.EPresenceStatus aNewPresenceStatus, final String aPresenceNote){
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>(){
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
            }
        });
    }
    
    //************************************************************************************************
    //************************************************************************************************
    //********************************** IPRESENCECTRLEVENTS *****************************************
    //************************************************************************************************
    //************************************************************************************************
    @Override
    public IPresenceCtrlEvents getEvents() {
        return this;
    }
    
    //////////////////////////////////// UNSUPPORTED APIS //////////////////////////////////
    @Override
    public void onConnect(String accountId) {}
    /**
     * The IImManagerObserver callbacks from here to onVCard have empty bodies. Connection,
     * message, group-chat, roster, subscription, typing, self-presence and vCard events from both
     * managers are dropped here.
     */
    @Override
    public void onDisconnect(String accountId, int reason) {}
    @Override
    public void onError(String accountId, String remoteAddress, String message, int errorCode, BriaError error) {}
    @Override
    public void onGCParticipantStatusChanged(int status, String accountId, String sessionId, String participant) {}
    @Override
    public void onGCStatusUpdated() {}
    @Override
    public void onImArrived(String accountId, String remoteAddress, String displayName, String message, Date date, String messageId, ImSession.ESessionType sessionType, String sessionId, String extra1, String extra2) {}
    @Override
    public void onImErrorResponse(String accountId, int errorCode, String remoteAddress, String message) {}
    @Override
    public void onInviteArrived(String accountId, String remoteAddress, String displayName, String roomId, String reason, Date date, String sessionId, ImSession.ESessionType sessionType) {}
    @Override
    public void onItemAdded(String accountId, XmppBuddy buddy, String group, int index) {}
    @Override
    public void onItemRemoved(String accountId, String remoteAddress) {}
    @Override
    public void onItemSubscribed(String accountId, String remoteAddress) {}
    @Override
    public void onItemUpdated(String accountId, String remoteAddress, String nickname, String group, int index) {}
    @Override
    public void onRemotePartyList(String accountId, XmppBuddy buddy) {}
    @Override
    public void onSelfPresenceStatusChanged(String accountId, Presence.EPresenceStatus status, String presenceNote, EAccountType type) {}
    @Override
    public void onSubscriptionRequest(String accountId, String remoteAddress, String message) {} 
    @Override
    public void onTypingMessage(String accountId, String remoteAddress, int state, String sessionId) {}
    @Override
    public void onVCard(String accountId, VCard card) {} 
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRemotePartyPresenceStatusChanged(String accountId, String remoteAddress, Presence.EPresenceStatus status, String presenceNote, EAccountType type) {
        // The Account is looked up by id when the event arrives, and the account type argument is
        // not passed on. Status and note reach observers unchanged.
        fireOnPresenceStatusChanged(mAccountController.getAccount(accountId), remoteAddress, status, presenceNote);
    }
    
    @Override
    public void shutDown() throws Throwable {
        Log.d("PresenceController", "shutdown()");
        
        // Detaching comes before the fields are set to null, so the managers stop calling
        // onRemotePartyPresenceStatusChanged, which reads mAccountController.
        mSipManager.detachObserver(this);
        mXmppManager.detachObserver(this);
        mSipManager = null;
        mXmppManager = null;
        
        mAccountController = null;
    }
}
