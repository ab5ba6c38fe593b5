package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;

import java.util.Date;

/**
 * Events of the SIP and XMPP IM managers: connection, messages, typing, roster and presence.
 */
public interface IImManagerObserver {

	void onConnect(String aAccountId);

	void onDisconnect(String aAccountId, int aReason);

	void onError(String aAccountId, String aInstantMessageId, String aRemoteAddress, int aStatus, BriaError aError);

	void onGCParticipantStatusChanged(int aStatus, String aAccountId, String aRoom, String aParticipant);

	void onGCStatusUpdated();

	void onImArrived(String aAccountId, String aRemoteAddress, String aRemoteName, String aMessage, Date aRecvDate,
			String aAssertedIdentity, ImSession.ESessionType aSessionType, String aCallId, String aRoom, String aMsgId);

	void onImErrorResponse(String aAccountId, int aStatus, String aRemoteAddress, String aInstantMessageId);

	void onInviteArrived(String aAccountId, String aRoom, String aRemoteAddress, String aRemoteName, String aMessage, Date aRecvDate,
			String aAssertedIdentity, ImSession.ESessionType aSessionType);

	void onItemAdded(String aAccountId, XmppBuddy aBuddy, String aGroup, int aSubscription);

	void onItemRemoved(String aAccountId, String aRemoteAddress);

	void onItemSubscribed(String aAccountId, String aRemoteAddress);

	void onItemUpdated(String aAccountId, String aRemoteAddress, String aNickname, String aGroup, int aSubscription);

	void onRemotePartyList(String aAccountId, XmppBuddy aBuddy);

	void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aPresenceStatus,
			String aStatusNote, EAccountType aAccountType);

	void onSelfPresenceStatusChanged(String aAccountId, Presence.EPresenceStatus aPresenceStatus, String aStatusNote,
			EAccountType aAccountType);

	void onSubscriptionRequest(String aAccountId, String aRemoteAddress, String aMessage);

	void onTypingMessage(String aAccountId, String aRemoteAddress, int aStatus, String aAssertedIdentity);

	void onVCard(String aAccountId, VCard aCard);
}
