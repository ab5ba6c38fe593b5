package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * Callbacks of the IM controller: messages sent, received, read and deleted, session list and
 * unread count changes, typing and presence.
 */
public interface IImCtrlObserver extends IRealCtrlObserver {

	void onError(IImManager.EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject);

	void onImSessionDeleted(ImSession imSession);

	void onImSessionListChanged();

	void onImSessionRead(ImSession imSession);

	void onMessageDeleted(InstantMessage aMessage);

	void onMessageDeliveryFailed(InstantMessage aInstantMessage);

	void onMessageQueued(InstantMessage aInstantMessage, String aResult);

	void onMessageRead(InstantMessage aMessage);

	void onMessageReceived(InstantMessage aInstantMessage);

	void onMessageSend(InstantMessage aMessage);

	void onMessagesAddedToSession();

	void onPresenceUpdate(Presence aPresence);

	void onRemotePartyPresenceUpdate(Presence aPresence);

	void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, ImSession.ESessionType aSessionType);

	void onUserTyping(ImSession aImSession);
}
