package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Collection;
import java.util.List;

/**
 * UI-side IM and SMS actions: sessions, messages, own presence, and the session the user is in.
 */
public interface IImUICtrlEvents extends IUICtrlEvents {

	enum EImUIState implements IUIStateEnum {
	}

	boolean createMUCRoom(ImSession aImSession, String aRoomName, String aRoomPurpose);

	boolean deleteImSession(ImSession aImSession);

	boolean deleteInstantMessage(InstantMessage aMessage);

	Collection<ImSession> getAllActiveSessions();

	/**
	 * The session the user last opened, or null.
	 */
	ImSession getLastIMSession();

	String getLastUnreadMessageBodyText();

	String getLastUnreadMessageDisplayName();

	/**
	 * The message text with its emoticon codes turned into images.
	 */
	CharSequence getMessageWithUTF8Emoticons(String aText);

	List<InstantMessage> getMessages4Session(ImSession aImSession);

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadSMSMessages();

	Presence getPresence();

	ImSession.ESessionType getSessionType();

	boolean isPresenceChanged();

	void markImSessionAsRead(ImSession aImSession);

	/**
	 * Plays the new-message alert as the messaging settings ask: sound, vibration, or neither.
	 */
	void playNotificationSound();

	boolean resendFailedMessage(InstantMessage aMessage);

	/**
	 * Forgets the remote names kept in the sessions, so the names shown come from the contacts
	 * again.
	 */
	void resetSessionsRemoteNames();

	void savePresenceToSettings(Presence aPresence);

	boolean sendInvite(ImSession aImSession, String aFriendsAddress);

	boolean sendMessage(InstantMessage aMessage);

	/**
	 * Tells the remote party of the last opened session that the user started or stopped typing.
	 */
	void sendTypingNotification(boolean aTyping);

	void setLastIMSession(ImSession aImSession);

	void setSessionType(ImSession.ESessionType aSessionType);

	ImSession startGroupChatSession(String aAccountName, String aRemoteAddress, String aRemoteAddress2, ImSession.ESessionType aSessionType);

	ImSession startImSession(String aAccountName, String aRemoteAddress, ImSession.ESessionType aSessionType);

	void updatePresence(Presence aPresence);
}
