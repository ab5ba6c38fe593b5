package com.lanvino.common.controller.contact.buddy;

/**
 * A request from someone who wants to see this user's presence.
 */
public interface IBuddyRequest {

	enum EBuddyRequestType {
		Genband,
		Xmpp
	}

	/**
	 * Answers to a Genband presence authorisation request.
	 */
	enum EGenbandResponseType {
		Approve,
		ApproveAndAdd,
		Decline,
		ShowOffline
	}

	/**
	 * Answers to an XMPP subscription request.
	 */
	enum EXmppResponseType {
		Accept,
		Block,
		Ignore
	}

	String getAccountNickname();

	String getDisplayName();

	EBuddyRequestType getType();

	String getUri();
}
