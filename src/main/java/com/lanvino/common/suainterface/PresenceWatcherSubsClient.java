package com.lanvino.common.suainterface;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Presence watcher subscription client - receives watcher notifications from the stack and
 * keeps the buddy controller's request list in sync with them
 *
 */
public class PresenceWatcherSubsClient implements IAccountsCtrlObserver, IObservable<IPresenceWatcherSubsObserver> {

    private final static String LOG_TAG = "PresenceWatcherSubsClient";
    private static PresenceWatcherSubsClient mInstance = null;
    List<BuddyRequest> mRequestList = new ArrayList<BuddyRequest>();
    private IBuddyCtrlEvents mBuddyCtrl;
    /**
     * Going by the code, 0 means a full-state notification is in progress and new elements are
     * buffered in mRequestList. 1, the start value, sends elements straight to the buddy
     * controller.
     */
    private int mFullStateFlag = 1;  // The full state specifies whether we are entering or exiting from the full state of being subscribed to the policy watcher

    /* private observable helper; it is responsible for aggregating observers */
    protected SyncObservableDelegate<IPresenceWatcherSubsObserver> m_observableAdapter =
            new SyncObservableDelegate<IPresenceWatcherSubsObserver>();

    static {
        Utils.loadCPLibraries();
    }

    /**
     * Constructor; clients should normally use the getInstance static method to access this singleton.
     * @param accCtrl - account controller interface
     * @param buddyCtrl - buddy controller interface
     */
    public PresenceWatcherSubsClient(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl, IBuddyCtrlEvents buddyCtrl) {
        mBuddyCtrl = buddyCtrl;
        // Registers this instance so the native layer can deliver watcher callbacks.
        SipMain_swig.PresenceWatcherSubsClient_setGlobalReference(this);
        // As an account observer, registration changes start subscriptions through
        // onAccountStatusChanged.
        accCtrl.getObservable().attachObserver(this);
    }

    /**
     * @brief - some URI's will be passed without the heading "sip:" delimiter of the
     * user name; this method inserts the sip: at the beginning of the remote user if it
     * cannot be found
     * @param remoteUri
     * @return String containing the final remote user URI
     */
    private String fixOutgoingUri(String remoteUri){
        // Example: " 100@host " becomes "sip:100@host". The check uses contains, so "sip:"
        // anywhere leaves the string unchanged. remoteUri must be non-null.
        remoteUri = remoteUri.trim();
        // The outgoing URI must begin with "sip:" so embed if it is not present
        if(remoteUri.contains("sip:")==false){
            remoteUri = "sip:" + remoteUri;
        }
        return remoteUri;
    }


    /**
     * The singleton getInstance call ensures that only a single instance of PresenceWatcherSubsClient is created
     * in the application
     * @return The only instance of PresenceWatcherSubsClient
     */
    public static PresenceWatcherSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl, IBuddyCtrlEvents buddyCtrl)
    {
        Log.i(LOG_TAG, "getInstance");
        // The arguments are used only on the first call. Later calls return the existing client
        // and ignore them.
        if (mInstance == null)
        {
            mInstance = new PresenceWatcherSubsClient(accCtrl,buddyCtrl);
        }
        return mInstance;
    }


    /**
     *  @brief - method invoked when a new watcher element is found, to be added to the Buddy list
     */
    public int OnNewWatcherElement(String accountNickname,
                                   String aContentWatcherUriString,
                                   String aDispalyName)
    {
        Log.i(LOG_TAG, "OnNewWatcherElement accountId: " + accountNickname + " contentUrl:" + aContentWatcherUriString + " displayName:" + aDispalyName);
        // A single space counts as no display name. aDispalyName must be non-null, since equals is
        // called on it.
        if(aDispalyName.equals(" ")) aDispalyName = "";
        // Outside a full state the request goes straight to the buddy controller. Inside one it is
        // only collected here until the state ends.
        BuddyRequest tempRequest = new BuddyRequest(aContentWatcherUriString, aDispalyName, accountNickname,
                                                    IBuddyRequest.EBuddyRequestType.Genband, false);

        // If the full state flag is set we are in the full state and simply add the elements to the Buddy controllers list
        if(mFullStateFlag == 1){
            mBuddyCtrl.addNewBuddyRequest(tempRequest);
        }
        else{
            mRequestList.add(tempRequest);
        }

        return 0;
    }

    /**
     * Makes the buddy controller's Genband requests match mRequestList exactly: missing ones are
     * added and extra ones removed. Membership uses BuddyRequest.equals. Requests added directly
     * outside a full state are removed here unless the next full state repeats them.
     */
    private void syncListWithBuddyController(){

        // First add any request in our PresenceWatcher request list to the buddy list if they are not already there
        List<BuddyRequest> existingRequestList = mBuddyCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        for(BuddyRequest request : mRequestList) {
            if(existingRequestList.contains(request) == false) {
                mBuddyCtrl.addNewBuddyRequest(request);
            }
        }

        // Now remove any requests in the BuddyController GenBand request list that are not in our current request list
        existingRequestList = mBuddyCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        // The list is re-read after the additions, so removal works on the controller's current
        // contents.
        for(BuddyRequest request : existingRequestList) {
            if(mRequestList.contains(request) == false) {
                mBuddyCtrl.removeRequestFromList(request);
            }
        }

    }


    /**
     *  @brief - method invoked when the full state notification starts or stops;
     *  on exit of the full state flag (which is shared with other notification methods) we syncronize our
     *  PresenceWatcher list with the global BuddyController list.
     */
    public int OnNotifyFullState(int aFullStateFlag, String aItemName)
    {
        Log.i(LOG_TAG, "OnNotifyFullState , URI: " + aItemName + " , flag: " + (aFullStateFlag == 0 ? "start" : "stop"));

        // Any value other than 0 triggers a sync. Only 1 later sends elements straight to the
        // buddy controller; other nonzero values keep buffering.
        mFullStateFlag = aFullStateFlag;
        // Starting a full state discards the previous snapshot, so the list holds only elements
        // reported within this one.
        if(mFullStateFlag == 0)  // Entering the full state of the policy watcher
            mRequestList.clear();
        else // exiting the full state of the policy watcher
            syncListWithBuddyController();
        return 0;
    }

    /**
     *  @brief - informational message indicating that the presence subscription has changed state, this method logs
     *  the change
     */
    public int OnPwaSubStateChanged(String aState, String aTerminatedReason)
    {
        Log.i(LOG_TAG, "OnPwaSubStateChanged stateName: " + aState + " termReason:" + aTerminatedReason);
        return 0;
    }


    /**
     *  @brief - method invoked when a single watcher element has been removed; this method logs
     *  the removal
     */
    public int OnWatcherElementRemoved(String aAccountNickname, String aUri)
    {
        // Removal touches neither mRequestList nor the buddy controller. It takes effect at the
        // next full-state sync.
        Log.i(LOG_TAG, "OnWatcherElementRemoved accountId: " + aAccountNickname + " contentUrl:" + aUri);
        return 0;
    }

    /**
     * Subscribes only for SIP accounts with presence watcher and personal address book both
     * enabled and a non-empty nickname.
     */
    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus regStatus, int aResponse, String aServerName) {

        //Presence Watcher is only supported on SIP accounts.
        if (account.getType() == EAccountType.Sip)
        {
            // Subscribe to Presence Watcher only if it is enabled for the account.
            if (account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher)
                && account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)
                && !TextUtils.isEmpty(account.getNickname()))
            {
                // Runs on every Registered notification, so a re-registration subscribes again.
                // Other statuses do not stop the subscription here.
                if (regStatus == EAccountStatus.Registered)
                {
                    Log.d(LOG_TAG, "Subscribing PWA for account " + account.getNickname());
                    initPresenceWatcherSubscription(account.getNickname(), account.getUserName(), account.getDomain());
                }
            }
        }        
    }
    
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail uri) {
        // NA
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
        // NA
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {
        // NA

    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
        // NA
    }

    @Override
    public void onVpnConnectionFailed(int errorCode, String errorText) {
        // NA
        
    }

    /**
     * Starts the presence watcher subscription for the given account.
     * @return true if success of false on error
     */
    public boolean initPresenceWatcherSubscription(String accountName, String aOwnerUri, String aOwnerBaseUri)
    {
        boolean success = true;
        Log.d(LOG_TAG, "initPresenceWatcherSubscription " + accountName + " " + aOwnerUri + " " + aOwnerBaseUri);
        // Insert sip: at the beginning of URI if not already there
        String outUri = fixOutgoingUri(aOwnerUri+"@"+aOwnerBaseUri);
        Log.d(LOG_TAG, "initPresenceWatcherSubscription: outUri = " + outUri );
        int dialogId = 0;

        dialogId = SipMain_swig.startPresenceWatcherSubs(accountName, outUri);
        // Dialog ids below 1 count as failure. The id itself is not kept.
        if(dialogId < 1)
        {
            Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
            success = false;
            return success;
        }
        return success;
    }


    /**
     * Stops the presence watcher subscription.
     * @return true if success of false on error
     */
    public boolean stopPresenceWatcherSubscription()
    {
        boolean success = true;
        Log.d(LOG_TAG, "stopPresenceWatcherSubscription ");
        int dialogId = 0;

        dialogId = SipMain_swig.stopPresenceWatcherSubs();
        // Same rule as for starting: a result below 1 means failure.
        if(dialogId < 1)
        {
            Log.e(LOG_TAG, "UnSubscription for PresenceWatcher failed!");
            success = false;
            return success;
        }
        return success;
    }
    
    /* fire methods */
    public void fireOnPresenceWatcherListChanged(final int acc_id, final String nickname){
        notifyObserver(new INotificationAction<IPresenceWatcherSubsObserver>(){ 
            @Override
            public void execute(IPresenceWatcherSubsObserver aObserver) {
                aObserver.onPresenceWatcherListChanged(acc_id, nickname);
            }
        });
    }

    /* implementations of IObservable methods */
    @Override
    public void attachObserver(IPresenceWatcherSubsObserver observer) {
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(IPresenceWatcherSubsObserver observer) {
        m_observableAdapter.detachObserver(observer);
    }

    public void notifyObserver(INotificationAction<IPresenceWatcherSubsObserver> notificationAction) {
        m_observableAdapter.notifyObserver(notificationAction);
    }
}
