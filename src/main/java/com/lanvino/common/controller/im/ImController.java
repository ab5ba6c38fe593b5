/*
 * Keeps the in-memory map of instant-message and SMS conversations for every account, keyed by
 * account plus remote address or group-chat room, and keeps it in step with the conversation
 * database, the SIP and XMPP messaging managers and a server-side SMS thread sync. Outgoing
 * messages go from sendMessage through appendImMessageToSession to the manager for the account's
 * type, then into the map and the database. Incoming protocol callbacks such as onImArrived find
 * or create the session through getImSessionOrCreateNew, store the message and notify observers.
 * Unread counters and own presence are recomputed here and broadcast through the fire* helpers.
 * Sync results are merged on background tasks that take the shared update lock, and for one task
 * also the loading lock, so they wait for session loading.
 */
package com.lanvino.common.controller.im;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.db.ImConversationsHistory;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.im.protocols.IImManager.MessageReturn;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsThread;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.sip.SipUri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Observes the accounts, billing, contacts, SMS sync, provisioning and settings controllers and
 * both messaging managers, and serves its own IImCtrlEvents API from the same instance; the
 * constructor wires these links up and shutDown detaches them.
 */
public class ImController extends RCtrlBase<IImCtrlObserver , IImCtrlEvents>
							implements
							IAccountsCtrlObserver,
							IBillingCtrlObserver,
							IContactsCtrlObserver, 
							IImCtrlEvents, 
							IImManagerObserver,
							ISmsSyncCtrlObserver,
							IProvisioningCtrlObserver,
							ISettingsObserver
{
	private static final String TAG = ImController.class.getSimpleName();

	/**
	 * Set by resendFailedMessage just before a resend and read first by onImErrorResponse, which
	 * then clears it; while it is set, any error response is applied to this message instead of
	 * one looked up by id.
	 */
	private InstantMessage mLastMessageToBeReSent;
	/**
	 * Loading lock handed out by getLoadingLock; finishedLoadSessions releases it only if the
	 * finishing thread holds it, and UpdateSMSThreadTask takes it before merging older SMS
	 * messages, so that merge waits for a load in progress.
	 */
	private final ReentrantLock mWaitingForLoading = new ReentrantLock();
	/**
	 * Shared through getImUpdateLock; both SMS merge tasks hold it while they change sessions in
	 * the background.
	 */
	private ReentrantLock mImUpdatingLock = null;
	/**
	 * Provisioning user name that selects the per-user database; stays null until a LoggedIn
	 * provisioning event, so without provisioning the database helper is opened with a null owner.
	 */
	private String mOwner = null;
        private IController mController;
	
	private IAccountsCtrlActions mAccountsCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private IContactsCtrlEvents mContactsCtrl;
	private IBuddyCtrlEvents mBuddyCtrl;
	private ISmsSyncCtrlActions mSmsSyncCtrl;
	
	/**
	 * Own presence last sent successfully or reported by a manager; starts from the saved presence
	 * setting.
	 */
	private Presence mPresence;
	/**
	 * Returned by getPresence whenever its status differs from mPresence; starts offline, is
	 * replaced with offline in onAccountStatusChanged when no account can do IM, and is set to
	 * mPresence after a successful update or a manager report.
	 */
	private Presence mForcedPresence;

	private SIPImManager mSIPImManager;
	private XMPPImManager mXMPPImManager;
	/**
	 * Null until the constructor (no provisioning) or a LoggedIn event creates it;
	 * updateNumberOfUnreadMessages falls back to in-memory counts while it is null.
	 */
	private ImDatabaseHelper mImDbHelper;

	/**
	 * Cached unread counts returned by the getters; recomputed by updateNumberOfUnreadMessages and
	 * finishedLoadSessions, and zeroed there when the matching feature is off.
	 */
	private int mNumberOfUnreadIM;
	private int mNumberOfUnreadSMS;
	private boolean mIMPSEnabled;
	private boolean mSMSEnabled;
	private boolean mSMSSyncEnabled;
	/**
	 * Set once by finishedLoadSessions; UpdateSMSListTask polls it before merging server threads.
	 */
	private boolean mSessionsLoadedFromDB;
	private boolean mFeatureProvisioning;

	/**
	 * Session type shown by getAllActiveSessions; changed later by refreshIMPSStuff and
	 * setSessionType.
	 */
	private ImSession.ESessionType mSessionType;
	/**
	 * Sessions keyed by getImSessionKey or getGroupChatSessionKey; a concurrent map because the
	 * daily timer thread and the AsyncTask workers walk it while the main thread changes it.
	 */
	private ConcurrentHashMap<String, ImSession> mSessionList; 
	/**
	 * True after a presence update reached at least one account, after a manager reported own
	 * presence, or after offline was forced; false after an update that no account accepted.
	 */
	private boolean mIsPresenceChanged;
	
	private boolean mFeatureImapSync;
	/**
	 * Timer thread that refreshes each session's last-message info once a day.
	 */
	private Timer mUpdateLastMessageDates;
	
	/**
	 * Looks up the sibling controllers, reads the feature flags, initialises and observes both
	 * messaging manager singletons, registers with the sibling observables and starts the daily
	 * timer; without provisioning it also opens the database with a null owner and posts the
	 * session load.
	 */
	public ImController(IController aController)
        {
                mController = aController;
                mImUpdatingLock = new ReentrantLock();

                mAccountsCtrl = mController.getAccountsCtrl().getEvents();
                mSettingsCtrl = mController.getSettingsCtrl().getEvents();
                mContactsCtrl = mController.getContactsCtrl().getEvents();
                mBuddyCtrl = mController.getBuddyCtrl().getEvents();

                // mSmsSyncCtrl stays null when SMS sync is off; finishedLoadSessions and the
                // provisioning handler check this flag, and the remaining uses sit in SMS sync
                // callbacks, whose observer is attached only under the same flag.
                mSMSSyncEnabled = mSettingsCtrl.getBool(ESetting.FeatureRogersSmsSync);
                if(mSMSSyncEnabled) {
                        mSmsSyncCtrl = mController.getSmsSyncCtrl().getEvents();
                }

                // With no saved presence the status depends on a settings-controller feature
                // check, eConnected if it passes and eAvailable otherwise; a saved value overrides
                // either.
                mPresence = getPresenceFromSettings(mSettingsCtrl.genbandEnabled() ? EPresenceStatus.eConnected : EPresenceStatus.eAvailable);
                // Forced presence starts offline, so getPresence reports offline until an update
                // or a manager callback makes the two statuses match.
                mForcedPresence = new Presence(null, null);
                mForcedPresence.setStatus(EPresenceStatus.eOffline);

                // The managers are singletons; registering here routes protocol events back
                // through the IImManagerObserver methods of this class.
                mSIPImManager = SIPImManager.getInstance();
                mSIPImManager.init(null, aController);
                mSIPImManager.attachObserver(this);

                mXMPPImManager = XMPPImManager.getInstance();
                mXMPPImManager.init(mSettingsCtrl, mController, mAccountsCtrl);
                mXMPPImManager.attachObserver(this);

                mNumberOfUnreadIM = 0;
                mNumberOfUnreadSMS = 0;

                mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
                mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);
                mFeatureProvisioning = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);

                // Example: ImPresence false and Sms true gives eSMS; any other combination keeps
                // eIM.
                mSessionType = ImSession.ESessionType.eIM;

                if(!mIMPSEnabled && mSMSEnabled)
                {
                        mSessionType = ImSession.ESessionType.eSMS;
                }

                mSessionList = new ConcurrentHashMap<String, ImSession>();
                mIsPresenceChanged = false;
                // Billing, accounts, settings and contacts observers are always attached; SMS sync
                // and provisioning observers only when their features are on, matching the checks
                // in shutDown.
                mController.getBillingCtrl().getObservable().attachObserver(this);
                mController.getAccountsCtrl().getObservable().attachObserver(this);
                mController.getSettingsCtrl().getObservable().attachObserver(this);
                if(mSMSSyncEnabled) {
                        mController.getSmsSyncCtrl().getObservable().attachObserver(this);
                }

                if(mFeatureProvisioning) {
                        mController.getProvisioningCtrl().getObservable().attachObserver(this);
                }

                mController.getContactsCtrl().getObservable().attachObserver(this);
                mFeatureImapSync = mSettingsCtrl.getBool(ESetting.FeatureIMAPSync);
		
                // update the last message dates so they are not out of date
                Calendar todayMidnight = Calendar.getInstance();
                // First run is today at 00:01:00 local time; if that moment has passed,
                // java.util.Timer runs the task at once and then repeats every 86,400,000 ms,
                // which is 24 hours.
                todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
                todayMidnight.set(Calendar.MINUTE, 1);
                todayMidnight.set(Calendar.SECOND, 0);

                //Run this daily
                mUpdateLastMessageDates = new Timer();
                mUpdateLastMessageDates.schedule(new TimerTask() {
                        @Override
                        public void run() {
                                // Runs on the timer's own thread; the concurrent map allows
                                // walking it while other threads change it.
                                for(Map.Entry<String, ImSession> entry : mSessionList.entrySet()) {
                                        entry.getValue().updateLastMsgInfo();
                                }
                        }
                }, 
                todayMidnight.getTime(), 
                86400000L
                );

                // With provisioning, both the database and the session load wait for
                // onProvisioningLoginStateChanged(LoggedIn), which supplies the owner.
                if (!mFeatureProvisioning) {
                        mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);
                        // Loading asks the controller for this IM controller, so it starts once construction is over.
                        Threading.executeOnMainThread(new Runnable() { public void run() { loadAllSessions(); } });
                }
	}

	/**
	 * Local messages, such as participant notices, are added to the session in memory only and
	 * count as success. Any other message needs an enabled account, is sent by the XMPP or SIP
	 * manager, and is recorded only when the returned MessageReturn reports ValidSending. That
	 * flag is the result, so a missing or disabled account or an account type the switch does not
	 * handle gives false.
	 */
	private boolean appendImMessageToSession(final ImSession imSession, final InstantMessage message) {
		Log.d(TAG, "appendImMessageToSession(" + imSession.getRemoteAddress() + ", " + imSession.getAccountId() + ")");
		boolean result = false;
		if (message.getMessageType() == InstantMessage.EInstantMessageType.Local) {
			Log.d(TAG, "appendImMessageToSession(" + imSession.getRemoteAddress() + ", " + imSession.getAccountId() + ")");
			imSession.addInstantMessageToSession(message);
			result = true;
		} else {
			// Default result for a missing, disabled or unhandled account: not sent and an empty
			// id.
			IImManager.MessageReturn mr = new MessageReturn();
			mr.MessageID = "";
			mr.ValidSending = false;

			Account account = mAccountsCtrl.getAccount(imSession.getAccountId());

			if (account != null && account.isEnabled()) {
				EAccountType type = account.getType();

				switch (type) {
					case Xmpp:
						mr = mXMPPImManager.sendInstantMessage(message, imSession.getMUCRoom());
						break;
					case Sip:
						// SIP SMS sends are reported to analytics before the send, whether or not
						// it then succeeds.
						if (message.getImSession().getSessionType() == ImSession.ESessionType.eSMS)
							sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS);
						mr = mSIPImManager.sendInstantMessage(message, imSession.getMUCRoom());
						break;
				}

				// The transport's id becomes the message's external id, which onError and
				// onImErrorResponse later use to find the message.
				if (mr.ValidSending) {
					message.setExternalId(mr.MessageID);
					//check again to see if ImSession is already in the List
					final String key = getImSessionKey(imSession.getAccountId(), imSession.getRemoteAddress(),
							imSession.getSessionType(), imSession.getMUCRoom());
					//Now you don't need sync
					mSessionList.putIfAbsent(key, imSession);
					//extract already existing value (could be imSession or a copy)
					ImSession existingImSession = mSessionList.get(key);	
					
					// putIfAbsent keeps an existing entry, so the message goes to whichever
					// session instance is already mapped; an SMS session made by startImSession
					// without persisting enters the map here on its first successful send.
					existingImSession.addInstantMessageToSession(message);
					// The conversation row is written before the message row and its modification
					// time is bumped after; observers then get onMessageQueued with the transport
					// id.
					mImDbHelper.createImConversation(existingImSession); // create if a new conversation (ImSessionKey PK)
					mImDbHelper.createImMessage(message);
					mImDbHelper.updateImConversationModTime(existingImSession);
					fireOnMessageQueued(message, mr.MessageID);
				}
			} else {
				Log.e(TAG, "Bad accout info");
			}
			result = mr.ValidSending;
		}
		return result;
	}

	/**
	 * Fills a session's contact id, nickname, photo and sometimes presence. SMS or SIP sessions
	 * first try the secondary contact controller (when the settings check passes and no positive
	 * contact id is set), then local phone-number lookups; a session still unmatched with contact
	 * id of -1 or more is looked up by remote address; failing that, non-XMPP sessions try an XMPP
	 * buddy with the same number or are reset. Returns false only for a null session.
	 */
	private boolean checkImSessionForContact(ImSession aImSession) {
		boolean hasUpdate = false;

		if (aImSession != null) {
			ContactDataBase contact = null;
			IBuddy buddyToMap = null;

			// check the other phone numbers too when genband is enabled

			if (aImSession.getSessionType() == ImSession.ESessionType.eSMS || aImSession.getAccountType() == EAccountType.Sip) {

				// try the genband contacts first
				if (mSettingsCtrl.genbandEnabled() && aImSession.getContactId() <= 0) {
					// The first result of the secondary lookup wins and returns at once, skipping
					// the local contact search.
					IGenbandContactCtrlEvents genbandContactCtrl = mController.getGenbandContactCtrl().getEvents();
					String remoteAddress = aImSession.getRemoteAddress();
					List<GenbandContactDataObject> dataObjects = genbandContactCtrl.getContactByAddressAndPhone(remoteAddress, aImSession.getAccountId());

					if (dataObjects == null || dataObjects.isEmpty()) {
						// retry without the domain
						if (remoteAddress != null && remoteAddress.contains("@")) {
							// Example: "5551234@host" is retried as "5551234" when the full
							// address gave no results.
							remoteAddress = remoteAddress.substring(0, remoteAddress.indexOf("@"));
							dataObjects = genbandContactCtrl.getContactByAddressAndPhone(remoteAddress, aImSession.getAccountId());
						}
					}

					// A null or empty list means no match; otherwise the first entry is used.
					GenbandContactDataObject dataObject = (dataObjects == null || dataObjects.isEmpty() ? null : dataObjects.get(0));

					if (dataObject != null) {
						aImSession.setPresence(dataObject.getPresence());

						aImSession.setNickname(dataObject.getDisplayName());
						aImSession.setContactPhoto(dataObject.getPhotoBitmap());
						return true;
					}
				}

				// Both branches search local contacts by the session's user part, stripping a
				// leading '+' first: "+15551234567" is tried as "15551234567" and then as given.
				// Only the branch for sessions that already have a contact id resets the id to -1
				// when nothing matches.
				if (aImSession.getContactId() <= 0) {
					// Try and match the old remote address name (tel2)
					if (aImSession.getUser().indexOf("+") == 0) {
						// Try without the leading +
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1));
						// try with exactly what was passed
						if (contact == null) {
							contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
						}

					} else {
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
					}
				}
				else {
					// Attempting to match again with a SMS contact
					if (aImSession.getUser().indexOf("+") == 0) {
						// Try without the leading +
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1));
						// try with exactly what was passed
						if (contact == null) {
							contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
						}

					} else {
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
					}
					// Set the contact id but not name, to have valid information.
					if (contact == null) {
						// -1 keeps the session eligible for the remote-address lookup below, since
						// that lookup runs for ids of -1 and higher.
						aImSession.setContactId(-1);
					}
				}
			}

			// Ids below -1 skip this lookup by remote address.
			if (contact == null && -1 <= aImSession.getContactId()) {
				contact = mContactsCtrl.getBaseContactById(mContactsCtrl.getContactID(aImSession.getRemoteAddress()));
			}

			// A match overwrites id, nickname and photo from the local contact.
			if (contact != null) {
				// set contact id and name.
				aImSession.setContactId(contact.getId());
				aImSession.setNickname(contact.getDisplayName());

				aImSession.setContactPhoto(contact.getPhoto());

				hasUpdate = true;
			} else {
				// check IMPS if not XMPP
				if (aImSession.getAccountType() != EAccountType.Xmpp) {
					// Reached only for non-XMPP sessions with no contact; XMPP sessions keep their
					// current data. A buddy with the same phone number supplies nickname and
					// photo, otherwise the session is cleared to contact -1 with no nickname or
					// photo.
					buddyToMap = mBuddyCtrl.getXmppBuddyByPhoneNumber(aImSession.getUser());
					// no contact match in the system and matching IMPS Buddy
					if (buddyToMap != null) {
						aImSession.setContactId(-1);
						aImSession.setNickname(buddyToMap.getDisplayName());

						aImSession.setContactPhoto(buddyToMap.getPresence().getImage());
						hasUpdate = true;
					}

					// failed to find a match for the session
					if (buddyToMap == null) {
						aImSession.setContactId(-1);
						aImSession.setNickname(null);

						aImSession.setContactPhoto(null);
						hasUpdate = true;
					}
				}

			}

			// Set for every non-null session, so callers see a change for each session checked.
			hasUpdate = true;
		}
		return hasUpdate;
	}

	/**
	 * Background pass that re-matches every stored session with contacts; doInBackground
	 * accumulates the flag in a field and returns null, and onPostExecute on the main thread fires
	 * one list-changed event when that field is true.
	 */
	class CheckSessionListForContactsTask extends AsyncTask<Void, Void, Boolean> {
		private boolean lbHasChanges = false;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.v(TAG, "Background Task: Matching IM sessions with contacts");
			// Walks the concurrent map off the main thread while other threads may still change
			// it.
			for (ImSession session : mSessionList.values()) {
				lbHasChanges |= checkImSessionForContact(session);
			}

			Log.v(TAG, "Background Task: Finished matching IM sessions with contacts - " + lbHasChanges);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (lbHasChanges == true)
				fireOnImSessionListChanged();
		}
	}

	/**
	 * Started after sessions finish loading and when the phone-number list changes.
	 */
	private void checkSessionListForContacts() {
		new CheckSessionListForContactsTask().execute();
	}

	/**
	 * Sends a NewIM analytics event carrying the message itself; used for both sent and received
	 * messages.
	 */
	private void collectAnalyticsData(final InstantMessage message) {
		final AnalyticsData data = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_NewIM);
		data.setParam("instantMessage", message);
		IAnalyticsCtrlActions actions = mController.getAnalyticsCtrl().getEvents();
		actions.collectAnalyticsData(data);
	}

	/**
	 * Uses the SMS date for both date arguments and the SMS message id as external id, which the
	 * second-version sync later compares with stored ids.
	 */
	private InstantMessage convertSmsMessageToInstantMessage(ImSession session, SmsMessage message) {
		InstantMessage ret = new InstantMessage(session, getInstantMessageTypeFromSmsMessageDirection(message.direction),
												message.body, message.date, message.date);
		ret.setExternalId(message.messageId);
		return ret;
	}

	/**
	 * Used at the start of the first-version thread sync; for each session it gathers messages
	 * with no external id and passes that list to setAllSessionMessages.
	 */
	private void deleteExternalMessages() {
		for (ImSession imSession : mSessionList.values()) {
			ArrayList<InstantMessage> toRemove = new ArrayList<InstantMessage>();

			for (Iterator<InstantMessage> iter = imSession.getInstantMessageIterator(); iter.hasNext();) {
				InstantMessage im = iter.next();
				if (TextUtils.isEmpty(im.getExternalId()))
					toRemove.add(im);
			}

			imSession.setAllSessionMessages(toRemove);
		}
	}

	/**
	 * Delete the ImSession by key, leaving its group chat room if active,
	 * and remove the conversation from the database.
	 * 
	 * @param aImSessionKey
	 */
	private boolean deleteImSession(final String aImSessionKey) {
            final ImSession imSession = mSessionList.get(aImSessionKey);

            boolean success = false;

            if(imSession != null) {

                    // Removed from the map first, so later lookups and events see the list without
                    // it, even though the database rows are deleted only by the background task
                    // below.
                    mSessionList.remove(aImSessionKey);

                    // Only an active group-chat room is left; an inactive room or a missing or
                    // disabled account skips the leave request.
                    if(imSession.getMUCRoom() != null && imSession.getMUCRoomActive()) {
                            final Account account = mAccountsCtrl.getAccount(imSession.getAccountId());

                            if(account != null && account.isEnabled()) {

                                    EAccountType type = account.getType();

                                    switch(type) {

                                            case Xmpp:

                                                    Log.d(TAG, "deleteImSession leaveRoomUponDeletion - " + imSession.getAccountId() + " " + imSession.getMUCRoom());

                                                    mXMPPImManager.leaveRoomUponDeletion(imSession.getAccountId(), imSession.getMUCRoom());

                                                    break;

                                            case Sip:

                                                    Log.d(TAG, "deleteImSession leaveRoomUponDeletion - " + imSession.getAccountId() + " " + imSession.getMUCRoom());

                                                    mSIPImManager.leaveRoomUponDeletion(imSession.getAccountId(), imSession.getMUCRoom());

                                                    break;
                                    }
                            }
                    }

                    // Recounts at once only if the session held unread messages; the background
                    // task recounts again once the rows are gone.
                    if(imSession.getNumberOfUnreadMessages() > 0) {
                            updateNumberOfUnreadMessages(mSessionType);
                    }

                    fireOnImSessionListChanged();

                    // onPostExecute recounts unread messages and sends onImSessionDeleted after
                    // the database work, so the method's true result means the session left the
                    // map, not that its rows are already deleted.
                    new AsyncTask<Void, Void, Boolean>(){

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                    // Only with the IMAP sync feature on are unloaded messages
                                    // read in first; otherwise deletion proceeds with the messages
                                    // already in memory.
                                    if(!imSession.areMessagesLoaded()
                                                    && mSettingsCtrl.getBool(ESetting.FeatureImIMAPSync)) {
                                            // messages must be loaded to be able to delete them all
                                            mImDbHelper.getAllConversationMessages(imSession);
                                    }

                                    // The task's result is whether the helper reported at least
                                    // one deleted row; onPostExecute passes it on but does not
                                    // branch on it.
                                    return mImDbHelper.deleteImConversation(imSession) > 0;
                            }

                            @Override
                            protected void onPostExecute(Boolean aSuccess) {
                                    super.onPostExecute(aSuccess);
                                    updateNumberOfUnreadMessages(mSessionType);
                                    fireOnImSessionDeleted(imSession);
                            }

                    }.execute();

                    success = true;
            }

            return success;
	}

	/**
	 * For each session it gathers messages with a non-empty external id dated strictly before the
	 * given date (compareTo below 0) and passes that list to setAllSessionMessages; the
	 * first-version sync calls it with the sync request date.
	 */
	private void deleteNonExternalMessagesOlderThan(Date date) {
		for (ImSession imSession : mSessionList.values()) {
			ArrayList<InstantMessage> toRemove = new ArrayList<InstantMessage>();
			for (Iterator<InstantMessage> iter = imSession.getInstantMessageIterator(); iter.hasNext();) {
				InstantMessage im = iter.next();
				if (!TextUtils.isEmpty(im.getExternalId()) && im.getMessageDate().compareTo(date) < 0) {
					toRemove.add(im);
				}
			}
			imSession.setAllSessionMessages(toRemove);
		}
	}

	/**
	 * Clears the querying-older flag on each session with the given thread id, then tells
	 * observers the session contents changed.
	 */
	private void failedToReceiveMessagesFromWebService(String sessionExtId) {

		for (ImSession session : mSessionList.values()) {

			if (TextUtils.equals(session.getExternalId(), sessionExtId)) {
				session.setQueryingOlderMessages(false);
			}
		}
		fireOnMessagesAddedToSession();
	}

	/*
	 * ===================================================================================================
	 * Notifications
	 * ===================================================================================================
	 */
	private void fireOnError(final EImErrorType aImErrorType, final BriaError aBriaError, final Object aErrorObject) {
		// Each fire* helper wraps one observer callback in an INotificationAction and passes it to
		// notifyObserver from RCtrlBase, which delivers it to the attached IImCtrlObserver
		// instances; the arguments are captured as final values.
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onError(aImErrorType, aBriaError, aErrorObject);
			}
		});
	}

	private void fireOnImSessionDeleted(final ImSession imSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionDeleted(imSession);
			}
		});
	}

	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		});
	}

	private void fireOnImSessionRead(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionRead(aImSession);
			}
		});
	}

	private void fireOnMessageDeleted(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageDeleted(aMessage);
			}
		});
	}

	private void fireOnMessageDeliveryFailed(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageDeliveryFailed(aInstantMessage);
			}
		});
	}

	private void fireOnMessageQueued(final InstantMessage aInstantMessage, final String aResult) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageQueued(aInstantMessage, aResult);
			}
		});
	}

	private void fireOnMessageRead(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageRead(aMessage);
			}
		});
	}

	private void fireOnMessageReceived(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageReceived(aInstantMessage);
			}
		});
	}

	private void fireOnMessageSend(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageSend(aMessage);
			}
		});

	}

	private void fireOnMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessagesAddedToSession();
			}
		});
	}

	private void fireOnPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onPresenceUpdate(aPresence);			}
		});

	}

	private void fireOnRemotePartyPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
			      aObserver.onRemotePartyPresenceUpdate(aPresence);
			}
		});
	}

	private void fireOnShutdown() {
		// Captured so the anonymous action passes this controller, not itself, to
		// onRCShuttingDown.
		final ImController controller = this;
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
			      aObserver.onRCShuttingDown(controller);
			}

		});
	}

	private void fireOnTypingMessage(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onUserTyping(aImSession);
			}
		});
	}

	private void fireOnUnreadMessageNumberUpdated(final int aNumberOfUnreadMessages, final ImSession.ESessionType aSessionType) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onUnreadMessageNumberUpdated(aNumberOfUnreadMessages, aSessionType);
			}

		});
	}

	/**
	 * Append the account domain to the remote address if missing, or replace a numeric (IP) domain
	 * with the account domain.
	 * 
	 * @param aRemoteAddress
	 * @param aAccount
	 * @return fixed address
	 */
	private String fixAddress(String aRemoteAddress, Account aAccount) {

		if (!aRemoteAddress.contains("@")) {
			if (aAccount != null) {
				aRemoteAddress = String.format("%s@%s", aRemoteAddress, aAccount.getDomain());
			}
		} else {
			if (aAccount != null) {
				int index = aRemoteAddress.indexOf("@");
				if (index > -1) {
					String domain = aRemoteAddress.substring(index + 1);
					Log.e(TAG, "Checking replace: " + aAccount.getNickname() + " " + domain);

					boolean replace = true;
					// A domain counts as numeric only if every character is in this set; the first
					// other character stops the loop.
					String masterStr = "0123456789.";
					for (int i = 0; i < domain.length(); i++) {
						String toFind = "" + domain.charAt(i);
						if (!masterStr.contains(toFind)) {
							replace = false;
							break;
						}
					}

					if (replace) {
						Log.e(TAG, "replace domain with " + aAccount.getDomain());
						aRemoteAddress = String.format("%s@%s", aRemoteAddress.substring(0, index), aAccount.getDomain());
					}
				}
			}
		}

		return aRemoteAddress;

	}

	private ImSession getImSessionByAssertedIdentity(String aAccountId, String aAssertedIdentity, ESessionType aSessionType) {
		// Match an existing session by the user and domain of the asserted identity
		ImSession result = null;
		if (!TextUtils.isEmpty(aAssertedIdentity)) {
			SipUri.ParsedSipContactInfos info = SipUri.parseSipContact(aAssertedIdentity);
			String[] domainSplit = info.domain.split(";");
			String sessionKey = getImSessionKey(aAccountId, info.userName + "@" + domainSplit[0], aSessionType, null);
			result = mSessionList.get(sessionKey);
			if (result != null) {
				Log.d(TAG, "Session key exists by asserted identity");
			}
		}
		return result;
	}

	/**
	 * Retrieve or create IM session. Keyed off the proper domain account and the remote address.
	 * 
	 * @param aAccountName
	 * @param aRemoteAddress
	 * @param aRemoteAddress2
	 *            used for IMS AOR for roomId
	 * @param aRemoteName
	 * @param aSessionType
	 * @param aRoom
	 * @return
	 */
	// Always persist when IM
	private ImSession getImSessionOrCreateNew(final String aAccountName, String aRemoteAddress, String aRemoteAddress2,
			String aRemoteName, String aAssertedIdentity, final ESessionType aSessionType,
			boolean aPersist, boolean aNotifyListChanged, String aRoom,
			Integer aContactId) {
		// Lookup order: the key from the fixed address (or the group-chat key when aRemoteAddress2
		// is given), then the asserted identity, then a new session. Returns null when the account
		// name is empty or unknown.
		Log.d(TAG, "getImSessionOrCreateNew account:" + aAccountName + " remoteAddress:" + aRemoteAddress + " remoteAddress2:"
				+ aRemoteAddress2 + " remoteName:" + aRemoteName + " sessionType:" + aSessionType + " room:" + aRoom);
		Account foundAccount = null;
		ImSession session = null;

		//
		// Must have a valid account to determine transports
		//
		if (!TextUtils.isEmpty(aAccountName)) {
			foundAccount = mAccountsCtrl.getAccount(aAccountName);
		} else {
			Log.e(TAG, "Invalid Account info");
		}

		//
		// Create the new IM given valid accounts
		//
		if (foundAccount != null) {
			// The address is normalised before building the key, so "bob" and "bob@" plus the
			// account domain reach the same session.
			String address = fixAddress(aRemoteAddress, foundAccount);
			String sessionKey = getImSessionKey(aAccountName, address, aSessionType, aRoom);
			if (aRemoteAddress2 != null) {
				sessionKey = getGroupChatSessionKey(aAccountName, address, aRemoteAddress2, aSessionType, aRoom);
			}

			Log.d(TAG, "Session key: " + sessionKey);

			session = mSessionList.get(sessionKey);

			if (session != null) {
				Log.d(TAG, "Session key exists: " + sessionKey);

				// An existing session adopts the normalised address when its stored one differs,
				// for example after a numeric domain was replaced.
				if (!session.getRemoteAddress().equals(address))
					session.setRemoteAddress(address);
			}

			//
			// Not found, check by asserted identity before creating a new session
			//
			else {

				session = getImSessionByAssertedIdentity(aAccountName, aAssertedIdentity, aSessionType);
				Log.d(TAG, "Found session? - " + (session != null));

				if (session == null) {
					Log.d(TAG, "creat New Session");

					//
					//	Somehow we have a contact ID, no need to search and match!
					//
					if (aContactId != null)
						session = new ImSession(foundAccount, address, aSessionType, aContactId.intValue());
					else
						session = new ImSession(foundAccount, address, aSessionType);

					// Every new session gets the remote name and the requested room; a new group
					// chat replaces the room below.
					session.setRemoteName(aRemoteName);

					session.setMUCRoom(aRoom);

					// A second address marks a new group chat: the room id is a UUID derived from
					// the device id with hyphens removed (32 hex digits), then the current time in
					// milliseconds, '@' and the group-chat server for the account domain, giving
					// "<32 hex digits><millis>@<server>".
					if (aRemoteAddress2 != null) {

						//
						// group chat room id from the device id
						//
						String deviceId = Utils.getDeviceId();
						UUID uuid = null;
						try {
							// nameUUIDFromBytes gives the same UUID for the same device id; if
							// encoding fails, a random UUID is used.
							uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
						} catch (Exception e) {
							Log.e(TAG, "Error - using random uuid");
							uuid = UUID.randomUUID();
						}

                        String domainOrServer = XmppManager.getGroupChatServer(foundAccount.getDomain());
                        String roomId = uuid.toString();
                        Log.i(TAG, "roomId1 - " + roomId);
                        roomId = roomId.replaceAll("-", "");
                        Log.i(TAG, "roomId2 - " + roomId);

                        roomId += System.currentTimeMillis();

					    roomId =  roomId + "@"
					    			+ domainOrServer; 

						session.setMUCRoom(roomId);

						// With the room set, the key takes the "account|room" form that
						// getImSessionKey also builds from this session later.
						sessionKey = getGroupChatSessionKey(aAccountName, address, aRemoteAddress2, aSessionType, roomId);

					} else {
						// remote IMS id creation
						populateImSession(session);
					}

					// Contact matching runs for every new session, group chat or not, before it is
					// stored.
					checkImSessionForContact(session);

					// store the session when asked to persist, and always for IM
					if (aPersist || aSessionType == ESessionType.eIM) {
						// Stored in map and database only when persisting is asked or the session
						// is IM; an unpersisted SMS session is returned to the caller without
						// being kept.
						mSessionList.put(sessionKey, session);
						mImDbHelper.createImConversation(session);
						if (aNotifyListChanged) {
							fireOnImSessionListChanged();
						}
					}
				}
			}

		} else if (!TextUtils.isEmpty(aAccountName)) {
			Log.e(TAG, "Invalid Account " + aAccountName);
		}

		return session;
	}
	
	/**
	 * Short overload: the persist flag also decides whether a list-changed event is sent, and no
	 * contact id is passed.
	 */
	private ImSession getImSessionOrCreateNew(final String aAccountName, String aRemoteAddress, String aRemoteAddress2,
			String aRemoteName, String aAssertedIdentity, final ESessionType aSessionType, final boolean aPersist,
			String aRoom) {
		return getImSessionOrCreateNew(aAccountName, aRemoteAddress, aRemoteAddress2, aRemoteName, aAssertedIdentity, aSessionType,
				aPersist, aPersist, aRoom, null);
	}

	/**
	 * Only eSMSMessageDirectionReceived maps to Incoming; any other direction counts as Outgoing.
	 */
	private InstantMessage.EInstantMessageType getInstantMessageTypeFromSmsMessageDirection(SmsSyncController.ESmsMessageDirection direction) {
		return direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived ? InstantMessage.EInstantMessageType.Incoming
				: InstantMessage.EInstantMessageType.Outgoing;
	}

	// TODO: move this to Presence class
	private Presence getPresenceCopy(Presence presence) {
		// Copies address, account (looked up again by id), image, nickname, raw note, status and
		// subscription into a new object; null in gives null out.
		Presence copy = null;

		if (presence != null) {
			copy = new Presence(presence.getAddress(), mAccountsCtrl.getAccount(presence.getAccountId()));
			copy.setImage(presence.getImage());
			copy.setNickname(presence.getNickname());
			copy.setPresenceNote(presence.getRealPresenceNote());
			copy.setStatus(presence.getStatus());
			copy.setSubscription(presence.isSubscribed());
		}

		return copy;
	}

	/**
	 * Parses a decimal ordinal and returns the EPresenceStatus with that ordinal. A non-number is
	 * caught and logged, an out-of-range number matches nothing, and both give eUnknown.
	 */
	private EPresenceStatus getPresenceStatus(String string) {
		EPresenceStatus status = EPresenceStatus.eUnknown;

		try {
			int ord = Integer.parseInt(string);
			for (EPresenceStatus tempStatus : EPresenceStatus.values()) {
				if (tempStatus.ordinal() == ord) {
					status = tempStatus;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getPresenceStatus from " + string + " - error: " + e.getLocalizedMessage());
		}

		return status;
	}

	// Find the correct ImSessionKey depending on SMS or IM {existing map}
	private String getRealSessionKey(String accountNickname, String remoteAddress /*--> By now should have correct format.*/) {

		// Uses the SMS key when the map holds it, otherwise the IM key, whether or not that one
		// exists.
		String realRemoteAddress = remoteAddress;
		String sessionKey = getImSessionKey(accountNickname, realRemoteAddress, ESessionType.eSMS, null);

		if (!mSessionList.containsKey(sessionKey))
			sessionKey = getImSessionKey(accountNickname, realRemoteAddress, ESessionType.eIM, null);

		return sessionKey;
	}

	/**
	 * Sessions are tied to accounts by comparing the account nickname with the session's account
	 * id.
	 */
	private boolean isSessionForAccount(Account account, ImSession session) {
		return account.getNickname().equals(session.getAccountId());
	}

	/**
	 * Remote IMS buddy
	 * 
	 * @param imSession
	 */
	private void populateImSession(ImSession imSession) {
		// XMPP sessions take presence, nickname and vCard avatar from their buddy. Any other
		// account type casts the buddy to SipBuddy and takes presence and contact id; with no
		// buddy the nickname falls back to the session's remote name.
		if (imSession.getAccount().getType() == EAccountType.Xmpp) {
			XmppBuddy buddy = (XmppBuddy) mBuddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());

			if (buddy != null) {
				imSession.setPresence(buddy.getPresence());
				imSession.setNickname(buddy.getDisplayName());

				VCard card = buddy.getVCard();

				if (card != null) {
					imSession.setContactPhoto(card.getAvatar());
				}
			}
		} else {
			SipBuddy buddy = (SipBuddy) mBuddyCtrl.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());

			if (buddy != null) {
				imSession.setPresence(buddy.getPresence());
				imSession.setContactId(buddy.getContactId());
			} else {
				imSession.setNickname(imSession.getRemoteName());
			}
		}

	}

	/**
	 * With aForceRefresh both blocks run; otherwise only those whose setting is in aSettings, and
	 * a null set without force does nothing. Turning IM presence off pushes an offline presence
	 * with an empty note to the accounts. SMS on switches the shown type to eSMS and off to eIM,
	 * each firing its own list event, and one more fires at the end when either block ran.
	 */
	private void refreshIMPSStuff(Set<ESetting> aSettings, boolean aForceRefresh) {
		boolean refreshList = false;

		if (aForceRefresh || aSettings != null) {
			if (aForceRefresh || aSettings.contains(ESetting.ImPresence)) {
				mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
				updateNumberOfUnreadMessages(ImSession.ESessionType.eIM);

				if (mIMPSEnabled == false) {
					Presence presence = new Presence(null, null);
					presence.setStatus(EPresenceStatus.eOffline);
					presence.setPresenceNote("");
					updatePresence(presence, false);
				}
				refreshList = true;
			}

			if (aForceRefresh || aSettings.contains(ESetting.Sms)) {
				mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);

				if (mSMSEnabled == true)
					setSessionType(ImSession.ESessionType.eSMS);
				else
					setSessionType(ImSession.ESessionType.eIM);

				updateNumberOfUnreadMessages(ImSession.ESessionType.eSMS);
				refreshList = true;
			}

			Log.v(TAG, "Fire UI event if needed - " + refreshList);
			if (refreshList == true)
				fireOnImSessionListChanged();
		}
	}

	/**
	 * Only SIP accounts are handled: each of the account's sessions that has a presence gets
	 * eUnknown and an update event, and one list event follows if any changed. Used when an
	 * account is deleted or leaves the Registered state.
	 */
	private void removeAccountStatusChange(Account account) {
		if (account.getType() == EAccountType.Sip) {
			boolean foundChanges = false;

			for (ImSession imSession : mSessionList.values()) {
				if (isSessionForAccount(account, imSession)) {
					Presence presence = imSession.getPresence();

					if (presence != null) {
						presence.setStatus(EPresenceStatus.eUnknown);
						fireOnRemotePartyPresenceUpdate(presence);

						foundChanges = true;
					}
				}
			}

			if (foundChanges) {
				fireOnImSessionListChanged();
			}
		}
	}

	/**
	 * Analytics is sent only while the FeatureAnalytics setting is on.
	 */
	private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents events) {
		boolean analyticsEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics);

		if (analyticsEnabled) {
			IAnalyticsCtrlActions actions = mController.getAnalyticsCtrl().getEvents();

			actions.collectAnalyticsData(events);
		}
	}

	/**
	 * First-version SMS sync, changing memory only. Steps: message cleanup, drop sessions whose
	 * thread id the server no longer lists, age cleanup against the sync request date, drop
	 * sessions without thread id and messages, then reuse or create an SMS session on the primary
	 * account for each server thread and add its first message. Ends by recounting SMS unread,
	 * notifying observers and reporting sync success.
	 */
	private void threadListReceivedFromWebService(ArrayList<SmsThread> aThreadsFromServer) {
		deleteExternalMessages();

		// Thread id to thread; a duplicate id keeps the later thread of the list.
		HashMap<String, SmsThread> externalIdToThreadMap = new HashMap<String, SmsThread>(aThreadsFromServer.size());

		for (SmsThread thread : aThreadsFromServer) {
			externalIdToThreadMap.put(thread.threadId, thread);
		}

		// Delete non-existing session on the server
		for (Iterator<ImSession> iter = mSessionList.values().iterator(); iter.hasNext();) {
			ImSession session = iter.next();
			String threadId = session.getExternalId();

			if (!TextUtils.isEmpty(threadId)) {
				SmsThread thread = externalIdToThreadMap.get(threadId);
				if (thread == null) {
					// Removing through the values iterator removes the map entry; sessions with no
					// thread id are kept at this step.
					iter.remove();
				}
			}
		}

		deleteNonExternalMessagesOlderThan(mSmsSyncCtrl.getSmsSyncRequestDate());

		// Get rid of sessions that have no messages
		for (Iterator<ImSession> iter = mSessionList.values().iterator(); iter.hasNext();) {
			ImSession session = iter.next();
			if (session.getExternalId() == null && session.getNumberOfTotalMessages() == 0) {
				iter.remove();
			}
		}

		Map<String, ImSession> externalIdToImSessionMap = new HashMap<String, ImSession>();
		for (ImSession session : mSessionList.values()) {
			if (session.getExternalId() != null) {
				externalIdToImSessionMap.put(session.getExternalId(), session);
			}
		}

		for (SmsThread receivedThread : aThreadsFromServer) {
			ImSession imSession = externalIdToImSessionMap.get(receivedThread.threadId);
			if (imSession == null) {
				final Account primaryAccount = mAccountsCtrl.getPrimaryAccount();
				// Without a primary account the method returns here, skipping the recount, the
				// list event and the success report.
				if (primaryAccount == null) {
					return;
				}
				// New thread sessions are persisted, tagged with the thread id and marked read, so
				// synced history adds no unread count.
				imSession = getImSessionOrCreateNew(primaryAccount.getNickname(), receivedThread.otherPartysNumber(), null, null,
						null, ESessionType.eSMS, true, null);
				imSession.setExternalId(receivedThread.threadId);
				markImSessionAsRead(imSession);
			}

			// Each thread from the server marks its session as having older messages available for
			// paging.
			imSession.setOlderMessagesAvailable(true);

			// Only the first message of each thread is added here; older pages arrive through
			// onSmsMessagesOlderOrEqualRetrieved.
			if (receivedThread.messages.size() > 0) {
				InstantMessage instantMsg = convertSmsMessageToInstantMessage(imSession, receivedThread.messages.get(0));
				imSession.addInstantMessageToSession(instantMsg);
			}
		}

		updateNumberOfUnreadMessages(ImSession.ESessionType.eSMS);
		fireOnImSessionListChanged();

		mSmsSyncCtrl.smsSyncSucceeded(new Date());
	}

	/**
	 * Update the unread message receiver
	 * 
	 * @param aSessionType
	 */
	private void updateNumberOfUnreadMessages(ESessionType aSessionType) {
		// Both counters are rebuilt on each call, but only the count for aSessionType is sent.
		// Example: the database reports 3 IM and 2 SMS unread while SMS is disabled; the counts
		// become 3 and 0, and a call for eSMS fires 0.
		mNumberOfUnreadIM = 0;
		mNumberOfUnreadSMS = 0;

		if (mImDbHelper != null) {
			mNumberOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
			mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);

		} else {
			// this happens when user owner is not set in the db
			for (ImSession imSession : mSessionList.values()) {

				// Without a database, any session that is not IM is counted as SMS.
				if (imSession.getSessionType() == ESessionType.eIM) {
					mNumberOfUnreadIM += imSession.getNumberOfUnreadMessages();
				} else {
					mNumberOfUnreadSMS += imSession.getNumberOfUnreadMessages();
				}
			}
		}

		if (mIMPSEnabled == false) {
			mNumberOfUnreadIM = 0;
		}

		if (mSMSEnabled == false) {
			mNumberOfUnreadSMS = 0;
		}

		int numberOfUnreadMessages = aSessionType == ESessionType.eSMS ? mNumberOfUnreadSMS : mNumberOfUnreadIM;
		fireOnUnreadMessageNumberUpdated(numberOfUnreadMessages, aSessionType);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////// IImCtrlEvents interfaces
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean createMUCRoom(ImSession aImSession, String aRoomName, String aRoomPurpose) {

		// Asks the account's manager to create the session's MUC room with the given name and
		// purpose. Returns the manager's ValidSending, false when the account is missing, disabled
		// or of another type; no session state changes here.
		IImManager.MessageReturn mr = new MessageReturn();
		mr.MessageID = "";
		mr.ValidSending = false;
		Log.d(TAG, "createMUCRoom createMUCRoom - " + aImSession.getMUCRoom() + " " + aRoomName + " " + aRoomPurpose);
		Account account = mAccountsCtrl.getAccount(aImSession.getAccountId());
		if (account != null && account.isEnabled()) {
			EAccountType type = account.getType();
			switch (type) {
				case Xmpp:
					Log.d(TAG, "GroupChatLog sendRoomCreationRequest - " + aRoomName + " " + aRoomPurpose);
					mr = mXMPPImManager.sendRoomCreationRequest(aImSession.getAccountId(), aImSession.getMUCRoom(), aRoomName,
							aRoomPurpose);
					break;

				case Sip:
					Log.d(TAG, "GroupChatLog sendRoomCreationRequest - " + aRoomName + " " + aRoomPurpose);
					mr = mSIPImManager.sendRoomCreationRequest(aImSession.getAccountId(), aImSession.getMUCRoom(), aRoomName,
							aRoomPurpose);
					break;
			}

			if (mr.ValidSending) {
			}
		} else {
			Log.e(TAG, "Bad accout info");
		}

		return mr.ValidSending;
	}

	@Override
	public boolean deleteImSession(ImSession aImSession) {
		// Rebuilds the key from the session's account, address, type and room, so the argument may
		// be a different instance with equal fields.
		String imSessionKey = getImSessionKey(aImSession);
		return deleteImSession(imSessionKey);
	}

	@Override
	public boolean deleteMessage(InstantMessage aMessage) {
		// Deletes the database row, then removes the message from the mapped session whatever that
		// result was; observers hear of it only when the row was deleted.
		boolean remove = false;

		if (aMessage != null && aMessage.getImSession() != null) {
			final ImSession messageImSession = aMessage.getImSession();

			remove = mImDbHelper.deleteImMessage(aMessage);

			String imSessionKey = getImSessionKey(messageImSession);
			// Assumes the message's session is still mapped under its key.
			mSessionList.get(imSessionKey).deleteInstantMessageFromSession(aMessage);
			if (remove) {
                                fireOnMessageDeleted(aMessage);
			}
		} else {
			Log.e(TAG, "deleteMessage error message or imSession is null");
		}

		return remove;
	}

	@Override
	public void disconnectedFromAccount(Account account) {
		// Marks each session of the account offline when it has a presence object, then sends one
		// list event even if none changed.
		Log.d(TAG, "disconnectedFromAccount()");

		for (ImSession imSession : mSessionList.values()) {
			if (isSessionForAccount(account, imSession)) {
				Presence presence = imSession.getPresence();

				if (presence != null)
					presence.setStatus(EPresenceStatus.eOffline);
			}
		}
		fireOnImSessionListChanged();
	}

	@Override
	public void finishedLoadSessions() {
		// Marks loading complete for UpdateSMSListTask, reads unread counts from the database,
		// publishes presence and the list, then starts contact matching and, when enabled, SMS
		// sync.
		mSessionsLoadedFromDB = true;

		// UnreadIM & Total Messages Test
		mNumberOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
		mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);

		fireOnPresenceUpdate(mPresence);
		fireOnImSessionListChanged();
		// only unlock if we were the loading, not smssync which was used on login
		if (mWaitingForLoading.isHeldByCurrentThread()) {
			Log.d(TAG, "Unlocking WaitForLoading");
			mWaitingForLoading.unlock();
		}

		checkSessionListForContacts();

		if (mSMSSyncEnabled) {
			mSmsSyncCtrl.startSmsSync();
		}
	}

	@Override
	public Collection<ImSession> getAllActiveSessions() {
		// Only sessions of the current shown type are returned, newest last message first.
		ArrayList<ImSession> activeSessions = new ArrayList<ImSession>();

		for (ImSession imSession : mSessionList.values()) {

			if (imSession.getSessionType() == mSessionType)
				activeSessions.add(imSession);
		}

		// Pairs where either date is null compare as equal; the others sort by descending date.
		Collections.sort(activeSessions, new Comparator<ImSession>() {
			public int compare(ImSession c1, ImSession c2) {
				int ret = 0;

				if (c1.getLastMessageDate() != null && c2.getLastMessageDate() != null) {
					ret = c2.getLastMessageDate().compareTo(c1.getLastMessageDate());
				}

				return ret;
			}
		});

		return activeSessions;
	}

	@Override
	public Collection<ImSession> getAllSessions() {
		// Same ordering as getAllActiveSessions, over sessions of every type.
		ArrayList<ImSession> allSessions = new ArrayList<ImSession>();

		for (ImSession imSession : mSessionList.values()) {
			allSessions.add(imSession);
		}

		Collections.sort(allSessions, new Comparator<ImSession>() {
			public int compare(ImSession c1, ImSession c2) {
				int ret = 0;

				if (c1.getLastMessageDate() != null && c2.getLastMessageDate() != null) {
					ret = c2.getLastMessageDate().compareTo(c1.getLastMessageDate());
				}

				return ret;
			}
		});

		return allSessions;
	}

	@Override
	public IImCtrlEvents getEvents() {
		return (IImCtrlEvents) this;
	}

	/**
	 * With a room the key is "account|room". Without one it joins account, the user part of the
	 * remote address (only its last 7 characters for SMS), the second address and the type
	 * ordinal. Example: SMS, "15551234567@host" and "room2" give "acct|1234567|room2|" followed by
	 * the eSMS ordinal.
	 */
	public String getGroupChatSessionKey(String aAccountName, String aRemoteAddress, String aRemoteAddress2,
			final ESessionType aSessionType, String aRoom) {

		String key;

		if(aRoom == null) {

			if(aRemoteAddress.contains("@")) {

				aRemoteAddress = aRemoteAddress.substring(0, aRemoteAddress.indexOf("@"));
			}

			key = String.format("%s|%s|%s|%d", aAccountName,
					(aSessionType.ordinal() == ESessionType.eSMS.ordinal() && aRemoteAddress.length() > 7) ? aRemoteAddress
							.substring(aRemoteAddress.length() - 7) : aRemoteAddress, aRemoteAddress2, aSessionType.ordinal());

		}
		else {

			key = String.format("%s|%s", aAccountName, aRoom);
		}

		return key;
	}

	@Override
	public String getImSessionKey(final ImSession aImSession) {
		return aImSession == null ? null : getImSessionKey(aImSession.getAccountId(), aImSession.getRemoteAddress(),
				aImSession.getSessionType(), aImSession.getMUCRoom());
	}

	@Override
	public String getImSessionKey(final String aAccountName, final String aRemoteAddress, final ESessionType aSessionType,
			String aRoom) {

		// With a room the key is "account|room". Without one the domain is dropped and SMS
		// addresses keep only their last 10 characters, so "+15551234567" and "5551234567" give
		// the same SMS key. Example: "15551234567@host" gives "acct|5551234567|" plus the eSMS
		// ordinal as SMS, and "acct|15551234567|" plus the eIM ordinal as IM. aRemoteAddress must
		// be non-null when aRoom is null.
		String key;

		if(aRoom == null) {

			String address = aRemoteAddress;

			if(aRemoteAddress.contains("@")) {

				address = aRemoteAddress.substring(0, aRemoteAddress.indexOf("@"));
			}

			key = String.format("%s|%s|%d", aAccountName,
					(aSessionType.ordinal() == ESessionType.eSMS.ordinal() && address.length() > 10) ? address
							.substring(address.length() - 10) : address, aSessionType.ordinal());

		}
		else {

			key = String.format("%s|%s", aAccountName, aRoom);
		}

		return key;
	}

	@Override
	/**
	 * Retrieve or create IM session. Keyed off the proper domain account and the remote address.
	 * 
	 * @param aAccountName
	 * @param aRemoteAddress
	 * @param aSessionType
	 * @param aContactId
	 * @param aRoom
	 * @return
	 */
	public ImSession getImSessionOrCreateNew(final String aAccountName, String aRemoteAddress, final ESessionType aSessionType,
					int aContactId, String aRoom){

                // Public entry: always persists, SMS included, sends no list event, and hands the
                // contact id to the new session's constructor.
                return getImSessionOrCreateNew(aAccountName, aRemoteAddress, null, null, null,
				aSessionType, true, false, aRoom, aContactId);
	}

	@Override
	public ReentrantLock getImUpdateLock() {
		return mImUpdatingLock;
	}

	@Override
	public String getLastUnreadMessageBodyText() {
            String res = null;

            // Only when exactly one IM or SMS message is unread in total; the loop keeps the body
            // from the last visited session with unread messages, and null is returned otherwise.
            if(getNumberOfUnreadIMandSMSMessages() == 1) {

                    for(final ImSession imSession : mSessionList.values()) {

                            res = imSession.getNumberOfUnreadMessages() > 0 ? imSession.getLastMessage().getMessage() : res ;
                    }
            }

            return res;
	}

	@Override
	public String getLastUnreadMessageDisplayName() {
            String res = null;

            // Same rule as getLastUnreadMessageBodyText, returning that session's nickname.
            if(getNumberOfUnreadIMandSMSMessages() == 1) {

                    for(final ImSession imSession : mSessionList.values()) {

                            res = imSession.getNumberOfUnreadMessages() > 0 ? imSession.getNickname() : res ;
                    }
            }

            return res;
	}

	public ReentrantLock getLoadingLock() {
		return mWaitingForLoading;
	}

	@Override
	public List<InstantMessage> getMessages4Session(final ImSession imSession) {
            // Messages are read from the database on first request and kept in the session; later
            // calls return the session's read-only list. A null session gives an empty list.
            List<InstantMessage> messages;

            if(imSession == null) {

                    messages = new ArrayList<InstantMessage>();
            }
            else {

                    if(!imSession.areMessagesLoaded()) {
                            this.mImDbHelper.getAllConversationMessages(imSession);
                    }

                    messages = imSession.getReadOnlyList();
            }

            return messages;
	}

	/**
	 * Returns 1 at the first session that has a room, otherwise 0.
	 */
	public int getNumberOfGroupChatSessions() {
		int ret = 0;

		if (mSessionList != null) {
			for (ImSession session : mSessionList.values()) {
				if (session.getMUCRoom() != null) {
					ret = 1;
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public int getNumberOfUnreadIMMessages() {
		return mNumberOfUnreadIM;
	}

	@Override
	public int getNumberOfUnreadIMandSMSMessages() {
		return mNumberOfUnreadIM + mNumberOfUnreadSMS;
	}

	@Override
	public int getNumberOfUnreadSMSMessages() {
		return mNumberOfUnreadSMS;
	}

	@Override
	public Presence getPresence() {
		// Example: after updatePresence both fields hold the same object, so a copy is returned;
		// after offline was forced while mPresence is available, the forced offline object itself
		// is returned.
		if (mPresence.getStatus().equals(mForcedPresence.getStatus())) {
			return getPresenceCopy(mPresence);
		}

		return mForcedPresence;
	}

	@Override
	public Presence getPresenceFromSettings(EPresenceStatus defaultStatus) {
		// Saved format is the status ordinal, "#!#!#", then the note. Example: "3#!#!#Lunch" gives
		// the status with ordinal 3 and note "Lunch"; "3#!#!#" splits into one part and keeps the
		// empty note; an empty value, the bare separator or text without it keep defaultStatus and
		// an empty note.
		Presence loadedPresence = new Presence(null, null);
		loadedPresence.setStatus(defaultStatus);
		loadedPresence.setPresenceNote("");

		String settingsStr = mSettingsCtrl.getStr(ESetting.ImPresenceData);

		// set presence below
		if (TextUtils.isEmpty(settingsStr) == false && settingsStr.equals("#!#!#") == false && settingsStr.contains("#!#!#") == true) {
			// String.split takes a regex, but '#' and '!' have no special meaning, so it splits on
			// the literal text.
			String[] settingParseArr = settingsStr.split("#!#!#");

			loadedPresence.setStatus(getPresenceStatus(settingParseArr[0]));

			if (settingParseArr.length > 1) {
				loadedPresence.setPresenceNote(settingParseArr[1]);
			}
		}

		return loadedPresence;
	}

	@Override
	public ESessionType getSessionType() {
		return mSessionType;
	}

	@Override
	public boolean isPresenceChanged() {
		return mIsPresenceChanged;
	}

	@Override
	public void loadAllSessions(){
		// Hands the shared map to ImConversationsHistory for the current owner, which fills it.
		ImConversationsHistory convHistory = new ImConversationsHistory(mController, mOwner);
		convHistory.loadConversations(mSessionList);
	}

	@Override
	public void loadedSomeSessions() {
		fireOnImSessionListChanged();

	}

	@Override
	public void markImSessionAsRead(final ImSession imSession) {

		// Always sends onImSessionRead afterwards, even when nothing was unread.
		markImSessionAsRead(imSession, true);

		fireOnImSessionRead(imSession);

	}

	protected void markImSessionAsRead(final ImSession imSession, boolean fireChangedEvent) {
		// Acts on the mapped instance under the session's key, not necessarily the argument, and
		// only when it has unread messages. UpdateSMSListTask passes false and sends its own
		// events afterwards.
		String key = getImSessionKey(imSession);
		ImSession session = mSessionList.get(key);

		// Set the message as read
		if (session != null && session.getNumberOfUnreadMessages() > 0) {
			session.resetUnreadMessages();
			mImDbHelper.markConversationAsRead(session);

			if (fireChangedEvent) {
				updateNumberOfUnreadMessages(session.getSessionType());
				fireOnImSessionListChanged();
			}
		}
	}

	@Override
	public void markInstantMessageAsRead(InstantMessage message) {
		// Only notifies observers; no session or database state changes here.
		fireOnMessageRead(message);
	}

	@Override
	public void markInstantMessageAsUnread(InstantMessage message) {
		ImSession messageImSession = message.getImSession();
		// The database flag is written first; the session's unread count and the totals change
		// only when the session is mapped.
		message.setRead(false);
		mImDbHelper.updateReadForInstantMessage(message);

		if (messageImSession != null) {
			String imSessionKey = getImSessionKey(messageImSession);
			ImSession foundSession = mSessionList.get(imSessionKey);

			if (foundSession != null) {
				foundSession.addUnreadMessage();
				updateNumberOfUnreadMessages(foundSession.getSessionType());
				fireOnImSessionListChanged();
			}
		} else {
			Log.e(TAG, "markInstantMessageAsUnread() - ImSession is null !!!");
		}
	}

	@Override
	public void newIMAPMessagesArrived() {
		// Posted to the main thread, so the recount and event run there whatever thread reported
		// the arrival.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				updateNumberOfUnreadMessages(getSessionType());
				fireOnImSessionListChanged();
			}
		});
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// Still-known accounts were changed or added and are ignored; only a deleted account has
		// its SIP session presence reset.
		if (mAccountsCtrl.getAccount(account.getNickname()) != null)
			return;
		removeAccountStatusChange(account);
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int registrationTime, String rawInfo) {
		// Counts enabled SIP and XMPP accounts able to do IM: SIP needs the IMPS feature, the
		// ImPresence setting and the account's own IM flag; XMPP needs only the feature. Zero such
		// accounts forces offline; otherwise, unless passive presence is on, a Registered event
		// resends the saved presence. Any status other than Registered resets that account's SIP
		// session presence.
		IAccountsCtrlActions actions = mController.getAccountsCtrl().getEvents();
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		boolean featureIMPs = settings.checkAppFeature(ESetting.FeatureImps);
		boolean imPresDsplay = settings.getBool(ESetting.ImPresence);
		int accountCount = 0;

		//
		// Determine if at least one account has IM/Presence enabled
		//
		for (Account theAccount : actions.getActiveAccounts(EAccountType.Sip, EAccountType.Xmpp)) {
			final EAccountType type = theAccount.getType();

			if (theAccount.isEnabled()) {
				switch (type) {
				// Sip Accounts depend on last value of IM Presence setting
				// and feature IMPs
				// and that user has IM setup for account
					case Sip:
						boolean imPres = featureIMPs && imPresDsplay && theAccount.getIsIMPresence();
						if (imPres) {
							accountCount++;
						}
						break;

					// XMPP Accoutns depend on feature IMPs
					case Xmpp:
						if (featureIMPs) {
							accountCount++;
						}
						break;
				}
			}
		}

		//
		// Determine if we need to force offline status
		//		
		if (accountCount == 0) {
			mForcedPresence = new Presence(null, null);
			mForcedPresence.setStatus(EPresenceStatus.eOffline);
			mIsPresenceChanged = true;
                        fireOnPresenceUpdate(mForcedPresence);
		}		

		else if(mSettingsCtrl.getBool(ESetting.FeaturePassivePresence) == false){
			if(status == EAccountStatus.Registered){
				// Resends the saved status and note; the current status is only the fallback when
				// nothing is saved.
				updatePresence(getPresenceFromSettings(mPresence.getStatus()), false);
			}
		}

		if (status != EAccountStatus.Registered) {
			removeAccountStatusChange(account);
		}
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {

	}

	@Override
	public void onBillingNotificationPending() {
	}

	@Override
	public void onConnect(String accountName) {
		// update presence with last values again
		if(mSettingsCtrl.getBool(ESetting.FeaturePassivePresence) == false){
			// On connect the saved presence is pushed again, unless passive presence is on.
			updatePresence(getPresenceFromSettings(mPresence.getStatus()), false);
		}

	}

	@Override
	public void onContactDeleted() {

	}

	@Override
	public void onContactListChanged() {
	}

	@Override
	public void onContactsLoaded() {
	}

	@Override
	public void onDisconnect(String accountName, int aCallId) {
	}

	@Override
	public void onError(String aAccountName, String aInstantMessageId, String aRemoteAddress, int aStatus, BriaError aBriaError) {
		// Finds the session by the SMS key first, then IM; when the message id matches, the status
		// is translated by the manager for the account's type. The error event fires whenever the
		// session exists, with eNoError and a null message when the id is unknown.
		IImManager.EImErrorType errorType = EImErrorType.eNoError;

		String key = getRealSessionKey(aAccountName, aRemoteAddress);
		ImSession imSession = mSessionList.get(key);

		if (imSession != null) {
			InstantMessage instantMessage = imSession.getInstantMessageById(aInstantMessageId);

			if (instantMessage != null) {
				Account account = mAccountsCtrl.getAccount(imSession.getAccountId());
				EAccountType aEAccountType = account.getType();
				switch (aEAccountType) {
					case Sip:
						errorType = mSIPImManager.getImErrorType(aStatus);
						break;

					case Xmpp:
						errorType = mXMPPImManager.getImErrorType(aStatus);
						break;
				}
			}

			fireOnError(errorType, aBriaError, instantMessage);
		}

	}

	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String sessionExtId) {
		failedToReceiveMessagesFromWebService(sessionExtId);
	}

	@Override
	public void onGCParticipantStatusChanged(int status, String accountName, String roomId, String remoteParty) {

		// Status 0 means left, 1 joined, 2 declined; other values add no message. Runs only with
		// IM presence on, and the room session is fetched or created before the self check, so a
		// notice about this account still creates it.
		String message = null;

		Log.d(TAG, "onGCParticipantStatusChanged s:" + status + " a:" + accountName + " r:" + roomId + " p:" + remoteParty);

		boolean imPres = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);

		if (imPres == true) {
			ImSession session = getImSessionOrCreateNew(accountName, remoteParty, null, null, null, ESessionType.eIM, true, roomId);

			// don't show notifications from yourself
			Account account = mAccountsCtrl.getAccount(accountName);
			if (account != null) {
				Log.d(TAG, "Account is " + account.getAccountName() + " " + account.getDomain() + " " + account.getUserName());
				String accountUri = account.getUserName() + "@" + account.getDomain();
				if (remoteParty.equals(accountUri)) {
					Log.d(TAG, "Notification from myself. Ignore");
					return;
				}
			}

			// don't show your full address
			int index = remoteParty.indexOf('@');
			if (index > -1) {
				remoteParty = remoteParty.substring(0, index);
			}

			if (status == 0) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantLeft"), remoteParty);
				session.addRemoveParticipant(remoteParty, false);
			} else if (status == 1) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantJoined"), remoteParty);
				session.addRemoveParticipant(remoteParty, true);
			} else if (status == 2) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantDeclined"), remoteParty);
			}

			if (message != null) {
				// The notice is a Local message wrapped in parentheses; it stays in memory and is
				// not written to the database.
				InstantMessage instantMessage = new InstantMessage(session, InstantMessage.EInstantMessageType.Local, "(" + message
						+ ")");
				instantMessage.setErrorType(EImErrorType.eNoError);
				session.addInstantMessageToSession(instantMessage);
				fireOnMessageReceived(instantMessage);
			}
		}

	}

	@Override
	public void onGCStatusUpdated() {
		fireOnImSessionListChanged();
	}

	/**
	 * When a messages is sent TO the account
	 */
	@Override
	public void onImArrived(String aAccountName, String aRemoteAddress, String aRemoteName, String aInstantMessage, Date aRecvDate,
			String aAssertedIdentity, ImSession.ESessionType aTransportType, String aCallId, String aRoom, String aMsgID) {

		Log.d(TAG, "onImArrived a:" + aAccountName + " sender:" + aRemoteAddress + " m:" + aInstantMessage + " r:" + aRoom + " cid:"
				+ aCallId);

		// An empty sender or body is dropped without any event.
		if (TextUtils.isEmpty(aRemoteAddress)) {
			return;
		}
		if (TextUtils.isEmpty(aInstantMessage)) {
			return;
		}

		// Text before a '+' is cut when the plus is not first: "sip:+15551234567@host" becomes
		// "+15551234567@host"; a leading '+' or none leaves the address as is.
		int plusIndex = aRemoteAddress.indexOf("+");
		int strLen = aRemoteAddress.length();
		if (plusIndex > 0) {
			aRemoteAddress = (String) aRemoteAddress.subSequence(plusIndex, strLen);
		}

		// Check for IM off/on
		boolean imPres = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
		boolean smsPres = mController.getSettingsCtrl().getEvents().getBool(ESetting.Sms);
                
		// Determine which protocol to send Message
		boolean isAccountValid = false;
		ESessionType transportType = ImSession.ESessionType.eIM;
		// If not already assigned by contact list use accounts
		if (aRoom == null) {
			// Transport choice for a one-to-one message. XMPP is always IM. For SIP, only IM
			// enabled gives IM and only SMS gives SMS; with both on, the account's own IM and SMS
			// flags decide, and when both are set the caller's aTransportType wins, otherwise IM
			// stays the default. The account is valid when it is XMPP or has SMS or IM enabled.
			Account foundAccount = mAccountsCtrl.getAccount(aAccountName);

			isAccountValid = foundAccount != null ? (foundAccount.getType().ordinal() == EAccountType.Xmpp.ordinal()
					|| foundAccount.getIsSms() || foundAccount.getIsIMPresence()) : false;

			if (isAccountValid) {

				// XMPP accounts always use IM
				if (foundAccount.getType().ordinal() == EAccountType.Xmpp.ordinal()) {
					transportType = ESessionType.eIM;
				}

				// Handle the use of either IM or SMS
				else if (imPres == true && smsPres == false) {
					transportType = ImSession.ESessionType.eIM;
				}

				else if (imPres == false && smsPres == true) {
					transportType = ImSession.ESessionType.eSMS;
				}

				// Both IM and SMS enabled, use the account specific settings
				else if (imPres == true && smsPres == true && foundAccount != null) {

					if (foundAccount.getType() == EAccountType.Sip) {

						if (foundAccount.getIsIMPresence() == true && foundAccount.getIsSms() == false) {
							transportType = ImSession.ESessionType.eIM;
						} else if (foundAccount.getIsIMPresence() == false && foundAccount.getIsSms() == true) {
							transportType = ImSession.ESessionType.eSMS;
						} else if (foundAccount.getIsIMPresence() == true && foundAccount.getIsSms() == true) {
							if (aTransportType != null) {
								transportType = aTransportType;
							} else {
								final IBuddy buddy = mBuddyCtrl.getBuddy(aRemoteAddress, aAccountName);

								if (buddy != null) {
									transportType = ImSession.ESessionType.eIM;
								}
							}
						}
					}

					else {
						transportType = ImSession.ESessionType.eIM;
					}
				} else {
					// Otherwise default to IM
					transportType = ImSession.ESessionType.eIM;
				}

			} else {
				isAccountValid = false;
			}
		}
		// already in a group chat use the IM session transport
		else {
			// Messages in a group room skip the account checks and use IM.
			isAccountValid = true;
		}

		Log.d(TAG, "Session type chosen: " + transportType);

		if (isAccountValid == true) {
			// Stores the session and, when it is new, sends a list event.
			ImSession session = getImSessionOrCreateNew(aAccountName, aRemoteAddress, null, aRemoteName, aAssertedIdentity,
					transportType, true, aRoom);

			// Group chat use sender as message prefix
			if (aRoom != null) {
				int index = aRemoteAddress.indexOf('@');
				if (index > -1) {
					aRemoteAddress = aRemoteAddress.substring(0, index);
				}
				if (aRemoteAddress != null && !aRemoteAddress.trim().equals("")) {
					aInstantMessage = aRemoteAddress + ": " + aInstantMessage;
				}
			}

			InstantMessage instantMessage = new InstantMessage(session, InstantMessage.EInstantMessageType.Incoming, aInstantMessage);
			instantMessage.setErrorType(EImErrorType.eNoError);

			// The external id is the transport message id when given, otherwise the call id.
			if (TextUtils.isEmpty(aMsgID)) {
				Log.d(TAG, "callId: " + aCallId);
				instantMessage.setExternalId(aCallId);
			} else {
				Log.d(TAG, "aMsgID: " + aMsgID);

				instantMessage.setExternalId(aMsgID);
			}

			session.addInstantMessageToSession(instantMessage);

			// Conversation row, message row and modification time are written in the same order as
			// for sent messages; analytics, onMessageReceived and the unread recount follow.
			mImDbHelper.createImConversation(session);
			mImDbHelper.createImMessage(instantMessage);
			mImDbHelper.updateImConversationModTime(session);

			collectAnalyticsData(instantMessage);

			fireOnMessageReceived(instantMessage);
			updateNumberOfUnreadMessages(session.getSessionType());
		}

		// account was null or invalid
		else {
			Log.d(TAG, String.format("account %s is null or has both IM & SMS disabled", aAccountName));
		}
	}

	@Override
	public void onImErrorResponse(String aAccountName, int aStatus, String aRemoteAddress, String aInstantMessageId) {
		Log.d(TAG, "onImErrorResponse " + aAccountName + "aStatus " + aStatus + " aRemoteAddress " + aRemoteAddress
				+ " aInstantMessageId " + aInstantMessageId);

		// An empty address or message id ends the handling without effect.
		if (TextUtils.isEmpty(aRemoteAddress)) {
			return;
		}
		if (TextUtils.isEmpty(aInstantMessageId)) {
			return;
		}

		EImErrorType errorType = EImErrorType.eNoError;

		// Every "sip:" occurrence is removed before building keys; the IM session is tried first,
		// then SMS, the reverse of getRealSessionKey.
		if (aRemoteAddress.contains("sip:"))
			aRemoteAddress = aRemoteAddress.replace("sip:", "");

		// Check for IM off/on
		String key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eIM, null);
		ImSession imSession = mSessionList.get(key);

		// Try SMS if IM is null
		if (imSession == null) {
			key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eSMS, null);
			imSession = mSessionList.get(key);
		}

		if (imSession != null) {

			// Use the message being resent, otherwise the last message for "-1" or the message by id
			InstantMessage lastMessage = null;
			// A pending resend takes priority; "-1" means the session's last message; otherwise
			// the id is looked up.
			if (mLastMessageToBeReSent != null) {
				lastMessage = mLastMessageToBeReSent;
			} else {
				if (aInstantMessageId.equals("-1"))
					lastMessage = imSession.getLastMessage();
				else
					lastMessage = imSession.getInstantMessageById(aInstantMessageId);
			}

			if (lastMessage != null) {
				Account account = mAccountsCtrl.getAccount(imSession.getAccountId());
				EAccountType aEAccountType = account.getType();
				switch (aEAccountType) {
					case Sip:
						errorType = mSIPImManager.getImErrorType(aStatus);
						break;

					case Xmpp:
						errorType = mXMPPImManager.getImErrorType(aStatus);
						break;
				}

				// Cleared before the session update so the next response goes back to id lookup.
				mLastMessageToBeReSent = null;

				// Failure handling runs only when the session accepted the update and the mapped
				// error is not eNoError: observers first, then the message is marked undelivered
				// and persisted.
				if (imSession.updateInstantMessageFromResponse(lastMessage, errorType) == true) {
					if (errorType != EImErrorType.eNoError) {
						fireOnMessageDeliveryFailed(lastMessage);
						lastMessage.setDelivered(false);
						mImDbHelper.updateImMessageDeliveryState(lastMessage);
					}
				}
			} else {
				Log.e(TAG, "unexpected IM error response " + aInstantMessageId);
			}
		}
	}

	@Override
	public void onInviteArrived(String aAccountName, String aRoom, String aRemoteAddress, String aRemoteName, String aMsg,
			Date aRecvDate, String aAssertedIdentity, ESessionType aSessionType) {

		Log.d(TAG, "onInviteArrived account: " + aAccountName + " room:" + aRoom + " from:" + aRemoteAddress + " msg:" + aMsg);

		if (TextUtils.isEmpty(aRemoteAddress)) {
			return;
		}
		if (TextUtils.isEmpty(aMsg)) {
			return;
		}

		// Because one is added to indexOf, a missing '+' gives 0 and leaves the address whole,
		// while a '+' at position k is cut along with everything before it: "+15551234567@host"
		// becomes "15551234567@host".
		int plusIndex = aRemoteAddress.indexOf("+");
		plusIndex += 1;
		int strLen = aRemoteAddress.length();
		if (plusIndex > 0) {
			aRemoteAddress = (String) aRemoteAddress.subSequence(plusIndex, strLen);
		}

		boolean imPres = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
		ESessionType transportType = ImSession.ESessionType.eIM;

		Log.d(TAG, "Session type chosen: " + transportType);

		// Invites need IM presence on; the session uses IM, is persisted, and its room is marked
		// active.
		if (imPres == true) {
			ImSession session = getImSessionOrCreateNew(aAccountName, aRemoteAddress, null, aRemoteName, aAssertedIdentity,
					transportType, true, aRoom);

			session.setMUCRoomActive(true);

			// Prefix the message with the sender's user name
			if (aRemoteAddress != null) {
				// The prefix is added only when the address has a domain: "bob@host" with "join"
				// gives "bob: join".
				int index = aRemoteAddress.indexOf('@');
				if (index > -1) {
					aRemoteAddress = aRemoteAddress.substring(0, index).trim();
					aMsg = aRemoteAddress + ": " + aMsg;
				}
			}

			InstantMessage instantMessage = new InstantMessage(session, InstantMessage.EInstantMessageType.Incoming, aMsg);
			instantMessage.setErrorType(EImErrorType.eNoError);

			// Unlike onImArrived, the invite message is kept in memory only and the unread count
			// is not recomputed.
			session.addInstantMessageToSession(instantMessage);

			fireOnMessageReceived(instantMessage);
		}

		// account was null or invalid
		else {
			Log.d(TAG, String.format("account %s is null or has both IM & SMS disabled", aAccountName));
		}
	}

	@Override
	public void onItemAdded(String aAccountName, XmppBuddy buddy, String group, int aImState) {

	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchasedState) {
		try {
			Log.v(TAG, "onItemPurchasedStateChange");

			// Only an IMPS purchase change matters; it forces both blocks of refreshIMPSStuff, and
			// any exception is logged and swallowed.
			if (item == EBillingItem.IMPSFeature) {
				Log.v(TAG, "IMPS");
				refreshIMPSStuff(null, true);
			}
		} catch (Exception e) {
			Log.v(TAG, "e: " + e);
		}

	}

	@Override
	public void onItemRemoved(String aAccountName, String aRemoteAddress) {
		// Removing a roster item deletes its IM session; an unknown key does nothing.
		String key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eIM, null);
		deleteImSession(key);
	}

	@Override
	public void onItemSubscribed(String aAccountName, String aRemoteAddress) {
	}

	@Override
	public void onItemUpdated(String aAccountName, String aRemoteAddress, String aNickName, String aWphoneImps, int aImState) {

		// Only an existing IM session gets the roster nickname; nothing is created.
		String key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eIM, null);

		ImSession session = mSessionList.get(key);

		if (session != null) {

			session.setNickname(aNickName);
		}

	}

	@Override
	public void onPhoneNumberListUpdated() {
		checkSessionListForContacts();
	}

	@Override
	public void onPrimaryAccountChanged(Account aOldAccount) {
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aNewState) {
		// Login reads the owner name and opens its database. A different owner, including the
		// first login when the old owner is null, clears the map and reloads; the same owner only
		// restarts SMS sync. Logout pauses sync and destroys the owner's database instance but
		// keeps mOwner for the next comparison.
		if (aNewState == EProvisioningLoginState.LoggedIn) {
			String oldOwner = null;
			if (mOwner != null)
				oldOwner = new String(mOwner);

			// init database and pull messages if needed
			mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);

			if (!TextUtils.equals(oldOwner, mOwner)) {
				// New user
				mSessionList.clear();
				loadAllSessions();
			} else if (mSMSSyncEnabled) {
				// same already loaded user
				mSmsSyncCtrl.startSmsSync();
			}

		} else if (aNewState == EProvisioningLoginState.LoggedOut) {
			if (mSMSSyncEnabled) {
				mSmsSyncCtrl.pauseSmsSync();
			}

			ImDatabaseHelper.destroyInstance(mOwner);
		}

	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCtrl) {
	}

	@Override
	public void onRemotePartyList(String aAccountName, XmppBuddy buddy) {
		// Updates presence only on an existing IM session for the buddy's address.
		String key = getImSessionKey(aAccountName, buddy.getImAddress(), ESessionType.eIM, null);

		ImSession session = mSessionList.get(key);

		if (session != null) {
			session.setPresence(buddy.getPresence());
		}
	}

	@Override
	public void onRemotePartyPresenceStatusChanged(String aAccountName, String aRemoteAddress, EPresenceStatus aPresenceStatus,
			String aStatusNote, EAccountType aAccountType) {
		Log.d(TAG, "onRemotePartyPresenceStatusChanged()");
		// A session without a presence object gets a new one for the address and account; each
		// update marks it subscribed and fires a remote presence event.
		String key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eIM, null);
		Log.d(TAG, "session key " + key);
		ImSession session = mSessionList.get(key);

		if (session != null) {
			Log.d(TAG, "updating session " + key);

			Presence presence = session.getPresence();
			if (presence == null) {
				Account account = this.mAccountsCtrl.getAccount(aAccountName);
				presence = new Presence(aRemoteAddress, account);
			}
			presence.setSubscription(true);
			presence.setStatus(aPresenceStatus);
			presence.setPresenceNote(aStatusNote);

			session.setPresence(presence);
			fireOnRemotePartyPresenceUpdate(presence);
		}
	}

	/*
	 * ===================================================================================================
	 * Listening to IImManagerObserver
	 * ===================================================================================================
	 */

	@Override
	public void onSelfPresenceStatusChanged(String aAccountName, EPresenceStatus aPresenceStatus, String aStatusNote, EAccountType aEAccountType) {
		// A manager report replaces both mPresence and the forced presence with one new object, so
		// getPresence returns copies until offline is forced again.
		Presence presence = new Presence(null, null);
		presence.setStatus(aPresenceStatus);
		presence.setPresenceNote(aStatusNote);
		mPresence = presence;
		mForcedPresence = mPresence;

		fireOnPresenceUpdate(presence);
		mIsPresenceChanged = true;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		refreshIMPSStuff(aChangedSettings, false);
	}

	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aSmsMessagesParsedResult, String aExternalThreadId) {
		// The last parsed message is dropped before the page is merged into the session.
		aSmsMessagesParsedResult.removeLastMessage();
		new UpdateSMSThreadTask(aSmsMessagesParsedResult, aExternalThreadId).execute();
	}

	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aFailureReason) {

	}

	@Override
	public void onSmsSyncPaused() {

	}

	@Override
	public void onSmsSyncResumed() {

	}

	@Override
	public void onSmsSyncSucceeded() {

	}

	@Override
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult aSmsThreadsParsedResult) {
		Log.d(TAG, "Received SMS thread list from server for synchronization");
		// Threads are reversed before either path; API version 2 merges on a background task with
		// database writes, any other version runs the in-memory merge on the calling thread.
		aSmsThreadsParsedResult.reverseThreads();

		/* Handle support for version 2 of the SMS sync API */
		if (aSmsThreadsParsedResult.apiVersion == 2) {
			new UpdateSMSListTask(aSmsThreadsParsedResult).execute();
		} else {
			threadListReceivedFromWebService(aSmsThreadsParsedResult.getThreads());
		}
	}

	@Override
	public void onSubscriptionRequest(String aAccountName, String aRemoteAddress, String aNotification) {
	}

	@Override
	public void onTypingMessage(String aAccountName, String aRemoteAddress, int status, String aAssertedIdentity) {
		// Typing events match IM sessions only, falling back to the asserted identity; a status
		// above 0 means typing.
		String key = getImSessionKey(aAccountName, aRemoteAddress, ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);

		if (session == null) {
			// fall back to matching by asserted identity
			session = getImSessionByAssertedIdentity(aAccountName, aAssertedIdentity, ESessionType.eIM);
		}

		if (session != null) {

			session.setUserTyping(status > 0);
			fireOnTypingMessage(session);
		}
	}

	@Override
	public void onVCard(String aAccountName, VCard card) {
		Log.d(TAG, "onVCard()");

		// The vCard photo always replaces the session photo; the nickname comes from the buddy
		// when there is one, else from the vCard's formatted name.
		String key = getImSessionKey(aAccountName, card.getJid(), ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);

		if (session != null) {
			session.setContactPhoto(card.getAvatar());
			String formattedName = card.getFormattedName();

			// prefer the buddy display name over the vCard name
			IBuddy buddy = mBuddyCtrl.getBuddy(card.getJid(), aAccountName);
			session.setNickname(buddy != null ? buddy.getDisplayName() : formattedName);

			fireOnImSessionListChanged();
		}
	}

	@Override
	public void onVpnConnectionFailed(int aErrorId, String aErrorMessage) {
	}

	@Override
	// direction should be outgoing
	public boolean resendFailedMessage(InstantMessage message) {

		// Only Outgoing messages are resent, through the manager for the account type; the message
		// is remembered in mLastMessageToBeReSent before sending so a later error response is tied
		// to it. Unlike sendMessage, nothing is added to the session or database, and the result
		// is the manager's ValidSending.
		ImSession messageImSession = message.getImSession();
		Log.d(TAG, "ResendFailedMessage(" + messageImSession.getRemoteAddress() + ", " + messageImSession.getAccountId() + ")");
		boolean result = false;

		if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {

			IImManager.MessageReturn mr = new MessageReturn();
			mr.MessageID = "";
			mr.ValidSending = false;

			Account account = mAccountsCtrl.getAccount(messageImSession.getAccountId());

			if (account != null && account.isEnabled()) {
				EAccountType type = account.getType();

				switch (type) {
					case Xmpp:
						mLastMessageToBeReSent = message;
						mr = mXMPPImManager.sendInstantMessage(message, messageImSession.getMUCRoom());
						break;
					case Sip:
						if (message.getImSession().getSessionType() == ImSession.ESessionType.eSMS)
							sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS);
						mLastMessageToBeReSent = message;
						mr = mSIPImManager.sendInstantMessage(message, messageImSession.getMUCRoom());
						break;
				}

			} else {
				Log.e(TAG, "Bad accout info");
			}

			result = mr.ValidSending;

		}

		return result;
	}

	@Override
	public void savePresenceToSettings(Presence aPresence) {
		//
		// Save presence status and note to settings
		//
		if (aPresence != null) {
			// Example: the status with ordinal 3 and note "Lunch" saves "3#!#!#Lunch"; a null note
			// saves "3#!#!#", which reads back with an empty note.
			String statusString = String.format("%s%s%s", "" + aPresence.getStatus().ordinal(), "#!#!#",
					aPresence.getRealPresenceNote() != null ? aPresence.getRealPresenceNote() : "");
			// Written through a settings transaction and committed at once; a null presence saves
			// nothing.
			SettingsCtrl.SettingsUpdateTransaction t = mSettingsCtrl.startUpdateTransaction();
			t.set(ESetting.ImPresenceData, statusString);
			t.commitUpdates();
		}
	}

	@Override
	public boolean sendInvite(ImSession aImSession, String aFriendsAddress) {

		// Like createMUCRoom, the account's manager sends the invite for the session's room; false
		// when the account is missing, disabled or of another type.
		IImManager.MessageReturn mr = new MessageReturn();
		mr.MessageID = "";
		mr.ValidSending = false;
		Log.d(TAG, "GroupChatLog sendInvite - " + aImSession.getMUCRoom() + " " + aFriendsAddress);
		Account account = mAccountsCtrl.getAccount(aImSession.getAccountId());
		if (account != null && account.isEnabled()) {
			EAccountType type = account.getType();
			switch (type) {
				case Xmpp:
					Log.d(TAG, "GroupChatLog mXMPPImManager.sendGroupChatInvite - " + aFriendsAddress);
					mr = mXMPPImManager.sendGroupChatInvite(aImSession.getAccountId(), aImSession.getMUCRoom(), aFriendsAddress);
					break;

				case Sip:
					Log.d(TAG, "GroupChatLog mSIPImManager.sendGroupChatInvite - " + aFriendsAddress);
					mr = mSIPImManager.sendGroupChatInvite(aImSession.getAccountId(), aImSession.getMUCRoom(), aFriendsAddress);
					break;
			}

			if (mr.ValidSending) {
			}
		} else {
			Log.e(TAG, "Bad accout info");
		}

		return mr.ValidSending;
	}

	@Override
	public boolean sendMessage(final InstantMessage message) {
		Log.d(TAG, "sendMessage()");

		boolean result = false;

		// onMessageSend fires at the end in every case, including a null session or a failed send;
		// the return value reports the send.
		ImSession session = message.getImSession();

		if (session != null) {
			result = appendImMessageToSession(session, message);

			// Analytics is collected whenever the session exists, whether or not the send
			// succeeded.
			collectAnalyticsData(message);
		} else {
			Log.e(TAG, "unable to get session");
		}

		// Tell everyone interested we got a new message
		// which simply means we queued it.
		// Do we queue an empty message? Yes we do
		fireOnMessageSend(message);

		return result;
	}

	@Override
	public boolean sendTypingNotification(final ImSession aImSession) {
		// Sends through the manager only for an enabled account; on success the mapped session's
		// typing flag copies the argument's.
		boolean result = false;
		Account account = mAccountsCtrl.getAccount(aImSession.getAccountId());

		if (account != null) {
			if (account.isEnabled()) {
				EAccountType type = account.getType();

				switch (type) {
					case Xmpp: {
						result = mXMPPImManager.sendTypingNotification(aImSession);
						break;
					}

					case Sip: {
						result = mSIPImManager.sendTypingNotification(aImSession);
						break;
					}
				}
			}
		} else {
			Log.e(TAG, "Account for address: " + aImSession.getRemoteAddress() + " is NULL!");
		}

		if (result == true) {
			// The key always uses eIM, so a session without a room is found here only if it is IM;
			// room sessions use "account|room" whatever their type.
			String key = getImSessionKey(aImSession.getAccountId(), aImSession.getRemoteAddress(), ESessionType.eIM,
					aImSession.getMUCRoom());

			ImSession savedSession = mSessionList.get(key);

			if (savedSession != null) {
				savedSession.setUserTyping(aImSession.isUserTyping());
			}
		}

		return result;
	}

	/**
	 * Marks each room session of the account inactive; one-to-one sessions are untouched.
	 */
	public void setGroupChatSessionsInactive(String accountId) {
		if (mSessionList != null) {
			for (ImSession session : mSessionList.values()) {
				if (session.getMUCRoom() != null && accountId.equals(session.getAccountId())) {
					session.setMUCRoomActive(false);
				}
			}
		}
	}

	@Override
	public void setSessionType(ESessionType sessionType) {
		// Changes the shown type and always fires a list event.
		mSessionType = sessionType;
		fireOnImSessionListChanged();
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d(TAG, "shutdown()");

		// Detaches from the managers and observed controllers, destroys the XMPP manager singleton
		// and the owner's database instance, and tells observers last.
		mSIPImManager.detachObserver(this);
		mXMPPImManager.detachObserver(this);

		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		if (mSMSSyncEnabled) {
			mController.getSmsSyncCtrl().getObservable().detachObserver(this);
		}

		if (mFeatureProvisioning) {
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
		}

		mController.getBillingCtrl().getObservable().detachObserver(this);

		XMPPImManager.destroyInstance();
		mXMPPImManager = null;

		ImDatabaseHelper.destroyInstance(mOwner);

		fireOnShutdown();

	}

	// With Imsid
	@Override
	public ImSession startGroupChatSession(String aAccountName, String aRemoteAddress, String aRemoteAddress2, ESessionType aSessionType) {
		// Group chat start: persisted with a list event, and a new session gets a generated room
		// id.
		return getImSessionOrCreateNew(aAccountName, aRemoteAddress, aRemoteAddress2, null, null, aSessionType, true, null);
	}

	@Override
	public ImSession startImSession(final String aAccountName, final String aRemoteAddress, final ESessionType aSessionType){

           // Not persisted: a new SMS session is kept only after its first successful send, while
           // IM sessions are stored by getImSessionOrCreateNew anyway.
           return getImSessionOrCreateNew(aAccountName, aRemoteAddress, null, null, null, aSessionType, false, null);
	}

	public String updateGroupChatStatus(String aRoom) {
            // For the first session whose room matches, marks it active and returns its last
            // message time plus one second in UTC ISO form; for example a last message at 10:00:05
            // UTC gives a value ending "T10:00:06Z". A null room or no match gives null.
            if(aRoom != null) {

                    for (ImSession session : mSessionList.values()) {

                            if (session.getMUCRoom() != null && aRoom.equals(session.getMUCRoom())) {
                                    session.setMUCRoomActive(true);

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    // Cloned so bumping the seconds leaves the session's stored
                                    // date unchanged.
                                    Date lastMsgRecvDate = (Date) session.getLastMessageDate().clone();
                                    lastMsgRecvDate.setSeconds(lastMsgRecvDate.getSeconds() + 1);// skip the last message already received
                                    return dateFormat.format(lastMsgRecvDate);
                            }
                    }
            }

            return null;
	}

	@Override
	public void updatePresence(Presence aPresence, boolean forceBusyMode) {
		Log.d(TAG, "updatePresence() - " + forceBusyMode);

		// Sends to each enabled SIP and XMPP account; countSent records any success, since
		// successfulUpdate holds only the last account's result. On any success the presence
		// becomes both mPresence and the forced presence and observers are told; with none,
		// nothing is stored and only the changed flag is cleared.
		int countSent = 0;
		boolean successfulUpdate = false;

		for (Account account : mAccountsCtrl.getAccounts()) {
			EAccountType type = account.getType();
			String testName = account.getNickname();

			Log.d(TAG, "foreach: " + account.getId() + " " + testName + " type: " + type);

			if (account.isEnabled()) {
				switch (type) {
					case Sip:
						successfulUpdate = mSIPImManager.sendPresenceUpdate(account, aPresence, forceBusyMode);
						if (successfulUpdate) {
							countSent++;
						}
						break;

					case Xmpp:
						successfulUpdate = mXMPPImManager.sendPresenceUpdate(account, aPresence, forceBusyMode);
						if (successfulUpdate) {
							countSent++;
						}
						break;
				}
			}

		}

		if (successfulUpdate || countSent > 0) {
			mPresence = aPresence;
			mForcedPresence = mPresence;
			fireOnPresenceUpdate(aPresence);
			mIsPresenceChanged = true;
		} else {
			// could not send on any account
			mIsPresenceChanged = false;
		}
	}

	/**
	 * Merges one page of older SMS messages into the session tagged with the given thread id, in
	 * the background under both locks, then notifies observers on the main thread.
	 */
	class UpdateSMSThreadTask extends AsyncTask<Void, Void, Boolean> {
		private SmsMessagesParsedResult mMessagesParsedResult;
		private String mThreadId;

		public UpdateSMSThreadTask(SmsMessagesParsedResult aSmsMessagesParsedResult, String aThreadId) {
			mMessagesParsedResult = aSmsMessagesParsedResult;
			mThreadId = aThreadId;
		}

		/**
		 * Returns early without a primary account; a thread id that matches no session leaves
		 * everything unchanged, the querying flag included.
		 */
		private void messagesReceivedFromWebService() {
			final Account primaryAccount = mAccountsCtrl.getPrimaryAccount();
			if (primaryAccount == null)
				return;

			ArrayList<SmsMessage> smsMessages = mMessagesParsedResult.getMessages();

			ImSession session = null;

			for (ImSession aSession : mSessionList.values()) {
				if (TextUtils.equals(aSession.getExternalId(), mThreadId)) {
					session = aSession;
					break;
				}
			}

			if (session != null) {
				// We receive the messages starting with latest one, we want the oldest one first.
				Collections.reverse(smsMessages);
				// Fetch in descending order and put messages to the beginning of the array.
				for (SmsMessage message : smsMessages) {
					InstantMessage instantMsg = convertSmsMessageToInstantMessage(session, message);
					mImDbHelper.createImMessage(instantMsg, true);
					session.addToFront(instantMsg);
				}
				// Timestamps and last-message info are rebuilt after all inserts.
				session.recreateTimestamps();
				session.updateLastMsgInfo();

				// compare with the messages requested minus one, otherwise
				// the same page could be requested over and over again
				if (smsMessages.size() >= (mMessagesParsedResult.messagesRequested - 1)) {
					// Example: 20 requested and 19 or more returned keeps paging on; 18 or fewer
					// marks the history complete.
					session.setOlderMessagesAvailable(true);
				} else {
					session.setOlderMessagesAvailable(false);
				}

				session.setQueryingOlderMessages(false);
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			ReentrantLock updateLock = getImUpdateLock();
			ReentrantLock loadingLock = getLoadingLock();
			// if loadAllSessions or finishedLoadSessions is being called, need to wait for it to finish first
			Log.d(TAG, "Acquiring WaitingForLoad update lock.");
			// The loading lock is taken before the update lock; UpdateSMSListTask takes only the
			// update lock.
			loadingLock.lock();
			Log.d(TAG, "Acquired WaitingForLoad update lock.");
			Log.d(TAG, "Acquiring IM update lock.");
			updateLock.lock();
			Log.d(TAG, "Acquired IM update lock.");
			try {
				messagesReceivedFromWebService();
			} finally {
				Log.d(TAG, "Releasing IM update lock.");
				updateLock.unlock();
				Log.d(TAG, "Releasing WaitingForLoad update lock.");
				loadingLock.unlock();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			fireOnMessagesAddedToSession();
		}
	}

	/**
	 * Task to update session threads from the SMS server
	 */
	class UpdateSMSListTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Parsed server result; its threads and messagesRequested drive the merge.
		 */
		private SmsThreadsParsedResult mThreadsParsedResult = null;

		public UpdateSMSListTask(SmsThreadsParsedResult aSmsThreadsParsedResult) {
			mThreadsParsedResult = aSmsThreadsParsedResult;
		}

		/**
		 * Second-version sync, changing memory and database together: drop sessions of other
		 * users, drop sessions whose thread the server no longer lists unless they hold send
		 * errors, delete old error-free messages without external id, drop empty sessions without
		 * thread id, then create or refresh a session for each server thread.
		 */
		private void threadListReceivedFromWebServiceV2() {
			final Account primaryAccount = mAccountsCtrl.getPrimaryAccount();
			if (primaryAccount == null)
				return;

			ArrayList<SmsThread> threadsFromServer = mThreadsParsedResult.getThreads();

			Account testPrimaryAccount = primaryAccount;

			final String primaryUserName = testPrimaryAccount.getUserName();

			// Drop sessions that belong to another user than the primary account
			for (Iterator<ImSession> iter = mSessionList.values().iterator(); iter.hasNext();) {
				ImSession imSession = iter.next();

				// Sessions whose account user name differs from the primary's, ignoring case, are
				// deleted from the database and the map.
				if (!imSession.getAccount().getUserName().equalsIgnoreCase(primaryUserName)) {
					mImDbHelper.deleteImConversation(imSession);
					iter.remove();
				}
			}

			HashMap<String, SmsThread> externalIdToThreadMap = new HashMap<String, SmsThread>(threadsFromServer.size());

			for (SmsThread thread : threadsFromServer) {
				externalIdToThreadMap.put(thread.threadId, thread);
			}

			// Delete non-existing session on the server
			for (Iterator<ImSession> iter = mSessionList.values().iterator(); iter.hasNext();) {
				ImSession session = iter.next();
				String threadId = session.getExternalId();

				if (!TextUtils.isEmpty(threadId)) {
					SmsThread thread = externalIdToThreadMap.get(threadId);

					// Session exists locally but not on the server
					if (thread == null) {
						// if thread contains send errors do not delete
						if (!session.containsMessagesWithSendErrors()) {
							mImDbHelper.deleteImConversation(session);
							iter.remove();
						}
					}
				}
			}

			Date earliestDate = mSmsSyncCtrl.getSmsSyncRequestDate();

			// Database and memory cleanup share one rule: no external id, dated at or before the
			// sync request date, and no error type or eNoError.
			mImDbHelper.deleteNonExternalMessagesOlderThan(earliestDate, true);

			// remove the same messages from the sessions in memory
			for (ImSession imSession : mSessionList.values()) {
				List<InstantMessage> toRemove = new ArrayList<InstantMessage>();

				for (Iterator<InstantMessage> iter = imSession.getInstantMessageIterator(); iter.hasNext();) {
					InstantMessage im = iter.next();

					// like deleteNonExternalMessagesOlderThan but
					// also need to check that there were no send errors
					if (TextUtils.isEmpty(im.getExternalId())
							&& (im.getMessageDate().compareTo(earliestDate) <= 0 && (im.getErrorType() == null || im
									.getErrorType() == EImErrorType.eNoError))) {

						toRemove.add(im);
					}
				}

				imSession.removeInstantMessages(toRemove);
			}

			// Get rid of sessions that have no messages
			for (Iterator<ImSession> iter = mSessionList.values().iterator(); iter.hasNext();) {
				ImSession session = iter.next();

				if (session.getExternalId() == null && session.getNumberOfTotalMessages() == 0) {
					mImDbHelper.deleteImConversation(session);
					iter.remove();
				}
			}

			Map<String, ImSession> externalIdToImSessionMap = new HashMap<String, ImSession>();
			for (ImSession session : mSessionList.values()) {
				if (session.getExternalId() != null) {
					externalIdToImSessionMap.put(session.getExternalId(), session);
				}
			}

			for (SmsThread receivedThread : threadsFromServer) {

				ImSession imSession = externalIdToImSessionMap.get(receivedThread.threadId);
				// No session for the received thread, add it
				if (imSession == null) {
					if (mAccountsCtrl.getPrimaryAccount() == null) {
						return;
					}

					// Created without persisting or events and with contact id 0, then stored
					// explicitly just below under the session's own key.
					imSession = getImSessionOrCreateNew(testPrimaryAccount.getNickname(), receivedThread.otherPartysNumber(), null, null,
							null, ESessionType.eSMS, false, false, null, 0);

					imSession.setExternalId(receivedThread.threadId);
					// Marked read without events; this task fires its events in onPostExecute.
					markImSessionAsRead(imSession, false);

					// Add new SMS thread
					mSessionList.put(getImSessionKey(imSession), imSession);
					mImDbHelper.createImConversation(imSession);

					for (SmsMessage smsMessage : receivedThread.messages) {
						InstantMessage instantMsg = convertSmsMessageToInstantMessage(imSession, smsMessage);
						mImDbHelper.createImMessage(instantMsg, true);
						imSession.addInstantMessageToSession(instantMsg);
					}

				} else {
					// drop the received messages up to and including the last one already stored
					String lastExternalId = mImDbHelper.getRogersLastExtId(imSession);
					if (!TextUtils.isEmpty(lastExternalId)) {
						for (ListIterator<SmsMessage> it = receivedThread.messages.listIterator(receivedThread.messages.size()); it
								.hasPrevious();) {
							SmsMessage current = it.previous();
							if (current.messageId.equals(lastExternalId)) {
								it.remove();
								while (it.hasPrevious()) {
									it.previous();
									it.remove();
								}
							}
						}
					}

					// The database and the in-memory session both drop messages whose external id
					// is set but lacks that fixed prefix; messages without external id stay.
					mImDbHelper.deleteNonRogersExtMsgsFromConversation(imSession);

					// loop through the view as well
					List<InstantMessage> toRemove = new ArrayList<InstantMessage>();

					for (Iterator<InstantMessage> iter = imSession.getInstantMessageIterator(); iter.hasNext();) {
						InstantMessage im = iter.next();

						// like mImDbHelper.deleteNonRogersExtMsgsFromConversation but for the view
						if (im.getExternalId() != null && !im.getExternalId().startsWith("VAS-SMS-")) {
							toRemove.add(im);
						}
					}

					imSession.removeInstantMessages(toRemove);

					// add new messages from server
					for (SmsMessage smsMessage : receivedThread.messages) {
						InstantMessage instantMsg = convertSmsMessageToInstantMessage(imSession, smsMessage);
						mImDbHelper.createImMessage(instantMsg, true);
						imSession.addInstantMessageToSession(instantMsg);
					}

				}

				// compare with the messages requested minus one, otherwise
				// the same page could be requested over and over again
				if (receivedThread.messages.size() >= (mThreadsParsedResult.messagesRequested - 1)) {
					// The older-messages flag is only set here, never cleared; for example 20
					// requested and at least 19 received sets it.
					imSession.setOlderMessagesAvailable(true);
				}

				// //We have fetched new messages, reset unread count.
				imSession.resetUnreadMessages();
				// Every server thread ends with its unread count reset and its timestamps and
				// last-message info rebuilt.
				imSession.recreateTimestamps();
				imSession.updateLastMsgInfo();
			}

		}

		/**
		 * Waits up to five 2-second sleeps, about 10 seconds, for finishedLoadSessions, then
		 * merges anyway under the update lock; an interrupt is only logged and the loop continues.
		 */
		protected Boolean doInBackground(Void... args) {
			// Wait for all sessions to load from the DB.
			int run = 0;
			while (mSessionsLoadedFromDB == false && run++ < 5) {
				Log.d(TAG, "UpdateSMSListTask - sessions are not loaded from DB, wait for 2 sec");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.e(TAG, "UpdateSMSListTask - error", e);
				}
			}

			Lock updatingLock = getImUpdateLock();
			updatingLock.lock();
			try {
				threadListReceivedFromWebServiceV2();
			} finally {
				// The session history load task is cancelled after every merge, success or
				// exception, before the lock is released.
				ImSessionHistory.getInstance(mController).cancelLoadTask();
				updatingLock.unlock();
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			// On the main thread: recount SMS unread, publish the list and report sync success
			// with the current time.
			updateNumberOfUnreadMessages(ImSession.ESessionType.eSMS);

			fireOnImSessionListChanged();
			mSmsSyncCtrl.smsSyncSucceeded(new Date());
		}
	}

}
