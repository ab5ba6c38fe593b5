package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

/**
 * A presence-enabled contact on a SIP or XMPP account.
 */
public interface IBuddy {

	enum EBuddyType {
		SIP,
		XMPP
	}

	String getAccount();

	EBuddyType getBuddyType();

	String getDisplayName();

	String getFirstName();

	String getImAddress();

	String getLastName();

	Presence getPresence();

	void setDisplayName(String displayName);

	void setPresence(Presence presence);
}
