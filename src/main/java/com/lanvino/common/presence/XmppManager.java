/*
 * Bridges a native XMPP stack, reached through the static calls on XmppJni_swig, to the app's IM
 * observers, account controller and RegistrationManager. Outgoing methods such as connect,
 * PublishMyPresence, SendMessage and the roster and group chat requests check a few settings and
 * call the native functions, mostly reporting success as a native return value of zero or more.
 * The public On… callbacks pack their arguments into a Bundle and post it to mImHandler, whose
 * switch turns them into buddies, presences, vCards and dates and hands them to observers through
 * notifyObserver. A second handler, mXmppStackHandler, runs delayed reconnect attempts after a
 * disconnect and keep-alive pings after a connect. Static tables remember group chat servers,
 * pending room creations and room resource names between callbacks, and init must supply the
 * controllers before any callback that reads them.
 */
package com.lanvino.common.presence;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.jni.XmppJni_swig;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses construct it through the protected constructor, which loads nothing itself but
 * registers the new object with XmppJni_swig and starts the native stack; the controller fields
 * stay null until init is called, so callbacks that use them depend on init having run first.
 */
public abstract class XmppManager extends ImManager {
    // no error
    private static final int EXmppConnNoError = 0;
    // generic stream error.
    private static final int EXmppConnStreamError = 1;
    // The remote server does not support the stream version we claim to implement.
    private static final int EXmppConnStreamVersionError = 2;
    // The conversation between the two servers has been closed, normally because the remote server was shut down.
    private static final int EXmppConnStreamClosed = 3;
    //The server demands an HTTP proxy for outgoing connections, but did not tell us which.
    private static final int EXmppConnProxyAuthRequired = 4;
    //The HTTP proxy authentication failed (either because the credentials were not correct, or the proxy demanded an unsupported authentication mechanism).
    private static final int EXmppConnProxyAuthFailed = 5;
    //The supported authentication mechanisms for the HTTP proxy are not supported (we support only BASIC and DIGEST).
    private static final int EXmppConnProxyNoSupportedAuth = 6;
    //I/O failure during connection establishment (usually means: at least one server could be resolved, but none could be reached).
    private static final int EXmppConnIoError = 7;
    //Not well‑formed XML received during connection establishment.
    private static final int EXmppConnParseError = 8;
    /**
     * fireOnDisconnect waits 90000 ms before the automatic reconnect for this code, instead of the
     * 15000 ms used for the other retried codes.
     */
    private static final int EXmppConnConnectionRefused = 9;
    // Failed to resolve the server, either because there is no such host address known, or because we believe we're offline.
    private static final int EXmppConnDnsError = 10;
    /**
     * Codes 11 to 18 continue the same numbering; each value is matched in the switch of
     * fireOnDisconnect, so it must stay identical to the number the native stack reports.
     */
    private static final int EXmppConnOutOfMemory = 11;
    private static final int EXmppConnNoSupportedAuth = 12;
    private static final int EXmppConnTlsFailed = 13;
    private static final int EXmppConnTlsNotAvailable = 14;
    private static final int EXmppConnCompressionFailed = 15;
    /**
     * Together with the two proxy authentication codes, this is one of only three disconnect
     * reasons for which fireOnDisconnect schedules no automatic reconnect.
     */
    private static final int EXmppConnAuthenticationFailed = 16;
    /**
     * This code still schedules a reconnect; the Reconnect handler case then decides whether to
     * log in again by checking that the account is enabled and that a network is active.
     */
    private static final int EXmppConnUserDisconnected = 17;
    /**
     * Besides coming from the native stack, disconnect passes this code to OnDisconnect itself
     * when asked to disconnect an account that is not connected.
     */
    private static final int EXmppConnNotConnected = 18;
    /**
     * Presence codes travel as plain ints in both directions: getJniPresenceFromUiPresence
     * produces them for XmppPublish and getUIPresenceStatusFromJni reads the value delivered as
     * sBundledPresence, so both switches rely on these exact numbers.
     */
    private static final int EXmppPresenceStatusNone = 0;
    /*------------------------------------------------------------------------
       Generic,
       Unknown
    ------------------------------------------------------------------------*/

    private static final int EXmppPresenceStatusUnknown = 1;
    /*------------------------------------------------------------------------
       Presence Status common to all IM/SIP Protocols
    ------------------------------------------------------------------------*/

    private static final int EXmppPresenceStatusOnline = 2;

    private static final int EXmppPresenceStatusOnlineIdle = 3;

    private static final int EXmppPresenceStatusOnlineActive = 4;

    private static final int EXmppPresenceStatusOffline = 5;

    private static final int EXmppPresenceStatusAway = 6;

    private static final int EXmppPresenceStatusBusy = 7;
    /*------------------------------------------------------------------------
       XMPP Specific(Extended)Presence Status
    ------------------------------------------------------------------------*/

    private static final int EXmppPresenceStatusOnThePhone = 8;

    private static final int EXmppPresenceStatusDND = 9;

    private static final int EXmppPresenceStatusLunch = 10;

    private static final int EXmppPresenceStatusVacation = 11;

    private static final int EXmppPresenceStatusHoliday = 12;

    private static final int EXmppPresenceStatusOther = 999;

    /**
     * Codes from 2000 describe authorization rather than availability; getUIPresenceStatusFromJni
     * turns them into eOfflinePending, eOfflineForbidden and eIndeterminate.
     */
    private static final int EXmppPresenceStatusPendingAuthorization = 2000;

    private static final int EXmppPresenceStatusNotAuthorized = 2001;

    private static final int EXmppPresenceStatusIndeterminate = 2002;
    /**
     * Activity codes in two groups: getJniPresenceFromUiPresence always publishes the None value
     * of both, and getUIPresenceStatusFromJni receives both groups but decides its result from the
     * status code alone.
     */
    private static final int EXmppSpecificUserActivityNone = 0;
    private static final int EXmppSpecificUserActivityOnThePhone = 1;
    private static final int EXmppSpecificUserActivityHavingLunch = 2;
    private static final int EXmppSpecificUserActivityOnVacation = 3;
    private static final int EXmppSpecificUserActivityScheduledHoliday = 4;
    private static final int EXmppSpecificUserActivityOther = 5;
    private static final int EXmppGeneralUserActivityNone = 0;
    private static final int EXmppGeneralUserActivityTalking = 1;
    private static final int EXmppGeneralUserActivityEating = 2;
    private static final int EXmppGeneralUserActivityInactive = 3;
    private static final int EXmppGeneralUserActivityWorking = 4;
    /**
     * Roster subscription codes: the OnRoster handler case treats only To (4), From (6) and Both
     * (8) as an established subscription; None and every pending-only state count as not
     * subscribed.
     */
    private static final int EXmppSubscriptionNone = 0;

    private static final int EXmppSubscriptionNonePendingOut = 1;

    private static final int EXmppSubscriptionNonePendingIn = 2;

    private static final int EXmppSubscriptionNonePendingInOut = 3;

    private static final int EXmppSubscriptionTo = 4;

    private static final int EXmppSubscriptionToPendingIn = 5;

    private static final int EXmppSubscriptionFrom = 6;

    private static final int EXmppSubscriptionFromPendingOut = 7;

    private static final int EXmppSubscriptionBoth = 8;

    /**
     * Gate checked by getGroupChatServer; while false that method returns null for every address.
     */
    private static boolean GROUP_CHAT_SUPPORTED = true;
    /**
     * Set true by the static initializer and again by the constructor; the outgoing methods that
     * test it return false without calling the native layer when it is false.
     */
    private static boolean mXmppIsAvailable = false;
    /**
     * Static map from a remote address to the group chat server learned for it; created on the
     * first OnLearnGroupChatSupport call and read by getGroupChatServer, so it is null until then.
     */
    private static Hashtable<String, String> mGroupChatSupports;
    /**
     * Static map from a room address to a list of account id, first invitee and second invitee,
     * written by SendGCCreationReq and consumed by OnChatRoomCreated once the room exists.
     */
    private static Hashtable<String, List<String>> mRoomInitiationMap;
    /**
     * Static map whose key is "room/resource" and whose value is the participant address, filled
     * by OnParticipantStatusChange and used by OnGroupMessage to replace a room sender with the
     * participant it belongs to.
     */
    private static Hashtable<String, String> mResourceNameMap;
    private static final String LOG_TAG = "XmppManager";
    private static XmppManager mInstance;
    private ISettingsCtrlActions mSettingsCtrl;
    private IController mController;
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Largest avatar height or width, in pixels, that the vCard handler aims for; larger photos
     * are decoded with a coarser sample size.
     */
    private static final int sDesiredAvatarDim = 96;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs this object; msg.what holds an EXmppStackHandler ordinal and the Bundle
     * carries sAccountId and, for pings, sTimeout.
     */
    private Handler mXmppStackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a valid EXmppStackHandler ordinal; any other value makes the array
            // lookup throw before the switch runs.
            EXmppStackHandler cType = EXmppStackHandler.values()[msg.what];
            Bundle bundle = msg.getData();
            String aAccountId;
            int delay;
            switch (cType) {
                case Reconnect:
                    // A Reconnect message comes from fireOnDisconnect; when the account has
                    // meanwhile connected, or the checks below fail, the attempt is dropped and
                    // nothing new is scheduled here, so the next retry only comes from a later
                    // disconnect.
                    if (bundle != null) {
                        aAccountId = null;
                        if (bundle.containsKey("sAccountId")) {
                            aAccountId = bundle.getString("sAccountId");
                        }
                        if (aAccountId != null) {
                            // Connect to any of the failed accounts
                            if (isConnected(aAccountId)) {
                                Log.d(LOG_TAG, "Account " + aAccountId + " already connected");
                            } else {
                                Account account = mAccountsCtrl.getAccount(aAccountId);
                                if (account != null && account.isEnabled()) {
                                    ConnectivityManager cm = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo ni = cm.getActiveNetworkInfo();
                                    boolean hasConnection = true;
                                    // With provisioning enabled, a retry also needs a completed
                                    // provisioning login; unlike loginAllActive, a skipped
                                    // provisioning login is not accepted here.
                                    if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
                                        if (mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
                                            hasConnection = false;
                                        }
                                    }
                                    // getActiveNetworkInfo may return null when no network is
                                    // active; the null test keeps that case from being treated as
                                    // connected.
                                    if (hasConnection &&  ni != null && ni.isConnected()) {
                                        Log.d(LOG_TAG, "Re-Trying failed account "+ aAccountId);
                                        login(aAccountId);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case Ping:
                    aAccountId = null;
                    // Interval used for the next ping when the message carries no sTimeout;
                    // OnConnect always supplies one from the account's keep-alive setting.
                    delay = 30000;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId")) {
                            aAccountId = bundle.getString("sAccountId");
                        }
                        if (bundle.containsKey("sTimeout")) {
                            delay = bundle.getInt("sTimeout");
                        }
                        if (aAccountId != null) {
                            // Each ping reschedules itself with the same interval while the
                            // account is connected and still set to use ping keep-alive, so one
                            // OnConnect starts a chain that ends at the first tick that finds the
                            // account disconnected.
                            if (isConnected(aAccountId)) {
                                XmppJni_swig.XmppPing(aAccountId);
                                Account account = mAccountsCtrl.getAccount(aAccountId);
                                if (account != null && account.getXmppKeepAliveUsePing()) {
                                    Bundle pingBundle = new Bundle();
                                    pingBundle.putString("sAccountId", aAccountId);
                                    pingBundle.putInt("sTimeout", delay);
                                    // The message is obtained from mImHandler but
                                    // sendMessageDelayed makes mXmppStackHandler its target, so it
                                    // arrives in this switch with what equal to the Ping ordinal.
                                    Message pingMsg = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
                                    pingMsg.setData(pingBundle);
                                    mXmppStackHandler.sendMessageDelayed(pingMsg, delay);
                                }
                            } else {
                                Log.d(LOG_TAG, "Account " + aAccountId + " disconnected");
                            }
                        }
                    }
                    break;
                case Disconnect:
                // Disconnect has no handling of its own and, like any unexpected value, is only
                // logged.
                default:
                    Log.e(LOG_TAG, "Unknow message XmppStackHandler " + cType + " a1:" + msg.arg1 +" a2:"+ msg.arg2 +");");
            }
        }
    };
    // Our handler is used to return back to the main thread of execution.
    private Handler mImHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String aAccountId, aRemoteAddress;
            int aGeneral_ua;
            String aPStatus;
            // msg.what must be a valid EImHandler ordinal, otherwise the array lookup throws.
            EImHandler cType = EImHandler.values()[msg.what];
            Bundle bundle = msg.getData();
            aAccountId = null;
            aRemoteAddress = null;
            aPStatus = null;
            String aNickname = null;
            String aRoot = null;
            String aName = null;
            // These two ints are reused by several cases with different meanings: subscription
            // state, bundled presence status, disconnect reason, typing flag or participant
            // status.
            int aSubscription, aStatus;

            switch (cType) {
                case OnConnect:
                    if (bundle != null && bundle.containsKey("sAccountId"))
                        aAccountId = bundle.getString("sAccountId");
                    fireOnConnect(aAccountId);
                    break;
                case OnDisconnect:
                    aStatus = 0;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sReason"))
                            aStatus = bundle.getInt("sReason");
                    }
                    fireOnDisconnect(aAccountId, aStatus);
                    break;
                case OnRoster:
                    // -1 stays when no subscription was delivered, which the test below treats as
                    // not subscribed.
                    aSubscription = -1;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                        if (bundle.containsKey("sName"))
                            aName = bundle.getString("sName");
                        if (bundle.containsKey("sSubscription"))
                            aSubscription = bundle.getInt("sSubscription");
                    }
                    // getRemoteAddress, inherited from ImManager, is applied to every address that
                    // reaches observers in most cases, so the same contact yields one address form
                    // whichever callback reported it.
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    XmppBuddy buddy = new XmppBuddy();
                    buddy.setAccount(aAccountId);
                    buddy.setImAddress(aRemoteAddress);
                    buddy.setDisplayName(aName);
                    Account account = mAccountsCtrl.getAccount(aAccountId);
                    Presence p = new Presence(aRemoteAddress, account);
                    // Example: Both (8) gives setSubscription(true), while ToPendingIn (5) or the
                    // default -1 gives false.
                    if (aSubscription != EXmppSubscriptionBoth &&
                            aSubscription != EXmppSubscriptionFrom &&
                            aSubscription != EXmppSubscriptionTo)
                        p.setSubscription(false);
                    else
                        p.setSubscription(true);
                    p.setNickname(aName);
                    buddy.setPresence(p);
                    fireOnRemotePartyList(aAccountId, buddy);
                    break;
                case OnRosterPresence:
                    // Each value stays -1 when its key is missing; a missing sBundledPresence
                    // therefore reaches getUIPresenceStatusFromJni as -1 and becomes eUnknown.
                    aGeneral_ua = -1;
                    aStatus = -1;
                    aSubscription = -1;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                        if (bundle.containsKey("sPStatus"))
                            aPStatus = bundle.getString("sPStatus");
                        if (bundle.containsKey("sGeneralUserActivity"))
                            aGeneral_ua = bundle.getInt("sGeneralUserActivity");
                        if (bundle.containsKey("sSpecificUserActivity"))
                            aStatus = bundle.getInt("sSpecificUserActivity");
                        if (bundle.containsKey("sBundledPresence"))
                            aSubscription = bundle.getInt("sBundledPresence");
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    // aSubscription here holds the bundled presence status, not a subscription
                    // code, and it alone selects the UI status.
                    Presence.EPresenceStatus eStatus = getUIPresenceStatusFromJni(aSubscription, aGeneral_ua, aStatus);
                    fireOnRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, eStatus, aPStatus);
                    break;
                case OnSubscriptionRequest:
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sContactNumber"))
                            aRemoteAddress = bundle.getString("sContactNumber");
                        if (bundle.containsKey("sMessage"))
                            aPStatus = bundle.getString("sMessage");
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnSubscriptionRequest(aAccountId, aRemoteAddress, aPStatus);
                    break;
                case OnMessage:
                    // Handles both direct and room messages: only OnGroupMessage stores sRoom, so
                    // aChatId stays null for one-to-one messages; sID becomes the client message
                    // id passed to observers.
                    String aTimeStamp = null, aChatId = null;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                        if (bundle.containsKey("sMessage"))
                            aRoot = bundle.getString("sMessage");
                        if (bundle.containsKey("sDatestamp"))
                            aTimeStamp = bundle.getString("sDatestamp");
                        if (bundle.containsKey("sRoom"))
                            aChatId = bundle.getString("sRoom");
                        if (bundle.containsKey("sID"))
                            aNickname = bundle.getString("sID");
                    }
                    Date date;

                    // The deprecated Date(String) parser reads the native timestamp text; when it
                    // is null or does not parse, the catch falls back to the time of handling.
                    try {
                        date = new Date(aTimeStamp);
                    } catch (Exception e) {
                        date = new Date();
                    }

                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnImArrived(aAccountId, aRemoteAddress, aRoot, date, aChatId, aNickname);
                    break;
                case OnTyping:
                    aStatus = 0;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                        if (bundle.containsKey("sTyping"))
                            aStatus = bundle.getInt("sTyping");
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnTypingMessage(aAccountId, aRemoteAddress, aStatus);
                    break;
                case OnVCard:
                    // This case reads the bundle without a null test; OnVCard always attaches one,
                    // and absent keys simply leave the matching vCard fields unset.
                    VCard vcard = new VCard();
                    if (bundle.containsKey("sAccountId"))
                        vcard.setAccount(bundle.getString("sAccountId"));
                    if (bundle.containsKey("sRemoteAddress"))
                        vcard.setJid(bundle.getString("sRemoteAddress"));
                    if (bundle.containsKey("sOrganization"))
                        vcard.setOrganization(bundle.getString("sOrganization"));
                    if (bundle.containsKey("sFormattedName"))
                        vcard.setFormattedName(bundle.getString("sFormattedName"));
                    // When no family name was sent, it is taken from the formatted name after its
                    // first space; example "Ann Marie Lee" gives family name "Marie Lee", while a
                    // single word such as "Lee" sets none.
                    if (bundle.containsKey("sFamilyName"))
                        vcard.setFamilyName(bundle.getString("sFamilyName"));
                    else if (bundle.containsKey("sFormattedName")) {
                        String s = vcard.getFormattedName();
                        if (s.contains(" "))
                            vcard.setFamilyName(s.substring(s.indexOf(" ") + 1, s.length()));
                    }
                    // The given name likewise falls back to the formatted name: the part before
                    // the first space, or the whole text when there is no space, so "Ann Marie
                    // Lee" gives "Ann" and "Lee" gives "Lee".
                    if (bundle.containsKey("sGivenName"))
                        vcard.setGivenName(bundle.getString("sGivenName"));
                    else if (bundle.containsKey("sFormattedName")) {
                        String s = vcard.getFormattedName();
                        if (!s.contains(" "))
                            vcard.setGivenName(s);
                        else
                            vcard.setGivenName(s.substring(0, s.indexOf(" ")));
                    }
                    if (bundle.containsKey("sHome"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Home, bundle.getString("sHome"));
                    if (bundle.containsKey("sWork"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Work, bundle.getString("sWork"));
                    if (bundle.containsKey("sVoice"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Voice, bundle.getString("sVoice"));
                    if (bundle.containsKey("sPager"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Pager, bundle.getString("sPager"));
                    if (bundle.containsKey("sCell"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Cell, bundle.getString("sCell"));
                    if (bundle.containsKey("sVideo"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Video, bundle.getString("sVideo"));
                    if (bundle.containsKey("sBbs"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Bbs, bundle.getString("sBbs"));
                    if (bundle.containsKey("sModem"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Modem, bundle.getString("sModem"));
                    if (bundle.containsKey("sIsdn"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Isdn, bundle.getString("sIsdn"));
                    if (bundle.containsKey("sPcs"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Pcs, bundle.getString("sPcs"));
                    if (bundle.containsKey("sPreferred"))
                        vcard.insertPhoneNumber(VCard.EPhoneType.Preferred, bundle.getString("sPreferred"));
                    // Each setEmail call replaces the previous one, so the last present key wins
                    // in the order X400, preferred, internet, work, home; with both work and home
                    // present the vCard keeps the home address.
                    if (bundle.containsKey("sEmailX400"))
                        vcard.setEmail(bundle.getString("sEmailX400"));
                    if (bundle.containsKey("sEmailPref"))
                        vcard.setEmail(bundle.getString("sEmailPref"));
                    if (bundle.containsKey("sEmailInterne"))
                        vcard.setEmail(bundle.getString("sEmailInterne"));
                    if (bundle.containsKey("sEmailWork"))
                        vcard.setEmail(bundle.getString("sEmailWork"));
                    if (bundle.containsKey("sEmailHome"))
                        vcard.setEmail(bundle.getString("sEmailHome"));
                    // Decodes in two passes: the first only reads the image bounds, the second
                    // decodes with a sample size chosen so the result is near sDesiredAvatarDim on
                    // its longer side.
                    if (bundle.containsKey("sEncodedPhoto")) {
                        try {
                            byte[] buf = Base64.decode(bundle.getString("sEncodedPhoto"));
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(buf, 0, buf.length, o);
                            int scale = 1;
                            if(o.outHeight > sDesiredAvatarDim || o.outWidth > sDesiredAvatarDim) {
                                // Each scale is the dimension divided by 96, rounded up; example
                                // 300 by 200 pixels gives yScale 3 + 1 = 4 and xScale 2 + 1 = 3,
                                // so the larger value 4 is used.
                                int yScale = (o.outHeight)/sDesiredAvatarDim + (o.outHeight % sDesiredAvatarDim > 0 ? 1:0);
                                int xScale = (o.outWidth)/sDesiredAvatarDim + (o.outWidth % sDesiredAvatarDim > 0 ? 1:0);
                                scale =  yScale > xScale ? yScale:xScale;
                                Log.i(LOG_TAG,"xmpp avatar dimensions are too large w:"+o.outWidth+", h:"+o.outHeight+"; new scale"+scale);
                            }
                            o.inSampleSize = scale;
                            o.inJustDecodeBounds = false;
                            vcard.setAvatar(BitmapFactory.decodeByteArray(buf, 0, buf.length, o));
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Avatar decode problem 2 " + e);
                        }
                    }
                    // The observers receive the account taken from sAccountId, which OnVCard fills
                    // from its nickname argument.
                    fireOnVCard(vcard.getAccount(), vcard);
                    break;
                case OnInvite:
                    String aMessage = null;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRoom"))
                            aRoot = bundle.getString("sRoom");
                        if (bundle.containsKey("sFrom"))
                            aRemoteAddress = bundle.getString("sFrom");
                        if (bundle.containsKey("sMessage"))
                            aMessage = bundle.getString("sMessage");

                    }
                    Log.i(LOG_TAG, "OnInvite a: " + aAccountId + " r:" + aRoot + " f:" + aRemoteAddress + " m:" + aMessage);
                    // Invites carry no timestamp, so a fixed text is parsed; if it does not parse,
                    // the catch again gives the time of handling.
                    aTimeStamp = "";
                    try {
                        date = new Date(aTimeStamp);
                    } catch (Exception e) {
                        date = new Date();
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnInviteArrived(aAccountId, aRoot, aRemoteAddress, aMessage, date);
                    break;
                // Keys here (accountID, jid, name, group, subscription) differ from the s-prefixed
                // keys of most other cases and must match OnItemAdded.
                case OnItemAdded:
                    aStatus = -1;
                    String jid = null;
                    String group = null;
                    if (bundle != null) {
                        if (bundle.containsKey("accountID"))
                            aAccountId = bundle.getString("accountID");
                        if (bundle.containsKey("jid"))
                            jid = bundle.getString("jid");
                        if (bundle.containsKey("name"))
                            aName = bundle.getString("name");
                        if (bundle.containsKey("group"))
                            group = bundle.getString("group");
                        if (bundle.containsKey("subscription"))
                            aStatus = bundle.getInt("subscription");
                    }
                    jid = getRemoteAddress(jid);
                    XmppBuddy xBuddy = new XmppBuddy();
                    xBuddy.setAccount(aAccountId);
                    xBuddy.setImAddress(jid);
                    xBuddy.setDisplayName(aName);
                    Account buddyAccount = mAccountsCtrl.getAccount(aAccountId);
                    Presence xBuddyPresence = new Presence(jid, buddyAccount);
                    // A freshly added buddy starts as offline; its real status arrives later
                    // through OnRosterPresence.
                    xBuddyPresence.setStatus(Presence.EPresenceStatus.eOffline);
                    xBuddyPresence.setNickname(aName);
                    xBuddy.setPresence(xBuddyPresence);
                    // The raw native subscription code is passed on unchanged, or -1 when the
                    // bundle lacked it.
                    fireOnItemAdded(aAccountId, xBuddy, group, aStatus);
                    break;
                case OnItemUpdated:
                    aStatus = -1;
                    String updatedJid = null;
                    String name =null;
                    String updatedGroup = null;

                    if (bundle != null) {
                        if (bundle.containsKey("accountID"))
                            aAccountId = bundle.getString("accountID");
                        if (bundle.containsKey("jid"))
                            updatedJid = bundle.getString("jid");
                        if (bundle.containsKey("name"))
                            name = bundle.getString("name");
                        if (bundle.containsKey("group"))
                            updatedGroup = bundle.getString("group");
                        if (bundle.containsKey("subscription"))
                            aStatus = bundle.getInt("subscription");
                    }
                    updatedJid = getRemoteAddress(updatedJid);
                    // Only the address is normalized; the name, group and raw subscription code go
                    // to observers as delivered, with -1 for a missing subscription.
                    fireOnItemUpdated(aAccountId, updatedJid, name, updatedGroup, aStatus);
                    break;

                case OnItemSubscribed:
                    if (bundle != null) {
                        if (bundle.containsKey("accountID"))
                            aAccountId = bundle.getString("accountID");
                        if (bundle.containsKey("remoteAddress"))
                            aRoot = bundle.getString("remoteAddress");
                    }
                    // The remote address is passed as received, without getRemoteAddress, under
                    // the remoteAddress key written by OnItemSubscribed.
                    fireOnItemSubscribed(aAccountId, aRoot);
                    break;

                case OnItemRemoved:
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnItemRemoved(aAccountId, aRemoteAddress);
                    break;
                case OnGroupChatUpdate:
                    fireOnGCStatusUpdated();
                    break;
                // The reported status is 0 when a bundle is present and -1 when it is missing; the
                // message id travels in aPStatus and reaches observers as the client message id.
                case OnMessageError:
                    aStatus = 0;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sRemoteAddress"))
                            aRemoteAddress = bundle.getString("sRemoteAddress");
                        if (bundle.containsKey("sId"))
                            aPStatus = bundle.getString("sId");
                    } else {
                        aStatus = -1;
                    }
                    aRemoteAddress = getRemoteAddress(aRemoteAddress);
                    fireOnImErrorResponse(aAccountId, aStatus, aRemoteAddress, aPStatus);
                    break;
                case OnParticipantStatus:
                    aStatus = -1;
                    if (bundle != null) {
                        if (bundle.containsKey("sAccountId"))
                            aAccountId = bundle.getString("sAccountId");
                        if (bundle.containsKey("sMUCRoom"))
                            aRoot = bundle.getString("sMUCRoom");
                        if (bundle.containsKey("sPaticipant"))
                            aRemoteAddress = bundle.getString("sPaticipant");
                        if (bundle.containsKey("sStatus"))
                            aStatus = bundle.getInt("sStatus");
                    }

                    // Room and participant are passed as received; the participant string is the
                    // one OnParticipantStatusChange also stored in mResourceNameMap.
                    fireOnGCParticipantStatusChanged(aStatus, aAccountId, aRoot, aRemoteAddress);
                    break;
                // Enum values without a case, such as OnItemUnsubscribed, are only logged.
                default:
                    Log.i(LOG_TAG, "handleMessage " + cType + " a1:" + msg.arg1 + " a2:" + msg.arg2 + ");");
            }
        }
    };

    static {
        // Runs once when the class is loaded, so the native libraries are loaded before any
        // constructor calls into XmppJni_swig.
        Utils.loadCPLibraries();
        mXmppIsAvailable = true;
    }

    protected XmppManager() {
        Log.i(LOG_TAG, "XmppManager constructor on " + Build.MODEL);
        mXmppIsAvailable = true;
        // initSync fills the lock table used by connect before the native stack is started.
        initSync();
        // The instance is handed to XmppJni_swig before XmppInit runs.
        XmppJni_swig.setGlobalReference(this);
        XmppJni_swig.XmppInit();
    }

    /**
     * Ordinals serve as Message.what for mXmppStackHandler, so reordering the constants changes
     * which case a queued message reaches.
     */
    private enum EXmppStackHandler {
        Reconnect, Disconnect, Ping
    }

    /**
     * Ordinals serve as Message.what for mImHandler; each On… callback obtains its message with
     * the ordinal of the matching constant.
     */
    private enum EImHandler {

        // Login
        OnConnect,
        OnDisconnect,

        // Presence
        OnRoster,
        OnRosterPresence,
        OnItemSubscribed,
        OnItemAdded,
        OnItemUnsubscribed,
        OnItemRemoved,
        OnItemUpdated,
        OnSubscriptionRequest,

        // Messaging
        OnMessage,
        OnMessageError,
        OnTyping,

        // VCARD
        OnVCard,
        // Group Chat
        OnInvite, OnParticipantStatus, OnGroupChatUpdate
    }


    /**
     * Observers hear of the connection first; RegistrationManager is then told that the account is
     * connected.
     */
    private void fireOnConnect(final String aRealm) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onConnect(aRealm);
            }
        });
        RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl).xmppAccountConnected(aRealm);
    }

    /**
     * Last failure text reported by fireOnDisconnect, kept between calls so a later NotConnected
     * can repeat it; a single field for all accounts, cleared only by the NoError code.
     */
    private String oldDescription;

    private void fireOnDisconnect(final String aRealm, final int aStatus) {
        // Before init the settings controller is null, and the disconnect is then dropped
        // entirely: no observer call, no RegistrationManager update and no retry.
        if (mSettingsCtrl == null)
            return;
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onDisconnect(aRealm, aStatus);
            }
        });
        String str = new String("");
        String description = str;

        // Maps a native connection code to the user-facing text passed to RegistrationManager.
        // Every listed code except NoError and NotConnected also records the text in
        // oldDescription; the default case for unlisted codes does not.
        switch (aStatus) {
            // Example: after a DNS error sets the old text, a following NotConnected reports the
            // DNS text again; a NoError clears it so the next NotConnected reports its own text.
            case EXmppConnNoError:
                description = str;
                oldDescription = null;
                break;
            case EXmppConnNotConnected:
                description = Utils.getResourceString("msgNotConnected");
                if (oldDescription == null)
                    oldDescription = description;
                else {
                    // keep reporting the last known reason
                    description = (description.equals(oldDescription))?description:oldDescription;
                }

                break;
            case EXmppConnConnectionRefused:
                description = Utils.getResourceString("msgConnectionRefused");
                oldDescription = description;
                break;
            case EXmppConnUserDisconnected:
                description = Utils.getResourceString("msgUserDisconnected");
                oldDescription = description;
                break;
            case EXmppConnDnsError:
                description = Utils.getResourceString("msgDNSError");
                oldDescription = description;
                break;
            case EXmppConnStreamClosed:
                description = Utils.getResourceString("msgServerClosedConnection");
                oldDescription = description;
                break;
            case EXmppConnCompressionFailed:
                description = Utils.getResourceString("msgCompressionFailed");
                oldDescription = description;
                break;
            case EXmppConnTlsNotAvailable:
                description = Utils.getResourceString("msgTLSNotAvailable");
                oldDescription = description;
                break;
            case EXmppConnTlsFailed:
                description = Utils.getResourceString("msgTLSFailed");
                oldDescription = description;
                break;
            case EXmppConnNoSupportedAuth:
            case EXmppConnProxyNoSupportedAuth:
                description = Utils.getResourceString("msgNoSupportedAuth");
                oldDescription = description;
                break;
            case EXmppConnOutOfMemory:
                description = Utils.getResourceString("msgOutOfMemory");
                oldDescription = description;
                break;
            case EXmppConnParseError:
                description = Utils.getResourceString("msgParseError");
                oldDescription = description;
                break;
            case EXmppConnIoError:
                description = Utils.getResourceString("msgIOError");
                oldDescription = description;
                break;
            case EXmppConnProxyAuthRequired:
            case EXmppConnProxyAuthFailed:
            case EXmppConnAuthenticationFailed:
                description = Utils.getResourceString("msgFailedToAuthenticate");
                oldDescription = description;
                break;
            case EXmppConnStreamVersionError:
                description = Utils.getResourceString("msgStreamVersionError");
                oldDescription = description;
                break;
            case EXmppConnStreamError:
                description = Utils.getResourceString("msgStreamError");
                oldDescription = description;
                break;
            default:
                // Unlisted codes get the generic login error text followed by the number, for
                // example "… 42", and leave oldDescription unchanged.
                description = Utils.getResourceString("tLoginError") + " " + aStatus;
        }
        RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl)
                .xmppAccountDisconnected(aRealm, aStatus, description);
        // Every code other than the three authentication failures, NoError and UserDisconnected
        // included, schedules a retry handled by the Reconnect case of mXmppStackHandler.
        if ((aStatus != EXmppConnProxyAuthRequired) && (aStatus != EXmppConnProxyAuthFailed) &&
                 (aStatus != EXmppConnAuthenticationFailed)) {
            // One pending Reconnect per account: its message carries the interned account id.
            String key = (aRealm != null) ? aRealm.intern() : null;
            // hasMessages matches the object argument by reference, so interning makes every call
            // for the same account id test against the same String instance.
            if (!mXmppStackHandler.hasMessages(EXmppStackHandler.Reconnect.ordinal(), key)) {
                // Retry automatically in a few seconds
                Bundle bt = new Bundle();
                bt.putString("sAccountId", aRealm);
                Message msg = mImHandler.obtainMessage(EXmppStackHandler.Reconnect.ordinal(), key);
                msg.setData(bt);
                // Example: code 9 (connection refused) waits 90000 ms; any other retried code
                // waits 15000 ms.
                int delay = 15000;
                if (aStatus == EXmppConnConnectionRefused){
                    delay = 90000;
                }
                mXmppStackHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    private void fireOnError(final String aAccountId, final String aInstantMessageId, final String aDestinationAddress,
                             final int aStatus, final BriaError aError) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onError(aAccountId, aInstantMessageId, aDestinationAddress, aStatus, aError);
            }
        });
    }

    /**
     * Like the other fire methods, wraps one observer call in an INotificationAction and hands it
     * to notifyObserver from ImManager.
     */
    private void fireOnGCParticipantStatusChanged(int status, String aAccount, String aRoom, String aPaticipant) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onGCParticipantStatusChanged(status, aAccount, aRoom, aPaticipant);
            }
        });
    }


    private void fireOnGCStatusUpdated() {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onGCStatusUpdated();
            }
        });
    }

    /**
     * Returns the server learned for exactly this address, or null when group chat is switched
     * off, nothing has been learned yet, or the address has no entry.
     */
    public static String getGroupChatServer(String aRemoteAddress) {
        String server = null;
        if (GROUP_CHAT_SUPPORTED && mGroupChatSupports != null) {
            Log.i(LOG_TAG, "getGroupChatServer for " + aRemoteAddress + ": " + mGroupChatSupports.containsKey(aRemoteAddress));
            if (mGroupChatSupports.containsKey(aRemoteAddress))
                Log.i(LOG_TAG, "getGroupChatServer for " + aRemoteAddress + ": " + mGroupChatSupports.containsKey(aRemoteAddress)
                        + "; server: " + mGroupChatSupports.get(aRemoteAddress));
            if (mGroupChatSupports.containsKey(aRemoteAddress))
                server = mGroupChatSupports.get(aRemoteAddress);
        }
        return server;
    }

    /**
     * For a room message the destination is the room address and the id returned to the caller is
     * the current time in milliseconds as text; for a direct message it is the id returned by
     * XmppSendMessage.
     */
    public String SendMessage(final String aAccountId, final String aRemoteAddress, final String aMessage, final String aRoom
    ) {
        Log.i(LOG_TAG, "SendMessage " + aRemoteAddress + " " + aMessage + " " + aRoom);
        String id = XmppJni_swig.XmppSendMessage(aAccountId, (aRoom != null)?getRemoteAddress(aRoom):getRemoteAddress(aRemoteAddress), aMessage);
        if (aRoom != null)
            id = System.currentTimeMillis() + "";
        Log.i(LOG_TAG, "Sent Message " + id);
        return id;
    }

    /**
     * Exactly one native call is made, with 1 for typing and 0 for stopped; true means the native
     * call returned zero or more.
     */
    protected boolean SendTyping(final String aAccountId, final String aRemoteAddress, final boolean aTyping) {
        if (!mXmppIsAvailable)
            return false;
        Log.i(LOG_TAG, "SendTyping " + aAccountId + " " + aRemoteAddress + " " + aTyping);
        if (!aTyping && XmppJni_swig.XmppSendTyping(aAccountId, aRemoteAddress, 0) >= 0)
            return true;
        if (aTyping && XmppJni_swig.XmppSendTyping(aAccountId, aRemoteAddress, 1) >= 0)
            return true;
        return false;
    }

    /**
     * Observers receive null in the positional slots this method has no value for.
     */
    private void fireOnImArrived(final String aRealm, final String aContactNumber, final String aMessage,
                                 final Date aTimeStamp, final String aChatId, final String aClientMessageId) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onImArrived(aRealm, aContactNumber, null, aMessage, aTimeStamp, null, null, null, aChatId, aClientMessageId);
            }
        });
    }

    private void fireOnImErrorResponse(final String aRealm, final int aStatus, final String aContactNumber,
                                       final String aClientMessageId) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onImErrorResponse(aRealm, aStatus, aContactNumber, aClientMessageId);
            }
        });
    }

    private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, final int aTyping) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onTypingMessage(aAccountId, aRemoteAddress, aTyping, null);
            }
        });
    }

    private void fireOnVCard(final String aRealm, final VCard aVCard) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onVCard(aRealm, aVCard);
            }
        });
    }

    private void fireOnInviteArrived(final String aAccountId, final String aRoom, final String aContactNumber, final String aMessage,
                                     final Date aTimeStamp) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onInviteArrived(aAccountId, aRoom, aContactNumber, null, aMessage, aTimeStamp, null, null);
            }
        });
    }

    private void fireOnItemAdded(final String accountId, final XmppBuddy buddy, final String group, final int status) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onItemAdded(accountId, buddy, group, status);
            }
        });
    }


    private void fireOnItemUpdated(final String accountId, final String remoteAddress, final String nickname,
                                   final String group, final int status) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onItemUpdated(accountId, remoteAddress, nickname, group, status);
            }
        });
    }


    private void fireOnItemRemoved(final String aRealm, final String aContactNumber) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onItemRemoved(aRealm, aContactNumber);
            }
        });
    }

    private void fireOnItemSubscribed(final String aRealm, final String aContactNumber) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onItemSubscribed(aRealm, aContactNumber);
            }
        });
    }

    private void fireOnSubscriptionRequest(final String aAccountId, final String aContactNumber, final String aMessage) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onSubscriptionRequest(aAccountId, aContactNumber, aMessage);
            }
        });
    }

    private void fireOnRemotePartyList(final String aAccountId, final XmppBuddy aBuddy) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {

            @Override
            public void execute(IImManagerObserver obs) {
                obs.onRemotePartyList(aAccountId, aBuddy);
            }

        });
    }

    private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress,
                                                        final Presence.EPresenceStatus aPresenceStatus, final String aStatusMessage) {
        notifyObserver(new INotificationAction<IImManagerObserver>() {
            @Override
            public void execute(IImManagerObserver obs) {
                obs.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage,
                        EAccountType.Xmpp);
            }
        });
    }


    /**
     * Returns false at once when XMPP is unavailable, otherwise true when XmppPublish returns zero
     * or more.
     */
    public boolean PublishMyPresence(final String aAccountId, Presence.EPresenceStatus aPresenceStatus, String aStatusMessage,
                                     boolean pending) {
        if (!mXmppIsAvailable)
            return false;
        // eAppearOffline has no case in getJniPresenceFromUiPresence, so it is published as status
        // Offline (5) with the status note cleared just below.
        int[] jniPresence = getJniPresenceFromUiPresence(aPresenceStatus);
        int aStatus = jniPresence[0];
        int general_ua = jniPresence[1];
        int specific_ua = jniPresence[2];
        if (aPresenceStatus.ordinal() == Presence.EPresenceStatus.eAppearOffline.ordinal()) {
            aStatusMessage = "";
        }
        Log.i(LOG_TAG, "PublishMyPresence " + jniPresence + " " + aStatusMessage + " " + pending);
        boolean success = false;
        String root = aStatusMessage;
        // A null note becomes an empty string, and FeatureDisableMyStatusNote forces an empty note
        // whatever was passed.
        if (root == null) {
            root = new String("");
        }
        if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote)){
          root = "";
        }
        success = XmppJni_swig.XmppPublish(aAccountId,aStatus,general_ua,specific_ua, root) >= 0;
        return success;
    }

    /**
     * Mode 1 answers "any" when the IM controller has at least one group chat session and null
     * otherwise; any other mode with a room returns the controller's updated status for it, and
     * with a null room posts OnGroupChatUpdate and returns null.
     */
    public String LearningRoomStatus(String room, int mode) {
        String returnValue = null;
        if (mode == 1) {
            Log.i(LOG_TAG, "LearningRoomStatus: query if there is any chat room sessions");
            int number = ((ImController)mController.getImCtrl()).getNumberOfGroupChatSessions();
            if (number > 0)
                returnValue = "any";
        } else {
            if (room == null) {
                Log.i(LOG_TAG, "Update UI after learning all chat sessions");
                Message msg = mImHandler.obtainMessage(EImHandler.OnGroupChatUpdate.ordinal());

                // The message carries no bundle; the OnGroupChatUpdate case reads none.
                msg.setData(null);
                mImHandler.sendMessage(msg);
            } else
                returnValue = ((ImController)mController.getImCtrl()).updateGroupChatStatus(room);
        }
        return returnValue;
    }


    /**
     * Stores the room's account and two invitees before sending the request, so OnChatRoomCreated
     * can invite them once the server reports the room; with an unknown account nothing is stored
     * or sent.
     */
    public void SendGCCreationReq(final String aAccountId, final String aRoom, final String aInvitee1, final String aInvitee2) {
        Log.i(LOG_TAG, "SendGCCreationReq " + aAccountId + " " + aRoom + " " + aInvitee1 + " " + aInvitee2);
        Account account = mAccountsCtrl.getAccount(aAccountId);
        if (account != null) {
            Log.d(LOG_TAG, "Account is " + account.getAccountName() + " " + account.getDomain() + " " + account.getUserName());
            if (mRoomInitiationMap == null)
                mRoomInitiationMap = new Hashtable<String, List<String>>();

            ArrayList<String> list = new ArrayList<String>();
            list.add(aAccountId);
            list.add(aInvitee1);
            list.add(aInvitee2);
            // A second request for the same room replaces the earlier record; OnChatRoomCreated
            // looks the record up as "name@server", so aRoom has to be in that form for the
            // invites to go out.
            mRoomInitiationMap.put(aRoom, list);
            // The room is joined as room/username, using the account's user name as the occupant
            // nickname.
            XmppJni_swig.XmppSendGCCreationReq(aRoom + "/" + account.getUserName(), aAccountId);
            Log.i(LOG_TAG, "Sent group chat creation request");
        }
    }

    /**
     * With an unknown account the leave request is not sent.
     */
    public void SendLeaveReq(final String aAccountId, final String aRoom) {
        Log.i(LOG_TAG, "SendLeaveReq " + aAccountId + " " + aRoom);
        Account account = mAccountsCtrl.getAccount(aAccountId);
        if (account != null) {
            Log.d(LOG_TAG, "Account is " + account.getAccountName() + " " + account.getDomain() + " " + account.getUserName());
            XmppJni_swig.XmppSendGCLeaveReq(aRoom, aAccountId);
            Log.i(LOG_TAG, "Sent group chat leave request");
        }
    }

    /**
     * With an unknown account the invite is still sent, its text reduced to an empty pair of
     * parentheses; otherwise the localized tInviteMsg text with the user name goes inside them.
     */
    public void SendGCInvite(final String aAccountId, final String aRoom, final String aInvitee) {
        Log.i(LOG_TAG, "SendGCInvite " + aAccountId + " " + aRoom + " " + aInvitee);
        Account account = mAccountsCtrl.getAccount(aAccountId);
        String inviteMessage = "";
        if (account != null) {
            Log.d(LOG_TAG, "Account is " + account.getAccountName() + " " + account.getDomain() + " " + account.getUserName());
            inviteMessage = (LocalString.getStr(Utils.getResourceStringId("tInviteMsg"), account.getUserName()));
        }
        XmppJni_swig.XmppSendGCInvite(aAccountId, aRoom, aInvitee, "(" + inviteMessage + ")");
        Log.i(LOG_TAG, "Sent group chat invite");
    }

    public boolean Subscribe(String accountId, final String remoteAddress, final String nickname) {
        if (!mXmppIsAvailable)
            return false;
        Log.d(LOG_TAG, "Subscribe " + remoteAddress + " " + accountId);
        if (XmppJni_swig.XmppSubscribe(accountId, remoteAddress, nickname) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Accepting adds the contact, passing the jid argument as its name when
     * non-empty, and then subscribes back with an empty nickname; declining only sends the
     * acknowledgement.
     */
    public boolean AcknowledgeSubscriptionRequest(String accountId,
                                                  final String remoteAddress, final String jid, boolean answer) {
        Log.d(LOG_TAG, "AcknowledgeSubscriptionRequest " + remoteAddress + " " + answer + " " + jid);
        XmppJni_swig.XmppSubscriptionAck(accountId, remoteAddress, answer ? 1: 0);
        if (answer) {
            if (TextUtils.isEmpty(jid))
                XmppJni_swig.XmppAdd(accountId, remoteAddress);
            else
                XmppJni_swig.XmppAddWithName(accountId, remoteAddress, jid);
            XmppJni_swig.XmppSubscribe(accountId, remoteAddress, "");
        }
        return true;
    }

    /**
     * Both Add overloads return true whenever XMPP is available, whatever the native call returns.
     */
    public boolean Add(String aAccountId, final String aRemoteAddress) {
        if (!mXmppIsAvailable)
            return false;
        Log.d(LOG_TAG, "Add " + aRemoteAddress + " " + aAccountId);
        XmppJni_swig.XmppAdd(aAccountId, aRemoteAddress);
        return true;
    }

    public boolean Add(String aAccountId, final String aRemoteAddress, final String aNickname) {
        if (!mXmppIsAvailable)
            return false;
        Log .d(LOG_TAG, "Add " + aRemoteAddress + " " + aAccountId + " " + aNickname);
        XmppJni_swig.XmppAddWithName(aAccountId, aRemoteAddress, aNickname);
        return true;
    }

    /**
     * Remove, Cancel and Unsubscribe return true only when the native call returns zero or more.
     */
    public boolean Remove(String aAccountId, final String aRemoteAddress) {
        if (!mXmppIsAvailable)
            return false;

        Log.d(LOG_TAG, "Remove " + aRemoteAddress + " " + aAccountId);
        if (XmppJni_swig.XmppRemove(aAccountId, aRemoteAddress) >= 0)
            return true;
        return false;
    }

    public boolean Cancel(String aAccountId, final String aRemoteAddress) {
        if (!mXmppIsAvailable)
            return false;
        Log.d(LOG_TAG, "Cancel " + aRemoteAddress + " " + aAccountId);
        if (XmppJni_swig.XmppCancel(aAccountId, aRemoteAddress) >= 0)
            return true;
        return false;
    }

    public boolean Unsubscribe(String aAccountId, final String aRemoteAddress) {
        if (!mXmppIsAvailable)
            return false;
        Log.d(LOG_TAG, "Unsubscribe " + aRemoteAddress + " " + aAccountId);
        if (XmppJni_swig.XmppUnsubscribe(aAccountId, aRemoteAddress) >= 0)
            return true;
        return false;
    }

    /**
     * Posts the connection to mImHandler and, for accounts using ping keep-alive, starts the ping
     * chain after the account's keep-alive interval.
     */
    public void OnConnect(final String aRealm) {
        Log.i(LOG_TAG, "OnConnect " + aRealm);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        Message msg = mImHandler.obtainMessage(EImHandler.OnConnect.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
        Account account = mAccountsCtrl.getAccount(aRealm);
        if (account != null && account.getXmppKeepAliveUsePing()) {
            int xmppKeepAliveTime = 300000;
            if (account != null)
                xmppKeepAliveTime = account.getXmppKeepalive() * 1000;
            Bundle bt = new Bundle();
            bt.putString("sAccountId", aRealm);
            bt.putInt("sTimeout", xmppKeepAliveTime);
            Message pingMsg = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
            pingMsg.setData(bt);
            mXmppStackHandler.sendMessageDelayed(pingMsg, xmppKeepAliveTime);
        }
    }

    /**
     * Group chat sessions of the account are marked inactive on the calling thread before the
     * disconnect is posted to mImHandler, where fireOnDisconnect maps the reason and schedules any
     * retry.
     */
    public void OnDisconnect(final String aRealm, final int i) {
        Log.i(LOG_TAG, "OnDisconnect " + aRealm + " reason " + i);
        ImController controller = (ImController)mController.getImCtrl();
        if (controller != null)
            controller.setGroupChatSessionsInactive(aRealm);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putInt("sReason", i);
        Message msg = mImHandler.obtainMessage(EImHandler.OnDisconnect.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Only logs; no event is posted for an unsubscription.
     */
    public void OnItemUnsubscribed(final String aRealm, final String aAddr) {
        Log.d(LOG_TAG, "OnItemUnsubscribed " + aAddr + " " + aRealm);
    }

    public void OnTyping(final String aRealm, final String aAddr, final int i) {
        Log.i(LOG_TAG, "OnTyping " + aAddr + " " + i);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aAddr);
        b.putInt("sTyping", i);
        Message msg = mImHandler.obtainMessage(EImHandler.OnTyping.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Dropped entirely when the global ImPresence setting is off; the general and specific
     * activity codes are bundled, but the handler decides the status from sBundledPresence alone.
     */
    public void OnRosterPresence(final String aRealm, final String aJid, final String aResourse, final String aStatus,
                                 int aSubscription, int xmpp_general_activity, int xmpp_specific_activity) {
        Log.i(LOG_TAG, "OnRosterPresence - nickname: " + aRealm + ", jid:" + aJid + ", r:" + aResourse + ", s:" + aStatus +
                ", aggregatedPresence:" + aSubscription + ", general_ua:" + xmpp_general_activity + ", specific_ua:" + xmpp_specific_activity);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {// Global IMPS
            // disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aJid);
        b.putString("sResource", aResourse);
        b.putString("sPStatus", aStatus);
        b.putInt("sBundledPresence", aSubscription);
        b.putInt("sGeneralUserActivity", xmpp_general_activity);
        b.putInt("sSpecificUserActivity", xmpp_specific_activity);
        Message msg = mImHandler.obtainMessage(EImHandler.OnRosterPresence.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Writes the accountID and remoteAddress keys that the OnItemSubscribed case reads.
     */
    public void OnItemSubscribed(final String aRealm, final String aAddr) {
        Log.d(LOG_TAG, "OnItemSubscribed " + aAddr + " " + aRealm);
        Bundle b = new Bundle();
        b.putString("accountID", aRealm);
        b.putString("remoteAddress", aAddr);
        Message msg = mImHandler.obtainMessage(EImHandler.OnItemSubscribed.ordinal());

        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    public void OnItemRemoved(final String aRealm, final String aAddr) {
        Log.d(LOG_TAG, "OnItemRemoved " + aAddr + " " + aRealm);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aAddr);
        Message msg = mImHandler.obtainMessage(EImHandler.OnItemRemoved.ordinal());

        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Writes the accountID, jid, name, group and subscription keys that the OnItemAdded case
     * reads; OnItemUpdated below uses the same keys.
     */
    public void OnItemAdded(final String aRealm, final String aAddr, final String nickname, final String group, final int status) {
        Log.d(LOG_TAG, "OnItemAdded " + aAddr + " " + aRealm + " group " + group + " subscription " +status);
        Bundle b = new Bundle();
        b.putString("accountID", aRealm);
        b.putString("jid", aAddr);
        b.putString("name", nickname);
        b.putString("group", group);
        b.putInt("subscription", status);

        Message msg = mImHandler.obtainMessage(EImHandler.OnItemAdded.ordinal());

        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    public void OnItemUpdated(final String aRealm, final String aAddr, final String nickname, final String group,
                              final int status) {
        Log.d(LOG_TAG, "OnItemUpdated nickname: " + aRealm + ", jid: " + aAddr + ", name: " + nickname + ", group: "
                +  group + ", subscription: " + status);
        Bundle b = new Bundle();
        b.putString("accountID", aRealm);
        b.putString("jid", aAddr);
        b.putString("name", nickname);
        b.putString("group", group);
        b.putInt("subscription", status);
        Message msg = mImHandler.obtainMessage(EImHandler.OnItemUpdated.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Dropped when ImPresence is off; the handler reads account, address, name and the
     * subscription code from these keys.
     */
    public void OnRoster(final String aRealm, final String aRemoteAddress, final String aName, final String aGroup,
                         final String aResource, final int aStatus) {
        Log.i(LOG_TAG, "OnRoster - jid:" + aRemoteAddress + " n:" + aName + " g:" + aGroup + " r:" +
                aResource + " s:" + aStatus);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
            // Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aRemoteAddress);
        b.putString("sName", aName);
        b.putString("sGroup", aGroup);
        b.putString("sResource", aResource);
        b.putInt("sSubscription", aStatus);
        Message msg = mImHandler.obtainMessage(EImHandler.OnRoster.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Replaces any earlier server for the address; because Hashtable rejects null keys and values,
     * both arguments must be non-null.
     */
    public void OnLearnGroupChatSupport(final String aRemoteAddress, final String aServer) {
        Log.i(LOG_TAG, "OnLearnGroupChatSupport n: " + aRemoteAddress + " s:" + aServer);
        if (mGroupChatSupports == null) {
            mGroupChatSupports = new Hashtable<String, String>();
        }
        if (mGroupChatSupports.containsKey(aRemoteAddress))
            mGroupChatSupports.remove(aRemoteAddress);
        mGroupChatSupports.put(aRemoteAddress, aServer);
    }

    /**
     * Looks up the record stored by SendGCCreationReq under "name@server"; when it holds all three
     * entries, both invitees are invited to that address.
     */
    public void OnChatRoomCreated(final String aRemoteAddress, final String aConferenceServer) {
        Log.i(LOG_TAG, "OnChatRoomCreated " + aRemoteAddress + "@" + aConferenceServer);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {// Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }

        if (mRoomInitiationMap == null) {
            Log.i(LOG_TAG, "OnChatRoomCreated error: couldn't find map");
            return;
        }
        List<String> s = mRoomInitiationMap.get(aRemoteAddress + "@" + aConferenceServer);
        if (s == null) {
            Log.i(LOG_TAG, "OnChatRoomCreated error: couldn't find initial record");
        } else {
            if (s.size() < 3) {
                Log.i(LOG_TAG, "OnChatRoomCreated error: record not correct");
            } else {
                String accountID = s.get(0);
                String invitee1 = s.get(1);
                SendGCInvite(accountID, aRemoteAddress + "@" + aConferenceServer, invitee1);
                String invitee2 = s.get(2);
                SendGCInvite(accountID, aRemoteAddress + "@" + aConferenceServer, invitee2);
            }
            // The record is removed whether or not it was complete, so each creation request
            // triggers its invites at most once.
            mRoomInitiationMap.remove(aRemoteAddress + "@" + aConferenceServer);
        }
        // Only logs when no creation requests remain pending.
        if (mRoomInitiationMap.size() == 0)
            Log.i(LOG_TAG, "OnChatRoomCreated: clean map");
    }

    // Received message from xmpp server
    public void OnGroupMessage(final String aRealm, final String aSender, final String aMessage,
                               final String aTimeStamp, final String aRoom, final String aId) {
        Log.i(LOG_TAG, "OnGroupMessage " + aRealm + " sender:" + aSender + " m:" + aMessage + " t:" +
                aTimeStamp + " r:" + aRoom);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {// Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }

        String aSenderMapped = aSender;
        Account account = mAccountsCtrl.getAccount(aRealm);
        if (account != null && !account.isEnabled()) {
            Log.e(LOG_TAG, "Acount is disabled " + aRealm);
            return;
        }
        if (account != null) {
            Log.d(LOG_TAG, "Account is " + account.getAccountName() +
                    " " + account.getDomain() + " " + account.getUserName());
            if (aSenderMapped.equals(account.getUserName())) {
                Log.d(LOG_TAG, "Message from myself. Ignore");
                return;
            }
            if (aSenderMapped.equals(account.getUserName() + "@" + account.getDomain())) {
                Log.d(LOG_TAG, "Message from myself. Ignore");
                return;
            }
        }
        // Example: when OnParticipantStatusChange stored key room/Bob for some participant
        // address, a message from sender Bob in that room is delivered under that participant
        // address.
        if (mResourceNameMap != null) {
            Log.d(LOG_TAG, "CCheck - " + aRoom + "/" + aSenderMapped);
            if (mResourceNameMap.containsKey(aRoom + "/" + aSenderMapped)) {
                String res = mResourceNameMap.get(aRoom + "/" + aSenderMapped);
                Log.d(LOG_TAG, "Found " + res);
                aSenderMapped = res;
            }
        }
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aSenderMapped);
        b.putString("sMessage", aMessage);
        b.putString("sDatestamp", aTimeStamp);
        b.putString("sRoom", aRoom);
        b.putString("sID", aId);
        Message msg = mImHandler.obtainMessage(EImHandler.OnMessage.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Dropped when ImPresence is off; the handler reads sAccountId, sRoom, sFrom and sMessage.
     */
    public void OnInvite(final String aRealm, final String aRoom, final String aFrom, final String aMessage) {
        Log.i(LOG_TAG, "OnInvite n: " + aRealm + " r:" + aRoom + " f:" + aFrom + " m:" + aMessage);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) { // Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }

        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRoom", aRoom);
        b.putString("sFrom", aFrom);
        b.putString("sMessage", aMessage);
        Message msg = mImHandler.obtainMessage(EImHandler.OnInvite.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Dropped when ImPresence is off or when the participant equals the account's user@domain;
     * otherwise the room and resource are recorded first, so later group messages from that
     * resource are attributed to this participant.
     */
    public void OnParticipantStatusChange(final String aRealm, final String aRoom, final String aParticipant,
                                          final String aParticipantResource, final int aStatus) {
        Log.i(LOG_TAG, "OnParticipantStatusChange s:" + aStatus + " a:" + aRealm + " r:" + aRoom + " p:" +
                aParticipant + " pResource:" + aParticipantResource);

        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) { // Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }

        Account account = mAccountsCtrl.getAccount(aRealm);
        String aParticipantMapped = aParticipant;
        if (account != null) {
            Log.d(LOG_TAG, "Account is " + account.getAccountName() +
                    " " + account.getDomain() + " " + account.getUserName());
            if (aParticipantMapped.equals(account.getUserName() + "@" + account.getDomain())) {
                Log.d(LOG_TAG, "Notification from myself. Ignore");
                return;
            }
        }
        if (mResourceNameMap == null)
            mResourceNameMap = new Hashtable<String, String>();
        // Removing before putting has the same result as a plain put; Hashtable rejects nulls, so
        // room, resource and participant must all be non-null here.
        if (mResourceNameMap.containsKey(aRoom + "/" + aParticipantResource))
            mResourceNameMap.remove(aRoom + "/" + aParticipantResource);
        mResourceNameMap.put(aRoom + "/" + aParticipantResource, aParticipant);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sMUCRoom", aRoom);
        b.putString("sPaticipant", aParticipant);

        b.putInt("sStatus", aStatus);
        Message msg = mImHandler.obtainMessage(EImHandler.OnParticipantStatus.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Direct message path: dropped when ImPresence is off or the account is known and disabled; no
     * sRoom key is written, so the handler treats it as one-to-one.
     */
    public void OnMessage(final String aRealm, final String aRemoteAddress, final String aMessage,
                          final String aTimeStamp, final String aId) {
        Log.i(LOG_TAG, "OnMessage " + aRealm + " j:" + aRemoteAddress + " m:" + aMessage + " t:" + aTimeStamp);
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) { // Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }
        Account account = mAccountsCtrl.getAccount(aRealm);
        if (account != null && !account.isEnabled()) {
            Log.e(LOG_TAG, "Acount is disabled " + aRealm);
            return;
        }
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aRemoteAddress);
        b.putString("sMessage", aMessage);
        b.putString("sDatestamp", aTimeStamp);
        b.putString("sID", aId);
        Message msg = mImHandler.obtainMessage(EImHandler.OnMessage.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * No settings check; every message error is posted to the OnMessageError case.
     */
    public void OnMessageError(final String aRealm, final String aRemoteAddress, final String aId) {
        Log.i(LOG_TAG, "OnMessageError " + aRemoteAddress + " " + aId);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sRemoteAddress", aRemoteAddress);
        b.putString("sId", aId);
        Message msg = mImHandler.obtainMessage(EImHandler.OnMessageError.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * The contact goes under sContactNumber, the key the OnSubscriptionRequest case reads.
     */
    public void OnSubscriptionRequest(final String aRealm, final String cid, final String aMessage) {
        Log.d(LOG_TAG, "OnSubscriptionRequest " + cid + " " + aRealm);
        Bundle b = new Bundle();
        b.putString("sAccountId", aRealm);
        b.putString("sContactNumber", cid);
        b.putString("sMessage", aMessage);
        Message msg = mImHandler.obtainMessage(EImHandler.OnSubscriptionRequest.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Only logs; no event reaches observers.
     */
    public void OnUnsubscriptionRequest(final String aRealm, final String cid, final String aMessage) {
        Log.d(LOG_TAG, "OnUnsubscriptionRequest " + cid + " " + aRealm);
    }

    /**
     * The nickname argument is stored as the account id; length() is called on each field bundled
     * below, so they must be non-null, and empty ones are left out so the handler leaves the
     * matching vCard fields unset.
     */
    public void OnVCard(final String nickname, final String remoteAddress, final String organization,
                        final String encodedPhoto, final String photoType, final String formattedName, final String familyName,
                        final String givenName, final String home, final String work, final String voice, final String unknownPhone,
                        final String pager, final String cell, final String video, final String bbs, final String modem,
                        final String isdn, final String pcs, final String preferred, final String homeEmail, final String workEmail,
                        final String inetEmail, final String prefEmail, final String X400Email) {
        Log.d(LOG_TAG, "OnVCard " + remoteAddress + " " + work);
        Log.d(LOG_TAG, "OnVCard " + formattedName + " " + familyName + " " + givenName);

        Log.i(LOG_TAG, "OnVCard nickname: " + nickname + ", jid: " + remoteAddress);

        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) { // Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return;
        }

        Bundle b = new Bundle();
        b.putString("sAccountId", nickname);
        b.putString("sRemoteAddress", remoteAddress);
        if (organization.length() > 0)
            b.putString("sOrganization", organization);
        if (encodedPhoto.length() > 0)
            b.putString("sEncodedPhoto", encodedPhoto);
        if (photoType.length() > 0)
            b.putString("sPhotoType", photoType);
        if (formattedName.length() > 0)
            b.putString("sFormattedName", formattedName);
        if (familyName.length() > 0)
            b.putString("sFamilyName", familyName);
        if (givenName.length() > 0)
            b.putString("sGivenName", givenName);
        if (home.length() > 0)
            b.putString("sHome", home);
        if (work.length() > 0)
            b.putString("sWork", work);
        if (voice.length() > 0)
            b.putString("sVoice", voice);
        if (pager.length() > 0)
            b.putString("sPager", pager);
        if (cell.length() > 0)
            b.putString("sCell", cell);
        if (video.length() > 0)
            b.putString("sVideo", video);
        if (bbs.length() > 0)
            b.putString("sBbs", bbs);
        if (modem.length() > 0)
            b.putString("sModem", modem);
        if (isdn.length() > 0)
            b.putString("sIsdn", isdn);
        if (pcs.length() > 0)
            b.putString("sPcs", pcs);
        if (preferred.length() > 0)
            b.putString("sPreferred", preferred);
        if (homeEmail.length() > 0)
            b.putString("sEmailHome", homeEmail);
        if (workEmail.length() > 0)
            b.putString("sEmailWork", workEmail);
        if (inetEmail.length() > 0)
            b.putString("sEmailInterne", inetEmail);
        if (prefEmail.length() > 0)
            b.putString("sEmailPref", prefEmail);
        if (X400Email.length() > 0)
            b.putString("sEmailX400", X400Email);

        Message msg = mImHandler.obtainMessage(EImHandler.OnVCard.ordinal());
        msg.setData(b);
        mImHandler.sendMessage(msg);
    }

    /**
     * Returns {status, general activity, specific activity}; the two activity values are always
     * None. Statuses without a case, such as eAppearOffline or eUnknown, keep the Offline default
     * (5).
     */
    private int[]  getJniPresenceFromUiPresence(final Presence.EPresenceStatus aPresenceStatus) {
        int status = EXmppPresenceStatusOffline;// unavailable
        int general_ua = EXmppGeneralUserActivityNone;
        int specific_ua = EXmppSpecificUserActivityNone;
        switch (aPresenceStatus) {
            case eAvailable:
                status = EXmppPresenceStatusOnline;
                break;
            case eConnected:
                status = EXmppPresenceStatusOnline;
                break;
            case eAway:
                status = EXmppPresenceStatusAway;
                break;
            case eOutToLunch:
                status = EXmppPresenceStatusLunch;
                break;
            case eBusy:
                status = EXmppPresenceStatusBusy; //busy
                break;
            case eOnThePhone:
                status = EXmppPresenceStatusOnThePhone;
                break;
            case eOnVacation:
                status = EXmppPresenceStatusVacation;
                break;
            case eOnHoliday:
                status = EXmppPresenceStatusHoliday;
                break;
            case eDoNotDisturb:
                status = EXmppPresenceStatusDND;
                break;
            case eOffline:
                status = EXmppPresenceStatusOffline;//Offline
                break;
            case eIdle:
                status = EXmppPresenceStatusOnlineIdle;
                break;
            case eOther:
                status = EXmppPresenceStatusOther;
                break;
        }
        return (new int[]{status, general_ua, specific_ua});
    }

    /**
     * Only status decides the result; example 2 or 4 gives eAvailable, or eConnected when the
     * genband setting is on, and a value with no case, such as the handler's default -1, stays
     * eUnknown.
     */
    private Presence.EPresenceStatus getUIPresenceStatusFromJni(int status, int general_ua, int specific_ua) {
        Presence.EPresenceStatus eStatus = Presence.EPresenceStatus.eUnknown;

        switch (status) {
            case EXmppPresenceStatusOnline:
            case EXmppPresenceStatusOnlineActive:
                eStatus = Presence.EPresenceStatus.eAvailable;
                if(mController.getSettingsCtrl().getEvents().genbandEnabled())
                    eStatus = Presence.EPresenceStatus.eConnected;
                break;
            case EXmppPresenceStatusAway:
                eStatus = Presence.EPresenceStatus.eAway;
                break;
            case EXmppPresenceStatusBusy:
                eStatus = Presence.EPresenceStatus.eBusy;
                break;
            case EXmppPresenceStatusOnThePhone:
                eStatus = Presence.EPresenceStatus.eOnThePhone;
                break;
            case EXmppPresenceStatusVacation:
                eStatus = Presence.EPresenceStatus.eOnVacation;
                break;
            case EXmppPresenceStatusHoliday:
                eStatus = Presence.EPresenceStatus.eOnHoliday;
                break;
            case EXmppPresenceStatusDND:
                eStatus = Presence.EPresenceStatus.eDoNotDisturb;
                break;
            case EXmppPresenceStatusLunch:
                eStatus = Presence.EPresenceStatus.eOutToLunch;
                break;
            case EXmppPresenceStatusOnlineIdle:
                eStatus = Presence.EPresenceStatus.eIdle;
                break;
            case EXmppPresenceStatusOffline:
            case EXmppPresenceStatusNone:
                eStatus = Presence.EPresenceStatus.eOffline;
                break;
            case EXmppPresenceStatusUnknown:
                eStatus = Presence.EPresenceStatus.eUnknown;
                break;
            case EXmppPresenceStatusOther:
                eStatus = Presence.EPresenceStatus.eOther;
                break;
            case EXmppPresenceStatusPendingAuthorization:
                eStatus = Presence.EPresenceStatus.eOfflinePending;
                break;
            case EXmppPresenceStatusNotAuthorized:
                eStatus = Presence.EPresenceStatus.eOfflineForbidden;
                break;
            case EXmppPresenceStatusIndeterminate:
                eStatus = Presence.EPresenceStatus.eIndeterminate;
                break;
        }

        return eStatus;
    }

    /**
     * Must run before callbacks that use the controllers; until then mSettingsCtrl, mController
     * and mAccountsCtrl are null.
     */
    public void init(ISettingsCtrlActions aSettings, IController aController, IAccountsCtrlActions aAccountsCtrl) {
        Log.d(LOG_TAG, "XmppManager.init()");
        mSettingsCtrl = aSettings;
        mController = aController;
        mAccountsCtrl = aAccountsCtrl;
    }

    private void shutdown() {

        mController = null;
    }

    /**
     * Finds the account whose nickname equals accountId and returns connect's answer on port 5222;
     * returns false when the list is missing or no nickname matches, and the account type is not
     * checked here.
     */
    private boolean login(final String accountId) {
        Log.d(LOG_TAG, "login() " +  accountId);
        List<Account> accounts = mAccountsCtrl.getAccounts();
        if (accounts == null) {
            Log.e(LOG_TAG, "xmpp initialization error");
        } else {
            Iterator<Account> it = accounts.iterator();
            while (it.hasNext()) {
                Account a = it.next();
                // Is it our target account?
                if (a.getNickname().equals(accountId)) {
                    return connect(a.getNickname(), a.getUserName(), a.getPassword(),
                      a.getDomain(), 5222,
                      a.getXmppResource(), a.getOutboundProxy());
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns -1 when no account list exists and -4 when provisioning is on, not logged in and not
     * skipped; otherwise starts connect for every XMPP account that is not disabled and returns 0
     * whatever each connect answers.
     */
    public int loginAllActive() {
        Log.d(LOG_TAG, "loginAllActive() ");
        List<Account> accounts = mAccountsCtrl.getAccounts();
        if (accounts == null) {
            Log.e(LOG_TAG, "xmpp initialization error");
            return -1;
        }
        // if prov enabled make sure prov login has taken place
        boolean provEnabled = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);
        IProvisioningCtrlActions provEvents = mController.getProvisioningCtrl().getEvents();
        if (provEnabled
           && provEvents.getLoginState() != EProvisioningLoginState.LoggedIn
           && !provEvents.getSkippedLogin()) {
            Log.d(LOG_TAG, "[Login Settings] loginAllActive() - prov login state not valid " + provEvents.getLoginState());
            Log.printlnSimplified(4, "Account", "login loginAllActive - prov login state not valid " + provEvents.getLoginState());
            return -4;
        }


        Iterator<Account> it = accounts.iterator();
        while (it.hasNext()) {
            Account a = it.next();
            if (a.getType() == EAccountType.Xmpp &&
                    a.getAccountStatus() != EAccountStatus.Disabled) {
                connect(a.getNickname(), a.getUserName(), a.getPassword(),
                        a.getDomain(), 5222,
                        a.getXmppResource(), a.getOutboundProxy());
            }
        }
        return 0;
    }

    /**
     * disconnect on an account that is not connected still produces a NotConnected event, so
     * observers and fireOnDisconnect hear about every non-disabled XMPP account.
     */
    public int logoutAllActive() {
        Log.d(LOG_TAG, "logoutAllActive() ");
        List<Account> accounts = mAccountsCtrl.getAccounts();
        if (accounts == null) {
            Log.e(LOG_TAG, "xmpp initialization error");
            return -1;
        }
        Iterator<Account> it = accounts.iterator();
        while (it.hasNext()) {
            Account a = it.next();
            if (a.getType() == EAccountType.Xmpp &&
                    a.getAccountStatus() != EAccountStatus.Disabled) {
                disconnect(a.getNickname());
            }
        }
        return 0;
    }

    /**
     * True only means the connection task was posted; it returns false before posting when
     * ImPresence is off, XMPP is unavailable, the account is already connected, or the network is
     * cellular and Allow3gCall is off.
     */
    public boolean connect(final String accountId, String id, String pwd, String domain,
                           int port, String aResource, String proxy) {
        Log.d(LOG_TAG, "xmpp connect: " + accountId + " " + id  + " " + domain + " " + port +
                " "+ aResource + " " + proxy);

        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {// Global IMPS disabled?
            Log.e(LOG_TAG, "Global IMPS disabled");
            return false;
        }
        if (!mXmppIsAvailable) {
            return false;
        }
        // Already connected
        if (isConnected(accountId)) {
            Log.d(LOG_TAG, "Xmpp account already connected " + accountId);
            return false;
        }
        IConnectivityCtrlObserver.EDataConType connectionType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
        boolean allow3g = mController.getSettingsCtrl().getEvents().getBool(ESetting.Allow3gCall);
        if (connectionType == IConnectivityCtrlObserver.EDataConType.eCell && !allow3g){
            Log.e(LOG_TAG, "Allow3g is disabled");
            return false;
        }
        // XMPP Connectivity

        final String jid = id + "@" + domain;
        final String resource = aResource;
        final String password = pwd;
        final String outProxy = proxy;

        // The posted task starts a separate thread for DNS and the native connect, then sleeps 500
        // ms on the handler's thread, so connection threads posted back to back start at least
        // that far apart.
        Runnable connectTaskRunnable = new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        // User srv lookup
                        String target = domain;
                        // The resource becomes an empty string when none is set for the account.
                        String res = TextUtils.isEmpty(resource) ? "" : resource;
                        int srvPort = port;

                        try {
                            String srv = "_xmpp-client._tcp." + domain;
                            // 33 is the SRV record type
                            Record[] records = new Lookup(srv, 33).run();
                            // Keeps the record with the lowest priority, and the first one seen on
                            // a tie; example priorities 10 and 5 choose the priority 5 host and
                            // port. Weights are not considered, and with no records the domain and
                            // caller's port stay.
                            if (records != null) {
                                int least = -1;
                                for (int i = 0; i < records.length; i++) {
                                    SRVRecord srvRecord = (SRVRecord) records[i];
                                    Log.d(LOG_TAG, "Host " + srvRecord.getTarget() + " port " + srvRecord.getPort() + " priority " + srvRecord.getPriority());
                                    if (least == -1 || srvRecord.getPriority() < least) {
                                        target = srvRecord.getTarget().toString();
                                        srvPort = srvRecord.getPort();
                                        least = srvRecord.getPriority();
                                    }
                                }
                            }
                        } catch (TextParseException e) {
                            e.printStackTrace();
                        }
                        Log.d(LOG_TAG, "Using " + target + " " + srvPort);

                        // For IP address conversion
                        InetAddress ipAddr = null;
                        try {
                            ipAddr = InetAddress.getByName(target);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Unknown host " + target);
                        }
                        String ip = target;
                        if (ipAddr != null)
                            ip = ipAddr.toString();
                        Log.d(LOG_TAG, "Got " + outProxy + " " + target + " " + srvPort + " " + domain);
                        // A non-blank outbound proxy overrides the SRV result: "host:5223" gives
                        // host and port 5223, a port that does not parse keeps the earlier port,
                        // and text without a colon replaces only the host.
                        if (outProxy != null && !outProxy.trim().equals("")) {
                            int pos = outProxy.indexOf(':');
                            if (pos > -1) {
                                target = outProxy.substring(0, pos);
                                try {
                                    srvPort = Integer.parseInt(outProxy.substring(pos + 1));
                                } catch (Exception e) {
                                }
                            } else {
                                target = outProxy.trim();
                            }
                        }
                        Log.d(LOG_TAG, "Bew " + outProxy + " " + target + " " + srvPort + " " + domain);
                        String sync = getSync4Acc(accountId);
                        // The connected test is repeated under the per-account lock because the
                        // account may have connected while DNS ran, and two tasks for the same
                        // account must not both call XmppConnect.
                        synchronized (sync) {
                            // Already connected
                            if (isConnected(accountId)) {
                                Log.e(LOG_TAG, "Xmpp already connected" + accountId);
                            } else {
                                Log.d(LOG_TAG, "Connecting to " + ip + " " + target + " " + srvPort + " " + domain);
                                XmppJni_swig.XmppConnect(accountId, jid, password, target, srvPort, domain, res);
                            }
                        }
                        Log.d(LOG_TAG, "Xmpp Connection ended " + accountId);
                    }
                }
                        , "XmppConnection").start();
                Log.d(LOG_TAG, "connect task threat started");
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        };
        mImHandler.post(connectTaskRunnable);
        return true;
    }

    /**
     * For an account that is not connected, the NotConnected event is produced locally through
     * OnDisconnect instead of calling the native stack.
     */
    public void disconnect(String accountId) {
        if (!isConnected(accountId))
            OnDisconnect(accountId, EXmppConnNotConnected);
        else
            XmppJni_swig.XmppDisconnect(accountId);
    }

    /**
     * Any negative native result means not connected; zero or more means connected.
     */
    public boolean isConnected(String accountId) {
        if (XmppJni_swig.XmppIsConnected(accountId) < 0)
            return false;
        return true;
    }

    /**
     * Lock objects for connect, filled by initSync with the strings "0" to "24".
     */
    private String[] syncXmppConnection;

    private void initSync() {
        syncXmppConnection = new String[25];
        for (int i = 0; i < syncXmppConnection.length; i++) {
            syncXmppConnection[i] = i + "";
        }
    }

    /**
     * Picks the lock by the last character of the account id: "acc3" uses element 3, so ids ending
     * in the same digit share a lock, and an empty id or a non-digit last character falls back to
     * the shared "default" literal.
     */
    private String getSync4Acc(String accountId) {
        String res = "default";
        try {
            if (!TextUtils.isEmpty(accountId)) {
                int i = Integer.parseInt(accountId.substring(accountId.length() - 1, accountId.length()));
                res = syncXmppConnection[i];
            }
        } catch (Exception e) {

        }
        return res;
    }
}
