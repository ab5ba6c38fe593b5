/*
 * Connects a native SIP stack's SIMPLE messaging and presence layer to the app's IM observers.
 * Callback methods (the On* family) pack their arguments into Bundles and post them to a Handler;
 * handleMessage resolves the account and presence status and notifies observers through the fire*
 * helpers. Outgoing calls go the other way, from Subscribe, SendMessage, SendTyping and
 * PublishMyPresence into SipMain_swig, with subscription ids and pending messages kept in tables
 * so that unsubscribes and 415 resends can find them. For Telefonica presence modes, per-device
 * presence records arrive one call at a time into a static accumulator and are merged into one
 * status when a call with all numeric arguments -1 closes the batch. Content fetches run an
 * authenticated HTTP GET on a new thread and pass a 200 response back to native code, and init
 * must supply the controller before anything else runs.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.presence.genband.TelefonicaPresenceInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;

public abstract class SimpleManager extends ImManager {

	private static final String TAG = "SimpleManager";

	// Message types posted from the pjsip thread to the handler
	private static final int MSG_PAGER2 = 1;
	private static final int MSG_PAGER_STATUS2 = 2;
	private static final int MSG_ON_TYPING2 = 3;
	private static final int MSG_BUDDY_STATE = 4;
	private static final int MSG_INCOMING_SUBSCRIBE = 5;
	private static final int MSG_SELF_PRESENCE_CHANGED = 6;

	/**
	 * Telefonica message types carry a single status id under 'statusid' instead of the
	 * buddyState/rpidActivity/userInput triple, and the handler maps that id straight to an
	 * EPresenceStatus.
	 */
	private static final int MSG_TELEFONICA_BUDDY_STATE = 7;
	private static final int MSG_TELEFONICA_SELF_PRESENCE_CHANGED = 8;

	// Buddy status codes as reported by pjsua
	private static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
	private static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
	private static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;

	/**
	 * RPID activity codes exchanged with the native layer: getPresenceStatus reads them on
	 * receive, PublishMyPresence writes them on send, and OnTelefonicaBuddyState turns them into
	 * precedence values.
	 */
	private static final int PJRPID_ACTIVITY_UNKNOWN = 0;
	private static final int PJRPID_ACTIVITY_AWAY = 1;
	private static final int PJRPID_ACTIVITY_BUSY = 2;
	private static final int PJRPID_ACTIVITY_ONTHEPHONE = 3;
	private static final int PJRPID_ACTIVITY_LUNCH = 4; //PJRPID_ACTIVITY_OUT_TO_LUNCH
	private static final int PJRPID_ACTIVITY_VACATION = 5;
	private static final int PJRPID_ACTIVITY_HOLIDAY = 6;
	private static final int PJRPID_ACTIVITY_OTHER = 999;

	/**
	 * PublishMyPresence sends IDLE only for Do Not Disturb, and getPresenceStatus turns IDLE into
	 * eIdle when GENBAND is off; -1 also appears as a marker value for user input in OnBuddyState
	 * and getPresenceStatus.
	 */
	private static final int PJRPID_USERINPUT_IDLE = 0;
	private static final int PJRPID_USERINPUT_ACTIVE = 1;

	// GENBAND
	public static int GENBAND_PRESENCE_MODE_DEFAULT = 0;
	/**
	 * Compared with each account's EAccSetting.GenbandPresenceMode; either Telefonica value
	 * switches PublishMyPresence to the Telefonica user agent and note, and OnBuddyState reports 1
	 * for the single mode and 2 for the multi mode to its caller.
	 */
	public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
	public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;
	/**
	 * Sent as the DND note for Telefonica accounts and matched case-insensitively against incoming
	 * otherText, where it earns the best non-permanent precedence, 1.
	 */
	private static String TELEFONICA_DND_TEXT = "Do Not Disturb";
	/**
	 * Static accumulator shared by every instance and thread: OnBuddyState clears it in Telefonica
	 * modes, and OnTelefonicaBuddyState adds one record per call and merges them on the closing
	 * call. Nothing else empties it.
	 */
	public static TelefonicaPresenceInfo telefonicaPresenceHolder = null;
	static {
		// Runs at class initialization, so this call has completed before the constructor's first
		// SipMain_swig call.
		Utils.loadCPLibraries();
	}

	// GENBAND
	public static int GENBAND_ImMessageModePlainText = 0;
	public static int GENBAND_ImMessageModeEncryptPreferred = 100;
	public static int GENBAND_ImMessageModeEncryptOnly = 101;
	public static String GENBAND_ENCRYPT_IM_CONTENT_TYPE = "application/vnd.nortelnetworks.digits";
	public static String GENBAND_IM10_CONTENT_ENCODING = "nt-im-1.0";
	public static String GENBAND_IM20_CONTENT_ENCODING = "nt-im-2.0";

	// Credentials used for content fetching
	public static String userCred = null;
	/**
	 * Static copies of the last fetch credentials; processContentFetch writes them just before
	 * calling WebClientDevWrapper.wrapClient, which builds its credentials from them, so that
	 * order must hold. Concurrent fetch threads share and overwrite them.
	 */
	public static String pwdCred = null;

	/**
	 * Set only by init; almost every method dereferences it, so init must run before callbacks or
	 * outgoing calls arrive.
	 */
	private IController mController;
	/**
	 * Counter handed to the native layer with each subscription. Subscribe increments it before
	 * use, so the first id is 1, while initPresenceListSubscription passes the current value
	 * without incrementing.
	 */
	private int mNextContactId = 0;
	/**
	 * Maps the remote URI exactly as given to Subscribe, before the sip: prefix is added, to the
	 * native subscription id as a string; Unsubscribe must receive that same string to find it.
	 * Created on the first Subscribe.
	 */
	private Hashtable<String, String> mBuddySubscribeID = null; // uri, subid
	/**
	 * Maps the message id returned by SendMessage to what was sent. An entry is added only when
	 * the native send returns 1, and OnPagerStatus2 removes it by id; the table is created on the
	 * first stored send.
	 */
	private Hashtable<String, SentMessageRecord> mPendingMessages = null; // message id, sent message

	/**
	 * Holds what OnPagerStatus2 needs to resend a message after a 415: the text, the sip:-prefixed
	 * destination, the account nickname and the session type.
	 */
	private static class SentMessageRecord {
		String mMsg;
		String mToUri;
		String mNickName;
		ESessionType mType;

		SentMessageRecord(String aMsg, String aToUri, String aNickName, ESessionType aType) {
			mMsg = aMsg;
			mToUri = aToUri;
			mNickName = aNickName;
			mType = aType;
		}
	}

	/**
	 * Registers this instance with the native layer through SipMain_swig; the static initializer
	 * has already run by this point.
	 */
	public SimpleManager() {
		Log.i(TAG, "SimpleManager Constructor");
		SipMain_swig.SimpleManager_setGlobalReference(this);
	}

	/**
	 * Created without a Looper, so it binds to the Looper of the thread that constructs
	 * SimpleManager; every fire* notification reaches observers on that thread, whatever thread
	 * the callbacks arrive on.
	 */
	private Handler mSimpleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			// Built by OnPager2; the from and to addresses arrive already stripped of 'sip:' and
			// the closing angle bracket.
			case MSG_PAGER2:
				if (b != null) {
					String defaultAccountId = b.getString("nickname");
					int callId = b.getInt("callId");
					String from = b.getString("from");
					String displayName = b.getString("displayNameFrom");

					String to = b.getString("to");

					String mimeType = b.getString("mimeType");
					String body = b.getString("body");
					String pAssertedIdentity = b.getString("pAssertedIdentity");
					String msgType = b.getString("msgType");
					String callID_str = b.getString("callID_str");

					Date timeStamp = new Date();

					Log.d(TAG, "calling fireOnImArrived " + body);

					// Picks the receiving SIP account again from the to address. An account
					// matching both user and domain wins and stops the search, while a domain-only
					// match is kept but later domain-only matches overwrite it; with no domain
					// match the native nickname stays. Example: to 'u@d' with accounts x@d and u@d
					// picks u@d; with x@d and y@d it picks y@d.
					if (to.contains("@")) {
						String domian = null;
						String username = null;
						// 'u@d' splits into 'u' and 'd'; an address with nothing after '@' gives
						// one token, which leaves username and domain null, so no account matches.
						String[] temp = to.split("@");
						if (temp.length > 1) {
							username = temp[0];
							domian = temp[1];
						}

						ArrayList<Account> outActiveAccounts = (ArrayList<Account>) mController.getAccountsCtrl().getEvents()
								.getAccounts(EAccountType.Sip);
						for (Account account : outActiveAccounts) {
							if (account.getDomain().equals(domian)) {
								if (account.getUserName().equals(username)) {
									// exact match
									defaultAccountId = account.getNickname();
									break;
								} else {
									// domain match but user mismatch
									defaultAccountId = account.getNickname();
								}
							}

						}
					}

					// An unrecognized or empty msgType leaves imType null, and MMS is reported as
					// an SMS session.
					ESessionType imType = null;
					if (!TextUtils.isEmpty(msgType)) {
						if (msgType.equalsIgnoreCase("IM")) {
							imType = ESessionType.eIM;
						} else if (msgType.equalsIgnoreCase("SMS")) {
							imType = ESessionType.eSMS;
						} else if (msgType.equalsIgnoreCase("MMS")) {
							imType = ESessionType.eSMS;
						}
					}

					// HTML bodies are rendered through Html.fromHtml and passed on as plain text
					// without markup; other MIME types pass the body unchanged.
					if (mimeType.equalsIgnoreCase("text/html")) {
						final Spanned sp = Html.fromHtml(body);
						fireOnImArrived(defaultAccountId, from, displayName, sp.toString(), timeStamp,
								pAssertedIdentity, imType, callID_str);
					}

					else {
						fireOnImArrived(defaultAccountId, from, displayName, body, timeStamp, pAssertedIdentity, imType,
								callID_str);
					}
				}
				break;
			// Only OnPagerStatus2 posts this, and only for non-200 statuses.
			case MSG_PAGER_STATUS2:
				if (b != null) {
					String defaultAccountId = b.getString("nickname");
					int callId = b.getInt("callId");

					String to = b.getString("to");
					int status = b.getInt("status");
					String resendmsg = b.getString("resendmsg");
					String msgtype = b.getString("msgtype");

					Log.d(TAG, "MSG_PAGER_STATUS2 " + defaultAccountId + " " + to + " " + resendmsg + " " + msgtype);

					// A resend text is present only when OnPagerStatus2 matched a 415 response to
					// a pending record. The message is then sent again with encryption requested,
					// and no error is reported for the failed attempt.
					if (resendmsg != null && !resendmsg.trim().equals("")) {
						SendMessage(defaultAccountId, to, resendmsg, ESessionType.valueOf(msgtype), true);

					} else if (status != 200) {
						// Otherwise any non-200 status reaches observers as an error, with the
						// native call id as the message id.
						fireOnImErrorResponse(defaultAccountId, status, to, Integer.toString(callId));
					}
				}
				break;
			case MSG_ON_TYPING2:
				if (b != null) {
					String defaultAccountId = b.getString("nickname");
					String from = b.getString("from");
					int isTyping = b.getInt("isTyping");
					String pAssertedIdentity = b.getString("pAssertedIdentity");

					fireOnTypingMessage(defaultAccountId, from, isTyping, pAssertedIdentity);
				}
				break;
			// Built by OnBuddyState, one message per enabled SIP account with IM or SMS, each
			// carrying that account's nickname.
			case MSG_BUDDY_STATE:

				if (b != null) {
					String defaultAccountId = b.getString("nickname");

					String uri = b.getString("uri");

					int buddyState = b.getInt("buddyState");
					int rpidActivity = b.getInt("rpidActivity");
					int userInput = b.getInt("userInput");
					String note = b.getString("note");
					// Entities are undone only for online buddies, in the reverse order of
					// PublishMyPresence's escaping and with &amp; last, so '&amp;lt;' becomes the
					// literal '&lt;' rather than '<'.
					if (buddyState == PJSUA_BUDDY_STATUS_ONLINE) {
						note = b.getString("note").replaceAll("&gt;", ">");
						note = note.replaceAll("&lt;", "<");
						note = note.replaceAll("&quot;", "\"");
						note = note.replaceAll("&apos;", "'");
						note = note.replaceAll("&amp;", "&");
					}

					Log.d(TAG, "SipBuddy state " + uri + " " + buddyState + " " + rpidActivity + " " + note);
					EPresenceStatus presenceStatus = getPresenceStatus(buddyState, rpidActivity, userInput, note);
					fireOnRemotePartyPresenceStatusChanged(defaultAccountId, uri, presenceStatus, note);
				}
				break;
			case MSG_INCOMING_SUBSCRIBE:

				break;
			case MSG_SELF_PRESENCE_CHANGED:
				{
					String nickname = b.getString("nickname");
					int activity = b.getInt("rpidActivity");
					int userInput = b.getInt("userInput");
					int buddyState = b.getInt("buddyState");
					String note = b.getString("note");
					// A note of '?' is reported as empty.
					if (note.equals("?")) {
						note = "";
					}
					Log.d(TAG, "Self presence state " + buddyState + " " + activity + " " + note);
					EPresenceStatus presenceStatus = getPresenceStatus(buddyState, activity, userInput, note);

					// note = presence status if presence status is select one from
					// root tag of pidf,
					// The case that updated your status in other endpoint and
					// push it as activity value.
					// note is status value of our app ("aavilable, Busy,
					// Uknown..")
					if (note.toLowerCase(Locale.getDefault()).equals(
							presenceStatus.getString().toLowerCase(Locale.getDefault()))) {
						note = "";
					}

					fireOnSelfPresenceStatusChanged(nickname, presenceStatus, note);
				}
				break;

			// Posted only by the closing call of an OnTelefonicaBuddyState batch.
			case MSG_TELEFONICA_BUDDY_STATE:
				if (b != null) {
					String defaultAccountId = b.getString("nickname");

					String uri = b.getString("uri");

					int statusid = b.getInt("statusid");
					String note = b.getString("note");

					Log.d(TAG, "SipBuddy state " + defaultAccountId + " " + uri + " " + statusid + " " + note);
					// The status id comes from the composite record chosen by getCompositePresence
					// and maps straight back to an EPresenceStatus, bypassing getPresenceStatus.
					EPresenceStatus presenceStatus = EPresenceStatus.getEPresenceStatusById(statusid);

					fireOnRemotePartyPresenceStatusChanged(defaultAccountId, uri, presenceStatus, note);
				}
				break;

			case MSG_TELEFONICA_SELF_PRESENCE_CHANGED:
				{
					String nickname = b.getString("nickname");
					int statusid = b.getInt("statusid");
					String note = b.getString("note");

					// Here a missing note also becomes empty, because the wrap-up in
					// OnTelefonicaBuddyState may put no note in the bundle.
					if (note == null || note.equals("?")) {
						note = "";
					}
					Log.d(TAG, "Self presence state " + nickname + " " + statusid + " " + note);
					EPresenceStatus presenceStatus = EPresenceStatus.getEPresenceStatusById(statusid);

					// note = presence status if presence status is select one from
					// root tag of pidf,
					// The case that updated your status in other endpoint and
					// push it as activity value.
					// note is status value of our app ("aavilable, Busy,
					// Uknown..")
					if (note.toLowerCase(Locale.getDefault()).equals(
							presenceStatus.getString().toLowerCase(Locale.getDefault()))) {
						note = "";
					}

					fireOnSelfPresenceStatusChanged(nickname, presenceStatus, note);
				}
				break;

			default:
				Log.e(TAG, "Unexpected message");
			}
		}
	};

	/**
	 * Sent both when an account connects and when it disconnects, so observers get onConnect in
	 * either case.
	 */
	private void fireOnConnect(final String aAccountId) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onConnect(aAccountId);
			}
		});
	}

	/**
	 * Each fire* helper wraps one observer callback in an INotificationAction and hands it to
	 * notifyObserver; this one passes null for the last two onImArrived arguments.
	 */
	private void fireOnImArrived(final String aAccountId, final String aContactNumber, final String aContactDisplayName,
			final String aMessage, final Date aTimeStamp, final String pAssertedIdentity,
			final ESessionType aForcedSessionType, final String callID) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onImArrived(aAccountId, aContactNumber, aContactDisplayName, aMessage, aTimeStamp,
						pAssertedIdentity, aForcedSessionType, callID, null, null);
			}
		});
	}

	private void fireOnImErrorResponse(final String aAccountId, final int aStatus, final String aDestinationAddress,
			final String aInstantMessageId) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
			}
		});
	}

	/**
	 * Remote presence from this manager is always tagged EAccountType.Sip.
	 */
	private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress,
			final EPresenceStatus aPresenceStatus, final String aStatusMessage) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus,
						aStatusMessage, EAccountType.Sip);
			}
		});
	}

	private void fireOnSelfPresenceStatusChanged(final String accountId, final EPresenceStatus presenceStatus,
			final String statusMessage) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage, EAccountType.Sip);
			}
		});
	}

	private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, final int aTyping,
			final String pAssertedIdentity) {
		notifyObserver(new INotificationAction<IImManagerObserver>() {
			@Override
			public void execute(IImManagerObserver observer) {
				observer.onTypingMessage(aAccountId, aRemoteAddress, aTyping, pAssertedIdentity);
			}
		});
	}

	/**
	 * Prefixes 'sip:' unless the trimmed URI already contains it anywhere: 'u@d' becomes
	 * 'sip:u@d', while 'sip:u@d' and '<sip:u@d>' pass through unchanged.
	 */
	private String fixOutgoingUri(String aUri) {
		aUri = aUri.trim();
		if (!aUri.contains("sip:")) {
			return "sip:" + aUri;
		}
		return aUri;
	}

	/**
	 * Keeps the text after the first 'sip:' and cuts at the last '>', so "Name" <sip:u@d> becomes
	 * u@d. Parameters after ';' stay, and null passes through as null.
	 */
	private String cleanupIncomingUri(String aUri) {
		aUri = (aUri != null? aUri.trim(): aUri);
		if (aUri != null && aUri.contains("sip:")) {
			aUri = aUri.substring(aUri.indexOf("sip:") + 4, aUri.length());
		}
		if (aUri != null && aUri.endsWith(">")) {
			aUri = aUri.substring(0, aUri.lastIndexOf(">"));
		}
		return aUri;
	}

	// Buddies should be subscribed(via UI) ONLY if the account specified already
	// has Alternate presence Uris specified
	public void accountConnected(String aAccountID, String aRealm, String aDomain) {
		// Subscribes the account's presence targets once per connection. When global IM presence
		// is off, it returns without setting the subscribed flag, so a later call tries again.
		// Otherwise the flag is set at the end even if the account is disabled or has IM presence
		// off, and later calls return early until accountDisConnected clears it.
		Log.i(TAG, "accountConnected " + aAccountID + " " + aDomain);

		//check if Global setting for IME is false; if yes than return
		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents(); 
		if (!ss.getBool(ESetting.ImPresence)) {
			Log.e(TAG, "Global IMPS disabled");
			return;
		}

		if (mController.getAccountsCtrl().getEvents().getAccountBuddySubscribed(aAccountID)) {
			Log.d(TAG, "Already subscribed buddies.");
			return;
		}

		Account account = mController.getAccountsCtrl().getEvents().getAccount(aAccountID);

		if (account.getIsIMPresence() == true && account.isEnabled() == true) {
			if (ss.getBool(ESetting.FeaturePassivePresence)) {
				// With passive presence, the account also subscribes to its own user@domain;
				// OnBuddyState then routes notifications whose URI contains the user name to the
				// self-presence path.
				String presenceUri = account.getUserName() + "@" + account.getDomain();
				Log.d(TAG, "Subscribing to self" + presenceUri + " on account " + aAccountID);
				Subscribe(aAccountID, presenceUri);
			}

			Log.d(TAG, "Connecting on all buddies!");
			ContactsDB contactsDB = new ContactsDB(Utils.getContext());
			for (Integer contactId : contactsDB.getAllContactsWithExtensions()) {
				String imAddress = contactsDB.getExtensionWithDomainForUser(contactId);

				// This is a plain substring test, so an address on 'sub.d.example' also matches
				// domain 'd.example'; unsubscribeBuddies compares the domain exactly instead.
				if (imAddress != null && imAddress.contains(aDomain)) {
					Log.d(TAG, "Subscribing to " + imAddress + " on account " + aAccountID);
					Subscribe(aAccountID, imAddress);
				}
			}
			contactsDB.close();

			fireOnConnect(aAccountID);
		}

		Log.d(TAG, "First time subscribed buddies. Remember it " + aAccountID);
		mController.getAccountsCtrl().getEvents().setAccountBuddySubscribed(aAccountID, true);
	}

	/**
	 * Acts only when the subscribed flag is set, so a repeated disconnect does nothing; clearing
	 * the flag lets the next accountConnected subscribe again.
	 */
	public void accountDisConnected(String aAccountID) {
		Log.i(TAG, "accountDisConnected. Reset buddy subscribe flag: " + aAccountID);

		if (mController.getAccountsCtrl().getEvents().getAccountBuddySubscribed(aAccountID)) {
			unsubscribeBuddies(aAccountID);
			fireOnConnect(aAccountID);
			mController.getAccountsCtrl().getEvents().unsubscribeAllGenbandFriends(true);
			mController.getAccountsCtrl().getEvents().setAccountBuddySubscribed(aAccountID, false);
		}
	}

	/**
	 * Walks the SIP buddies and unsubscribes those whose text after the first '@' equals the
	 * account domain exactly. Buddies without '@' or on other domains are left alone, and an
	 * unknown account or one without a domain does nothing.
	 */
	private void unsubscribeBuddies(String aAccountID) {
		Log.d(TAG, "Unsubscribing all account buddies! account: " + aAccountID);

		Account account = mController.getAccountsCtrl().getEvents().getAccount(aAccountID);

		if (account != null && account.getDomain() != null) {

			for (IBuddy iBuddy : mController.getBuddyCtrl().getEvents()
					.getListOfBuddies(IBuddy.EBuddyType.SIP)) {
				Buddy buddy = (Buddy) iBuddy;
				String imAddress = buddy.getImAddress();

				if (imAddress.contains("@")) {
					String domain = imAddress.split("@")[1];

					if (account.getDomain().equals(domain)) {
						Log.d(TAG, "Unsubscribing to " + imAddress);
						Unsubscribe(imAddress);
					}
				}
			}

		}
	}

	/**
	 * Each call takes a fresh contact id from mNextContactId, even when it fails. A negative
	 * native result means failure and leaves the table untouched; otherwise the new id replaces
	 * any earlier one for the same URI, so resubscribing keeps only the latest id.
	 */
	public boolean Subscribe(String aAccountID, String aRemoteUri) {
		Log.d(TAG, "Subscribe " + aRemoteUri);
		boolean rc = false;

		String outUri = fixOutgoingUri(aRemoteUri);

		if (mBuddySubscribeID == null) {
			mBuddySubscribeID = new Hashtable<String, String>();
		}

		mNextContactId++;
		int subId = SipMain_swig.SimpleSubscribe(outUri, mNextContactId);
		if (subId < 0) {
			Log.e(TAG, "Subscription for:" + outUri + " failed!");
			rc = false;
		} else {
			Log.d(TAG, "Subscribed " + aRemoteUri + " subid=" + subId);
			if (mBuddySubscribeID.containsKey(aRemoteUri)) {
				mBuddySubscribeID.remove(aRemoteUri);
			}
			mBuddySubscribeID.put(aRemoteUri, "" + subId);
			rc = true;
		}
		return rc;
	}

	/**
	 * Returns false without calling native code when the URI was never subscribed. A non-numeric
	 * stored id or a native -1 also returns false and keeps the entry; only success removes it.
	 */
	public boolean Unsubscribe(String aRemoteUri) {
		Log.d(TAG, "Unsubscribe " + aRemoteUri);

		if (aRemoteUri == null || mBuddySubscribeID == null) {
			return false;
		}

		String sSubID = mBuddySubscribeID.get(aRemoteUri);

		if (sSubID == null || sSubID.trim().equals("")) {
			return false;
		}

		try {
			int rslt = SipMain_swig.SimpleUnSubscribe(Integer.parseInt(sSubID));
			if (rslt == -1) {
				Log.d(TAG, "Unsubscribe failed.");
				return false;
			}
		} catch (Exception ee) {
			Log.e(TAG, "Unsubscribe failed: " + ee);
			return false;
		}

		Log.d(TAG, "Unsubscribe succeeded.");

		mBuddySubscribeID.remove(aRemoteUri);

		return true;
	}

	/**
	 * Returns the id of the last message handed to native code, a string of
	 * System.currentTimeMillis(); OnPagerStatus2 looks pending records up by this id.
	 */
	public String SendMessage(String aAccountID, String aRemoteUri, String aText, ESessionType aSessionType,
			boolean aEncrypt) {
		Log.i(TAG, "SendMessage: " + aAccountID + " " + aRemoteUri + " " + aText + " " + aSessionType);
		String iMsgId = "" + System.currentTimeMillis();

		boolean oneIM = true;
		String address = fixOutgoingUri(aRemoteUri);
		// SMS support: split long messages into 160 character parts
		if (aSessionType.ordinal() == ESessionType.eSMS.ordinal()) {
			Account account = mController.getAccountsCtrl().getEvents().getAccount(aAccountID);
			if (account != null) {
				if (account.getSplitSMS() == true) {
					if (aText.length() > 160) {
						// Ceiling division: 350 characters give (349/160)+1 = 3 parts of 160, 160
						// and 30, and exactly 320 give 2 full parts.
						int partCount = ((aText.length() - 1) / 160) + 1;
						String sms = aText;
						oneIM = false;
						for (int i = 0; i < partCount; i++) {
							String split = sms;
							// While at least 160 characters remain, the head is cut off; the final
							// shorter remainder is sent as it is.
							if (split.length() >= 160) {
								split = sms.substring(0, 160);
								sms = sms.substring(160);
							}
							// Part ids are the current time plus the part index, so within one
							// split they are distinct and increasing even when parts go out in the
							// same millisecond.
							iMsgId = "" + (System.currentTimeMillis() + i);
							int rslt = SipMain_swig.SimpleSendMessage(aAccountID, address, split, iMsgId,
									aSessionType.ordinal(), aEncrypt);
							// store into pending messages
							if (rslt == 1) {
								if (mPendingMessages == null) {
									mPendingMessages = new Hashtable<String, SentMessageRecord>();
								}
								mPendingMessages.put(iMsgId, new SentMessageRecord(split, address, aAccountID,
										aSessionType));
							}
						}
					}
				}
			}
		}

		if (oneIM) {
			// A fresh timestamp overwrites the one taken at entry; the split path never reaches
			// here because it cleared oneIM.
			iMsgId = "" + System.currentTimeMillis();
			int rslt = SipMain_swig.SimpleSendMessage(aAccountID, address, aText, iMsgId, aSessionType.ordinal(),
					aEncrypt);
			// store into pending messages
			if (rslt == 1) {
				if (mPendingMessages == null) {
					mPendingMessages = new Hashtable<String, SentMessageRecord>();
				}
				mPendingMessages.put(iMsgId, new SentMessageRecord(aText, address, aAccountID, aSessionType));
			}
		}
		return iMsgId;
	}

	/**
	 * Returns true only when the account exists, is enabled with IM presence on, and the native
	 * call returns zero or more.
	 */
	protected boolean SendTyping(String aAccountID, String aRemoteUri, int aTyping) {
		Log.d(TAG, "SendTyping(" + aAccountID + ", " + aRemoteUri + ", " + aTyping);
		boolean rc = false;

		Account account = mController.getAccountsCtrl().getEvents().getAccount(aAccountID);

		if (account == null) {
			Log.e(TAG, "Bad account info " + aAccountID);
			return rc;
		}

		if (account.isEnabled() == false || account.getIsIMPresence() == false) {
			return rc;
		}

		String address = fixOutgoingUri(aRemoteUri);
		int result = SipMain_swig.SimpleSendTyping(aAccountID, address, aTyping);
		if (result >= 0) {
			rc = true;
		}

		return rc;
	}

	/**
	 * Logs and returns an empty string without any native call.
	 */
	public String SendGCCreationReq(String aNickname, String aCID, String aXMLTxt, String aContextId) {
		Log.i(TAG, "SendGCCreationReq " + aNickname + " " + aCID + " " + aXMLTxt + " " + aContextId);
		String result = "";

		// Group chat is not supported

		return result;
	}

	public String SendGCInvite(String aNickname, String aGCID, String aInviteList) {
		Log.i(TAG, "SendGCInvite " + aNickname + " " + aGCID + " " + aInviteList);
		String result = "";
		// Group chat is not supported
		return result;
	}

	/**
	 * Publish my presence.
	 * 
	 * @param aNickname
	 *            account nickname
	 * @param aPresenceStatus
	 *            the presence status
	 * @param aStatusNote
	 *            the status note
	 * @param genbandOther
	 *            true for User status
	 * @return true, if successful
	 */
	public boolean PublishMyPresence(String aNickname, EPresenceStatus aPresenceStatus, String aStatusNote,
			boolean genbandOther) {
		Log.i(TAG, "PublishMyPresence " + aNickname + " " + aStatusNote + " " + genbandOther);
		boolean rc = false;

		// check if Global setting for IME is false; if yes than return
		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
		// Returns false before anything is sent when IM presence is off globally or for the
		// account.
		if (!ss.getBool(ESetting.ImPresence)) {
			Log.e(TAG, "Global IMPS disabled");
			return rc;
		}

		Account account = mController.getAccountsCtrl().getEvents().getAccount(aNickname);
		if (!account.getIsIMPresence()) {
			Log.e(TAG, "IMPS disabled for account");
			return rc;
		}

		if (aStatusNote == null) {
			aStatusNote = new String("");
		}
		// Escaping '&' first keeps the entities added by the later replacements from being escaped
		// again: 'a<b' becomes 'a&lt;b', not 'a&amp;lt;b'. The MSG_BUDDY_STATE handler reverses
		// this on receive.
		aStatusNote = aStatusNote.replaceAll("&", "&amp;");
		aStatusNote = aStatusNote.replaceAll(">", "&gt;");
		aStatusNote = aStatusNote.replaceAll("<", "&lt;");
		aStatusNote = aStatusNote.replaceAll("\"", "&quot;");
		aStatusNote = aStatusNote.replaceAll("'", "&apos;");

		// make simple account support empty status note
		if (ss.getBool(ESetting.FeatureDisableMyStatusNote)) {
			// The note is blanked after escaping, so this setting overrides any caller text; with
			// the note empty, the Telefonica branches below no longer copy it into dndNote.
			aStatusNote = "";
		}

		int rpidActivity = 0;
		int buddyState = PJSUA_BUDDY_STATUS_UNKNOWN;

		// GENBANDN OTHER
		boolean bGENBANDOther = false;
		String dndNote = null;

		// MOBILE OPERATOR'S SPECIFIC
		int userInput = PJRPID_USERINPUT_ACTIVE;
		// Telefonica: if genband presence specified - user user agent and
		// set doNotDisturb node
		boolean isTelefonica = false;
		// Either Telefonica mode counts, and both change the note and user agent sent below.
		if (account.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA
				|| account.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) {
			isTelefonica = true;
		}

		// Maps the status to a native buddyState and rpidActivity pair. Offline, appear offline
		// and the default case send UNKNOWN with no activity, while eUnknown still sends ONLINE.
		// eAvailable or eConnected from a Telefonica account with genbandOther set is passed to
		// native code as flag 1.
		switch (aPresenceStatus) {
		case eAway:
			rpidActivity = PJRPID_ACTIVITY_AWAY;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;
		case eAppearOffline:
			rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
			buddyState = PJSUA_BUDDY_STATUS_UNKNOWN;
			break;

		case eAvailable:
		case eConnected:
			rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			if (isTelefonica && genbandOther) {
				bGENBANDOther = true;
			}
			break;
		case eBusy:
			rpidActivity = PJRPID_ACTIVITY_BUSY;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;

		// Do Not Disturb sends BUSY activity; in Telefonica mode it becomes OTHER with the fixed
		// DND text as note, which OnTelefonicaBuddyState recognizes on receive and gives
		// precedence 1.
		case eDoNotDisturb:
			rpidActivity = PJRPID_ACTIVITY_BUSY;
			if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
				/* Substitute the DND status by Invisible. */
				buddyState = PJSUA_BUDDY_STATUS_UNKNOWN;
			} else {
				buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			}

			// MOBILE OPERATOR'S SPECIFIC
			if (isTelefonica) {
				dndNote = TELEFONICA_DND_TEXT;
				rpidActivity = PJRPID_ACTIVITY_OTHER;
			}
			break;
		case eOffline:
			rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
			buddyState = PJSUA_BUDDY_STATUS_UNKNOWN;
			break;
		case eOnThePhone:
			rpidActivity = PJRPID_ACTIVITY_ONTHEPHONE;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;
		case eOutToLunch:
			rpidActivity = PJRPID_ACTIVITY_LUNCH;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;
		case eOnVacation:
			rpidActivity = PJRPID_ACTIVITY_VACATION;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;
		case eOther:
			rpidActivity = PJRPID_ACTIVITY_OTHER;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			// MOBILE OPERATOR'S SPECIFIC
			if (isTelefonica && !aStatusNote.equals("")) {
				dndNote = aStatusNote;
			}
			break;
		case eUnknown:
			rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
			buddyState = PJSUA_BUDDY_STATUS_ONLINE;
			break;
		default:
			rpidActivity = PJRPID_ACTIVITY_UNKNOWN;
			buddyState = PJSUA_BUDDY_STATUS_UNKNOWN;
		}

		// MOBILE OPERATOR'S SPECIFIC
		if (aPresenceStatus == EPresenceStatus.eDoNotDisturb) {
			userInput = PJRPID_USERINPUT_IDLE;
		}
		// MOBILE OPERATOR'S SPECIFIC
		String telefonicaUserAgent = null;
		if (isTelefonica) {
			// A non-empty note overrides dndNote for every status except offline and other, so a
			// Telefonica DND with a custom note sends that note instead of the fixed DND text.
			if (aStatusNote != null && !aStatusNote.equals("") && aPresenceStatus != EPresenceStatus.eOffline
					&& aPresenceStatus != EPresenceStatus.eOther) {
				dndNote = aStatusNote;
			}

			// The user agent becomes '<agent>-mobile-<session>-dynamic', four dash-separated
			// fields of the kind OnTelefonicaBuddyState parses. The second field gives resource
			// type 1 and the fourth selects the non-permanent precedences; an optional prefix is
			// joined to the branded agent with a space.
			String UA = LocalString.getBrandedString(ss.getStr(ESetting.SipUserAgent));
			String prefix = ss.getStr(ESetting.SipUserAgentPrefix);
			if (!TextUtils.isEmpty(prefix)) {
				UA = prefix + " " + UA;
			}
			telefonicaUserAgent = UA + "-mobile-" + account.getSessionID() + "-dynamic";
			Log.d(TAG, "PublishMyPresence telefonica " + telefonicaUserAgent + " " + userInput + " " + dndNote);
		}

		// Any native result of zero or more counts as published.
		int rslt = SipMain_swig.SimplePublishMyPresence(aNickname, buddyState, rpidActivity, (bGENBANDOther ? 1 : 0),
				aStatusNote, telefonicaUserAgent, dndNote, userInput);
		if (rslt < 0) {
			rc = false;
		} else
			rc = true;

		return rc;
	}

	/**
	 * The branches are checked in order. UNKNOWN state always gives eUnknown, and OFFLINE maps
	 * activity only. ONLINE with any user input other than -1 ignores activity and gives
	 * eConnected under GENBAND, otherwise eIdle or eAvailable; every remaining case maps activity.
	 * Example: state 1, activity 1, input 1 gives eAvailable, and with input -1 it gives eAway.
	 */
	private EPresenceStatus getPresenceStatus(int buddyState, int rpidActivity, int userInput, final String note) {
		Log.d(TAG, "getPresenceStatus buddyState " + buddyState + " rpidActivity " + rpidActivity + " userInput "
				+ userInput);
		EPresenceStatus presenceStatus = EPresenceStatus.eUnknown;

		if (buddyState == PJSUA_BUDDY_STATUS_UNKNOWN) { // PJSUA_BUDDY_STATUS_UNKNOWN
			presenceStatus = EPresenceStatus.eUnknown;
		} else if (buddyState == PJSUA_BUDDY_STATUS_OFFLINE) {
			// PJSUA_BUDDY_STATUS_OFFLINE
			switch (rpidActivity) {
			case PJRPID_ACTIVITY_AWAY:
				presenceStatus = EPresenceStatus.eAway;
				break;
			case PJRPID_ACTIVITY_HOLIDAY:
				presenceStatus = EPresenceStatus.eOnHoliday;
				break;
			case PJRPID_ACTIVITY_LUNCH:
				presenceStatus = EPresenceStatus.eOutToLunch;
				break;
			case PJRPID_ACTIVITY_ONTHEPHONE:
				presenceStatus = EPresenceStatus.eOnThePhone;
				break;
			case PJRPID_ACTIVITY_BUSY:
				presenceStatus = EPresenceStatus.eBusy;
				/* Switch to Do Not Disturb status if GENBAND is used. */
				ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
				if (ss.genbandEnabled()) {
					/* Switching to Do Not Disturb status */
					presenceStatus = EPresenceStatus.eDoNotDisturb;
				}
				break;
			case PJRPID_ACTIVITY_VACATION:
				presenceStatus = EPresenceStatus.eOnVacation;
				break;
			// Under GENBAND, an offline 'other' activity whose note equals the
			// pending-authorization text, ignoring case, is reported as pending authorization;
			// everything else here is offline.
			case PJRPID_ACTIVITY_OTHER:
				if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
					if(!TextUtils.isEmpty(note) && note.equalsIgnoreCase(EPresenceStatus.ePendingAuthorization.getString()))
						presenceStatus = EPresenceStatus.ePendingAuthorization;
					else
						presenceStatus = EPresenceStatus.eOffline;
				} else
					presenceStatus = EPresenceStatus.eOffline;
				break;
			default:
				presenceStatus = EPresenceStatus.eOffline;
			}

		} else if (buddyState == PJSUA_BUDDY_STATUS_ONLINE && userInput != -1) {
			// PJSUA_BUDDY_STATUS_ONLINE
			if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
				presenceStatus = EPresenceStatus.eConnected;
			} else {
				if (userInput == PJRPID_USERINPUT_IDLE)
					presenceStatus = EPresenceStatus.eIdle;
				else
					presenceStatus = EPresenceStatus.eAvailable;
			}
		} else {
			switch (rpidActivity) {
			case PJRPID_ACTIVITY_UNKNOWN:
				if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
					presenceStatus = EPresenceStatus.eConnected;
				} else {
					if (userInput == PJRPID_USERINPUT_IDLE)
						presenceStatus = EPresenceStatus.eIdle;
					else
						presenceStatus = EPresenceStatus.eAvailable;
				}
				break;
			case PJRPID_ACTIVITY_AWAY:
				presenceStatus = EPresenceStatus.eAway;
				break;
			// Busy becomes Do Not Disturb only when the note equals the DND status text, ignoring
			// case; an empty or different note stays eBusy.
			case PJRPID_ACTIVITY_BUSY:
				// do not disturb
				if(TextUtils.isEmpty(note)) {
					presenceStatus = EPresenceStatus.eBusy;
				} else {
					if(note.toLowerCase(Locale.getDefault()).equals(EPresenceStatus.eDoNotDisturb.getString().toLowerCase(Locale.getDefault()))) {
						presenceStatus = EPresenceStatus.eDoNotDisturb;
					} else {
						presenceStatus = EPresenceStatus.eBusy;
					}
				}
				break;
			case PJRPID_ACTIVITY_HOLIDAY:
				presenceStatus = EPresenceStatus.eOnHoliday;
				break;
			case PJRPID_ACTIVITY_LUNCH:
				presenceStatus = EPresenceStatus.eOutToLunch;
				break;
			case PJRPID_ACTIVITY_ONTHEPHONE:
				presenceStatus = EPresenceStatus.eOnThePhone;
				break;
			case PJRPID_ACTIVITY_VACATION:
				presenceStatus = EPresenceStatus.eOnVacation;
				break;
			case PJRPID_ACTIVITY_OTHER:
				// An online 'other' activity is read as be right back.
				presenceStatus = EPresenceStatus.eBeRightBack;
				break;
			default:
				if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
					presenceStatus = EPresenceStatus.eConnected;
				}else
					presenceStatus = EPresenceStatus.eAvailable;
			}
		}
		return presenceStatus;

	}

	/**
	 * Merges the accumulated Telefonica records into one. Within each group (resource types 0 and
	 * 1 together, then 2, then 3) the newest timestamp wins, with ties going to the lower
	 * precedence. Group 2 then beats the 0/1 winner only with a strictly lower precedence, and
	 * group 3 beats that result the same way; other resource types are ignored. Example: a 0/1
	 * winner at precedence 6 and a type 2 winner at 2 give type 2, while equal precedence keeps
	 * the earlier group. Returns null when no record has type 0 to 3; telefonicaPresenceHolder
	 * must be non-null.
	 */
	private TelefonicaPresenceInfo.TelefonicaPresence getCompositePresence() {

		// resource types 0 and 1
		TelefonicaPresenceInfo.TelefonicaPresence highestGeneralPresence = null;
		TelefonicaPresenceInfo.TelefonicaPresence highestType2Presence = null;
		TelefonicaPresenceInfo.TelefonicaPresence highestType3Presence = null;
		TelefonicaPresenceInfo.TelefonicaPresence resultPresence = null;

		for (int i = 0; i < telefonicaPresenceHolder.size(); i++) {

			TelefonicaPresenceInfo.TelefonicaPresence currPresence = telefonicaPresenceHolder.getPresence(i);

			Log.i(TAG, "TelefonicaPresenceInfo 0 - " + currPresence.getStatus().getId() + " " + currPresence.mResourceType
					+ " " + currPresence.mTimestamp + " " + currPresence.mPrecedence);
			switch (currPresence.mResourceType) {

			case 0:
			case 1: {
				Log.i(TAG, "TelefonicaPresenceInfo 1");
				if (highestGeneralPresence != null) {
					Log.i(TAG, "TelefonicaPresenceInfo 1.1 - " + highestGeneralPresence.getStatus().getId()
							+ " " + highestGeneralPresence.mResourceType + " " + highestGeneralPresence.mTimestamp
							+ " " + highestGeneralPresence.mPrecedence);
				}

				if (highestGeneralPresence == null) {
					highestGeneralPresence = currPresence;
				} else {
					if (currPresence.mTimestamp > highestGeneralPresence.mTimestamp
							|| (currPresence.mTimestamp == highestGeneralPresence.mTimestamp && currPresence.mPrecedence < highestGeneralPresence.mPrecedence)) {
						highestGeneralPresence = currPresence;
					}
				}
				Log.i(TAG, "TelefonicaPresenceInfo 1.2 - "
						+ highestGeneralPresence.getStatus().getId() + " " + highestGeneralPresence.mResourceType
						+ " " + highestGeneralPresence.mTimestamp + " " + highestGeneralPresence.mPrecedence);
				break;
			}
			case 2: {
				Log.i(TAG, "TelefonicaPresenceInfo 2");
				if (highestType2Presence != null) {
					Log.i(TAG, "TelefonicaPresenceInfo 2.1 - " + highestType2Presence.getStatus().getId()
							+ " " + highestType2Presence.mResourceType + " " + highestType2Presence.mTimestamp
							+ " " + highestType2Presence.mPrecedence);
				}

				if (highestType2Presence == null) {
					highestType2Presence = currPresence;
				} else {
					if (currPresence.mTimestamp > highestType2Presence.mTimestamp
							|| (currPresence.mTimestamp == highestType2Presence.mTimestamp && currPresence.mPrecedence < highestType2Presence.mPrecedence)) {
						highestType2Presence = currPresence;
					}
				}
				Log.i(TAG, "TelefonicaPresenceInfo 2.2 - "
						+ highestType2Presence.getStatus().getId() + " " + highestType2Presence.mResourceType
						+ " " + highestType2Presence.mTimestamp + " " + highestType2Presence.mPrecedence);
				break;
			}
			case 3: {
				Log.i(TAG, "TelefonicaPresenceInfo 3");
				if (highestType3Presence != null) {
					Log.i(TAG, "TelefonicaPresenceInfo 3.1 - " + highestType3Presence.getStatus().getId()
							+ " " + highestType3Presence.mResourceType + " " + highestType3Presence.mTimestamp
							+ " " + highestType3Presence.mPrecedence);
				}

				if (highestType3Presence == null) {
					highestType3Presence = currPresence;
				} else {
					if (currPresence.mTimestamp > highestType3Presence.mTimestamp
							|| (currPresence.mTimestamp == highestType3Presence.mTimestamp && currPresence.mPrecedence < highestType3Presence.mPrecedence)) {
						highestType3Presence = currPresence;
					}
				}
				Log.i(TAG, "TelefonicaPresenceInfo 3.2 - "
						+ highestType3Presence.getStatus().getId() + " " + highestType3Presence.mResourceType
						+ " " + highestType3Presence.mTimestamp + " " + highestType3Presence.mPrecedence);
				break;
			}
			default:
				break;
			}

		}

		if (highestGeneralPresence != null) {
			Log.i(TAG, "TelefonicaPresenceInfo 4.1.1 - "
					+ highestGeneralPresence.getStatus().getId() + " " + highestGeneralPresence.mResourceType
					+ " " + highestGeneralPresence.mTimestamp + " " + highestGeneralPresence.mPrecedence);
		}
		if (highestType2Presence != null) {
			Log.i(TAG, "TelefonicaPresenceInfo 4.1.2 - "
					+ highestType2Presence.getStatus().getId() + " " + highestType2Presence.mResourceType
					+ " " + highestType2Presence.mTimestamp + " " + highestType2Presence.mPrecedence);
		}

		// resource types 0/1 against type 2: lower precedence wins
		if (highestGeneralPresence == null) {
			Log.i(TAG, "TelefonicaPresenceInfo 4.2");
			resultPresence = highestType2Presence;
		} else if (highestType2Presence != null && highestType2Presence.mPrecedence < highestGeneralPresence.mPrecedence) {
			Log.i(TAG, "TelefonicaPresenceInfo 4.3");
			resultPresence = highestType2Presence;
		} else {
			resultPresence = highestGeneralPresence;
		}

		if (resultPresence != null) {
			Log.i(TAG, "TelefonicaPresenceInfo 5.1.1 - " + resultPresence.getStatus().getId()
					+ " " + resultPresence.mResourceType + " " + resultPresence.mTimestamp
					+ " " + resultPresence.mPrecedence);
		}
		if (highestType3Presence != null) {
			Log.i(TAG, "TelefonicaPresenceInfo 5.1.2 - "
					+ highestType3Presence.getStatus().getId() + " " + highestType3Presence.mResourceType
					+ " " + highestType3Presence.mTimestamp + " " + highestType3Presence.mPrecedence);
		}

		// then against type 3
		if (resultPresence == null) {
			Log.i(TAG, "TelefonicaPresenceInfo 5.2");
			resultPresence = highestType3Presence;
		} else if (highestType3Presence != null && highestType3Presence.mPrecedence < resultPresence.mPrecedence) {
			Log.i(TAG, "TelefonicaPresenceInfo 5.3");
			resultPresence = highestType3Presence;
		}

		if (resultPresence != null) {
			Log.i(TAG, "TelefonicaPresenceInfo 6 - " + resultPresence.getStatus().getId() + " " + resultPresence.mResourceType
					+ " " + resultPresence.mTimestamp + " " + resultPresence.mPrecedence);
		}
		return resultPresence;

	}
	/**
	 * Runs on the thread started by OnContentFetch. It returns 0 when the account or the accounts
	 * controller is missing. Otherwise it builds an HTTP client with 3 s connect and 5 s read
	 * timeouts and user@domain credentials for any host and port, then GETs the URL. Only status
	 * 200 returns the ProcessFetchedContent result; every other outcome returns 0.
	 */
	private int processContentFetch(final int accountId, final String contentUrl, final String key) {

		int rc = 0;

        IAccountsCtrlActions aca = mController.getAccountsCtrl().getEvents();
		Account account = null;

		if (aca != null) {
			account = aca.getAccount(accountId);
		} else {
			Log.e(TAG, "Can not get AccountsContrller.");
		}

		if (account == null) {
			Log.e(TAG, "No valid account for accountID " + accountId);
			return rc;
		}

        // The branded HTTP user agent setting may contain a local string
        ISettingsCtrlActions sca = mController.getSettingsCtrl().getEvents();
        String HTTP_USER_AGENT = LocalString.getBrandedString (sca.getStr(ESetting.HttpUserAgent)); 

		boolean ignoreSopiCertVerify = false;
		// check genband account
		if(mController.getSettingsCtrl().getEvents().genbandEnabled() &&
				aca.isPrimaryAccount(account)) {
			ignoreSopiCertVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
		} 
        Log.i(TAG, "processContentFetch 411: " + account.getUserName() + "@" + account.getDomain() 
      		  + " " + contentUrl + " " + HTTP_USER_AGENT + " " + ignoreSopiCertVerify + " " + account.getNickname());

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
		HttpClient httpClient = MdmUtils.getAppropriateHttpUtils()
				.getHttpClient(params);
        // When Utils.isGoodDynamicsBuild() is true, the same timeouts are also set on the client's
        // own parameters.
        if (Utils.isGoodDynamicsBuild()) { // use same thing more or less as above
        	httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
        	httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        }
		// These statics must be written before wrapClient below, which builds its credentials from
		// them.
		userCred = account.getUserName()+"@"+account.getDomain();
		pwdCred = account.getPassword();
        UsernamePasswordCredentials fetchCredential = new UsernamePasswordCredentials(account.getUserName()+"@"+account.getDomain(), account.getPassword());
        AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
        ((DefaultHttpClient)httpClient).getCredentialsProvider().setCredentials(scope, fetchCredential);
		// Certificate checks are skipped only when the account is configured to ignore them
		if(ignoreSopiCertVerify) {
			// wrapClient returns a new client over the same connection manager, so credentials are
			// set again on it. If it returns null, the execute call below throws, and the catch
			// turns that into a return of 0.
			httpClient = WebClientDevWrapper.wrapClient(httpClient);
			if (httpClient != null) {
				((DefaultHttpClient)httpClient).getCredentialsProvider().setCredentials(scope, fetchCredential);
			}
		}

		int statusCode = 0;
      	String result = "";
      	String headers = "";

			try {

				HttpGet httpGet = new HttpGet(contentUrl);

				HttpResponse response = httpClient.execute(httpGet);

				Log.e(TAG, "OnContentFetch - getContentLength1 = " + response.getEntity().getContentLength());
				Log.e(TAG, "OnContentFetch - getContentLength2 = " + response.getEntity().toString());
				Log.e(TAG, "OnContentFetch - getContentLength3 = " + response.getEntity().isStreaming());

				Log.e(TAG, "OnContentFetch - getContentLength4 = ");
				InputStream content = response.getEntity().getContent();
				Log.e(TAG, "OnContentFetch - getContentLength6 = " + content.toString());

				int readLength = 0;
				if (content != null) {
					try {

                        // Reads line by line and rejoins with CRLF, so every line, the last
                        // included, ends in \r\n whatever terminators the server used; readLength
                        // counts characters without them.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content),  8192);
						String line = "";
						while ((line = reader.readLine()) != null) {
							readLength += line.length();
							result += line;
							result += "\r\n";
						}

						Log.e(TAG, "OnContentFetch - SUCCEEDED 3 - " + content.available());

					} catch (Exception ex) {
						Log.e(TAG, "OnContentFetch - Error - ", ex);
						// This return sits inside the outer try, so the outer finally still shuts
						// the connection manager down.
						return rc;
					} finally {
						try {
							content.close();
						} catch (IOException e) {
							Log.e(TAG, "OnContentFetch - close error - ", e);
						}
					}
				}
				else {
					readLength = 0;
					result = "";
				}

				// headers
                Header[] headersArr = response.getAllHeaders();
				Log.e(TAG, "OnContentFetch - headers - " + headersArr.length);
				for (int i = 0 ; i < headersArr.length; i++) {
					Log.e(TAG, "OnContentFetch - header: " + headersArr[i].getName() + ":" + headersArr[i].getValue() + " " + headersArr[i].toString());
					// Headers are flattened to 'Name: value' lines, each ending in CRLF, which is
					// the form passed to ProcessFetchedContent.
					headers += headersArr[i].getName() + ": " + headersArr[i].getValue();
					headers += "\r\n";
				}

				statusCode = response.getStatusLine().getStatusCode();

				Log.e(TAG, "OnContentFetch - fetched response - " + readLength + " " + result.length());

				if(statusCode == 200) {
					String out = result;
					// The lengths passed are Java character counts of the key, the header block
					// and the body.
					return SipMain_swig.ProcessFetchedContent(key, key.length(), 200, headers, headers.length(), out, out.length());
				}
			} catch (Exception ex) {
	    		Log.e(TAG, "OnContentFetch - Error performing HTTP get request", ex);
	    		return rc;
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}

      	if (statusCode != 200) {

        	Log.e(TAG, "OnContentFetch - server status code = " + statusCode);
      	}
      	else {
      		Log.i(TAG, "OnContentFetch - SUCCEEDED performing HTTP request statusCode = " + statusCode);
      	}

        return rc;
}

	/**
	 * Starts a new thread per request and returns 0 at once, so the caller never waits on the
	 * network and never sees processContentFetch's result.
	 */
	public int OnContentFetch(int accountId, final String contentUrl, final String key) {

        Log.i(TAG, "OnContentFetch accountId: " + accountId + " contentUrl: " + contentUrl + " " + "requestId:" + key);


		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Run in separate thread");
				processContentFetch(accountId, contentUrl, key);
				Log.i(TAG, "Run in separate thread done");
			}
		});
		t.start();

		return 0;
	}

	/**
	 * Packs the subscribe details into a MSG_INCOMING_SUBSCRIBE message, and returns without
	 * posting when IM presence is off globally.
	 */
	public void OnIncomingSubscribe(int aAccountID, String aNickname, int aBuddyID, String aUri, int aResponseCode,
			String aEvent) {
		Log.i(TAG, "OnIncomingSubscribe " + aAccountID);

		//check if Global setting for IME is false; if yes than return
		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
		if (!ss.getBool(ESetting.ImPresence)) {
			Log.e(TAG, "Global IMPS disabled");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("nickname", aNickname);
		bundle.putInt("buddyId", aBuddyID);
		bundle.putString("from", cleanupIncomingUri(aUri));
		bundle.putInt("code", aResponseCode);
		bundle.putString("reason", aEvent);
		Message m = mSimpleHandler.obtainMessage(MSG_INCOMING_SUBSCRIBE, 0, 0, null);
		m.setData(bundle);
		mSimpleHandler.sendMessage(m);
	}

	/**
	 * Returns the text between the first pair of double quotes, or null when there is none.
	 * Example: "Name" <sip:u@d> splits into an empty token, Name and <sip:u@d>, which yields Name.
	 */
	private String getDisplayNameFromUri(String name) {
		String displayname = null;
		if (name.contains("\"")) {
			String[] tokens = name.trim().split("\"");
			if (tokens.length >= 2) {
				displayname = tokens[1];
			}
		}
		return displayname;
	}

	/**
	 * Finds the local account the to address was really sent to. It strips parameters after ';',
	 * resolves the host and each candidate domain with InetAddress.getByName, and compares IP
	 * strings. The origin account comes back when its user and resolved domain match, or when no
	 * other SIP account with the same user resolves to the same address. Any exception, including
	 * a failed lookup or a null origin, also returns the origin unchanged.
	 */
	private Account getPropperAccountFromUri(String aToUri, Account aOriginAccount) {
		try {
			// strip URI parameters
			String toUri = cleanupIncomingUri(aToUri).split(";")[0];
			String[] tokens = toUri.split("@");
			String username = tokens[0];
			// With no host part, destHost is empty and no resolved address equals it, so the
			// search runs, finds nothing and the origin is returned.
			String destHost = tokens.length > 1 ? InetAddress.getByName(tokens[1]).getHostAddress() : "";
			InetAddress tempDestHostAddress = InetAddress.getByName(aOriginAccount.getDomain());
			if (!aOriginAccount.getUserName().equals(username) || !tempDestHostAddress.getHostAddress().equals(destHost)) {
				List<Account> accountList = (ArrayList<Account>) mController.getAccountsCtrl().getEvents()
						.getAccounts(EAccountType.Sip);
				Iterator<Account> it = accountList.iterator();
				while (it.hasNext()) {
					Account account = it.next();
					if (!aOriginAccount.isMatching(account) && account.getUserName().equals(username)) {
						tempDestHostAddress = InetAddress.getByName(account.getDomain());
						if (tempDestHostAddress.getHostAddress().equals(destHost)) {
							return account;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error occured while searching for propper account from uri: " + aToUri + "; error: " + ex);
		}

		return aOriginAccount;
	}

	/**
	 * Drops an incoming page when the resolved account is missing or disabled, when the account
	 * has both SMS and IM off, or when both are off globally. The bundle carries the given
	 * nickname rather than the resolved account's, and the handler picks the account again from
	 * the cleaned to address.
	 */
	public void OnPager2(int aAccountID, String aNickname, int aCallID, String aFrom, String aToUri, String aContact,
			String pAssertedIdentity, String aMimeType, String aBody, String pMsgType, String aXCallID) {
		Log.i(TAG, "OnPager2 accountId: " + aAccountID + " nickname: " + aNickname + " " + aCallID + " from:" + aFrom + " to:"
				+ aToUri + " contact:" + aContact + " pid:" + pAssertedIdentity + " mime:" + aMimeType + " b:" + aBody
				+ " mt:" + pMsgType + " callID:" + aXCallID);

		IAccountsCtrlActions aca = mController.getAccountsCtrl().getEvents();
		Account account = getPropperAccountFromUri(aToUri, aca.getAccount(aNickname));
		if (account == null) {
			Log.e(TAG, "Bad account info " + aNickname);
			return;
		}

		if (account.isEnabled() == false || (account.getIsSms() == false && account.getIsIMPresence() == false)) {
			Log.e(TAG, "Acount is disabled or SMS and IM not active " + aNickname);
			return;
		}

		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
		if (!ss.getBool(ESetting.ImPresence) && !ss.getBool(ESetting.Sms)) {
			Log.e(TAG, "Global IMPS and SMS disabled");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("nickname", aNickname);
		bundle.putInt("callId", aCallID);
		bundle.putString("from", cleanupIncomingUri(aFrom));
		bundle.putString("displayNameFrom", getDisplayNameFromUri(aFrom));

		bundle.putString("to", cleanupIncomingUri(aToUri));
		bundle.putString("contact", aContact);
		bundle.putString("mimeType", aMimeType);
		bundle.putString("body", aBody);
		bundle.putString("pAssertedIdentity", pAssertedIdentity);

		bundle.putString("msgType", pMsgType);
		bundle.putString("callID_str", aXCallID);

		Message m = mSimpleHandler.obtainMessage(MSG_PAGER2, 0, 0, null);
		m.setData(bundle);
		mSimpleHandler.sendMessage(m);
	}

	/**
	 * Pending records are consulted only when a page id is present. A 415 status whose record's
	 * nickname and destination match, ignoring case, schedules a resend, and the record is removed
	 * whatever the status. Only non-200 statuses reach the handler, so successes just clean up.
	 * The stored destination has the sip: prefix from fixOutgoingUri, so aTo must arrive in that
	 * form to match.
	 */
	public void OnPagerStatus2(int aAccountID, String aNickname, int aCallID, String aTo, int aStatus, String aReason,
			String aPageID) {
		Log.i(TAG, "OnPagerStatus2 " + aAccountID + " status: " + aStatus + " nickname: " + aNickname + " to: " + aTo
				+ " msgid: " + aPageID);
		String toResend = null;
		ESessionType imType = null;
		if ((aPageID != null) && (!aPageID.trim().equals("")) && (mPendingMessages != null)) {
			Log.i(TAG, "OnPagerStatus2.1 ");
			// 415 is the SIP Unsupported Media Type response.
			if (aStatus == 415) {
				Log.i(TAG, "OnPagerStatus2.2 ");
				SentMessageRecord rec = mPendingMessages.get(aPageID);
				Log.i(TAG, "OnPagerStatus2.3 ");
				if (rec != null) {
					Log.i(TAG, "OnPagerStatus2.4 ");
					String savedNickName = rec.mNickName;
					String savedTo = rec.mToUri;
					Log.i(TAG, "OnPagerStatus2.5 " + savedNickName + " " + savedTo + " " + aNickname + " " + aTo);
					if (savedNickName.equalsIgnoreCase(aNickname) && savedTo.equalsIgnoreCase(aTo)) {
						toResend = rec.mMsg;
						imType = rec.mType;
						Log.i(TAG, "OnPagerStatus2.6 " + toResend + " " + imType);
					}
				}
			}
			// clean up
			mPendingMessages.remove(aPageID);

			Log.i(TAG, "OnPagerStatus2.7 - " + mPendingMessages.size());
		}

		if (aStatus != 200) {
			Bundle bundle = new Bundle();
			bundle.putString("nickname", aNickname);
			bundle.putInt("callId", aCallID);

			bundle.putString("to", aTo);
			bundle.putInt("status", aStatus);
			if (toResend != null) {
				bundle.putString("resendmsg", toResend);
				bundle.putString("msgtype", imType.toString());
			}

			Message m = mSimpleHandler.obtainMessage(MSG_PAGER_STATUS2, 0, 0, null);
			m.setData(bundle);
			mSimpleHandler.sendMessage(m);
		}
	}

	/**
	 * Passes typing state through without any account or settings check; the from address is
	 * cleaned, while the to address is kept as given.
	 */
	public void OnTyping2(int aAccountID, String aNickname, int aCallID, String aFrom, String aToUri, String pAssertedIdentity,
			int aIsTyping) {
		Log.i(TAG, "OnTyping2 " + aAccountID);
		Bundle bundle = new Bundle();
		bundle.putString("nickname", aNickname);
		bundle.putInt("callId", aCallID);
		bundle.putString("from", cleanupIncomingUri(aFrom));
		bundle.putString("to", aToUri);
		bundle.putInt("isTyping", aIsTyping);

		bundle.putString("pAssertedIdentity", pAssertedIdentity);
		Message m = mSimpleHandler.obtainMessage(MSG_ON_TYPING2, 0, 0, null);
		m.setData(bundle);
		mSimpleHandler.sendMessage(m);
	}

	/**
	 * The return value reports the presence mode of the first account, in list order, that uses a
	 * Telefonica mode: 1 for single and 2 for multi, after clearing the shared accumulator for the
	 * records that follow. Non-Telefonica accounts listed before it each get a handler message. A
	 * return of 0 means no Telefonica account, IM presence off globally, or no enabled SIP account
	 * with IM or SMS.
	 */
	public int OnBuddyState(String uri, int buddyState, int rpidActivity, String note, int userInput) {
		Log.i(TAG, "OnBuddyState " + uri + " buddyState:" + buddyState + " rpidActivity:" + rpidActivity + " note:" + note + " userInput: " + userInput);

		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
		if (!ss.getBool(ESetting.ImPresence)) {
			Log.e(TAG, "Global IMPS disabled");
			return 0;
		}

		List<Account> accounts = new ArrayList<Account>();
		ArrayList<Account> sipAccounts = (ArrayList<Account>) mController.getAccountsCtrl().getEvents()
				.getAccounts(EAccountType.Sip);
		if (sipAccounts != null && sipAccounts.size() > 0) {
			for (Account account : sipAccounts) {
				if (account.isEnabled() == true
						&& (account.getIsIMPresence() == true || account.getIsSms() == true)) {
					accounts.add(account);
				}
			}
		}

		if (accounts.isEmpty()) { // no active presence accounts?
			Log.e(TAG, "No enabled account with SMS or IM active with uri - " + uri);
			return 0;
		}

		// Multiple accounts - do it for ALL accounts
		for (Account account : accounts) {

			if (account.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA) {
				Log.i(TAG, "Telefonica presence mode");

				if (telefonicaPresenceHolder == null) {
					telefonicaPresenceHolder = new TelefonicaPresenceInfo();
				}

				telefonicaPresenceHolder.clearPresence();

				// Returning here skips any accounts later in the list.
				return 1;
			} else if (account.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) {
				Log.i(TAG, "Telefonica presence - multi-enabled");

				if (telefonicaPresenceHolder == null) {
					telefonicaPresenceHolder = new TelefonicaPresenceInfo();
				}

				telefonicaPresenceHolder.clearPresence();

				return 2;
			} else {

				// This exact combination is only a mode query: the first non-Telefonica account
				// returns 0 at once, posting nothing and skipping later accounts.
				if (buddyState == -999 && rpidActivity == -1 && userInput == -1 && note == null) {
					Log.i(TAG, "This is just a query for presence mode");
					return 0;
				}

				Bundle bundle = new Bundle();
				bundle.putString("uri", cleanupIncomingUri(uri));
				bundle.putInt("buddyState", buddyState);
				bundle.putInt("rpidActivity", rpidActivity);
				bundle.putString("note", note);
				bundle.putInt("userInput", userInput);
				bundle.putString("nickname", account.getNickname());
				int messageType = MSG_BUDDY_STATE;

				// With passive presence, a URI containing the account's user name is treated as
				// the account's own presence. It is a substring test, so user 'u1' also matches
				// 'u10@d'.
				if (ss.getBool(ESetting.FeaturePassivePresence) && uri.contains(account.getUserName())) {
					Log.d(TAG, "Self Presence");
					messageType = MSG_SELF_PRESENCE_CHANGED;
				}
				Message m = mSimpleHandler.obtainMessage(messageType, 0, 0, null);
				m.setData(bundle);
				// Unlike the other callbacks, this message is delivered 300 ms later rather than
				// immediately.
				mSimpleHandler.sendMessageDelayed(m, 300);

			}
		}
		return 0;
	}

	/**
	 * Collects Telefonica presence one record per call into telefonicaPresenceHolder. On a call
	 * with all six numeric arguments -1, it merges the batch with getCompositePresence and posts
	 * the result. The account is the first SIP account whose domain appears in the URI; no match,
	 * or a match that is disabled or has SMS and IM off, ends the call. The return value is always
	 * 0.
	 */
	public int OnTelefonicaBuddyState(String uri, int buddyState, int precedence, int resourceType, int timeStamp, int actCount,
			int activity, String otherText, String note, String agent) {
		Log.i(TAG, "OnTelefonicaBuddyState " + uri + " buddyState:" + buddyState + " precedence:" + precedence + " resourceType:"
				+ resourceType + " timeStamp: " + timeStamp + " actCount: " + actCount + " activity: " + activity + " otherText: "
				+ otherText + " note: " + note + " uAgent: " + agent);

		ISettingsCtrlActions ss = mController.getSettingsCtrl().getEvents();
		if (!ss.getBool(ESetting.ImPresence)) {
			Log.e(TAG, "Global IMPS disabled");
			return 0;
		}

		Bundle bundle = new Bundle();
		bundle.putString("uri", cleanupIncomingUri(uri));

		Account account = null;
		ArrayList<Account> accounts = (ArrayList<Account>) mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
		if (accounts != null && accounts.size() > 0) {
			for (Iterator<Account> iterator = accounts.iterator(); iterator.hasNext();) {
				Account sipAccount = iterator.next();
				if (uri.contains(sipAccount.getDomain())) {
					account = sipAccount;
					bundle.putString("nickname", account.getNickname());
					break;
				}
			}
		}

		if (account == null) {
			Log.e(TAG, "Bad account info");
			return 0;
		}
		if (account.isEnabled() == false || (account.getIsSms() == false && account.getIsIMPresence() == false)) {
			Log.e(TAG, "Acount is disabled or SMS and IM not active ");
			return 0;
		}

		// Closing call of a batch: a missing or empty accumulator posts nothing. The accumulator
		// is not cleared here, only by OnBuddyState.
		if (buddyState == -1 && precedence == -1 && resourceType == -1 && timeStamp == -1 && actCount == -1 && activity == -1) {
			Log.i(TAG, "OnTelefonicaBuddyState LAST one. Wrap up");
			if (telefonicaPresenceHolder == null) {
				return 0;
			} else if (telefonicaPresenceHolder.size() < 1) {
				return 0;
			}

			// process the accumulator
			TelefonicaPresenceInfo.TelefonicaPresence resultPresence = getCompositePresence();
			if (resultPresence == null) {
				return 0;
			}

			Log.i(TAG, "OnTelefonicaBuddyState LAST one 1 - " + resultPresence.getStatus());
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 2 - " + resultPresence.getStatus().getId());
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 3 - " + resultPresence.mOtherText);
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 4 - " + resultPresence.mResourceType);
			// A connected composite from a general device, resource type 0 or 1, is shown as
			// available; other types stay connected.
			if (resultPresence.getStatus() == EPresenceStatus.eConnected) {
				Log.i(TAG, "OnTelefonicaBuddyState LAST one 5 - " + resultPresence.mResourceType);
				switch (resultPresence.mResourceType) {

				case 0:
				case 1: {
					resultPresence.setStatus(EPresenceStatus.eAvailable);
					break;
				}
				default:
					break;
				}

			}
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 2.1 - " + resultPresence.getStatus());
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 2.2 - " + resultPresence.getStatus().getId());
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 2.3 - " + resultPresence.mOtherText);
			Log.i(TAG, "OnTelefonicaBuddyState LAST one 2.4 - " + resultPresence.mResourceType);
			bundle.putInt("statusid", resultPresence.getStatus().getId());
			// otherText wins over the presence note; with neither, no note is put in the bundle.
			if (resultPresence.mOtherText != null) {
				bundle.putString("note", resultPresence.mOtherText);
			} else if (resultPresence.getPresenceNote() != null) {
				bundle.putString("note", resultPresence.getPresenceNote());
			}
			int messageType = MSG_TELEFONICA_BUDDY_STATE;
			if (ss.getBool(ESetting.FeaturePassivePresence) && uri.contains(account.getUserName())) {
				Log.d(TAG, "Self Presence");
				messageType = MSG_TELEFONICA_SELF_PRESENCE_CHANGED;
			}
			Log.i(TAG, "OnTelefonicaBuddyState call 7");
			Message m = mSimpleHandler.obtainMessage(messageType, 0, 0, null);
			m.setData(bundle);
			mSimpleHandler.sendMessage(m);

		} else {

			String unstructuredPart = null;
			String stamp = null;
			int Ntoks = 0;

			// the user agent has the form "<agent>-<type>-<session>-<permanent|dynamic>"
			if (agent != null) {
				Log.i(TAG, "OnTelefonicaBuddyState 2");
				// Example: 'X-mobile-7-dynamic' gives four tokens, type 'mobile' and stamp
				// 'dynamic'. Any other token count, or a stamp other than permanent or dynamic,
				// returns 0 and drops the record.
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');

				splitter.setString(agent);
				for (String value : splitter) {
					if (Ntoks == 1) {
						unstructuredPart = value;
						Log.i(TAG, "OnTelefonicaBuddyState 2.1");
					} else if (Ntoks == 3) {
						stamp = value;
						Log.i(TAG, "OnTelefonicaBuddyState 2.2");
					}

					Ntoks++;
				}
				Log.i(TAG, "OnTelefonicaBuddyState 3 - " + Ntoks + " " + unstructuredPart + " " + stamp);
				if (Ntoks != 4) {
					Log.i(TAG, "OnTelefonicaBuddyState 4");
					return 0;
				}

				// resource type: 1 for mobile, 0 otherwise
				resourceType = 0;
				if (unstructuredPart.equalsIgnoreCase("mobile")) {
					resourceType = 1;
				}

				boolean permanent;
				if (stamp.equalsIgnoreCase("permanent")) {
					permanent = true;
				} else if (stamp.equalsIgnoreCase("dynamic")) {
					permanent = false;
				} else {
					return 0;
				}

				Log.i(TAG, "OnTelefonicaBuddyState 5");
				// With no activities, a record at precedence 7 on a general device is stored as
				// connected at precedence 6.
				if (actCount == 0) {
					Log.i(TAG, "OnTelefonicaBuddyState 6");
					// universal
					if (precedence == 7 && (resourceType == 0 || resourceType == 1)) {
						{
							buddyState = EPresenceStatus.eConnected.getId();
							precedence = 6;
						}
					}

				} else if (actCount > 0) {
					Log.i(TAG, "OnTelefonicaBuddyState 7");
					// With activities, the activity sets the precedence. Permanent records get 0,
					// the best. Dynamic ones get 1 for DND text, 2 on the phone, 3 vacation, 4
					// holiday, 5 lunch, 9 away, 10 busy and 11 other text, and unlisted activities
					// keep the caller's precedence. Lower precedence wins in getCompositePresence.
					switch (activity) {
					case PJRPID_ACTIVITY_AWAY:
						precedence = (permanent ? 0 : 9);
						break;

					case PJRPID_ACTIVITY_BUSY:
						precedence = (permanent ? 0 : 10);
						break;
					case PJRPID_ACTIVITY_ONTHEPHONE:
						precedence = (permanent ? 0 : 2);
						break;
					case PJRPID_ACTIVITY_LUNCH:
						precedence = (permanent ? 0 : 5);
						break;
					case PJRPID_ACTIVITY_VACATION:
						precedence = (permanent ? 0 : 3);
						break;
					case PJRPID_ACTIVITY_HOLIDAY:
						precedence = (permanent ? 0 : 4);
						break;
					case PJRPID_ACTIVITY_OTHER: {
						boolean bFound = false;

						if (otherText != null) {
							Log.i(TAG, "OnTelefonicaBuddyState 8");
							if (otherText.equalsIgnoreCase(TELEFONICA_DND_TEXT)) {
								Log.i(TAG, "OnTelefonicaBuddyState 9");
								bFound = true;
								precedence = (permanent ? 0 : 1);
							}
						}

						Log.i(TAG, "OnTelefonicaBuddyState 10");
						if (!bFound) {
							precedence = (permanent ? 0 : 11);
						}
						break;
					}
					default:
						break;
					}
				}
			}
			Log.i(TAG, "OnTelefonicaBuddyState 11");
			// When agent is null, none of the parsing applies and the caller's resource type and
			// precedence are stored unchanged; timeStamp is the value getCompositePresence
			// compares within a group.
			TelefonicaPresenceInfo.TelefonicaPresence tp = new TelefonicaPresenceInfo.TelefonicaPresence(uri, account, timeStamp,
					buddyState, precedence, resourceType, otherText, note);
			if (telefonicaPresenceHolder == null) {
				telefonicaPresenceHolder = new TelefonicaPresenceInfo();
			}

			telefonicaPresenceHolder.addPresence(tp);
		}
		return 0;
	}

	/**
	 * Only logs the state change and returns 0.
	 */
	public int OnPreListSubStateChanged(String aStateName, String aTermReason) {
		Log.i(TAG, "OnPreListSubStateChanged stateName: " + aStateName + " termReason:" + aTermReason);
		return 0;
	}

	public void OnBuddyEvsubState(int aTermReason) {
		Log.i(TAG, "OnBuddyEvsubState");
	}

	/**
	 * Builds the client processContentFetch uses for HTTPS. wrapClient registers
	 * MySSLSocketFactory for https on port 443 in the given client's connection manager, builds a
	 * new client over that manager with the same parameters, and sets credentials from the static
	 * userCred and pwdCred. Any exception is printed and null is returned.
	 */
	static public class WebClientDevWrapper {
		public static HttpClient wrapClient(HttpClient base) {
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				X509TrustManager tm = new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
				};
				ctx.init(null, new TrustManager[] { tm }, null);
				SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
				ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				ClientConnectionManager ccm = base.getConnectionManager();
				SchemeRegistry sr = ccm.getSchemeRegistry();
				sr.register(new Scheme("https", ssf, 443));
				base = MdmUtils.getAppropriateHttpUtils().getHttpClient(ccm,
						base.getParams());

				UsernamePasswordCredentials fetchCredential = new UsernamePasswordCredentials(SimpleManager.userCred, SimpleManager.pwdCred);
		        AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
		        ((DefaultHttpClient)base).getCredentialsProvider().setCredentials(scope, fetchCredential);

				return base;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Creates sockets from the SSLContext passed to the constructor, which replaces the context
	 * made by the field initializer.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(SSLContext context) throws Exception {
			super((KeyStore) null);

			sslContext = context;

		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

	}

	/**
	 * A service URI beginning with ';' holds only parameters and gets the account's user@domain
	 * prepended: localPart 'u', domain 'd' and ';x' give 'sip:u@d;x'. The native result must be 1
	 * or more to count as success, and the current contact id is passed without incrementing it.
	 */
	public boolean initPresenceListSubscription(String accountId, String serviceUri, String localPart, String domain) {
		Log.d(TAG, "initPresenceListSubscription " + accountId + " " + serviceUri + " " + localPart + " " + domain);

		boolean rc = true;
		String outUri = serviceUri;
		if (serviceUri.startsWith(";")) {
			outUri = localPart + "@" + domain + serviceUri;
		}

		Log.d(TAG, "initPresenceListSubscription: outUri1 = " + outUri);

		outUri = fixOutgoingUri(outUri);
		Log.d(TAG, "initPresenceListSubscription: outUri2 = " + outUri);

		int result = SipMain_swig.SubscribePresenceList(accountId, outUri, mNextContactId);
		if (result < 1) {
			Log.e(TAG, "Subscription for:" + outUri + " failed!");
			rc = false;
		}
		return rc;
	}

	/**
	 * The arguments appear only in the log; the native call takes none, and a result below 1
	 * reports failure.
	 */
	public boolean stopPresenceListSubscription(String accountId, String serviceUri, String localPart, String domain) {
		Log.d(TAG, "stopPresenceListSubscription " + accountId + " " + serviceUri + " " + localPart + " " + domain);

		boolean rc = true;
		int result = SipMain_swig.UnsubscribePresenceList();
		if (result < 1) {
			Log.e(TAG, "UnSubscription for:" + serviceUri + " failed!");
			rc = false;
		}
		return rc;
	}

	/**
	 * Must be called before any other method, since the constructor leaves mController unset.
	 */
	public void init(ISettingsCtrlActions aSettingsCtrlObserver, IController aController) {
		mController = aController;
	}
}
