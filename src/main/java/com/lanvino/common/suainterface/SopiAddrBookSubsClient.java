package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

/**
 * @brief Sopi Subscription interface - when we subscribe to sopi we receive a notification that new entries in the Sopi XML Address Book have occurred
 *
 */
public class SopiAddrBookSubsClient implements IAccountsCtrlObserver, IObservable<ISopiAddrBookCtrlObserver>{
	private IAccountsCtrlActions mAccCtrl;
	private final static String LOG_TAG = "SopiAddrClient";
	private static SopiAddrBookSubsClient mInstance = null;
	private static final int MSG_ADDR_BOOK_NOTOFY = 10;
	
	static {
        Utils.loadCPLibraries();
    }
	
	/* observable adapter */
    protected SyncObservableDelegate<ISopiAddrBookCtrlObserver> m_observableAdapter = 
            new SyncObservableDelegate<ISopiAddrBookCtrlObserver>();
	
	/**
	 * Constructor; clients should normally use the getInstance static method to access this singleton.
	 * @param accCtrl - account controller interface
	 */
    public SopiAddrBookSubsClient(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl) {
        // Attaching to the observable below makes every qualifying registration start a
        // subscription.
        mAccCtrl = accCtrl.getEvents();
        // Registers this instance so the native layer can call OnAddrBookChanged.
        SipMain_swig.SopiAddrBookSubsClient_setGlobalReference(this);
        accCtrl.getObservable().attachObserver(this);
    }
	
	/**
	 * Bound to the Looper of the thread that constructs the client, and observers are notified
	 * there. Field initialisers run before the constructor body, so it exists before the native
	 * registration.
	 */
	private Handler mSopiHandler = new Handler()
    {
        public void handleMessage(Message inMsg)
        {            
            switch(inMsg.what)
            {
            case MSG_ADDR_BOOK_NOTOFY:{
                int acc_id = inMsg.arg1;
                // The nickname travels as the message object.
                String nickname = (String)inMsg.obj;
                fireOnAddrBookChangedNotification(acc_id, nickname);
            }
                break;
            
            default:
                Log.e(LOG_TAG, "Unexpected message");
                break;
            }
        }
    };
	
	   	
	/**
	 * The singleton getInstance call ensures that only a single instance of SopiAddrBookSubsClient is created
	 * in the application
	 * @return The only instance of SopiAddrBookSubsClient
	 */
	public static SopiAddrBookSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl)
	{
		Log.i(LOG_TAG, "getInstance");
		if (mInstance == null)
		{
			// The argument is used only on the first call. Later calls ignore it.
			mInstance = new SopiAddrBookSubsClient(accCtrl);
		}
		return mInstance;
	}

	/**
     * Called by the stack when the address book of an account has changed; forwards the
     * notification to the handler thread.
     */
    public void OnAddrBookChanged(int acc_id, String accName)
    {
        Log.d(LOG_TAG, "Notify recived");
        Log.d(LOG_TAG, "OnAddrBookChanged for nickname: " + accName);
        // Queued rather than fired directly, so observers run on the handler's thread instead of
        // the native caller's.
        Message newCallNotify = mSopiHandler.obtainMessage(MSG_ADDR_BOOK_NOTOFY, acc_id, 0, accName);
        mSopiHandler.sendMessage(newCallNotify);
    }


    /**
     * @brief - method that sends API call to stack to start SOPI subscription
     * @param accountName - Account name string
     */
	public boolean startSubscripion(String accountName)
	{
		boolean success = true;
		// Always returns true; nothing from Subscribe is examined.
		SipMain_swig.Subscribe(accountName);
		return success;
	}


	public boolean stopSubscription()
	{
		return false;
	}


    @Override
    public void onAccountVMNumberChanged(VoiceMail uri) {
        // NA
    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus regStatus, int aResponse, String aServerName) {
        // Any account type qualifies. Each Registered event with a non-empty nickname subscribes
        // again; other statuses do nothing.
        if (!TextUtils.isEmpty(account.getNickname()) &&  regStatus == EAccountStatus.Registered)
        {
            Log.d(LOG_TAG, "Subscribing for account " + account.getNickname());
            startSubscripion(account.getNickname());
        }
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
    
    /* fire methods */
    public void fireOnAddrBookChangedNotification(final int acc_id, final String nickname){
        notifyObserver(new INotificationAction<ISopiAddrBookCtrlObserver>(){ 
            @Override
            public void execute(ISopiAddrBookCtrlObserver aObserver) {
                aObserver.onAddressBookChanged(acc_id, nickname);
            }
        });
    }

    /* implementations of IObservable methods */
    @Override
    public void attachObserver(ISopiAddrBookCtrlObserver observer) {
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(ISopiAddrBookCtrlObserver observer) {
        m_observableAdapter.detachObserver(observer);
    }

    public void notifyObserver(INotificationAction<ISopiAddrBookCtrlObserver> notificationAction) {
        m_observableAdapter.notifyObserver(notificationAction);
    }
    
}
