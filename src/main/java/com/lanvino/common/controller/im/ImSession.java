package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation with a remote party (or a group chat room) on one account. It holds the
 * messages in date order, with a TimeStamp entry before the first message of each day, the unread
 * count and what the conversation list shows about the remote party.
 */
public class ImSession {

	/**
	 * ImSessionHistory and the ImConversations table store these ordinals: 0 is SMS.
	 */
	public enum ESessionType {
		eSMS,
		eIM
	}

	private long mId;
	private final Account mAccount;
	private String mRemoteAddress;
	private String mRemoteName;
	private String mNickname;
	private String mExternalId;
	private final ESessionType mSessionType;
	private int mContactId;
	private Presence mPresence;
	private Bitmap mContactPhoto;

	private String mMUCRoom;
	private boolean mMUCRoomActive;
	private final List<String> mParticipants = new CopyOnWriteArrayList<String>();

	private final CopyOnWriteArrayList<InstantMessage> mMessages = new CopyOnWriteArrayList<InstantMessage>();
	private boolean mMessagesLoaded;
	private int mNumberOfUnreadMessages;
	private InstantMessage mLastMessage;
	private Date mLastMessageDate;
	private String mLastMessageDateString = "";
	private String mLastUnsentMessage;

	private boolean mUserTyping;
	private boolean mQueryingOlderMessages;
	private boolean mOlderMessagesAvailable;

	public ImSession(Account account, String remoteAddress, ESessionType sessionType) {
		this(account, remoteAddress, sessionType, 0);
	}

	public ImSession(Account account, String remoteAddress, ESessionType sessionType, int contactId) {
		mAccount = account;
		mRemoteAddress = remoteAddress;
		mSessionType = sessionType;
		mContactId = contactId;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public Account getAccount() {
		return mAccount;
	}

	/**
	 * Sessions are keyed by the account nickname.
	 */
	public String getAccountId() {
		return mAccount == null ? null : mAccount.getNickname();
	}

	public EAccountType getAccountType() {
		return mAccount == null ? null : mAccount.getType();
	}

	public ESessionType getSessionType() {
		return mSessionType;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		mRemoteAddress = remoteAddress;
	}

	/**
	 * The part of the remote address before "@".
	 */
	public String getUser() {
		return new IImCtrlEvents.SplittedAddress(mRemoteAddress).Address;
	}

	/**
	 * The part of the remote address after "@", or null when it has none.
	 */
	public String getDomain() {
		return new IImCtrlEvents.SplittedAddress(mRemoteAddress).Domain;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String remoteName) {
		mRemoteName = remoteName;
	}

	/**
	 * Without a nickname, the user part of the address (a number for SMS) is shown.
	 */
	public String getNickname() {
		if (mNickname != null && mNickname.length() > 0) {
			return mNickname;
		}
		return getUser();
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	public int getContactId() {
		return mContactId;
	}

	public void setContactId(int contactId) {
		mContactId = contactId;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence presence) {
		mPresence = presence;
	}

	public Bitmap getContactPhoto() {
		return mContactPhoto;
	}

	public void setContactPhoto(Bitmap photo) {
		mContactPhoto = photo;
	}

	// ---------------------------------------------------------------- group chat

	public String getMUCRoom() {
		return mMUCRoom;
	}

	public void setMUCRoom(String room) {
		mMUCRoom = room;
	}

	public boolean getMUCRoomActive() {
		return mMUCRoomActive;
	}

	public void setMUCRoomActive(boolean active) {
		mMUCRoomActive = active;
	}

	public void addRemoveParticipant(String participant, boolean add) {
		if (participant == null) {
			return;
		}
		if (add) {
			if (!mParticipants.contains(participant)) {
				mParticipants.add(participant);
			}
		} else {
			mParticipants.remove(participant);
		}
	}

	/**
	 * The participants as one comma-separated string, the form the ImConversations table keeps.
	 */
	public String getParticipants() {
		StringBuilder sb = new StringBuilder();
		for (String participant : mParticipants) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(participant);
		}
		return sb.toString();
	}

	/**
	 * Matches the full address or its user part.
	 */
	public boolean isInParticipants(String address) {
		if (address == null) {
			return false;
		}
		String user = new IImCtrlEvents.SplittedAddress(address).Address;
		for (String participant : mParticipants) {
			if (participant.equals(address) || participant.equals(user)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Appends a message, with a TimeStamp entry first when it starts a new day. An incoming message
	 * that is not stored yet (no database id) is new: it becomes unread and counts as unread.
	 */
	public void addInstantMessageToSession(InstantMessage message) {
		if (message == null) {
			return;
		}
		if (message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
			InstantMessage last = getLastRealMessage();
			if (last == null || !InstantMessage.getPureDate(last.getMessageDate()).equals(InstantMessage.getPureDate(message.getMessageDate()))) {
				mMessages.add(createTimeStamp(message.getMessageDate()));
			}
		}
		mMessages.add(message);
		if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming && message.getId() <= 0) {
			message.setRead(false);
			mNumberOfUnreadMessages++;
		}
		updateLastMsgInfo();
	}

	/**
	 * Puts an older message before all others. Callers rebuild the TimeStamp entries afterwards.
	 */
	public void addToFront(InstantMessage message) {
		if (message != null) {
			mMessages.add(0, message);
		}
	}

	public void deleteInstantMessageFromSession(InstantMessage message) {
		if (message != null && mMessages.remove(message)) {
			recreateTimestamps();
			updateLastMsgInfo();
		}
	}

	public void removeInstantMessages(Collection<InstantMessage> messages) {
		if (messages != null && !messages.isEmpty() && mMessages.removeAll(messages)) {
			recreateTimestamps();
			updateLastMsgInfo();
		}
	}

	/**
	 * Replaces every message with a copy of the list, keeping in date order (first at the same date) the messages
	 * held that are not stored (no database id), such as a group chat's invitation and join lines; the caller may
	 * reuse its list.
	 */
	public void setAllSessionMessages(List<InstantMessage> messages) {
		List<InstantMessage> notStored = new ArrayList<InstantMessage>();
		for (InstantMessage message : mMessages) {
			if (message.getId() <= 0 && message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp
					&& (messages == null || !messages.contains(message))) {
				notStored.add(message);
			}
		}
		mMessages.clear();
		mMessages.addAll(notStored);
		if (messages != null) {
			mMessages.addAll(messages);
		}
		sortMessageList();
		mMessagesLoaded = true;
	}

	public boolean areMessagesLoaded() {
		return mMessagesLoaded;
	}

	public Iterator<InstantMessage> getInstantMessageIterator() {
		return mMessages.iterator();
	}

	public List<InstantMessage> getReadOnlyList() {
		return Collections.unmodifiableList(new ArrayList<InstantMessage>(mMessages));
	}

	/**
	 * Messages without the TimeStamp entries.
	 */
	public int getNumberOfTotalMessages() {
		int count = 0;
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Looks a message up by the id the protocol gave it (its external id).
	 */
	public InstantMessage getInstantMessageById(String id) {
		if (id == null) {
			return null;
		}
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp && id.equals(message.getExternalId())) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Applies a send result to a message of this session. Returns false when the message is not
	 * in this session.
	 */
	public boolean updateInstantMessageFromResponse(InstantMessage message, IImManager.EImErrorType errorType) {
		if (message == null || !mMessages.contains(message)) {
			return false;
		}
		message.setErrorType(errorType);
		if (errorType == IImManager.EImErrorType.eNoError) {
			message.setDelivered(true);
			message.deliverMessage();
		}
		return true;
	}

	public boolean containsMessagesWithSendErrors() {
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing && message.getErrorType() != null
					&& message.getErrorType() != IImManager.EImErrorType.eNoError) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders messages by date; messages with the same date keep their order.
	 */
	public void sortMessageList() {
		List<InstantMessage> sorted = new ArrayList<InstantMessage>(mMessages);
		Collections.sort(sorted, new Comparator<InstantMessage>() {
			@Override
			public int compare(InstantMessage m1, InstantMessage m2) {
				return m1.getMessageDate().compareTo(m2.getMessageDate());
			}
		});
		mMessages.clear();
		mMessages.addAll(sorted);
	}

	/**
	 * Drops the TimeStamp entries and puts one before the first message of each day.
	 */
	public void recreateTimestamps() {
		List<InstantMessage> rebuilt = new ArrayList<InstantMessage>();
		Date currentDay = null;
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() == InstantMessage.EInstantMessageType.TimeStamp) {
				continue;
			}
			Date day = InstantMessage.getPureDate(message.getMessageDate());
			if (currentDay == null || !currentDay.equals(day)) {
				rebuilt.add(createTimeStamp(message.getMessageDate()));
				currentDay = day;
			}
			rebuilt.add(message);
		}
		mMessages.clear();
		mMessages.addAll(rebuilt);
	}

	private InstantMessage createTimeStamp(Date date) {
		return new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, "", date, date);
	}

	private InstantMessage getLastRealMessage() {
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			InstantMessage message = mMessages.get(i);
			if (message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Takes the last message and its date from the list. The date text is the time for a message of
	 * today and the date for an older one, so it is refreshed when the day changes.
	 */
	public void updateLastMsgInfo() {
		InstantMessage last = getLastRealMessage();
		if (last != null) {
			mLastMessage = last;
			mLastMessageDate = last.getMessageDate();
		}
		mLastMessageDateString = "";
		if (mLastMessageDate != null) {
			boolean today = InstantMessage.getPureDate(mLastMessageDate).equals(InstantMessage.getPureDate(new Date()));
			mLastMessageDateString = today ? DateFormat.getTimeFormat(Utils.getContext()).format(mLastMessageDate)
					: DateFormat.getDateFormat(Utils.getContext()).format(mLastMessageDate);
		}
	}

	public InstantMessage getLastMessage() {
		return mLastMessage;
	}

	public Date getLastMessageDate() {
		return mLastMessageDate;
	}

	public void setLastMessageDate(Date date) {
		mLastMessageDate = date;
	}

	public String getLastMessageDateString() {
		return mLastMessageDateString;
	}

	public String getLastUnsentMessage() {
		return mLastUnsentMessage;
	}

	public void setLastUnsentMessage(String text) {
		mLastUnsentMessage = text;
	}

	// ---------------------------------------------------------------- unread

	public int getNumberOfUnreadMessages() {
		return mNumberOfUnreadMessages;
	}

	public void setNumberOfUnreadMessages(int number) {
		mNumberOfUnreadMessages = number;
	}

	public void addUnreadMessage() {
		mNumberOfUnreadMessages++;
	}

	/**
	 * Marks every message read and clears the count.
	 */
	public void resetUnreadMessages() {
		for (InstantMessage message : mMessages) {
			message.setRead(true);
		}
		mNumberOfUnreadMessages = 0;
	}

	// ---------------------------------------------------------------- state flags

	public boolean isUserTyping() {
		return mUserTyping;
	}

	public void setUserTyping(boolean typing) {
		mUserTyping = typing;
	}

	public boolean isQueryingOlderMessages() {
		return mQueryingOlderMessages;
	}

	public void setQueryingOlderMessages(boolean querying) {
		mQueryingOlderMessages = querying;
	}

	public boolean isOlderMessagesAvailable() {
		return mOlderMessagesAvailable;
	}

	public void setOlderMessagesAvailable(boolean available) {
		mOlderMessagesAvailable = available;
	}
}
