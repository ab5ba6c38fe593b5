package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;

/**
 * One IM protocol (SIP SIMPLE or XMPP) as the IM controller drives it.
 */
public interface IImManager {

	/**
	 * Why a message was not delivered. ImSessionHistory stores the ordinals.
	 */
	enum EImErrorType {
		eNoError,
		eClientError,
		eServerError,
		eGlobalFailure,
		eNotFound,
		eNotImplemented
	}

	/**
	 * Result of a send: whether it was handed to the stack and the id the stack gave it.
	 */
	class MessageReturn {
		public String MessageID;
		public boolean ValidSending;
	}

	EImErrorType getImErrorType(int error);

	void leaveRoomUponDeletion(String accountId, String roomAddress);

	MessageReturn sendGroupChatInvite(String accountId, String roomAddress, String invitee);

	MessageReturn sendInstantMessage(InstantMessage message, String room);

	boolean sendPresenceUpdate(Account account, Presence presence, boolean fullUpdate);

	MessageReturn sendRoomCreationRequest(String accountId, String roomName, String roomSubject, String invitees);

	boolean sendTypingNotification(ImSession imSession);
}
