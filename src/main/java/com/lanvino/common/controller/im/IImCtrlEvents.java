package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What the IM controller offers: sessions and their messages, unread counts and own presence.
 */
public interface IImCtrlEvents {

	/**
	 * An address split at its first "@": "bob@host" gives Address "bob" and Domain "host". Without
	 * "@" the whole text is the Address and Domain is null. A null address gives null for both.
	 */
	class SplittedAddress {
		public String Address;
		public String Domain;

		public SplittedAddress(String address) {
			if (address != null) {
				int index = address.indexOf('@');
				if (index > -1) {
					Address = address.substring(0, index);
					Domain = address.substring(index + 1);
				} else {
					Address = address;
				}
			}
		}

		public boolean hasDomain() {
			return Domain != null && Domain.length() > 0;
		}
	}

	boolean createMUCRoom(ImSession aImSession, String aRoomName, String aRoomPurpose);

	boolean deleteImSession(ImSession aImSession);

	boolean deleteMessage(InstantMessage aMessage);

	void disconnectedFromAccount(Account account);

	void finishedLoadSessions();

	Collection<ImSession> getAllActiveSessions();

	Collection<ImSession> getAllSessions();

	String getImSessionKey(ImSession aImSession);

	String getImSessionKey(String aAccountName, String aRemoteAddress, ESessionType aSessionType, String aRoom);

	ImSession getImSessionOrCreateNew(String aAccountName, String aRemoteAddress, ESessionType aSessionType, int aContactId, String aRoom);

	ReentrantLock getImUpdateLock();

	String getLastUnreadMessageBodyText();

	String getLastUnreadMessageDisplayName();

	List<InstantMessage> getMessages4Session(ImSession imSession);

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadIMandSMSMessages();

	int getNumberOfUnreadSMSMessages();

	Presence getPresence();

	Presence getPresenceFromSettings(EPresenceStatus defaultStatus);

	ESessionType getSessionType();

	boolean isPresenceChanged();

	void loadAllSessions();

	void loadedSomeSessions();

	void markImSessionAsRead(ImSession imSession);

	void markInstantMessageAsRead(InstantMessage message);

	void markInstantMessageAsUnread(InstantMessage message);

	void newIMAPMessagesArrived();

	boolean resendFailedMessage(InstantMessage message);

	void savePresenceToSettings(Presence aPresence);

	boolean sendInvite(ImSession aImSession, String aFriendsAddress);

	boolean sendMessage(InstantMessage message);

	boolean sendTypingNotification(ImSession aImSession);

	void setSessionType(ESessionType sessionType);

	ImSession startGroupChatSession(String aAccountName, String aRemoteAddress, String aRemoteAddress2, ESessionType aSessionType);

	ImSession startImSession(String aAccountName, String aRemoteAddress, ESessionType aSessionType);

	void updatePresence(Presence aPresence, boolean forceBusyMode);
}
