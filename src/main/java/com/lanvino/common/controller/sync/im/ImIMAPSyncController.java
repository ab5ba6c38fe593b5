/*
 * Mirrors instant messages to and from an IMAP mailbox. As an IM observer, it handles messages
 * that are sent, received or deleted, and sessions that are deleted. When sync is enabled for the
 * account and checkIMAPAccount passes, it converts each message to MIME and asks the IMAP sync
 * controller to append or delete it. convertIMAPToIMMessage goes the other way and adds the
 * rebuilt message to an IM session. Both converters depend on the same Cpc header names and
 * direction rules.
 */
package com.lanvino.common.controller.sync.im;

import android.util.Log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.IMAPSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ImIMAPSyncController extends RCtrlBase<
	IImIMAPSyncCtrlObserver, 
	IImIMAPSyncCtrlActions> 

	implements IImCtrlObserver, IImIMAPSyncCtrlActions {

	private final String LOG_TAG = "ImIMAPSyncController";
	
	private Controller mController;
	
	private IIMAPSyncCtrlActions mIMAPSyncCtrl;
	private IImCtrlEvents mIMCtrl;
	
	private IAccountsCtrlActions mAccountsCtrl;
	
	/**
	 * Custom header names and type labels, written by convertIMToIMAPMessage and read back by
	 * convertIMAPToIMMessage, so the two sides must stay in agreement.
	 */
	private final String CPCEXTID_LABEL = "CpcExtId";
	private final String CPCTYPE_LABEL = "CpcType";
	private final String CPCHASBODY_LABEL = "CpcHasBody";
	private final String CPCTYPELABEL_IM = "im";
	private final String CPCTYPELABEL_SMS = "sms";
	
	/**
	 * Takes the action interfaces of the IMAP sync, IM and accounts controllers from the given
	 * Controller, so those controllers must already be available, then subscribes to IM events;
	 * shutDown removes the subscription.
	 */
	public ImIMAPSyncController(Controller controller) {
		mController = controller;
		mIMAPSyncCtrl = controller.getIMAPSyncCtrl().getEvents();
		mIMCtrl = controller.getImCtrl().getEvents();
		mAccountsCtrl = controller.getAccountsCtrl().getEvents();
		controller.getImCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void shutDown() throws Throwable {
		mController.getImCtrl().getObservable().detachObserver(this);
	}


	@Override
	public void onUserTyping(ImSession session) {
		
	}

	/**
	 * Conversion or append errors are printed, and the message is not mirrored.
	 */
	@Override
	public void onMessageSend(InstantMessage msg) {
		Account account = msg.getImSession().getAccount();
		if( mIMAPSyncCtrl.isSyncEnabledForAccount(account) && mIMAPSyncCtrl.checkIMAPAccount() ) {
			try {
				Message newMsg = convertIMToIMAPMessage(msg);
				mIMAPSyncCtrl.appendToIMAP(newMsg, msg.getImSession().getAccount(), IMAPSyncController.EIMAPMessageType.IM);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage msg) {
		
	}

	/**
	 * Follows the same path as onMessageSend. Direction comes from the From/To addresses that
	 * convertIMToIMAPMessage sets, not from which callback fired.
	 */
	@Override
	public void onMessageReceived(InstantMessage msg) {
		Account account = msg.getImSession().getAccount();
		
		if( mIMAPSyncCtrl.isSyncEnabledForAccount(account) && mIMAPSyncCtrl.checkIMAPAccount() ) {
			try {
				Message newMsg = convertIMToIMAPMessage(msg);
				mIMAPSyncCtrl.appendToIMAP(newMsg, account, IMAPSyncController.EIMAPMessageType.IM);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessageQueued(InstantMessage msg, String reason) {
		
	}

	@Override
	public void onMessageRead(InstantMessage msg) {
		
	}

	@Override
	public void onMessagesAddedToSession() {
		
	}

	/**
	 * Wraps a single freshly converted copy of the message and requests its deletion for the
	 * owning account only.
	 */
	@Override
	public void onMessageDeleted(InstantMessage msg) {
		
		final Account account = msg.getImSession().getAccount();
		if( mIMAPSyncCtrl.isSyncEnabledForAccount(account) && mIMAPSyncCtrl.checkIMAPAccount() ) {
			try {
				Message msgs[] = new Message[1];
				msgs[0] = convertIMToIMAPMessage(msg);
				List<Account> accounts = new ArrayList<Account>();
				accounts.add(msg.getImSession().getAccount());
				mIMAPSyncCtrl.deleteMessages(msgs, accounts);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onImSessionListChanged() {
		
	}

	@Override
	public void onImSessionDeleted(ImSession session) {
		
		final Account account = session.getAccount();
		if( mIMAPSyncCtrl.isSyncEnabledForAccount(account) && mIMAPSyncCtrl.checkIMAPAccount() ) {
			final List<InstantMessage> l = session.getReadOnlyList();
			Message msgs[] = new Message[l.size()];
			int i = 0;
			// Messages that fail to convert are logged and skipped. i advances only on success, so
			// converted messages sit at the front of the array and any unused slots at the end
			// stay null.
			for(InstantMessage m : l) {
				try {
					msgs[i] = convertIMToIMAPMessage(m);
					i++;
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			List<Account> accounts = new ArrayList<Account>();
			accounts.add(session.getAccount());
			mIMAPSyncCtrl.deleteMessages(msgs, accounts);
		}
	}

	@Override
	public void onImSessionRead(ImSession session) {
		
	}

	@Override
	public void onPresenceUpdate(Presence presence) {
		
	}

	@Override
	public void onRemotePartyPresenceUpdate(Presence presence) {
		
	}

	@Override
	public void onError(IImManager.EImErrorType type, BriaError error, Object info) {
		
	}
	
	@Override
	public void onUnreadMessageNumberUpdated(int unreadMessagesNumberIm,
			ImSession.ESessionType sessionType) {
		
	}

	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		
	}

	
	/**
	 * Expects the CpcExtId, CpcType and CpcHasBody headers that convertIMToIMAPMessage writes, and
	 * uses the first value of each.
	 */
	@Override
	public InstantMessage convertIMAPToIMMessage(
			UIDFolder folder,
			Message msg, 
			Account account) 
					throws MessagingException {
		
		String IMExtId = msg.getHeader(CPCEXTID_LABEL)[0];
		String IMType = msg.getHeader(CPCTYPE_LABEL)[0];
		
		/**
		 * The date the message was sent by its sender, or null if this date was not available.
		 */
		Date date = msg.getSentDate(); 
		
		boolean read = false;
		// A SEEN system flag marks the rebuilt message as read; without it, the message stays
		// unread.
		Flags.Flag[] flags = msg.getFlags().getSystemFlags();
		for(Flags.Flag f : flags) {
			if(f.equals(Flags.Flag.SEEN)) {
				read = true;
			}
		}
		
		final long uid = folder.getUID(msg);
		
		// Only the exact label "im" maps to eIM; any other CpcType value becomes eSMS.
		ImSession.ESessionType sessionType = IMType.equals(CPCTYPELABEL_IM) ? ImSession.ESessionType.eIM : ImSession.ESessionType.eSMS;
			
		String fromUri = null;
		// Only the first sender and the first recipient are used, and each stays null when the
		// message has none.
		Address from[] = msg.getFrom();
		if( from != null ) {
			InternetAddress addr = (InternetAddress) from[0];
			fromUri = addr.getAddress();
		}
		
		String toUri = null;
		Address to[] = msg.getAllRecipients();
		if( to != null ) {
			InternetAddress addr = (InternetAddress) to[0];
			toUri = addr.getAddress();
		}
		
		String body = "";
		// "yes" means the full text is in the body and is read with getText; otherwise the subject
		// holds the whole text. An IOException is rewrapped as a MessagingException.
		if( msg.getHeader(CPCHASBODY_LABEL)[0].equals("yes") ) {
			try {
				body = mIMAPSyncCtrl.getText(msg);
			} catch (IOException e) {
				throw new MessagingException(e.getMessage(), e);
			}
		} else {
			body = msg.getSubject();
		}
	

		InstantMessage.EInstantMessageType messageType = InstantMessage.EInstantMessageType.Incoming;
		String remoteUri = "";
		// If From equals user@domain, the message is Outgoing and the remote party is To.
		// Otherwise, if To equals user@domain, it is Incoming with From as the remote party. If
		// neither matches, an error is logged and the message stays Incoming with an empty remote
		// URI. For example, From user@domain and To peer@domain gives Outgoing with remote
		// peer@domain.
		String user = account.getUserName() + "@" + account.getDomain();
			
		if( fromUri != null && fromUri.equals(user) ) {
			messageType = InstantMessage.EInstantMessageType.Outgoing;
			remoteUri = toUri;
		} else if( toUri != null && toUri.equals(user) ) {
			messageType = InstantMessage.EInstantMessageType.Incoming;
			remoteUri = fromUri;
		} else {
			Log.e(LOG_TAG, "unsupported message direction");
		}
		
		ImSession imSession = mIMCtrl.getImSessionOrCreateNew(account.getNickname(), remoteUri, sessionType, 0, null);
		// The sent date fills both date parameters.
		InstantMessage instantMsg = new InstantMessage(imSession, messageType, body, date, date);
		imSession.addInstantMessageToSession(instantMsg);
		instantMsg.setExternalId(IMExtId);
		instantMsg.setSyncUid(uid);
		instantMsg.setRead(read);
		
		return instantMsg;
	}

	private Message convertIMToIMAPMessage(
			InstantMessage msg) 
					throws MessagingException {
		
		Session IMAPSession = mIMAPSyncCtrl.getIMAPSession();
		
		Message newMsg = new MimeMessage(IMAPSession);

		String remoteUri = msg.getImSession().getRemoteAddress();
		String user = msg.getImSession().getAccount().getUserName() + "@" + msg.getImSession().getAccount().getDomain();
		
		InternetAddress from = null; 
		InternetAddress to = null;
		
		// Message types other than Incoming and Outgoing leave both addresses null.
		if( msg.getMessageType() == InstantMessage.EInstantMessageType.Incoming ) {
			from = new InternetAddress(remoteUri);
			to = new InternetAddress(user);
		} else if( msg.getMessageType() == InstantMessage.EInstantMessageType.Outgoing ) {
			from = new InternetAddress(user);
			to = new InternetAddress(remoteUri);
		} 
		
		newMsg.setFrom(from);
		newMsg.setRecipient(MimeMessage.RecipientType.TO, to);
		
		newMsg.addHeader(CPCEXTID_LABEL, msg.getExternalId());
		newMsg.addHeader(CPCTYPE_LABEL, msg.getImSession().getSessionType().equals(ImSession.ESessionType.eIM) ? CPCTYPELABEL_IM : CPCTYPELABEL_SMS);
		
		// For example, a 100-character text gets a 15-character subject and the full 100
		// characters as body, while a 78-character text goes entirely into the subject with an
		// empty body. Because the length is over 78 here, substring(0, 15) stays in range.
		if(msg.getMessage().length() > 78) {
			/*
			 *  MIME message maximum line length - 78
			 */
			newMsg.addHeader(CPCHASBODY_LABEL, "yes");
			newMsg.setSubject(msg.getMessage().substring(0, 15));
			newMsg.setText(msg.getMessage());
		} else {
			newMsg.addHeader(CPCHASBODY_LABEL, "no");
			newMsg.setSubject(msg.getMessage());
			newMsg.setText("");
		}
		
		return newMsg;
	}

	@Override
	public IImIMAPSyncCtrlActions getEvents() {
		return this;
	}
}
