/*
 * Runs a native SIP stack and the registration of each account for an Android app, as a singleton
 * built by the three-argument getInstance. The constructor starts a connection manager, a watchdog
 * Timer and a HandlerThread. Stack work (init, reinit, register, unregister, codecs, destroy) is
 * queued as MSG_DO_* messages to StackHandler, so it runs in order on that thread. Results from
 * the native layer arrive through OnRegistered, OnNotRegistered and DeRegistered and are posted to
 * mRegHandler, which notifies IRegistrationManagerObserver listeners and schedules retries with a
 * growing delay. Network changes come in through dataConnected and dataDisconnected and usually
 * end in a full reinit. The handlers share the static mInitialized and mREINITInProgress flags,
 * the retry records in mReRegTimers and per-account condition variables that let a login wait for
 * a pending logout.
 */
package com.lanvino.common.suainterface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallRecordingType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RegistrationManager implements IConnectionManagerListener, IObservable<IRegistrationManagerObserver>
{

	/**
	 * Runs Utils.loadCPLibraries once, when the class is loaded, so it happens before the
	 * constructor or any static member can reach the SipMain_swig calls below.
	 */
	static
	{
		Utils.loadCPLibraries();
	}

	/**
	 * Ids 1–5, 17 and 20 are handled by mRegHandler as outcome notices. The MSG_DO_* ids are
	 * handled by StackHandler on the stack thread. Each id only has to be unique within the
	 * handler that receives it.
	 */
	private static final int	MSG_REGISTERED				= 1;
	private static final int	MSG_NOT_REGISTERED			= 2;
	private static final int	MSG_REGISTERING				= 3;
	private static final int	MSG_UNREGISTERING			= 4;
	private static final int	MSG_NOINBOUNDCALLS_REGISTERED	= 5;
	private static final int	MSG_DO_WATCHDOG        		= 10;
	private static final int	MSG_DO_REGISTER        		= 11;
	private static final int	MSG_DO_UNREGISTER      			= 12;
	private static final int	MSG_DO_INIT            		= 13;
	public static final int	MSG_DO_REINIT          		= 14;
	public static final int	MSG_DO_CODEC           		= 15;
	private static final int	MSG_DO_DESTROY         			= 16;
	private static final int	MSG_DEREGISTERED       		= 17;
	private static final int	MSG_DO_DEREGISTER      			= 18;
	private static final int	MSG_DO_REG_SUB_START    		= 19;
	private static final int	MSG_VPN_FAILED					= 20;
	private static final int	MSG_DO_START_STACK				= 21;
	private static final int	MSG_DO_STOP_STACK				= 22;

	private static final String	LOG_TAG = "RegistrationManager";
	/**
	 * The thread on which every queued stack command runs. RegistrationWatcherTask destroys and
	 * recreates it when it stops answering watchdog messages.
	 */
	private HandlerThread handlerThread;
	private StackHandler		stackHandler;
	/**
	 * Fires RegistrationWatcherTask every mWatchDogInterval ms from construction until
	 * clearInitWatchTimer cancels it. Nothing in this class schedules it again after that.
	 */
	private Timer				mWatchdogTimer				= null;
	private RegistrationWatcherTask mWatchdogTimerTask		= null;

	private IController			mController					= null;
	private ISettingsCtrlActions	mSettingsCtrl				= null;
	private IAccountsCtrlActions	mAccountsCtrl				= null;

	/**
	 * Uptime deadline for the automatic first init, which the watchdog only tries before this
	 * time. Example: an instance built at uptime 10,000 ms gets 5000 * 5 + 10,000 = 35,000, a
	 * window of 25 s.
	 */
	private long				mDoInitTime					= 0;
	/**
	 * True once a first init has been requested, or judged not needed, so the watchdog never
	 * starts another one on its own.
	 */
	private boolean			mRunOnce					= false;
	private boolean			mShuttingDown				= false;
	private long			mWatchDogInterval			= 5000;

	/**
	 * Static, so the flags survive a new instance. mInitialized is also read through
	 * isInitialized() without an instance.
	 */
	private static boolean mIsDeregistered = false;
	private static boolean mInitialized               = false;
	/**
	 * Set while a MSG_DO_REINIT is being processed and cleared at the end of the INIT or
	 * START_STACK body. startReRegisterTimer and the broken-pipe path in mRegHandler check it so
	 * they don't queue another reinit during one.
	 */
	private static boolean mREINITInProgress          = false;
	private static PowerManager.WakeLock mWakelock   = null;
	private static IConnectionManager    mConnectionManager = null;


	/**
	 * Public static so code outside this class can read it. It is set to true just before
	 * initStack and cleared when init succeeds or when enableTimer is called.
	 */
	public static boolean IGNORE_BRIA_TIMERTASK = true;

	private static RegistrationManager	mInstance					= null;

	/**
	 * Cached primary-account domain, passed along with the STUN server. It keeps its last value
	 * when there is no primary account.
	 */
	private String mPrimaryAccountDomain = "";
	/**
	 * Last local IP seen by dataConnected. The value "1.1" is written as a marker that never
	 * equals a real address, so the next dataConnected always counts the IP as changed.
	 */
	private String mCurrentIp = "";
	private EConnType	mConnType		= EConnType.None;

    /**
     * Delays for startReRegisterTimer's back-off: 3 s for a first retry and 30 s as the step and
     * reset value.
     */
    private final long DEFAULT_REG_INTERVAL     = 30000;
    private final long INITIAL_REG_INTERVAL = 3000 ;
	private static final int	SERVER_PROBATION_PERIOD		= 7200;
	/**
	 * Uptime at which StackHandler last handled MSG_DO_WATCHDOG. RegistrationWatcherTask compares
	 * it with the clock to tell whether the stack thread has stalled.
	 */
	private long mLastWatchdog = 0;
	/**
	 * elapsedRealtime at the end of the last reinit. mRegHandler ignores a 503 on a UDP account
	 * within 30 s of it.
	 */
	private long mLastReInit = 0;

	private Context	mPWLService;
	AlarmManager		mAlarmManager;

	/**
	 * Records whether manage_partial_wake_lock(true) was the last call made. INIT, START_STACK and
	 * logoutAccount reset it.
	 */
	private boolean PARTIAL_WAKE_LOCK_acquired = false ;
	public static final int		PWL_AWAKE_PERIOD	= 1 * 1000;
	public static final int		PWL_SLEEP_PERIOD	= 8 * 1000;

	/**
	 * Delay in ms after a data disconnect before the pending TimerTask forces a reinit. A
	 * reconnect inside this window cancels it.
	 */
	private int  mDataConnectivityTimer   = 3000;
	private Timer     mDataDisconnectedTimer      = null;
	private TimerTask mDataDisconnectedTimerTask  = null;

	/**
	 * One ConditionVariable per nickname. logoutAccount closes it, OnNotRegistered opens and
	 * removes it, and loginAccount blocks on it for up to 2 s. All access synchronizes on the map
	 * itself.
	 */
	private HashMap<String, ConditionVariable> mUnregisterSyncVariables = new HashMap<String, ConditionVariable>();

	/**
	 * Intent action and URI scheme used by getPendingIntentForTimer to build the broadcast
	 * PendingIntent.
	 */
	public static final String TIMER_ACTION  = "com.lanvino.BRIA_CPU_TIMER";
	private static final String EXTRA_TIMER_SCHEME = "cputimer";

	// keep this true to use Bria Timer
	public static final boolean USE_BRIA_TIMER = true;

    /**
     * CPU performance levels for the native stack. setCodecs always passes the medium level.
     */
    private static final int CPU_PERFORMANCE_LOW = 0;

    private static final int CPU_PERFORMANCE_MEDIUM = 1;

    private static final int CPU_PERFORMANCE_HIGH = 2;

    /**
     * Category key for every delayed message given to the timer wrapper. The cancel calls in
     * removeStackHandlerMsgs must pass the same key to match.
     */
    private final String TIMER_CATEGORY = "regmgr";
    /**
     * DNS servers handed to setDnsServers on the non-TSM path. handleDnsServers fills them only
     * when DNS SRV is on, so otherwise they keep whatever an earlier call left, which starts as
     * empty.
     */
    private String mDns1 = "";
	private String mDns2 = "";
	private String mDns3 = "";
	private String mDns4 = "";

	/**
	 * Set when the connection drops during a call. A later dataConnected then tries to recover the
	 * call instead of reinitializing. reInitialize clears it and waitingToReInit reports it.
	 */
	private boolean waitReInit;

	/**
	 * Retry records, one per nickname with a pending MSG_DO_REGISTER. The constructor replaces the
	 * list with a Vector. Both kinds lock on the list object itself, so the
	 * synchronized(mReRegTimers) blocks share the lock the list uses internally.
	 */
	List<ReRegData> mReRegTimers =  Collections.synchronizedList(new ArrayList<ReRegData>());
	/**
	 * One scheduled retry. nextRegisterTime is wall-clock ms when it is due, and
	 * reRegisterInterval is the delay used, which the next back-off step grows from.
	 */
	public class ReRegData {
		private String   nickname;
		private long nextRegisterTime;
		private long reRegisterInterval;
	}

    /**
     * VPN state seen at the last init. addAccount compares it with the current state to decide
     * whether the stack must be reinitialized before an account is added.
     */
    private boolean mVpnState;

	public RegistrationManager( IController controller, ISettingsCtrlActions settingsController, IAccountsCtrlActions accountsController )
	{
		Log.d(LOG_TAG, "RegistrationManager constructor");
		// The timer wrapper must exist before sendStackHandlerMsg schedules any delayed message
		// through it.
		BriaTimerWrapper.create(Utils.getContext());
		mController = controller;
		mSettingsCtrl = settingsController;
		mAccountsCtrl = accountsController;
		// The connection manager is a static field shared by instances. It is started here, but
		// this object joins as a listener only at the end of the constructor.
		mConnectionManager = ConnectionManager.getInstance();
		mConnectionManager.start();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Static flag, so a previous instance's initialized state is cleared for the new one.
		mInitialized = false;

		mReRegTimers   = new Vector<ReRegData>();

		// The stack thread must exist before the watchdog's first run, which fires immediately and
		// posts to stackHandler.
		createStackThread();
		mRunOnce = false;
		mShuttingDown = false;


		// With provisioning on, or with no enabled SIP/XMPP account, mRunOnce is set so the
		// watchdog never starts an init by itself. Init then waits for loginAccount, reInitialize
		// or startStack.
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || !thereIsActive())
		{
			Log.d(LOG_TAG, "There is no active account");
			Log.printlnSimplified(4, "Account", "There is no active account");
			mRunOnce = true;
		}

		// Kick off Watchdog
		mWatchdogTimer = new Timer("Watchdog");
		// The first watchdog run is immediate (delay 0), then every mWatchDogInterval ms.
		// mDoInitTime opens a window of five intervals for the automatic first init.
		mWatchdogTimerTask = new RegistrationWatcherTask();
		mLastWatchdog = SystemClock.uptimeMillis();
		mDoInitTime = (mWatchDogInterval * 5) + SystemClock.uptimeMillis();
		mWatchdogTimer.scheduleAtFixedRate(mWatchdogTimerTask, 0, mWatchDogInterval);

		Log.d(LOG_TAG, "Calling setGlobalReference()");
		// Hands this instance to the native layer before any stack command is queued.
		SipMain_swig.RegistrationManager_setGlobalReference(this);

		SipMain_swig.checkCpuFeatures();

		// A non-empty prefix is joined with one space. Example: prefix "P" and branded agent "A
		// 1.0" give "P A 1.0".
		String strUserAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.SipUserAgent));
		if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix)))
		{
			strUserAgent = mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + strUserAgent;
		}
		SipMain_swig.setUserAgent(strUserAgent);
		
		// Added last, so no connectivity callback can run against a half-built instance.
		mConnectionManager.addListener(this);
		
		// Initial VPN snapshot that addAccount compares against.
		mVpnState = isVpnActive();
	}

	/**
	 * Idempotent: it creates the thread and the handler only when missing. After destroy() sets
	 * mShuttingDown it creates nothing, so stackHandler stays null and sendStackHandlerMsg logs an
	 * error and drops the message.
	 */
	private void createStackThread()
	{
		Log.d(LOG_TAG, "createStackThread()");
		if (!mShuttingDown)
		{
			if (handlerThread == null) {
				handlerThread = new HandlerThread("SipStackThread");
				handlerThread.start();
			}             
            if  (stackHandler == null)
			{
				stackHandler = new StackHandler(handlerThread.getLooper());
			}
		}
		else
		{
			Log.d(LOG_TAG, "createStackThread() RegistrationManager destroyed");
		}
	}
	/**
	 * quit() stops the looper and throws away any messages still queued. Nulling both fields makes
	 * the next sendStackHandlerMsg build a fresh thread.
	 */
	private void destroyStackThread()
	{
		Log.d(LOG_TAG, "destroyStackThread()");
		handlerThread.quit();
		handlerThread = null;
		stackHandler = null;
	}

	/**
	 * Builds one native account from the Account and the current network and adds it with
	 * SipMain_swig.addAccount. It returns 0 on success, and also when a VPN change made it queue a
	 * reinit instead. It returns -1 on a native error, after either queuing a reinit (for four
	 * listed codes) or reporting the account as not registered.
	 */
	private int addAccount(Account nsAcc)
	{
		int nRet = 0;
		int sipTransport = 0;
		boolean primaryAccount = mAccountsCtrl.isPrimaryAccount(nsAcc);
		String mAuthenticationName = nsAcc.getAuthorizationName();
		// A null or empty authorization name falls back to the user name.
		String authenticationName = (mAuthenticationName == null || mAuthenticationName.length() == 0) ? nsAcc.getUserName() : mAuthenticationName;
		Log.d(LOG_TAG,"[Login Settings - new account] addAccount() " + nsAcc.getNickname());
		Log.d(LOG_TAG,"incoming calls " + nsAcc.getIncomingCalls());
		Log.printlnSimplified(4,"Account", "new account:" + nsAcc.getNickname());
		Log.printlnSimplified(4,"Account", "incoming calls: " + nsAcc.getIncomingCalls());
	
		String fromRaw = new String("");
		if ( nsAcc.getUserName().length() > 0 )
		{
			String quote = "\"";
			String disp = nsAcc.getDisplayName() != null ? nsAcc.getDisplayName() : "";
			fromRaw += quote + disp + quote + " ";
		}
		
		fromRaw += "<sip:" + nsAcc.getUserName();
		String fromRawTmp = fromRaw + "@";
		fromRaw = fromRawTmp + nsAcc.getDomain();
		fromRawTmp = fromRaw + ">";
		fromRaw = fromRawTmp;

		String strReq = new String("");
		
		// The request URI is "sip:" plus the domain only when the account takes incoming calls.
		// Outbound-only accounts pass an empty string.
		if (nsAcc.getIncomingCalls())
		{
			strReq = "sip:" + nsAcc.getDomain();
		}
		else
		{
			Log.d(LOG_TAG,"Incoming calls disabled for account " + nsAcc.getNickname());
			Log.printlnSimplified(4,"Account", "Incoming calls disabled for account " + nsAcc.getNickname());
		}

		// The enum's ordinal goes to native code, so reordering EncryptAudioType's constants
		// changes the value sent.
		int defEncCert = nsAcc.getEncryptAudioType().ordinal();

		// Encodes the single-register flag as 2 when set and 1 otherwise.
		int singleRegister = nsAcc.getSingleRegister() ? 2 : 1;

		// Defaults used when there is no active network: no global IP, keep-alive 30, and no media
		// traversal or ICE.
		int useGlobalIp       = 0 ;
		int useKeepAlive      = 30;
		boolean useMediaTraversal = false;
        boolean useICE        = false;
        
		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			Log.d(LOG_TAG, "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());
			Log.printlnSimplified(4, "Account", "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());

			// Only TYPE_WIFI selects the Wi-Fi settings. Every other network type uses the 3G
			// variants.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				useGlobalIp = nsAcc.getGlobalIp() ? 1 : 0;
				useKeepAlive = nsAcc.getKeepAliveWifi();
				useMediaTraversal = nsAcc.getMediaPrivateIp();
                useICE = nsAcc.getMediaIce();
			}
			else
			{
				useGlobalIp = nsAcc.getGlobalIp3G() ? 1 : 0;
				useKeepAlive = nsAcc.getKeepAlive3G();
				useMediaTraversal = nsAcc.getMediaPrivateIp3G();
                useICE = nsAcc.getMediaIce3G();
            }

			// Over VPN, media traversal is forced on and global IP off, whatever the account says.
			if (isVpnActive())
			{
				useMediaTraversal = true;
				useGlobalIp = 0;
			}
		}

		// If the VPN state differs from the one the last init saw, it saves the new state, queues
		// a reinit and returns 0 without adding the account. The caller treats that as success.
		// The reinit's INIT step logs in all active accounts again.
		boolean vpnActive = isVpnActive();
		if (mVpnState != vpnActive) {
		    Log.d(LOG_TAG, "VPN state has change since the last check, re-initializing...");
		    mVpnState = vpnActive;
		    sendStackHandlerMsg(RegistrationManager.MSG_DO_REINIT,"",0);
		    return 0; //doing reinit. 
		}
		Log.d(LOG_TAG,"GlobalIP wifi " + nsAcc.getGlobalIp());
		Log.d(LOG_TAG,"GlobalIP 3G " + nsAcc.getGlobalIp3G());
		Log.d(LOG_TAG,"GlobalIP setting " + useGlobalIp);
		Log.d(LOG_TAG,"Keep Alive wifi " + nsAcc.getKeepAliveWifi());
		Log.d(LOG_TAG,"Keep Alive 3G " + nsAcc.getKeepAlive3G());
		Log.d(LOG_TAG,"Keep Alive setting " + useKeepAlive);
		Log.d(LOG_TAG,"Media traversal setting " + useMediaTraversal);
		Log.d(LOG_TAG, "Video Enabled " + nsAcc.getBool(EAccSetting.VideoEnabled));
		Log.printlnSimplified(4, "Account", "GlobalIP wifi " + nsAcc.getGlobalIp());
		Log.printlnSimplified(4, "Account", "GlobalIP 3G " + nsAcc.getGlobalIp3G());
		Log.printlnSimplified(4, "Account", "GlobalIP setting " + useGlobalIp);
		Log.printlnSimplified(4, "Account", "Keep Alive wifi " + nsAcc.getKeepAliveWifi());
		Log.printlnSimplified(4, "Account", "Keep Alive 3G " + nsAcc.getKeepAlive3G());
		Log.printlnSimplified(4, "Account", "Keep Alive setting " + useKeepAlive);
		Log.printlnSimplified(4, "Account", "Media traversal setting " + useMediaTraversal);
		Log.printlnSimplified(4, "Account", "Video Enabled " + nsAcc.getBool(EAccSetting.VideoEnabled));

        // QoS flag as 0/1, shared by all accounts.
        int qos = mSettingsCtrl.getBool(ESetting.Qos) ? 1 : 0 ;
		Log.d(LOG_TAG,"QOS setting " + qos);
		Log.printlnSimplified(4, "Account", "QOS setting " + qos);

		int rtpPortStart =  mSettingsCtrl.getInt(ESetting.RTPPortStart);
		Log.d(LOG_TAG,"RTP port setting " + rtpPortStart);
		Log.printlnSimplified(4, "Account", "RTP port setting " + rtpPortStart);

		// Adds "sip:" when the proxy lacks it anywhere in the string. TCP and TLS then add a
		// transport parameter, using the domain when the proxy is empty. Example: TLS with proxy
		// "px.ex.com:5061" gives "sip:px.ex.com:5061;transport=tls". UDP leaves an empty proxy
		// empty.
		String outboundProxy = nsAcc.getOutboundProxy();
		if (outboundProxy.length() > 0 )
		{
			int index =  outboundProxy.indexOf("sip:");
			if( index  < 0 )
			{
				outboundProxy = "sip:" + outboundProxy;
			}
		}

		// 0 = UDP, 1 = TCP, 2 = TLS
		if (nsAcc.getSipTransportType() == ESipTransportType.TCP)
		{
			if (outboundProxy.length() == 0)
			{
				outboundProxy = "sip:" +   nsAcc.getDomain() + ";transport=tcp" ;
			}
			else
			{
				outboundProxy +=  ";transport=tcp" ;
			}
			// Transport codes sent to native code: 0 UDP (the initial value), 1 TCP, 2 TLS.
			sipTransport = 1;
		}
		else if (nsAcc.getSipTransportType() == ESipTransportType.TLS)
		{
			if (outboundProxy.length() == 0)
			{
				outboundProxy = "sip:" + nsAcc.getDomain() + ";transport=tls";
			}
			else
			{
				outboundProxy += ";transport=tls" ;
			}
			sipTransport = 2;
		}
		
		// get rid of any spaces
        outboundProxy = outboundProxy.replaceAll(" ", "");

        // Needs the app feature, the account flag and the global setting together. It is used only
        // in the settings log. The native call takes mAccountsCtrl.isVideoEnabled instead.
        boolean bVideoEnabled = (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && nsAcc.getBool(EAccSetting.VideoEnabled) && mSettingsCtrl.getBool(ESetting.VideoEnabled));
		
		String sipInstance = "";
        // Name-based UUID from the device id, so the same device always yields the same instance
        // id. A random UUID is used only if the UTF-8 charset lookup throws.
        String id = Utils.getDeviceId();
        UUID uuid;
        try
        {
        	uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
        }
        catch (UnsupportedEncodingException e)
        {
        	Log.e(LOG_TAG,"Error - using random uuid");
        	uuid = UUID.randomUUID();
        }
        sipInstance = "<urn:uuid:" + uuid.toString() + ">";
        
        StringBuilder loginSettingsLog = new StringBuilder();
        // RFC is the default when the account has no DTMF setting. Native code receives only
        // whether the type is RFC.
        EDtmfType dtmfType = EDtmfType.RFC;
		if (nsAcc.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null)
		{
			dtmfType = (EDtmfType)nsAcc.getEnum(EAccSetting.DtmfType, EDtmfType.class);
		}

        loginSettingsLog.append("[Login Settings] Account nickname         : " + nsAcc.getNickname()) .append("\n");
        loginSettingsLog.append("[Login Settings] Primary account          : " + (primaryAccount ? 1 : 0)).append("\n");
        loginSettingsLog.append("[Login Settings] Display name             : " + nsAcc.getDisplayName()).append("\n");
        loginSettingsLog.append("[Login Settings] User name                : " + nsAcc.getUserName()).append("\n");
        loginSettingsLog.append("[Login Settings] Sip Domain               : " + nsAcc.getDomain()).append("\n");
        loginSettingsLog.append("[Login Settings] Outbound proxy           : " + outboundProxy).append("\n");
        loginSettingsLog.append("[Login Settings] Authorization name       : " + nsAcc.getAuthorizationName()).append("\n");
        loginSettingsLog.append("[Login Settings] Voice Mail               : " + nsAcc.getVoiceMailNumber()).append("\n");
        loginSettingsLog.append("[Login Settings] SIP Reg. interval wifi   : " + nsAcc.getSipRegistrationInterval()).append("\n");
        loginSettingsLog.append("[Login Settings] SIP Reg. interval mobile : " + nsAcc.getSipRegistrationIntervalMobile()).append("\n");
		loginSettingsLog.append("[Login Settings] SIP Transport            : " + nsAcc.getSipTransportType()).append("\n");
		loginSettingsLog.append("[Login Settings] singleRegister           : " + nsAcc.getSingleRegister()).append("\n");
        loginSettingsLog.append("[Login Settings] Connection Reuse         : " + nsAcc.getConnReuse()).append("\n");
		loginSettingsLog.append("[Login Settings] SIP Instance             : " + sipInstance).append("\n");
		loginSettingsLog.append("[Login Settings] SIP Keep Alive           : " + useKeepAlive).append("\n");
		loginSettingsLog.append("[Login Settings] Global IP                : " + useGlobalIp).append("\n");
		loginSettingsLog.append("[Login Settings] Suppress STUN            : " + (useMediaTraversal && isVpnActive())).append("\n");
        loginSettingsLog.append("[Login Settings] Use ICE                  : " + useICE).append("\n");
		loginSettingsLog.append("[Login Settings] Presence                 : " + nsAcc.getIsIMPresence()).append("\n");
		loginSettingsLog.append("[Login Settings] Presence Agent           : " + nsAcc.getIsPresenceAgent()).append("\n");
        loginSettingsLog.append("[Login Settings] SMS                      : " + nsAcc.getIsSms()).append("\n");
        loginSettingsLog.append("[Login Settings] Video enabled            : " + bVideoEnabled).append("\n");
        loginSettingsLog.append("[Login Settings] dtmfType                 : " + dtmfType);
		Log.d(LOG_TAG, loginSettingsLog.toString());
		Log.printlnSimplified(4, "Settings", loginSettingsLog.toString());

        // IM is on when SMS is enabled both app-wide and on the account, otherwise when
        // IM/presence is enabled on both.
        boolean im = mSettingsCtrl.getBool(ESetting.Sms) && nsAcc.getIsSms() ? true : false;
        if (!im)
            im = mSettingsCtrl.getBool(ESetting.ImPresence) && nsAcc.getIsIMPresence() ? true : false;

        boolean presence      = nsAcc.getIsIMPresence();
        boolean presenceAgent = nsAcc.getIsPresenceAgent();


        // MWI needs the force-disable feature off, a non-empty voicemail number and the account's
        // MWI flag.
        boolean mwiSubscription = !mSettingsCtrl.getBool(ESetting.FeatureForceDisableMwiSubscribe) &&
                                   nsAcc.getVoiceMailNumber() != null && nsAcc.getVoiceMailNumber().length() > 0 &&
                                   nsAcc.getBool(EAccSetting.MwiSubscription) ? true : false;


        boolean isREGEVENT   = nsAcc.getBool(EAccSetting.IsRegevent);

		

		// Each custom header map gives a name, a value and three numeric fields stored as strings
		// and parsed with Integer.parseInt. The list index is passed as the header's id.
		List headers = mSettingsCtrl.getList(ESetting.SipCustomHeaders, Map.class);
		if (headers != null && headers.size() > 0){
			for (int i=0; i<headers.size(); i++){
				Map entry = (Map) headers.get(i);
				String name = ((Variant) entry.get(ESipHeaderElem.Name)).getString();
				String value = ((Variant) entry.get(ESipHeaderElem.Value)).getString();
				int methods = Integer.parseInt(((Variant) entry.get(ESipHeaderElem.Methods)).getString());
				int operation = Integer.parseInt(((Variant) entry.get(ESipHeaderElem.Action)).getString());
				int section = Integer.parseInt(((Variant) entry.get(ESipHeaderElem.Headers)).getString());

				SipMain_swig.createSipHeaderInfo(section, operation, methods, name, value, i);
				
			}
		}
		
		// The mobile interval and refresh delay apply only when Wi-Fi is off and mobile data is
		// on. Every other case, including no network, uses the Wi-Fi values.
		int registerInterval = (!Utils.isWifiEnabled()) && Utils.isMobileNetworkEnabled() ? 
				nsAcc.getSipRegistrationIntervalMobile() : 
				nsAcc.getSipRegistrationInterval();
		
		int registerRefresh = (!Utils.isWifiEnabled()) && Utils.isMobileNetworkEnabled() ? 
				nsAcc.getInt(EAccSetting.RegDelayBeforeRefreshMobile)	:
				nsAcc.getInt(EAccSetting.RegDelayBeforeRefresh);
		
		// Native call that returns 0 on success and a nonzero error code otherwise. Argument order
		// must match the native signature exactly.
		int nAccountID = SipMain_swig.addAccount(nsAcc.getNickname(),
										primaryAccount ? 1 : 0, //0 not primary. 1 primary
										fromRaw,
										strReq,
										outboundProxy,
										authenticationName,
										nsAcc.getPassword(),
										registerInterval,
										registerRefresh,
										defEncCert, 
										useGlobalIp,
										singleRegister,
										useKeepAlive,
										sipTransport, 
										qos,
										rtpPortStart,
										presence ? 1 : 0,
										presenceAgent ? 1 : 0,
										nsAcc.getInt(EAccSetting.PublishRefresh),
										nsAcc.getInt(EAccSetting.SubscribeRefresh),
										(mwiSubscription) ? 1 : 0,
                                        useICE,
										isVpnActive(),
										mAccountsCtrl.isVideoEnabled(nsAcc),
										isREGEVENT ? 1 : 0,
										im ? 1: 0,
										nsAcc.getConnReuse(),
										useMediaTraversal,
										sipInstance,
										dtmfType == EDtmfType.RFC,
										nsAcc.getBool(EAccSetting.PassiveSessionTimer),
										nsAcc.getEnableIMS());
		if (nAccountID != 0)
		{
			// These four codes queue a full reinit instead of reporting the account as not
			// registered.
			if (nAccountID == 70009 
			 || nAccountID == 70010 
			 || nAccountID == 120101 
			 || nAccountID == 171002)
			{
				sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
			}
			else
			{
				String strError = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
				// accountId -1 keeps OnNotRegistered from deleting the account natively, since it
				// deletes only for ids of 0 or more.
				OnNotRegistered(-1, nsAcc.getNickname(), nAccountID, strError);
			}
			nRet = -1;
		}
		else
		{
		    // Each successful add gets a fresh session id: a random UUID with its hyphens removed,
		    // 32 hex characters.
		    nsAcc.setSessionID(UUID.randomUUID().toString().trim().replaceAll("-", ""));
		    
			// Disable if disabled in account settings
			if (nsAcc.getAccountStatus() == EAccountStatus.Disabled)
				SipMain_swig.disableAccount(nsAcc.getNickname());

            // Outbound-only accounts are reported at once as RegisteredOutboundOnly through
            // MSG_NOINBOUNDCALLS_REGISTERED on mRegHandler.
            if (!nsAcc.getIncomingCalls())
            {
                Bundle data = new Bundle();
                data.putString("nickname", nsAcc.getNickname());
                Message msg = mRegHandler.obtainMessage(MSG_NOINBOUNDCALLS_REGISTERED, 0,0, "");
                msg.setData(data);
                mRegHandler.sendMessage(msg);
            }
		}

		return nRet;
	}

	/**
	 * Returns null until the three-argument overload has created the instance.
	 */
	public static RegistrationManager getInstance()
	{
		return mInstance;
	}

	/**
	 * Creates the singleton on first call. Later calls return the existing instance and ignore
	 * their arguments.
	 */
	public static RegistrationManager getInstance( IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl )
	{
		Log.i(LOG_TAG, "getInstance");
		if ( mInstance == null )
		{
			mInstance = new RegistrationManager(controller, settingsCtrl, accountsCtrl);
		}
		return mInstance;
	}

	/**
	 * Never returns null: it returns "" when the network controller has no events object or
	 * reports no address. dataConnected relies on this when it calls equalsIgnoreCase on the
	 * result.
	 */
	private String getLocalIp()
	{
		String strIp = "";
		INetworkCtrlEvents eventsNwCtrl = mController.getNetworkCtrl().getEvents();
		if (eventsNwCtrl != null)
		{
			strIp = eventsNwCtrl.getLocalIPAddress();
			if (strIp != null)
			{
				Log.d(LOG_TAG, "Local IP address " + strIp);
			}
			else
			{
				return "";
			}
		}

		return strIp;
	}

	private PendingIntent getPendingIntentForTimer(int timerId)
	{
		Intent intent = new Intent(TIMER_ACTION);
		intent.setData(Uri.parse(EXTRA_TIMER_SCHEME + "://0"));
		return PendingIntent.getBroadcast(mPWLService, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Reports one failure for accounts that are not disabled: every type when bFireStatusEvent is
	 * false, only SIP accounts when it is true. Codes 0–999 are turned into a user message by the
	 * SIP error helper, which replaces the text if non-empty. Negative codes keep the caller's
	 * text. If nothing was reported and the code is 70025, a VPN-failed notice is posted instead.
	 */
	private void globalRegistrationFailure(int nStatus, String sStatusText, boolean bFireStatusEvent)
	{
		Log.d(LOG_TAG,"globalRegistraionFailure() " + nStatus);
		
		boolean regErrorFired = false;
        String errorDescr = "";
		
		if(nStatus >= 0 && nStatus < 1000)
		{
			boolean genbandOn = mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors);
			BriaSipError err = new BriaSipError(nStatus, sStatusText);
			errorDescr = err.getUserMsg(genbandOn);
		}
		if(!errorDescr.isEmpty())
			sStatusText = errorDescr;

		List<Account> accounts = mAccountsCtrl.getAccounts();
		for (Account account : accounts) 
		{
			if((!bFireStatusEvent || account.getType() == EAccountType.Sip) &&
					account.getAccountStatus() != EAccountStatus.Disabled)
			{
				OnNotRegistered(-1, account.getNickname(), nStatus, sStatusText);
				regErrorFired = true;
			}
		}
		if(!regErrorFired && nStatus == 70025){
			Message mesg = mRegHandler.obtainMessage(MSG_VPN_FAILED, -1, nStatus, sStatusText);
	        mRegHandler.sendMessage(mesg);
		}
	}

	/**
	 * Certificate description from the last failed check made with saveCertInfo set.
	 * fireOnRegError attaches it as the status tag and then clears it.
	 */
	private String lastTlsCertInfo;
	
	/**
	 * Parses each encoded certificate, builds a CertPath in the given order and validates it with
	 * PKIX against the issuers accepted by the platform's default trust manager, with revocation
	 * checking off. It returns true on success and false when any listed exception is thrown.
	 */
	private boolean isTlsCertValid(boolean saveCertInfo, byte[][] byCerts, String strCertInfo)
	{		
		// Cleared on every call, so a success leaves no older failure info behind.
		lastTlsCertInfo = null;
		//Lets try system authentication...
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        
	        List<X509Certificate> myCerts = new ArrayList<X509Certificate>(byCerts.length);  
	        for (byte[] cert : byCerts) 
	        {
	            myCerts.add((X509Certificate) cf.generateCertificate(
	                                         new ByteArrayInputStream(cert)));
	        }
	        
	        CertPath certPath = cf.generateCertPath(myCerts);
	        
	        TrustManagerFactory trustManagerFactory =
	                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null KeyStore makes the factory use the platform's default trust store.
	        trustManagerFactory.init((KeyStore)null); //Init locally by system.
	        X509TrustManager trustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
	        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
	        for (X509Certificate cert : trustManager.getAcceptedIssuers()) 
	        {
	            trustAnchors.add(new TrustAnchor(cert, null));
	        }

	        PKIXParameters params = new PKIXParameters(trustAnchors);
	        params.setRevocationEnabled(false);
	        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
	        PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, params);
	        X509Certificate trustedCert = result.getTrustAnchor().getTrustedCert();
	        Log.d(LOG_TAG, "Trusted CA DN = " + trustedCert.getSubjectDN());
			return true;
		}
		 catch (NoSuchAlgorithmException e) {
			 Log.w(LOG_TAG, "NoSuchAlgorithmException: " + e.toString());
		} catch (KeyStoreException e) {
			 Log.w(LOG_TAG, "KeyStoreException: " + e.toString());
		} catch (CertificateException e) {
			 Log.w(LOG_TAG, "CertificateException: " + e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			 Log.w(LOG_TAG, "InvalidAlgorithmParameterException: " + e.toString());
		} catch (CertPathValidatorException e) {
			 Log.w(LOG_TAG, "CertPathValidatorException: " + e.toString());
		}

		// Save the certificate info if this is for user's app setting
	    if (saveCertInfo) 
	    {
	        lastTlsCertInfo = strCertInfo;
	    }
		Log.i(LOG_TAG, "UNTRUSTED CERT");
		return false;
	}

	/**
	 * Returns true when cert is the issuer itself, or when cert's signature verifies against the
	 * issuer's public key. Any verify exception gives false.
	 */
	private static boolean testCert(X509Certificate cert, X509Certificate issuer)
	{
		if (!cert.equals(issuer))
		{
			try
			{
				cert.verify(issuer.getPublicKey());
			}
			catch (Exception e)
			{
				return false;
			}
		}
		Log.i(LOG_TAG, "TRUSTED CERT");
		return true;
	}
	
	/**
	 * A null nickname clears every retry record. Otherwise it removes the records whose nickname
	 * matches. Exceptions during the loop are logged and not rethrown.
	 */
	private void removeReRegisterTimer(String nickname)
	{
		Log.i(LOG_TAG, "removeReRegisterTimer for " + nickname);
		if (mReRegTimers.size() > 0)
		{
			synchronized (mReRegTimers)
			{
				if (nickname == null)
				{
					mReRegTimers.clear();
				}
				else
				{
					try
					{
						for (ReRegData reRegTimer : mReRegTimers)
						{
							if (nickname.equals(reRegTimer.nickname))
							{
								mReRegTimers.remove(reRegTimer);
								Log.i(LOG_TAG, "Removed reRegTimer " + nickname + " new size =" + mReRegTimers.size());
								Log.printlnSimplified(4, "Accouint", "Removed reRegTimer " + nickname + " new size =" + mReRegTimers.size());
							}
						}
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "mReRegTimers error " + e);
					}
				}
			}
		}
	}

	/**
	 * Delayed messages go through the timer wrapper, not the handler queue, so both must be
	 * cleared. Otherwise a cancelled message would still fire later.
	 */
	private void removeStackHandlerMsgs(int message) {
		if (stackHandler != null) {
			stackHandler.removeMessages(message);
			BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY,message, null, stackHandler, message, null);
		}
	}
	
	/**
	 * Matches by nickname as obj. A null nickname is keyed as "0", the same key
	 * sendStackHandlerMsg uses when it schedules, so both calls find the same entry.
	 */
	private void removeStackHandlerMsgs(int message, String nickname) {
		if (stackHandler != null) {
			stackHandler.removeMessages(message, nickname);
			BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY,message, (nickname == null ? "0" : nickname), stackHandler, message, nickname);
		}
	}

	/**
	 * Runs on SipStackThread, so every native lifecycle call below runs one at a time in queue
	 * order.
	 */
	private class StackHandler extends Handler
	{
		public StackHandler ( Looper looper ) // default Looper is fine
		{
			super(looper);
			Log.d(LOG_TAG, "StackHandler created");
		}

		@Override
		public void handleMessage( Message inMsg )
		{
			// obj carries the msgText given to sendStackHandlerMsg: a nickname for per-account
			// work and "" for global work.
			String nickname = (String) inMsg.obj;
			List<Account> registrationAccounts = mAccountsCtrl.getAccounts();

			switch (inMsg.what)
			{
			// Only inside the first-init window and before mRunOnce, it starts MSG_DO_INIT once
			// the base license is present. Any other tick cancels the watchdog timer itself, which
			// also ends the 60 s stall check. Example: built at 10 s uptime and licensed at 12 s,
			// the next tick (within 5 s) queues the init, and the tick after that stops the timer.
			case MSG_DO_WATCHDOG:
				Log.d(LOG_TAG, "got MSG_DO_WATCHDOG");
				mLastWatchdog = SystemClock.uptimeMillis();
				
				if(mDoInitTime > SystemClock.uptimeMillis() && !mRunOnce){
					Log.d( LOG_TAG, "running initial init" );
					if ( mController != null &&
					mController.getLicenseCtrl() != null && mController.getLicenseCtrl().getEvents() != null &&
					((ILicenseCtrlActions)mController.getLicenseCtrl().getEvents()).isLicensed( ELicenseType.eBaseLicense ))
					{
						Log.d( LOG_TAG, "initial init: licensed" );
						mRunOnce = true;
						sendStackHandlerMsg(MSG_DO_INIT,"",0);
					}
				} else {
					clearInitWatchTimer();
				}
				
				
				break;
			// Needs an initialized stack. It drops any other queued register and the retry record
			// for this nickname first. It refuses to run when not on Wi-Fi (connection type 4) and
			// the app-wide Allow3gCall setting is off. It then registers the matching,
			// non-disabled account, subject to its own 3G flag.
			case MSG_DO_REGISTER:
				Log.d(LOG_TAG, "got MSG_DO_REGISTER");
				
				if(!mInitialized){
					Log.w(LOG_TAG, "Not initialized!");
					break;
				}
				
				if (nickname != null)
				{
					removeStackHandlerMsgs(RegistrationManager.MSG_DO_REGISTER, nickname);
					removeReRegisterTimer(nickname);
				}
				
				// connection type 4 = Wifi
				if  ( !mSettingsCtrl.getBool( ESetting.Allow3gCall ) && (getConnectionType() != 4))
				{
					Log.e(LOG_TAG, "Attempting to connect over 3G but Allow3gCall is false!!!");
					Log.printlnSimplified(6, "Account", "Attempting to connect over 3G but Allow3gCall is false");
					break;
				}

				if (registrationAccounts == null)
					break;
				
				for (Account nsAcc: registrationAccounts)
				{
					if  ( !nsAcc.getAllow3gCallAcc() && (getConnectionType() != 4))
					{
						Log.e(LOG_TAG, "Attempting to connect over 3G but account Allow3gCall is false");
						continue;
					}

					if (!nickname.equals(nsAcc.getNickname()))
					{
						continue;
					}

					if ( nsAcc.getAccountStatus() == EAccountStatus.Disabled)
						continue;

					// Status is set before addAccount, and the REGISTERING notice is posted so
					// observers see the attempt right away.
					nsAcc.setAccountStatus(EAccountStatus.TryingToRegister);

					Bundle data = new Bundle();
					data.putString("nickname", nickname);
					Message msg = mRegHandler.obtainMessage(MSG_REGISTERING, 0, 0, "");
					msg.setData(data);
					mRegHandler.sendMessage(msg);

					// The wake-lock flag is taken only when addAccount returned 0 and the account
					// takes incoming calls.
					if (addAccount(nsAcc) == 0 && nsAcc.getIncomingCalls())
					{
						if (!PARTIAL_WAKE_LOCK_acquired)
						{
							Log.d(LOG_TAG, "Acquire PARTIAL_WAKE_LOCK");
							Log.printlnSimplified(4,"Account", "Acquire PARTIAL_WAKE_LOCK");
							manage_partial_wake_lock(true);
							PARTIAL_WAKE_LOCK_acquired = true;
						}
					}
				}
				break;
			// Cancels pending registers and retries for the account, posts UNREGISTERING (reported
			// as Disabled) and then disables the account natively.
			case MSG_DO_UNREGISTER:

				Log.d(LOG_TAG, "got MSG_DO_UNREGISTER - " + nickname);
				if (nickname != null) {
					removeStackHandlerMsgs(MSG_DO_REGISTER, nickname);
					removeReRegisterTimer(nickname);
				}

				Bundle data = new Bundle();
				data.putString("nickname", nickname);
				Message msg = mRegHandler.obtainMessage( MSG_UNREGISTERING, 0, 0, "");
				msg.setData(data);
				mRegHandler.sendMessage(msg);

				SipMain_swig.disableAccount(nickname);

				if (registrationAccounts == null)
					break;
				
				for (Account nsAcc: registrationAccounts)
				{
					if (!nickname.equals(nsAcc.getNickname()))
					{
						continue;
					}
					
					// Outbound-only accounts are also deleted from the stack. delete then posts a
					// status-200 MSG_NOT_REGISTERED, which marks an enabled account Unregistered.
					boolean incomingcalls = nsAcc.getIncomingCalls();
					if (!incomingcalls)
					{
					delete(nickname);
					}
				}
				break;
			// Tears the stack down before init: it blocks further reinits through
			// mREINITInProgress, cancels pending registers, hangs up all calls and logs out XMPP
			// when that feature is on.
			case MSG_DO_REINIT:
				Log.d(LOG_TAG, "got MSG_DO_REINIT - current connection = " + mConnType);

				mREINITInProgress = true;
				removeStackHandlerMsgs(RegistrationManager.MSG_DO_REGISTER);

				mInitialized = false; // runtime reset for each new init
				
				CallManager.getInstance().hangupAllCalls();
				
				if ( mSettingsCtrl.getBool(ESetting.FeatureImps))
				{
			        XmppManager xmppManager = XMPPImManager.getInstance();
		        	xmppManager.logoutAllActive();
				}
				
				// disableAll's second argument is true when the network is usable or only cellular
				// is disabled (-2). It is false for -1 and -3.
				int connState = checkNetworkConnectivity();
				SipMain_swig.disableAll(true, (connState >= 0 || connState == -2));
				
				if( connState >= 0 )
				{
					Account primaryAccount = mAccountsCtrl.getPrimaryAccount();
				
					if (primaryAccount != null)
					{
						if (primaryAccount.getAccountStatus() != EAccountStatus.Disabled)
						{					
							// Wi-Fi (1) always qualifies. Cellular (0) qualifies only if the
							// primary account allows 3G. Example: on cellular with a primary
							// account that disallows 3G, no REGISTERING notice is posted.
							boolean allowNw =(connState >= 0 ) && ( (connState == 1 ) || primaryAccount.getAllow3gCallAcc());
							if (allowNw)
							{
								primaryAccount.setAccountStatus(EAccountStatus.TryingToRegister);
								Bundle registeringData = new Bundle();
								registeringData.putString("nickname", primaryAccount.getNickname());
								Message registeringMsg = mRegHandler.obtainMessage(MSG_REGISTERING, 0, 0, "");
								registeringMsg.setData(registeringData);
								mRegHandler.sendMessage(registeringMsg);
							}
						}
					}
				}

				// Blocks the stack thread for 500 ms, and every other queued stack message waits
				// with it.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, e.toString());
				}
				// Drops any reinit queued in the meantime, so a burst of reinit requests collapses
				// into this one. Then it clears all retry records and stamps the time used to
				// ignore early 503s.
				removeStackHandlerMsgs(RegistrationManager.MSG_DO_REINIT);
				removeReRegisterTimer(null);
				mLastReInit = SystemClock.elapsedRealtime();
				// fall through to MSG_DO_INIT
			case MSG_DO_INIT:
				
				// Also reached by falling through from MSG_DO_REINIT. inMsg.what then still reads
				// MSG_DO_REINIT.
				Log.d(LOG_TAG, "got MSG_DO_INIT - current connection = " + mConnType);
				
				removeStackHandlerMsgs(RegistrationManager.MSG_DO_INIT);
				removeReRegisterTimer(null);
				
				new ResetCallsTask().execute();
				int res = 0;
				
				// Registers are cancelled here only for a plain init, because the reinit path
				// already did it.
				if ( inMsg.what == MSG_DO_INIT )
				{
					removeStackHandlerMsgs(RegistrationManager.MSG_DO_REGISTER);
				}
				
				// Marks the stack uninitialized until initStack succeeds, so register messages
				// arriving meanwhile are dropped.
				mInitialized = false; // runtime reset for each new init
				if (PARTIAL_WAKE_LOCK_acquired)
				{
					Log.d(LOG_TAG, "MSG_DO_INIT/REINIT. Release PARTIAL_WAKE_LOCK");
					Log.printlnSimplified(4, "Account", "Release PARTIAL_WAKE_LOCK");
					manage_partial_wake_lock(false);
					PARTIAL_WAKE_LOCK_acquired = false;
				}
				
				// New VPN baseline, so addAccount starts a further reinit only if the state
				// changes after this init.
				mVpnState = isVpnActive();

				SipMain_swig.checkCpuFeatures(); 
				
				// Init runs only with a usable network (0 cellular or 1 Wi-Fi). Global settings go
				// in before initStack, and the ignore-timer-task flag is raised across the native
				// init.
				int con = checkNetworkConnectivity();
                if (con >= 0)
				{
					Log.d(LOG_TAG, "initializing stack");
					res = initializeStackGlobalSettings();

					Log.d(LOG_TAG, "Ignore timer task from now on");
					IGNORE_BRIA_TIMERTASK = true; // HAck: Disable timer task when JNI calls stack init

					res = SipMain_swig.initStack();	        		        	
					// -1 is treated as an init already under way and only logged. 320010 is logged
					// as a STUN error. 70025 and every other code are reported against all SIP
					// accounts.
					if (res != 0)
					{
						if (res == -1)
						{
							Log.d(LOG_TAG, "Registration already in process");
							Log.printlnSimplified(4, "Account", "Registration already in process");
						}
						else if (res == 320010)
						{
							Log.e(LOG_TAG, "STUN resolution error");
							Log.printlnSimplified(6, "Account", "STUN resolution error");
							startReRegisterTimer(nickname);
						}
						else if (res == 70025)
						{
							Log.w(LOG_TAG, "Failed to create TSCF Tunnel " + res);
							Log.printlnSimplified(5, "Account", "Failed to create TSCF Tunnel " + res);
							String strError = Utils.getResourceString("tTscfTunnelErrorDescription");
							globalRegistrationFailure(res, strError , true);
						}
						
						else
						{
							Log.e(LOG_TAG, "Registration Failed " + res);
							Log.printlnSimplified(6, "Account", "Registration Failed " + res);
							String strError = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
							globalRegistrationFailure(res, strError , true);
						}
					}
					else
					{
						// Init successful
						IGNORE_BRIA_TIMERTASK = false;
						// Order after a successful init: resume timer tasks, mark initialized,
						// push codecs, then log in accounts. loginAccount would queue another
						// reinit if mInitialized were still false.
						Log.d(LOG_TAG, "Resume timer task from now on");

						mInitialized = true;

						setCodecs();

						//login in active
						if ( !mController.getAccountsCtrl().getEvents().getInBatterySaver() || getIsDeregistered())
						{
							// Logs in all active accounts unless battery saver is on. After a
							// deregistration it logs in even in battery saver.
							Log.d(LOG_TAG, "After init, loginAllActive");
							loginAllActive();
						}
					}
				}
				else
				{
					// Picks the message from the connectivity code: -2 gives the branded text, or
					// the no-Wi-Fi text when the Allow3gCalls control is hidden, or else the
					// cellular-disabled text. -3 gives the no-data-channel text. When the
					// visibility map is missing, the generic text stays. Every non-disabled
					// account of any type is told.
					String strError = Utils.getResourceString("tNoDataNetworkAvailable");
					if (con == -2)
					{
						if(mSettingsCtrl.genbandEnabled())
						{
							strError = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
						}
						else
						{
							Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap( ESetting.GuiVisibilities, String.class, EGuiVisibility.class );
							if (visibilities != null)
							{
								EGuiVisibility allow3g = visibilities.get("Allow3gCalls");
								if (allow3g != null && allow3g == EGuiVisibility.Hidden)
								{
									strError = Utils.getResourceString("tNoWifiConnection");
								}
								else
								{
									strError = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
								}
							}
						}
					}
					else if (con == -3)
					{
						strError = Utils.getResourceString("tThereIsNoDataChannel");
					}
												
					globalRegistrationFailure(con, strError , false);
				}
				// Cleared even when init failed, so a later retry may queue a new reinit.
				mREINITInProgress = false;
				break;

			
			// Like MSG_DO_INIT but smaller: it starts the stack without pushing codecs, logging
			// accounts in, refreshing the VPN baseline or cancelling registers. Init error codes
			// other than -1 are neither logged nor reported.
			case MSG_DO_START_STACK:
				
				Log.d(LOG_TAG, "got MSG_DO_START_STACK - current connection = " + mConnType);
				
				removeStackHandlerMsgs(RegistrationManager.MSG_DO_START_STACK);
				
				mInitialized = false;

				if (PARTIAL_WAKE_LOCK_acquired)
				{
					Log.d(LOG_TAG, "MSG_DO_START_STACK. Release PARTIAL_WAKE_LOCK");
					Log.printlnSimplified(4, "Account", "Release PARTIAL_WAKE_LOCK");
					manage_partial_wake_lock(false);
					PARTIAL_WAKE_LOCK_acquired = false;
				}
				
				res = 0;
				SipMain_swig.checkCpuFeatures(); 
				
				con = checkNetworkConnectivity();
                if (con >= 0)
				{
					Log.d(LOG_TAG, "starting stack");
					res = initializeStackGlobalSettings();

					Log.d(LOG_TAG, "Ignore timer task from now on");
					IGNORE_BRIA_TIMERTASK = true; // HAck: Disable timer task when JNI calls stack init

					res = SipMain_swig.initStack();	        		        	
					if (res != 0)
					{
						if (res == -1)
						{
							Log.d(LOG_TAG, "Stack initialization already in process");
							Log.printlnSimplified(4, "Account", "Stack initialization already in process");
						}
					}
					
					else
					{
						// Init successful
						IGNORE_BRIA_TIMERTASK = false;
						Log.d(LOG_TAG, "Resume timer task from now on");

						mInitialized = true;

					}
				}
				else
				{
					String strError = Utils.getResourceString("tNoDataNetworkAvailable");
					if (con == -2)
					{
						if(mSettingsCtrl.genbandEnabled())
						{
							strError = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
						}
						else
						{
							Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap( ESetting.GuiVisibilities, String.class, EGuiVisibility.class );
							if (visibilities != null)
							{
								EGuiVisibility allow3g = visibilities.get("Allow3gCalls");
								if (allow3g != null && allow3g == EGuiVisibility.Hidden)
								{
									strError = Utils.getResourceString("tNoWifiConnection");
								}
								else
								{
									strError = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
								}
							}
						}
					}
					else if (con == -3)
					{
						strError = Utils.getResourceString("tThereIsNoDataChannel");
					}
												
					globalRegistrationFailure(con, strError , false);
				}
				mREINITInProgress = false;
				break;

			// Hangs up, destroys the native stack and marks it uninitialized, with no account
			// status notices.
			case MSG_DO_STOP_STACK:

				Log.d(LOG_TAG, "got MSG_DO_STOP_STACK");
				
				CallManager.getInstance().hangupAllCalls();
				
				SipMain_swig.destroyStack();
				mInitialized = false;
				break;


			// Pushes codec priorities again for the current network type without reinitializing.
			case MSG_DO_CODEC:
				Log.d(LOG_TAG, "got MSG_DO_CODEC");
				setCodecs();
				break;

			// Ends calls and disables all accounts before destroying the stack, using the same
			// usable-network rule as the reinit path.
			case MSG_DO_DESTROY:
				Log.d(LOG_TAG, "got MSG_DO_DESTROY");
				CallManager.getInstance().hangupAllCalls();
				
				int connState2 = checkNetworkConnectivity();
				SipMain_swig.disableAll(true, (connState2 >= 0 || connState2 == -2));
				SipMain_swig.destroyStack();
				break;

			// Queued by fireOnRegistered after an account registers.
			case MSG_DO_REG_SUB_START:
				Log.i(LOG_TAG, "regEventSubscribeStart");
				SipMain_swig.regEventSubscribeStart(nickname);
				break;

			default:
				Log.d(LOG_TAG, "Unexpected message " + inMsg.what);
			}
		}
	}

	/**
	 * Starts from two built-in defaults and reads net.dns1 to net.dns4 through reflection on
	 * android.os.SystemProperties, skipping empty values and duplicates. The first two entries
	 * replace the defaults only if Validator accepts them. DNS 3 and 4 always come from settings.
	 */
	private void handleDnsServers()
	{
		ArrayList<String> listDnsServers = new ArrayList<String>();
		//try to get defaults always
		mDns1 = "8.8.8.8";
		mDns2 = "8.8.4.4";
		mDns3 = mSettingsCtrl.getStr(ESetting.DnsServer3);
		mDns4 = mSettingsCtrl.getStr(ESetting.DnsServer4);

		// A reflection failure only prints the stack trace and leaves the list empty, so both
		// defaults stay.
		try
		{
			Method getServer = Class.forName("android.os.SystemProperties").
					getMethod("get", new Class[] { String.class });
			for (String name: new String[]{ "net.dns1","net.dns2","net.dns3","net.dns4" })
			{
				String value = (String)getServer.invoke(null, new Object[] { name }); //null as it is a static method
				if (value != null && !value.equals("") && !listDnsServers.contains(value)) {
					listDnsServers.add(value);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		if (!listDnsServers.isEmpty())
		{
			if (Validator.isValidIpAddress(listDnsServers.get(0)))
				mDns1 = listDnsServers.get(0);
			if (listDnsServers.size() > 1 && Validator.isValidIpAddress(listDnsServers.get(1)))
				mDns2 = listDnsServers.get(1);
		}
		Log.d(LOG_TAG, "System DNS Servers: " + mDns1 + " , " + mDns2);
					
		// Settings are written only when the value changed, which avoids needless writes.
		if (!mSettingsCtrl.getStr(ESetting.DnsServer1).equals(mDns1))
		{
			mSettingsCtrl.set(ESetting.DnsServer1, mDns1);
		}
		if (!mSettingsCtrl.getStr(ESetting.DnsServer2).equals(mDns2))
		{
			mSettingsCtrl.set(ESetting.DnsServer2, mDns2);
		}
		
		//no need for defaults at this point
		boolean useSystemDefaultDns = mSettingsCtrl.getBool(ESetting.IncludeSystemDefalutDns);
		// Settings keep the system values, but the copies passed to the stack are blanked when
		// system default DNS is not to be included.
		if (!useSystemDefaultDns)
		{
			mDns1 = "";
			mDns2 = "";
		}
	}

	
	/**
	 * Sets mRunOnce, so the watchdog never starts a second init. If an active network exists but
	 * is not connected, it pushes nothing. Otherwise, including when there is no active network at
	 * all, it pushes TLS verification and the primary account's transport and IM settings. It
	 * always returns 0.
	 */
	private int initializeStackGlobalSettings()
	{
		Log.d(LOG_TAG,"initializeStackGlobalSettings() ");
		int ret = 0;

		mRunOnce = true;

		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && !networkInfo.isConnected())
		{
			Log.e(LOG_TAG, "Network is not connected");
		}
		else
		{
			Log.d(LOG_TAG, "VerifyTlsCert: " + mSettingsCtrl.getBool(ESetting.VerifyTlsCert));
			// The native flag means "ignore", so it is the inverse of the VerifyTlsCert setting.
			SipMain_swig.setIgnoreTlsCertVerify(!mSettingsCtrl.getBool(ESetting.VerifyTlsCert));

			boolean qos = mSettingsCtrl.getBool(ESetting.Qos);

			Account activeAccount = mAccountsCtrl.getPrimaryAccount();
			if (activeAccount != null)
			{
				// The primary account's transport ordinal and the QoS flag become the stack-wide
				// transport setting.
				SipMain_swig.setTransport(activeAccount.getSipTransportType().ordinal(), qos ? 1 : 0);

				int encryptMode = activeAccount.getInt(EAccSetting.GenbandIMMessageMode);
				String encryptKey = activeAccount.getStr(EAccSetting.GenbandImMessageKey);
				Log.d(LOG_TAG, "IM encrypt mode: " + encryptMode + " " + (encryptKey != null ? encryptKey.length() : "null"));
				SipMain_swig.setIMEncryptMode(encryptMode,
											  encryptKey,
											  SimpleManager.GENBAND_ENCRYPT_IM_CONTENT_TYPE,
											  SimpleManager.GENBAND_IM10_CONTENT_ENCODING,
											  SimpleManager.GENBAND_IM20_CONTENT_ENCODING);
			}
		}
		return ret;
	}

	private void setCodecs()
	{
		// Chooses Wi-Fi or cellular codec settings from the active network type. No active network
		// counts as cellular.
		NetworkInfo networkInfo = ((ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo != null)
		{
			Log.d(LOG_TAG, "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());
			Log.printlnSimplified(4, "Settings", "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());
		}
		boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

		Map<String, Integer> prios = isWifi ? 
				mSettingsCtrl.getMap( ESetting.CodecPrioritiesWifi, String.class, Integer.class ) :
				mSettingsCtrl.getMap( ESetting.CodecPrioritiesCell, String.class, Integer.class );

		// Each audio priority is the map entry when the codec is enabled for this network type,
		// else 0. Example: on Wi-Fi with G722Wifi on and a map entry G722=3, g722Prio is 3. With
		// G722Wifi off it is 0.
		int g711uPrio = isWifi ?
			mSettingsCtrl.getBool(ESetting.G711uWifi) ? prios.get(ECodecType.G711u.name()) :0 :
			mSettingsCtrl.getBool(ESetting.G711uCell) ? prios.get(ECodecType.G711u.name()) :0;

		int g711aPrio = isWifi ?
			mSettingsCtrl.getBool(ESetting.G711aWifi) ? prios.get(ECodecType.G711a.name()) :0 :
			mSettingsCtrl.getBool(ESetting.G711aCell) ? prios.get(ECodecType.G711a.name()) :0;

		int gsmPrio = isWifi ?
				mSettingsCtrl.getBool(ESetting.GSMWifi) ? prios.get(ECodecType.GSM.name()) :0 :
				mSettingsCtrl.getBool(ESetting.GSMCell) ? prios.get(ECodecType.GSM.name()) :0;

		int ilbcPrio = isWifi ?
				mSettingsCtrl.getBool(ESetting.ILBCWifi) ? prios.get(ECodecType.ILBC.name()) :0 :
				mSettingsCtrl.getBool(ESetting.ILBCCell) ? prios.get(ECodecType.ILBC.name()) :0;

		int g729Prio = isWifi ?
				mSettingsCtrl.getBool(ESetting.G729Wifi) ? prios.get(ECodecType.G729.name()) :0 :
				mSettingsCtrl.getBool(ESetting.G729Cell) ? prios.get(ECodecType.G729.name()) :0;

		int g722Prio = isWifi ?
				mSettingsCtrl.getBool(ESetting.G722Wifi) ? prios.get(ECodecType.G722.name()) :0 :
				mSettingsCtrl.getBool(ESetting.G722Cell) ? prios.get(ECodecType.G722.name()) :0;

		int silkNBPrio = isWifi ?
				mSettingsCtrl.getBool(ESetting.SILKNBWifi) ? prios.get(ECodecType.SILKNB.name()) :0 :
				mSettingsCtrl.getBool(ESetting.SILKNBCell) ? prios.get(ECodecType.SILKNB.name()) :0;

		int silkWBPrio = isWifi ?
				mSettingsCtrl.getBool(ESetting.SILKWBWifi) ? prios.get(ECodecType.SILKWB.name()) :0 :
				mSettingsCtrl.getBool(ESetting.SILKWBCell) ? prios.get(ECodecType.SILKWB.name()) :0;

		int silkHDPrio = isWifi ?
				mSettingsCtrl.getBool(ESetting.SILKHDWifi) ? prios.get(ECodecType.SILKHD.name()) :0 :
				mSettingsCtrl.getBool(ESetting.SILKHDCell) ? prios.get(ECodecType.SILKHD.name()) :0;
				
		int amrwbPrio = isWifi ?
                mSettingsCtrl.getBool(ESetting.AMRWBWifi) ? prios.get(ECodecType.AMRWB.name()) :0 :
                mSettingsCtrl.getBool(ESetting.AMRWBCell) ? prios.get(ECodecType.AMRWB.name()) :0;
		int opusfbPrio = isWifi ?
                mSettingsCtrl.getBool(ESetting.OPUSFBWifi) ? prios.get(ECodecType.OPUSFB.name()) :0 :
                mSettingsCtrl.getBool(ESetting.OPUSFBCell) ? prios.get(ECodecType.OPUSFB.name()) :0;

		// disable OPUS and the wideband SILK codecs on devices without a very fast CPU
		if(opusfbPrio != 0 && !Utils.isVeryFastCPU()){
		    // Only a CPU that Utils.isVeryFastCPU accepts keeps OPUS, SILK-HD and SILK-WB.
		    // Example: OPUSFB priority 5 on a slower CPU becomes 0.
		    Log.d(LOG_TAG, "Disabled OPUS codec because of insufficient CPU power");
		    opusfbPrio = 0;
		}
		
        if(silkHDPrio != 0 && !Utils.isVeryFastCPU()){
            Log.d(LOG_TAG, "Disabled SILK-SWB codec because of insufficient CPU power");
            silkHDPrio = 0;
        }

		if(silkWBPrio != 0 && !Utils.isVeryFastCPU()){
		    Log.d(LOG_TAG, "Disabled SILK-WB codec because of insufficient CPU power");
		    silkWBPrio = 0;
		}
		
		// Always the medium performance level, whatever the CPU checks above found.
		SipMain_swig.setCPUPerformance(CPU_PERFORMANCE_MEDIUM); 
		
		String strCodecPrios = "Codecs priorites " + (isWifi ? "Wifi" : "Cell") + 
				"  g711u:" + g711uPrio +
				", g711a:" + g711aPrio + 
				", gsm:" + gsmPrio +
				", ilbc:" + ilbcPrio +
				", g722:" + g722Prio +				
				", g729:" + g729Prio + 
				", silk-nb:" + silkNBPrio +				
				", silk-wb:" + silkWBPrio +				
				", silk-hd:" + silkHDPrio +				
				", amrwb:" + amrwbPrio +				
				", opusfb:" + opusfbPrio;

		Log.d(LOG_TAG, strCodecPrios);
		Log.printlnSimplified(4,  "Codecs", strCodecPrios);		
		// The native order puts g729 before g722, unlike the log line above. Keep it matching the
		// native signature.
		SipMain_swig.enableCodecs(g711uPrio, g711aPrio, gsmPrio, ilbcPrio, g729Prio, g722Prio, 
									silkNBPrio, silkWBPrio, silkHDPrio, amrwbPrio, opusfbPrio);


		// Video priorities follow the same rule, from the Wi-Fi or cellular video map.
		Map<String, Integer> videoPrios = isWifi ? 
				mSettingsCtrl.getMap( ESetting.VideoCodecPrioritiesWifi, String.class, Integer.class ) :
				mSettingsCtrl.getMap( ESetting.VideoCodecPrioritiesCell, String.class, Integer.class );

		int H264Prio = isWifi ?
			mSettingsCtrl.getBool(ESetting.H264Wifi) ? videoPrios.get(ECodecType.H264.name()) : 0 :
			mSettingsCtrl.getBool(ESetting.H264Cell) ? videoPrios.get(ECodecType.H264.name()) : 0;

		int VP8Prio = isWifi ?
			mSettingsCtrl.getBool(ESetting.VP8Wifi) ? videoPrios.get(ECodecType.VP8.name()) : 0 :
			mSettingsCtrl.getBool(ESetting.VP8Cell) ? videoPrios.get(ECodecType.VP8.name()) : 0;

		String strVideoCodecPrios = "Video codec priorites " + (isWifi ? "Wifi" : "Cell") + 
				"  h264:" + H264Prio +
				", vp8:" + VP8Prio;

		Log.d(LOG_TAG, strVideoCodecPrios);
		Log.printlnSimplified(4,  "Codecs", strVideoCodecPrios);		
		SipMain_swig.enableVideoCodecs(H264Prio, VP8Prio);
	}

	/**
	 * Pushes audio and media options to native code. Software noise reduction and echo mode are
	 * chosen by which platform audio effects exist, and the sample rate can be overridden for two
	 * device checks and for slow CPUs.
	 */
	private void setMediaPreferences()
	{
		int noVad = mSettingsCtrl.getBool(ESetting.Vad) ? 0 : 1;
		// Holds 1 when the Qos setting is on, despite its name. noVad holds 1 when VAD is off.
		int noQoS = mSettingsCtrl.getBool(ESetting.Qos) ? 1 : 0;
        boolean useVqmon = mSettingsCtrl.getBool(ESetting.FeatureVQmon);
        int startRtpPort = mSettingsCtrl.getInt(ESetting.RTPPortStart);
		int noiseReductionIn = 0;
		int noiseReductionOut = 0; 
		// Software input noise reduction is used only when the setting is on and the platform
		// noise suppressor or audio effects are missing.
		if (mSettingsCtrl.getBool( ESetting.NoiseReduction ) && (!SoundManager.isAudioEffectAvailable() || !SoundManager.isNoiseSuppressorAvailable()))
		{
			noiseReductionIn = 1;
		}

		// When the platform suppressor exists, NoiseReductionOut is saved as true. The next check
		// is then false, so software output reduction stays 0 on such devices.
		if ( SoundManager.isAudioEffectAvailable() && SoundManager.isNoiseSuppressorAvailable())
		{
			mSettingsCtrl.set( ESetting.NoiseReductionOut, true );
		}

		if (mSettingsCtrl.getBool( ESetting.NoiseReductionOut) && (!SoundManager.isAudioEffectAvailable() || !SoundManager.isNoiseSuppressorAvailable()))
		{
			noiseReductionOut = 1;
		}

		int echoCancelationMode = 0;
		int echoCancelationTail = 0;
		// AudioApiType 1 is treated as OpenSL, which steers the echo mode choice below.
		int echoAlgoType = mSettingsCtrl.getInt( ESetting.AudioApiType );
		boolean useOpenSL = (echoAlgoType == 1 ? true : false);

		// Modes sent: 0 off, 1 built-in, 2 WebRTC, 4 WebRTC low latency. AECMode 1 uses built-in
		// if available, else off. 2 uses WebRTC, switching to 4 with OpenSL and low latency. Any
		// other value uses WebRTC when built-in is missing or OpenSL is used, else built-in. Only
		// WebRTC modes get a tail length.
		if( mSettingsCtrl.getBool( ESetting.EchoCancellation ) )
		{
			int aec = mSettingsCtrl.getInt( ESetting.AECMode );
			switch(aec){
			case 1 : //AUTO
				if( !SoundManager.isAudioEffectAvailable() || !SoundManager.isAcousticEchoCancelerAvailable() )
						{
							// echo cancellation off
							echoCancelationMode = 0;
							echoCancelationTail = 0;
						}
				else
				{
					echoCancelationMode = 1;//BuiltIn
					echoCancelationTail = 0;
				}
				break;
			case 2 : //Webrtc
				echoCancelationMode = 2;//Webrtc
				if(useOpenSL && mSettingsCtrl.getBool( ESetting.LowLatencyControl ))
					echoCancelationMode = 4; //MobileWebrtc
				echoCancelationTail = getEchoCancelationTail();
				break;
			case 0 : //GUI
			default :
				//Persist
				if( !SoundManager.isAudioEffectAvailable() || !SoundManager.isAcousticEchoCancelerAvailable() || useOpenSL) //for lowLatency control
				{
					//Use Webrtc algorithm
					echoCancelationMode = 2;//Webrtc
					echoCancelationTail = getEchoCancelationTail();
				}
				else
				{
					echoCancelationMode = 1;//BuiltIn	
					echoCancelationTail = 0;
				}
				break;
			}
		}

		int clockRate =  mSettingsCtrl.getInt( ESetting.ClockRate );

		if (Utils.isMotorolaAtrix() || Utils.isMotorolaDroidX2())
		{
			// Atrix and Droid X2 use a 22050 sample rate when the device supports it.
			final int atrixClockRate = 22050;
			// 22050 Hz is used only when AudioRecord reports a valid minimum buffer for mono
			// 16-bit at that rate. A negative result is an error code, and the setting's rate is
			// kept.
			int minBufferSize = (AudioRecord.getMinBufferSize(atrixClockRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			if (minBufferSize < 0)
			{
				Log.e(LOG_TAG, "Unable to set " + ((Utils.isMotorolaAtrix()) ? "Atrix" : "Droid X2") + " sample rate to " + atrixClockRate);
			}
			else
			{
				clockRate =  atrixClockRate;
				Log.i(LOG_TAG, "Forcing " + ((Utils.isMotorolaAtrix()) ? "Atrix" : "Droid X2") + " sample rate to " + atrixClockRate);
			}
		}

		int mediaQuality =  mSettingsCtrl.getInt( ESetting.MediaQuality );
		
		// A slow CPU overrides both the sample rate and media quality, including the device
		// override above.
		if ( Utils.isSlowCPU() )
		{		    
            clockRate =  mSettingsCtrl.getInt( ESetting.ClockRateSlowCPU );            
            mediaQuality = mSettingsCtrl.getInt( ESetting.MediaQualitySlowCPU );
        }
		float micGain = SipStackManager.getInstance().getSoundMgr().getMicrophoneGain();
        float spkGain = SipStackManager.getInstance().getSoundMgr().getSpeakerGain();
		int ringbackTone =  mSettingsCtrl.getInt( ESetting.RingbackTone );
		int keepAliveTls = mSettingsCtrl.getInt(ESetting.KeepAliveTls);

		String mediaPreferences = "[Media Options] setMediaPreferences vad " + (1-noVad)
											  + " qos " + noQoS
											  + " startRtpPort " + startRtpPort
											  + " noiseReductionOut " + noiseReductionOut
											  + " noiseReductionIn " + noiseReductionIn
											  + " echoCancellationMode " + echoCancelationMode
											  + " echoCancellationTail " + echoCancelationTail
											  + " clockRate " + clockRate
                                              + " mediaQuality " + mediaQuality
                                              + " micGain " + micGain
                                              + " spkGain " + spkGain
											  + " ringbackTone " + ringbackTone
											  + " strictSdpPort " + mSettingsCtrl.getBool( ESetting.StrictSdpPort )
                                              + " useVbr " + mSettingsCtrl.getBool( ESetting.VariableBitrate )
                                              + " keepAliveTls " + keepAliveTls
                                              + " use VQmon " + useVqmon
                                              + " packetTime " + mSettingsCtrl.getInt( ESetting.PacketTime );
		Log.d(LOG_TAG, mediaPreferences);
		Log.printlnSimplified(4, "Media Options",  mediaPreferences.replace("[Media Options] ", ""));

		// Argument order must match the native signature. The log line above prints VAD as 1 -
		// noVad, the inverse of what is passed.
		SipMain_swig.setMediaOptions( noVad,
											noQoS,	
											startRtpPort,									
											mSettingsCtrl.getBool( ESetting.StrictSdpPort ), 
											noiseReductionIn, 
											noiseReductionOut,
											echoCancelationMode,
											echoCancelationTail,
											clockRate,
                                            mediaQuality,
                                            micGain,
                                            spkGain,
											ringbackTone,
                                            mSettingsCtrl.getBool( ESetting.VariableBitrate ),
                                            useVqmon,
											keepAliveTls,
											mSettingsCtrl.getInt(ESetting.PacketTime));

		int minBufferSizeRec = mSettingsCtrl.getInt( ESetting.MinBufferSizeRec );
		int minBufferSizePlay = mSettingsCtrl.getInt( ESetting.MinBufferSizePlay );
		SipMain_swig.setMinBufferSizeRec(minBufferSizeRec);
		SipMain_swig.setMinBufferSizePlay(minBufferSizePlay);
		// The auto-record setting is parsed case-insensitively into ECallRecordingType, and its
		// ordinal is sent.
		SipMain_swig.setAutoRecording(ECallRecordingType.valueOfIgnoreCase(mSettingsCtrl.getStr( ESetting.AutoRecordCalls)).ordinal());
		SipMain_swig.setPeakMeterMode( (mSettingsCtrl.getBool( ESetting.ShowAudioMeters )) ? 1 : 0 );
	}

	private int getEchoCancelationTail()
	{
        // Tail length in ms: 10 with low-latency control, otherwise 20. The parse fallback also
        // gives 20.
        final String DEFAULT_ECHO_WEBRT_LENGTH = "20";
        final String DEFAULT_ECHO_WEBRT_LENGTH_LOWER = "10";
		int echoTail = 0;
        try {
        	//Get lower for Lowlatency.
    		if(mSettingsCtrl.getBool(ESetting.LowLatencyControl))
    		{
    			echoTail  = Integer.parseInt(DEFAULT_ECHO_WEBRT_LENGTH_LOWER);
    		}
    		else
    		{
    			echoTail  = Integer.parseInt(DEFAULT_ECHO_WEBRT_LENGTH);
			}
        }catch(NumberFormatException e) {
        	Log.e(LOG_TAG, "Unable to parse DEFAULT_ECHO_WEBRT_LENGTH = " + DEFAULT_ECHO_WEBRT_LENGTH);
            echoTail = 20;
        }
		return echoTail;	
	}
    

    /**
     * Pushes only the echo mode and tail. It uses the same decision as setMediaPreferences, so
     * change the two together. With echo cancellation off it sends 0, 0.
     */
    public void setECParameters()
    {
        if (mSettingsCtrl.getBool(ESetting.EchoCancellation))
        {
            int echoCancelationTail = 0;
            int echoCancelationMode = 0;
            int echoAlgoType = mSettingsCtrl.getInt( ESetting.AudioApiType );
            boolean useOpenSL = (echoAlgoType == 1 ? true : false);

            {
                int aec = mSettingsCtrl.getInt( ESetting.AECMode );
                switch(aec){
                case 1 : //AUTO
                    if( SoundManager.isAudioEffectAvailable() && SoundManager.isAcousticEchoCancelerAvailable() )
                        {
                            echoCancelationMode = 1;//BuiltIn  
                            echoCancelationTail = 0;
                        }
                        else
                        {
                            // echo cancellation off
                            echoCancelationMode = 0;
                            echoCancelationTail = 0;
                        }
                    break;
                case 2 : //Webrtc
                    echoCancelationMode = 2;//Webrtc
                    if(useOpenSL && mSettingsCtrl.getBool(ESetting.LowLatencyControl))
                        echoCancelationMode = 4; //for WebRTC low latency mode
                    echoCancelationTail = getEchoCancelationTail();
                    break;
                case 0 : //GUI
                default :
                    //Persist
                    if( !SoundManager.isAudioEffectAvailable() || !SoundManager.isAcousticEchoCancelerAvailable() || useOpenSL) //for lowLatency control
                    {
                        //Use Webrtc algorithm
                        echoCancelationMode = 2;//Webrtc
                        echoCancelationTail = getEchoCancelationTail();
                    }
                    else
                    {
                        echoCancelationMode = 1;//BuiltIn 
                        echoCancelationTail = 0;
                    }
                    break;
                }
            }
            SipMain_swig.SetECParams(echoCancelationMode, echoCancelationTail);
        }
        else
        {
            SipMain_swig.SetECParams(0,0);
        }
    }

	
	private void setupNatTraversal()
	{
		// Chooses between the TSM tunnel and STUN/DNS for NAT traversal and pushes the choice to
		// native code. The path not taken is explicitly cleared so no old setting remains.
		boolean useDnsSrv = mSettingsCtrl.getBool(ESetting.DnsSrv);
		boolean useTsm = mSettingsCtrl.getBool(ESetting.UseTsm);
		// UseTsm cannot stay true without the tunnel feature, so it is turned off and saved to
		// settings.
		if (!mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel) && useTsm)
		{
		    mSettingsCtrl.set(ESetting.UseTsm, false);
		    Log.w( LOG_TAG, "Inconsistent value for UseTsm. ca not be true if FeatureTsmTunnel is disabled!" );
		    useTsm = false;
		}

		ETravStrategy travStrategy = (ETravStrategy)mSettingsCtrl.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
		boolean wifiLock =  mSettingsCtrl.getBool(ESetting.WifiLock);
		Log.d(LOG_TAG, "[Other Settings] Keep WiFi radio awake: " + wifiLock );
		Log.printlnSimplified(4, "Other Settings",  "Keep WiFi radio awake: " + wifiLock );
		StringBuilder nat = new StringBuilder();
		nat.append("[NAT traversal] chosen strategy   : " + travStrategy);
		nat.append("\n");
		Log.d(LOG_TAG, nat.toString());
		Log.printlnSimplified(4, "Settings", nat.toString());

		Boolean bUseWifiNatTraversal = false;

		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			Log.d(LOG_TAG, "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());
			Log.printlnSimplified(4, "Settings", "Network type " + networkInfo.getType() + " " + networkInfo.getTypeName());

			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				bUseWifiNatTraversal = true;
			}
		}

		// Set up DNS server for DNS SRV queries.
		if (useDnsSrv)
		{
			handleDnsServers();
		}
		// The tunnel is used only when UseTsm is on and the strategy is Tsm. That path clears STUN
		// and every DNS server.
		if (useTsm && travStrategy == ETravStrategy.Tsm)
		{
			boolean useBalancing = false;
			boolean useNagle = false;
			String strTsmServer = mSettingsCtrl.getStr( ESetting.TsmSrv );
			ETsmTransportType tsmTransport = (ETsmTransportType)mSettingsCtrl.getEnum( ESetting.TsmTransport, ETsmTransportType.class );
			ETscfSocketTransportType tscfMediaTransport = (ETscfSocketTransportType)mSettingsCtrl.getEnum( ESetting.TscfMediaTransport, ETscfSocketTransportType.class );
			int tscfMediaRedundancyFactor = mSettingsCtrl.getInt(ESetting.TscfMediaRedundancyFactor);
			// The redundancy factor must be 0–2. Example: a stored 3 is logged and sent as 0.
			if (tscfMediaRedundancyFactor < 0 || tscfMediaRedundancyFactor > 2)
			{
				Log.e(LOG_TAG, "Invalid value of tscfMediaRedundancyFactor " + tscfMediaRedundancyFactor);
				tscfMediaRedundancyFactor = 0;
			}
			useBalancing = mSettingsCtrl.getBool( ESetting.TscfMediaUseBalancing );
			useNagle = mSettingsCtrl.getBool( ESetting.TscfUseNagle );

			nat.append("\n")
			   .append("[NAT traversal] TSM server       : " + strTsmServer).append("\n")
			   .append("[NAT traversal] TSM transport       : " + tsmTransport).append("\n")
			   .append("[NAT traversal] TSCF Media transport       : " + tscfMediaTransport.toString()).append("\n")
			   .append("[NAT traversal] TSCF Media Redundancy Factor       : " + tscfMediaRedundancyFactor).append("\n")
			   .append("[NAT traversal] "+(useBalancing ? " " : "not ")+"using load balancing").append("[NAT traversal] "+(useNagle ? " " : "not ")+"using Tscf Nagle");
			if (!TextUtils.isEmpty(strTsmServer))
			{
				SipMain_swig.setTsmServer(strTsmServer);
			}
			else
			{
				Log.e(LOG_TAG, "tsmServer is invalid");
			}
			// Tunnel transport ordinal with the enable flag true and the Nagle setting.
			SipMain_swig.setTsmTransport(tsmTransport.ordinal(), true, (useNagle));
			SipMain_swig.setTscfMediaParams(tscfMediaTransport.ordinal(), tscfMediaRedundancyFactor, useBalancing);
			SipMain_swig.setStunServer("", "");
			SipMain_swig.setDnsServers("", "", "", "");
		}
		else
		{
			// STUN 3G also needs Utils.hasInternetSupport().
			boolean useStun = mSettingsCtrl.getBool(ESetting.UseStun);
			boolean useStun3G = mSettingsCtrl.getBool(ESetting.UseStun3G) && Utils.hasInternetSupport();
			
			String strStunServer = mSettingsCtrl.getStr( ESetting.StunSrv );
			nat.append("\n")
			   .append("[NAT traversal] use STUN          : " + useStun).append("\n")
			   .append("[NAT traversal] use STUN 3G       : " + useStun3G).append("\n")
			   .append("[NAT traversal] use DNS SRV       : " + useDnsSrv).append("\n")
			   .append("[NAT traversal] stun server       : " + strStunServer); 
			// Wi-Fi uses UseStun and every other network uses UseStun3G. Either way STUN is
			// skipped while a VPN is active. The primary domain goes with the server.
			if (((!bUseWifiNatTraversal && useStun3G) || (bUseWifiNatTraversal && useStun)) && !isVpnActive())
			{
				Account activeAccount = mAccountsCtrl.getPrimaryAccount();
				if (activeAccount != null)
				{
					mPrimaryAccountDomain = activeAccount.getDomain();
				}
				SipMain_swig.setStunServer(strStunServer, mPrimaryAccountDomain);
			}
			else
			{
				SipMain_swig.setStunServer("", "");
			}
			// Clears the tunnel, so an earlier TSM setup cannot stay active on this path.
			SipMain_swig.setTsmServer("");
			SipMain_swig.setTsmTransport(ETsmTransportType.NONE.ordinal(), false, false);
			Log.d(LOG_TAG, "Setting DNS Servers: " + mDns1 + " , " + mDns2 + " , " + mDns3 + " , " + mDns4);
			SipMain_swig.setDnsServers(mDns1, mDns2, mDns3, mDns4);
		}
	}

	/**
	 * Pushes rport, PRACK, hash-in-URI and destination IP affinity flags, the server probation
	 * period and the SIP timers, all read fresh from settings.
	 */
	private void setupSip()
	{
		boolean rport = mSettingsCtrl.getBool(ESetting.UseRport);
		boolean prack = mSettingsCtrl.getBool(ESetting.UsePrack);
		boolean encodeHashInUri = mSettingsCtrl.getBool(ESetting.UseHashInUri);
		Log.d(LOG_TAG,"[SIP Options] useRport " + rport);
		Log.d(LOG_TAG,"[SIP Options] usePrack " + prack);
		Log.d(LOG_TAG,"[SIP Options] useHashInUri " + encodeHashInUri);
		Log.printlnSimplified(4, "SIP Options", "use Rport " + rport);
		Log.printlnSimplified(4, "SIP Options", "use Prack " + prack);
		Log.printlnSimplified(4, "SIP Options", "encode Hash in Uri " + encodeHashInUri);

		if (rport)
		{
			SipMain_swig.setRport(1);
		}
		else
		{
			SipMain_swig.setRport(0);
		}

		if (prack)
		{
			SipMain_swig.setPrack(1);
		}
		else
		{
			SipMain_swig.setPrack(0);
		}

		if (encodeHashInUri)
		{
			SipMain_swig.setHashInUri(1);
		}
		else
		{
			SipMain_swig.setHashInUri(0);
		}
		
		boolean siganlAffinity = mSettingsCtrl.getBool(ESetting.UseDestinationIpAffinity);
		SipMain_swig.setDestinationIpAffinity(siganlAffinity);
		
		SipMain_swig.setServerProbationPeriod(mSettingsCtrl.getInt(ESetting.ServerProbationPeriod));
		
		Log.d(LOG_TAG, "[SIP Timers] SipT1Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT1Timeout));
		Log.d(LOG_TAG, "[SIP Timers] SipT2Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT2Timeout));
		Log.d(LOG_TAG, "[SIP Timers] SipT4Timeout                       :" + mSettingsCtrl.getInt(ESetting.SipT4Timeout));
		Log.d(LOG_TAG, "[SIP Timers] SipTDTimeout                       :" + mSettingsCtrl.getInt(ESetting.SipTDTimeout));
		Log.d(LOG_TAG, "[SIP Timers] SipTransactionTimeout              :" + mSettingsCtrl.getInt(ESetting.SipTransactionTimeout));
		Log.d(LOG_TAG, "[SIP Timers] SipTCPConnectTimeout               :" + mSettingsCtrl.getInt(ESetting.SipTCPConnectTimeout));
		Log.d(LOG_TAG, "[SIP Timers] SipFailoverMinDelay                :" + mSettingsCtrl.getInt(ESetting.SipFailoverMinDelay));
		Log.d(LOG_TAG, "[SIP Timers] SipFailoverAdditionalRandomDelay   :" + mSettingsCtrl.getInt(ESetting.SipFailoverAdditionalRandomDelay));

		// Timer argument order must match the native signature. The values are passed as stored,
		// with no range checks here.
		SipMain_swig.setSipTimers(mSettingsCtrl.getInt(ESetting.SipT1Timeout),
									  mSettingsCtrl.getInt(ESetting.SipT2Timeout),
									  mSettingsCtrl.getInt(ESetting.SipT4Timeout),
									  mSettingsCtrl.getInt(ESetting.SipTDTimeout),
									  mSettingsCtrl.getInt(ESetting.SipTransactionTimeout),
									  mSettingsCtrl.getInt(ESetting.SipTCPConnectTimeout),
									  mSettingsCtrl.getInt(ESetting.SipFailoverMinDelay),
									  mSettingsCtrl.getInt(ESetting.SipFailoverAdditionalRandomDelay));
	}

	/*
	 Resets preferences for all applicable settings. 
	 */	    
	public void ResetPreferences()
	{
		Log.d(LOG_TAG,"resetPreferences() ");

	    // Pushes media, NAT traversal and SIP options in that order, reading each from current
	    // settings. It does not reinitialize the stack itself.
	    setMediaPreferences();
	    setupNatTraversal();
	    setupSip();
	}
	private native int srvLookup();
	
	/**
	 * Schedules a delayed MSG_DO_REGISTER for the account with a growing delay, and keeps a
	 * ReRegData record so repeats can be spotted and the delay can grow.
	 */
	private void startReRegisterTimer(String nickname)
	{
		Log.i(LOG_TAG, "startReRegisterTimer for " + nickname );
		
		// Re-registration is only scheduled while the stack is initialized.
		if (!mInitialized)
		{
			// Returns early when the stack is not initialized, so no retry is scheduled while the
			// stack is down.
			Log.i(LOG_TAG, "startReRegisterTimer : Ignoring request to start reregister since the stack is not initialized");
			return;
		}
			
		long lastRegisterInterval = -1;
		if (mReRegTimers.size() > 0)
		{
			synchronized (mReRegTimers) 
			{
				try {
					
					for(ReRegData reRegTimer:mReRegTimers)
					{
						if(nickname.equals(reRegTimer.nickname))
						{
	                        // Uses wall-clock time. A failure that arrives before the pending
	                        // retry is due is ignored, so a burst of failures schedules one retry.
	                        long now = System.currentTimeMillis();
                            //Sometimes native code can generate several REGISTER_FAILED in row, try to handle this
                            if (now < reRegTimer.nextRegisterTime) 
                            {
                                Log.d(LOG_TAG, "Skipping re-registration timer for " + nickname);
                                return ; /*ignore second reg timer restart request */
                            }
                            // Takes the previous delay and drops the old record, which is replaced
                            // below.
                            lastRegisterInterval =reRegTimer.reRegisterInterval;
                            mReRegTimers.remove(reRegTimer);
                            Log.i(LOG_TAG, "Removed reRegTimer size =" +  mReRegTimers.size());
                        }
                    }
                }
                
                catch(Exception e)
                {
                    Log.e(LOG_TAG,"mReRegTimers error " + e);
                }
            }
		}
		
		ReRegData reRegData = new ReRegData();
		reRegData.nickname = nickname;
		long newRegInterval = DEFAULT_REG_INTERVAL;
		
        // Back-off: no record gives 3 s, 3 s gives 30 s, under 600 s adds 30 s, and 600 s or more
        // resets to 30 s. Example: 3, 30, 60, …, 570, 600, then 30 again. MSG_DO_REGISTER and
        // MSG_REGISTERED both remove the record, which restarts the sequence at 3 s.
        if (lastRegisterInterval <= 0)
        {
            newRegInterval =  INITIAL_REG_INTERVAL;
        }
        else if (lastRegisterInterval < 600000)
		{
		/* Increase time between re-registers by 30 seconds per attempt, up to 10 minutes */
		        
		  if(lastRegisterInterval == 3000)
            	newRegInterval = DEFAULT_REG_INTERVAL;
            else
            	newRegInterval =  lastRegisterInterval + 30000;
		}
        else 
        {
            newRegInterval = DEFAULT_REG_INTERVAL;
        }

     	reRegData.reRegisterInterval = newRegInterval;
		 reRegData.nextRegisterTime = System.currentTimeMillis() + newRegInterval;
		Date now = new Date();
		if ( mInitialized )
		{
			// The delayed message goes through the timer wrapper keyed by nickname, so
			// removeStackHandlerMsgs(MSG_DO_REGISTER, nickname) can cancel it.
			sendStackHandlerMsg(MSG_DO_REGISTER, nickname, newRegInterval);
			
			synchronized (mReRegTimers) {
				mReRegTimers.add(reRegData);
			}
			Log.d(LOG_TAG, "Account " + nickname + " will attempt to MSG_DO_REGISTER in " + newRegInterval + " milliseconds " + now.toString());
			Log.printlnSimplified(4, "Account", "Account " + nickname + " will attempt to MSG_DO_REGISTER in " + newRegInterval + " milliseconds " + now.toString());
		}
		// if failed is because stack was not initialized
		else if (mREINITInProgress != true)
		{
			sendStackHandlerMsg(MSG_DO_REINIT,"",newRegInterval);
		
			synchronized (mReRegTimers) {
				mReRegTimers.add(reRegData);
			}
			Log.d(LOG_TAG, "Account " + nickname + " will attempt to MSG_DO_REINIT in " + newRegInterval + " milliseconds " + now.toString());
			Log.printlnSimplified(4, "Account", "Account " + nickname + " will attempt to MSG_DO_REINIT in " + newRegInterval + " milliseconds " + now.toString());
		}
		else
		{
			Log.d(LOG_TAG,"ignore timer");
			Log.printlnSimplified(4, "Account", "ignore timer");
		}
	}


	/**
	 * Only when the app manages presence: sends appear-offline with an empty note for one account,
	 * or for every active SIP account when nickname is null. Only SIP accounts with IM/presence
	 * are included. Called before logouts.
	 */
	private void sendPresenceUpdate(String nickname)
	{
		if( mSettingsCtrl.getBool(ESetting.FeatureManagePresenceByApp) )
		{
			Presence pres = new Presence(null, null);
			pres.setStatus(Presence.EPresenceStatus.eAppearOffline);
			pres.setPresenceNote("");
			List<Account> accounts;
			if(nickname != null)
			{
				accounts = new ArrayList<Account>();
				Account acc = mAccountsCtrl.getAccount(nickname);
				if(acc != null)
					accounts.add(acc);
			}
			else
				accounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
			
			for(Account acc : accounts)
			{
				if(acc != null)
				{
					if(acc.getType().ordinal() == EAccountType.Sip.ordinal() && acc.getIsIMPresence())
						SIPImManager.getInstance().sendPresenceUpdate(acc, pres, false);
				}
			}
		}
	}
	
	/**
	 * arg1 is -1 and obj is msgText. A delay of 0 or less posts straight to the queue. A positive
	 * delay goes through the timer wrapper, keyed by category, id and text ("0" for null).
	 */
	private void sendStackHandlerMsg(int msgId, String msgText, long delay) {
		if (stackHandler != null) {
			if ( delay <= 0 )
				stackHandler.sendMessage(stackHandler.obtainMessage(msgId, -1, 0, msgText));
			else {
				BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, msgId, (msgText == null ? "0" : msgText), stackHandler, stackHandler.obtainMessage(msgId, -1, 0, msgText), delay);
			}
		} else {
			// Rebuilds a missing thread, for example after the watchdog tore it down. After
			// destroy() this creates nothing and the message is dropped with an error log.
			createStackThread();
			if (stackHandler == null) {
				Log.e(LOG_TAG, "Unable to create stack thread - very, very bad");
			} else {
				if ( delay <= 0 )
					stackHandler.sendMessage(stackHandler.obtainMessage(msgId, -1, 0, msgText));
				else
					BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, msgId, (msgText == null ? "0" : msgText), stackHandler, stackHandler.obtainMessage(msgId, -1, 0, msgText), delay);
			}
		}
	}

	public void DeRegistered(int accountId, String nickname)
	{
		Log.i(LOG_TAG, "invoke regEventSubscribeStop " + accountId + " " + nickname);
		// The reg-event subscription is stopped first, even when the notice below is skipped.
		SipMain_swig.regEventSubscribeStop(nickname);
		Log.i(LOG_TAG, "OnDeRegistered account " + accountId + " " + nickname);
		Log.printlnSimplified(4, "Account", "DeRegistered account " + accountId + " " + nickname);
		// On valid ids it posts MSG_DEREGISTERED. mRegHandler then fires Deregistered, which sets
		// mIsDeregistered and queues MSG_DO_UNREGISTER for the account.
		if (mShuttingDown)
		{
			Log.d(LOG_TAG, "ignoring deregistration - shutting down");
		}
		else if (accountId < 0)
		{
			Log.d(LOG_TAG, "ignoring invalid account id");
		}
		else
		{
			Bundle data = new Bundle();
			data.putString("nickname", nickname);
			Message msg = mRegHandler.obtainMessage(MSG_DEREGISTERED, Integer.valueOf(accountId));
			msg.setData(data);
			mRegHandler.sendMessage(msg);
		}
	}

	public void OnNotRegistered(int accountId, String nickname, int statusCode, String statusText)
	{
		Log.i(LOG_TAG, "OnNotRegistered " + accountId + " " + nickname + " status: " + statusCode + " " + statusText);
		Log.printlnSimplified(4, "Account", "Not registered " + accountId + " " + nickname + " status: " + statusCode + " " + statusText);
		if (mShuttingDown)
		{
			Log.d(LOG_TAG, "ignoring registration - shutting down");
			return;
		}

		Log.d(LOG_TAG, "mConnType = " + mConnType + " mConnectionManager.getOtherConType() = " + mConnectionManager.getOtherConType());
		// A 503 with "broken pipe" during a call only sets waitReInit and returns with no notice,
		// so the next dataConnected can recover the call.
		if (statusCode == 503 && mConnType != EConnType.None && thereIsActive())
		{
			Log.d(LOG_TAG, "There is an active call, connection-oriented transport got disconnected");
			if (mController.getPhoneCtrl().getEvents().getCallCount() > 0
					&& statusText.toLowerCase().indexOf("broken pipe") > -1)
			{
				Log.d(LOG_TAG, "There is an active call, will try to reconnect the call if another network becomes active");
				waitReInit = true;
				return;
			}
		}

		String strError;
		// A 503 with no known connection is checked against real connectivity. A negative result
		// replaces both the code and the text. Example: -3 gives the no-data-channel text, and
		// mRegHandler later schedules a retry for codes -1 to -3.
		if (statusCode == 503 && mConnType == EConnType.None)
		{
			int conn = checkNetworkConnectivity();
			if (conn < 0)
			{
				strError = Utils.getResourceString("tNoDataNetworkAvailable");
				if (conn == -2)
				{
					if (mSettingsCtrl.genbandEnabled())
					{
						strError = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
					}
					else
					{
						Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap( ESetting.GuiVisibilities, String.class, EGuiVisibility.class );
						if (visibilities != null)
						{
							EGuiVisibility allow3g = visibilities.get("Allow3gCalls");
							if (allow3g != null && allow3g == EGuiVisibility.Hidden)
							{
								strError = Utils.getResourceString("tNoWifiConnection");
							}
							else
							{
								strError = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
							}
						}
					}
				}
				else if (conn == -3)
				{
					strError = Utils.getResourceString("tThereIsNoDataChannel");
				}
				statusCode = conn;
			}
			else
			{
				strError = statusText;
			}
		}
		else if (statusCode == 70025)
		{
			// 70025 gets the service-unavailable text with the code in parentheses. mRegHandler
			// cuts the text at the first "(" again.
			strError = Utils.getResourceString("tServiceUnavailable") + "(" + statusCode + ")";
		}
		else
		{
			strError = statusText;
		}

		Log.i(LOG_TAG, "Delete this account (" + accountId + ") " + nickname);
		// Only a real account id (0 or more) deletes the native account and clears its
		// unregister-in-progress flag.
		if (accountId >= 0)
		{
			delete(nickname);
			mAccountsCtrl.setUnregisterInProgress(nickname, false);
		}

		Bundle data = new Bundle();
		data.putString("nickname", nickname);
		// arg1 carries the account id, arg2 the final status code and obj the text. The nickname
		// travels in the data bundle.
		Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, accountId, statusCode, strError);
		msg.setData(data);
		mRegHandler.sendMessage(msg);

		// Releases a loginAccount that may be blocked waiting for this account's logout, and
		// removes the variable so the next logout creates a fresh one.
		synchronized (mUnregisterSyncVariables)
		{
			ConditionVariable sync = mUnregisterSyncVariables.get(nickname);
			if (sync != null)
			{
				sync.open();
				mUnregisterSyncVariables.remove(nickname);
			}
		}
	}

	public void OnRegistered(int accountId, String nickname, int expires)
	{
		Log.i(LOG_TAG, "OnRegistered account " + accountId + " " + nickname + " expires=" + expires);
		Log.printlnSimplified(4, "Accoubnt", "Registered account " + accountId + " " + nickname + " expires=" + expires);
		if (mShuttingDown)
		{
			Log.d(LOG_TAG, "ignoring registration - shutting down");
		}
		else if (mAccountsCtrl.getInBatterySaver())
		{
			// In battery saver a successful registration is answered by disabling every account
			// instead of reporting it.
			int conn = checkNetworkConnectivity();
			SipMain_swig.disableAll(true, (conn >= 0 || conn == -2));
		}
		else
		{
			if (accountId < 0)
			{
				Log.d(LOG_TAG, "ignoring invalid account id");
			}
			else
			{
				Bundle data = new Bundle();
				data.putString("nickname", nickname);
				Message msg = mRegHandler.obtainMessage(MSG_REGISTERED, accountId, expires);
				msg.setData(data);
				mRegHandler.sendMessage(msg);
			}

			// With provisioning on but not logged in, the account just registered is queued for
			// unregistration.
			if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)
					&& mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn)
			{
				Log.d(LOG_TAG, "Prov enabled; but not logged in.");
				sendStackHandlerMsg(MSG_DO_UNREGISTER, nickname, 0);
			}
		}
	}

	public String basicSrvLookup(String domain)
	{
		String result = new String("");
		Log.d(LOG_TAG, "calling srvLookup()");
		srvLookup();
		Log.d(LOG_TAG, "called srvLookup()");
		return result;
	}

	public int checkStatus(String nickname)
	{
		Log.d(LOG_TAG, "checkStatus() " + nickname);
		// Returns the native registration status for the nickname unchanged.
		int status = SipMain_swig.checkRegistration(nickname);
		Log.d(LOG_TAG, "Account  " + nickname + " status " + status);
		return status;
	}

	@Override
	public void dataConnected(EConnType connectionType)
	{
		Log.i(LOG_TAG, "[Data Connection] dataConnected() " + connectionType );
		Log.printlnSimplified(4,"Data connection", "data connected " + connectionType);
		
		boolean reInitialize = false;
		
		// If disconnected timer is running, stop it
		if ( mDataDisconnectedTimerTask != null )
		{
			reInitialize = mDataDisconnectedTimerTask.cancel(); // true if the pending disconnect re-init had not run yet
			mDataDisconnectedTimerTask = null;
		}
		if ( mDataDisconnectedTimer != null )
		{
			mDataDisconnectedTimer.cancel();
			mDataDisconnectedTimer = null;
		}
		
		// Check to see if IP address is different
		String newIp = getLocalIp();
		// The IP and connection type together decide whether anything changed. If both match the
		// last values, the call returns here.
		Log.d(LOG_TAG, "[IP address] newIp(1) " + newIp + " oldIp " +   mCurrentIp );
		
		// If not different, return
		if ( newIp.equalsIgnoreCase(mCurrentIp) && mConnType == connectionType )
		{
			Log.d(LOG_TAG,"ignoring dataConnected - same IP detected");
			return;
		}
		
		mConnType = connectionType;
		// Set new IP to mCurrentIp
		mCurrentIp = newIp;

		// If there is an active call, 
		// let's try to recover it. 
		CallData activeCall = CallManager.getInstance().getActiveCall();
		// Call recovery runs only when a call is active and waitReInit was set by the disconnect.
		// An active call without waitReInit goes on to the reinit below, whose hangupAllCalls ends
		// it.
		if (activeCall != null && waitReInit)
		{
			if(mSettingsCtrl.getBool(ESetting.UseTsm) && mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel)) // TSCF will auto recover call
			{
				Log.d(LOG_TAG,"dataconnected, using TSCF, auto call recovery will be tried");
				return;
			}
			else
			{
				Log.d(LOG_TAG,"dataconnected, recovering call");

				// The account is found by the call's nickname. With no match, recovery is dropped
				// and no reinit follows.
				Account account = null;
				List<Account> accounts = mAccountsCtrl.getAccounts();
				for( Account acc : accounts )
				{
					if ( acc.getNickname().equals(activeCall.getAccountNickname()) )
					{
						account = acc;
						break;
					}
				}

				if( account == null )
				{
					Log.e(LOG_TAG,"Unable to retrieve account info for the call, cannot recover call");
					return;
				}

				// Keep-alive and global IP follow the new connection type, with global IP forced
				// off over VPN, as in addAccount.
				int globalIp      = 0 ;
				int keepAlive     = 30; // This is default
				if ( mConnType == EConnType.Wifi )
				{
					globalIp = account.getGlobalIp() ? 1 : 0;
					keepAlive = account.getKeepAliveWifi();
				}
				else
				{
					globalIp = account.getGlobalIp3G() ? 1 : 0;
					keepAlive = account.getKeepAlive3G();
				}

				if ( isVpnActive() )
				{
					globalIp = 0; // global IP is not used over VPN
				}

				CallManager_swig.recoverCall(activeCall.getCallId(), account.getSipTransportType().ordinal(), keepAlive, globalIp, isVpnActive());
				return;
			}
		}
		else if (activeCall == null)
		{
			Log.d(LOG_TAG,"dataconnected, no call to recover");
		}
		
		
		
		// With a usable network, the stack is reinitialized unless provisioning is on and not
		// logged in.
		int connState = checkNetworkConnectivity();
		if (connState >= 0) // Valid network
		{
			Log.d(LOG_TAG,"Valid network");
			
			if ( !mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || (mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedIn))
			{
				Log.d(LOG_TAG,"reinitializing stack due to dataConnected");
				sendStackHandlerMsg(MSG_DO_REINIT,"",0);
			}
		}
			
		else
		{
			// If timer service was running and we're disconnected, then reinit stack to get new bindings
			if (reInitialize && thereIsActive())
			{
				// Only when this callback cancelled a disconnect timer that had not yet fired and
				// an active account exists. The IP marker forces the next dataConnected to count
				// as a change.
				Log.d(LOG_TAG,"reinitializing stack due to dataDisconnected");
				mCurrentIp = "1.1";
				sendStackHandlerMsg(MSG_DO_REINIT,"",0);
			}
			
			//Set status
			String strError = Utils.getResourceString("tNoDataNetworkAvailable");
			// Cleared so that other paths such as startReRegisterTimer treat the stack as down.
			mInitialized = false; // So that periodic reinit doesn't happen
			if (connState == -2)
			{
				if (mSettingsCtrl.genbandEnabled())
				{
					strError = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
				}
				else
				{
					Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap( ESetting.GuiVisibilities, String.class, EGuiVisibility.class );
					if (visibilities != null)
					{
						EGuiVisibility allow3g = visibilities.get("Allow3gCalls");
						if (allow3g != null && allow3g == EGuiVisibility.Hidden)
						{
							strError = Utils.getResourceString("tNoWifiConnection");
						}
						else
						{
							strError = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
						}
					}
				}
			}
			else if (connState == -3)
			{
				strError = Utils.getResourceString("tThereIsNoDataChannel");
			}
			
			//If we are logged in now, lets set error to registration
			if ( !mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || (mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedIn))
			{
				// Reported only when provisioning is off or logged in, to every non-disabled
				// account of any type.
				globalRegistrationFailure(connState, strError, false);
			}
		}		
	}

	@Override
	public void dataDisconnected()
	{
		Log.i(LOG_TAG, "dataDisconnected()");
		
		
		// Cancel any running disconnected timer
		if ( mDataDisconnectedTimerTask != null )
		{
			mDataDisconnectedTimerTask.cancel();
			mDataDisconnectedTimerTask = null;
		}
		
		if( (mDataDisconnectedTimer != null) )
		{
			mDataDisconnectedTimer.cancel();
			mDataDisconnectedTimer = null;
		}
		
		// Nothing is scheduled if the stack was never initialized.
		if (!mInitialized)
			return;
		
		// An empty IP becomes the marker, so a reconnect with the same address is still seen as a
		// change.
		if(mCurrentIp == null || mCurrentIp.equals(""))
		{
			mCurrentIp = "1.1";		
		}
		
		if ( thereIsActive())
		{
			// With a call in progress no timer is set. waitReInit lets dataConnected recover the
			// call instead.
			if (mController.getPhoneCtrl().getEvents().getCallCount() > 0 )
			{
				Log.d(LOG_TAG,"There is an active call and another network is available, will try to reconnect the call when " + mConnectionManager.getOtherConType() + " connects");
				waitReInit = true;
			}
			else
			{
				Log.d(LOG_TAG,"dataDisconnected, there is no Active call");
				// Fires after mDataConnectivityTimer ms (3000) unless dataConnected cancels it
				// first. Example: a drop and a reconnect 1 s later on new Wi-Fi cancels this task,
				// and dataConnected makes a single reinit.
				mDataDisconnectedTimerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Set to 1.1 so when reconnect the IpChanged will be true
						// This is useful if native lib doesn't report datadisconneted and we try to reconnect w/o
						// re-getting a new local IP
						if (thereIsActive())
						{
							Log.d(LOG_TAG,"reinitializing stack due to dataDisconnected");
							mCurrentIp = "1.1";		
							mConnType = EConnType.None;
							sendStackHandlerMsg(MSG_DO_REINIT,"",0);		
						}		
					}
				};
				
				mDataDisconnectedTimer = new Timer();
				mDataDisconnectedTimer.schedule(mDataDisconnectedTimerTask, mDataConnectivityTimer);
			}
		}
	}

	public int checkNetworkConnectivity() // 1 = WiFi, 0 = CELL, -1 = NA, -2 = CELL DISABLED, -3 = no network
	{
	    // Starts at -1, which is also the result for an active network that is not connected,
	    // whether or not it is available.
	    int connectivity = -1;
	    int networkType = -1;
        int subType = -1;
	    String typeName = new String();
	    String subTypeName = new String();
	    
        ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		if(networkInfo != null)
		{
    		if(!networkInfo.isConnected())
    		{
    			Log.e(LOG_TAG, "Network is not connected");
    			Log.printlnSimplified(6, "Network Settings", "Network is not connected");
    			typeName = "none";
    			subTypeName = "none";
    			if(networkInfo.isAvailable())
				{
					Log.d(LOG_TAG, "Network is disconnected, but is available");
					Log.printlnSimplified(4, "Network Settings", "Network is disconnected, but is available");
					connectivity = -1;
				}
    		}
    		else
    		{
    			typeName = networkInfo.getTypeName();
    			networkType = networkInfo.getType();
    			subTypeName = networkInfo.getSubtypeName();
    			subType = networkInfo.getSubtype();
    			
    			// Wi-Fi is 1. Any other connected type is cellular: -2 when Allow3gCall is off,
    			// otherwise 0 whatever the subtype, since the slow-subtype branch also returns 0.
    			if(networkType == ConnectivityManager.TYPE_WIFI)
    			{
    				Log.d(LOG_TAG, "Wifi network - ok to register");
    				Log.printlnSimplified(4, "Network Settings", "Wifi network - ok to register");
    				connectivity = 1;
    			}
    			else // CELL
    			{
					if (!mSettingsCtrl.getBool( ESetting.Allow3gCall ))
					{
    					Log.d(LOG_TAG, "Connected to cellular network, but allow3g is disabled");
    					Log.printlnSimplified(4, "Network Settings", "Connected to cellular network, but allow3g is disabled");
    					connectivity = -2;
					}
    				else if(subType == TelephonyManager.NETWORK_TYPE_EDGE
    						|| subType == TelephonyManager.NETWORK_TYPE_GPRS
    						|| subType == TelephonyManager.NETWORK_TYPE_1xRTT
    						|| subType == TelephonyManager.NETWORK_TYPE_CDMA)
    				{
    					Log.d(LOG_TAG, "Cellular network below 3G speeds - ok to register");
    					Log.printlnSimplified(4, "Network Settings", "Cellular network below 3G speeds - ok to register");
    					connectivity = 0;
    				}
    				else
    				{
    					connectivity = 0;
    				}
    			}
    		}
		}
		else
		{
		    // No active network at all gives -3 and resets the connection manager's stored type.
		    if (mConnectionManager != null)
		    {
		        mConnectionManager.resetConType();
		    }
		    Log.d(LOG_TAG, "No network connectivity");
			Log.printlnSimplified(4, "Network Settings", "No network connectivity");
			connectivity = -3;
		}

        StringBuilder networkTypeStr = new StringBuilder();
        networkTypeStr.append("[Network Type] " + networkType + "-" + typeName+" Network Subtype "+subType+"-"+subTypeName);
		Log.d(LOG_TAG, networkTypeStr.toString());
		Log.printlnSimplified(4, "Network Settings", networkTypeStr.toString());
		return connectivity;
	}

	// 0 = none, 1 = cell unknown, 2 = cell high speed, 3 = cell low speed, 4 = Wifi
	public int getConnectionType() {

		// Mapping of mConnType. MSG_DO_REGISTER compares the result with 4 to decide whether it is
		// on Wi-Fi.
		int ret = 0;
        Log.d(LOG_TAG, "mConnType = " + mConnType);
		if(mConnType != EConnType.None)
		{
			if(mConnType == EConnType.CellUnknown)
				ret = 1;
			else if(mConnType == EConnType.CellHighSpeed)
				ret = 2;
			else if(mConnType == EConnType.CellLowSpeed)
				ret = 3;
			else if(mConnType == EConnType.Wifi)
				ret = 4;
		}
		return (ret);
	}
	
	/**
	 * Delegates to the timer wrapper and returns its result unchanged.
	 */
	public int ScheduleATimer(final int timerId, final int timeOut)
	{
        int retVal = 0;
        retVal = BriaTimerWrapper.schedule(timerId, timeOut);
        return retVal;
    }

	public int CancelATimer(final int timerId)
	{
		return BriaTimerWrapper.cancel(timerId);
	}

	/**
	 * Passes a timer expiry back to the native stack's onTimerExpiry and returns its result.
	 */
	public int firePJTimer(final int timerId)
	{
		return SipMain_swig.onTimerExpiry(timerId);
	}

    /**
     * Clears the ignore-timer-task flag on request from the native layer, as a successful init
     * does.
     */
    public void enableTimer()
    {
        Log.i(LOG_TAG, "JNI instructs to activate timer");       
        IGNORE_BRIA_TIMERTASK = false;
        Log.d(LOG_TAG, "Resumed timer task from now on");
    }
	
	/*
	 * Task started on each stack (re)initialization; it does no work.
	 */
	private class ResetCallsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
	
	
	/*
	 *  Notifies all attached registration observers.
	 */
	public void notifyObserver(INotificationAction<IRegistrationManagerObserver> observerAction)
	{
	    // All three observer calls forward to the delegate. execute runs once for each attached
	    // observer.
	    m_observableRegAdapter.notifyObserver(observerAction);
	}

	@Override
    public void attachObserver(IRegistrationManagerObserver observer)
    {
        m_observableRegAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(IRegistrationManagerObserver observer)
    {
        m_observableRegAdapter.detachObserver(observer);
    }
    /**
     * Field initializers run before the constructor body, so the delegate exists before anything
     * can notify.
     */
    private SyncObservableDelegate<IRegistrationManagerObserver> m_observableRegAdapter = new SyncObservableDelegate<IRegistrationManagerObserver>();
    
	/**
	 * Reports RegistrationFailed to every observer for the named account. An empty or null
	 * nickname falls back to the primary account. Any Throwable inside is logged and swallowed.
	 */
	void fireOnRegError(final String nickname, final int statusCode, final String statusDescription)
	{
		Log.e(LOG_TAG, "fireOnRegError " + nickname );

		notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
		{
			@Override
			public void execute(IRegistrationManagerObserver observer)
			{
				try
				{
					List<Account> accounts = mAccountsCtrl.getAccounts();
					if (accounts != null)
					{
						Account account = null;
						if (nickname == null || nickname.length() == 0)
						{
							account = mAccountsCtrl.getPrimaryAccount();
						}
						for (Account nsAcc: accounts)
						{
							if (nsAcc.getNickname().equals(nickname))
							{
								account = nsAcc;
								break;
							}
						}
						if (account == null)
						{
							Log.e(LOG_TAG, "Unable to find info on account " + nickname );
							return;
						}
						// lastTlsCertInfo goes along as the status tag, so a certificate failure
						// can be shown with the error.
						EAccountStatus status = EAccountStatus.RegistrationFailed;
						status.setTag(lastTlsCertInfo);
						observer.onAccountStatusChanged(account, status, statusCode, statusDescription);
						lastTlsCertInfo = null; // Only used once
					}
					else
					{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable t)
				{
					Log.e(LOG_TAG, "OnRegError  throwed exception - " + t);
				}
			}
		});
	}

	void fireOnVpnConnectionFailed(final int statusCode, final String statusDescription)
	{
			notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
			{
				@Override
				public void execute(IRegistrationManagerObserver observer)
				{
					observer.onVpnConnectionFailed(statusCode, statusDescription);
				}
			});
	}

	/**
	 * Notifies observers but does not set the account's status. Callers do that when needed. The
	 * notice is skipped when the account already has that status, except TryingToRegister, which
	 * is always sent.
	 */
	void fireOnRegStateChange(final EAccountStatus newStatus, final String nickname)
	{
		notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
		{
			@Override
			public void execute(IRegistrationManagerObserver observer)
			{
				try
				{
					List<Account> accounts = mAccountsCtrl.getAccounts();
					if (accounts != null)
					{
						Account account = null;
						for (Account nsAcc: accounts)
						{
							if (nsAcc.getNickname().equals(nickname))
							{
								account = nsAcc;
								break;
							}
						}
							
						if (account == null)
						{
							Log.e(LOG_TAG, "Unable to find info on account " + nickname );
							return;
						}
						
						if (account.getAccountStatus() == newStatus && newStatus != EAccountStatus.TryingToRegister)
							return;
						
						observer.onAccountStatusChanged(account, newStatus, 0, "");
					}
					else
					{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable t)
				{
					Log.e(LOG_TAG, "onRegistrationStatusChange threw exception " + t);
				}
			}
		});
		// Runs after the notification is queued, whether or not the account was found. It marks
		// deregistered and queues an unregister of the account.
		if(EAccountStatus.Deregistered == newStatus)
		{
			mIsDeregistered = true;
			sendStackHandlerMsg(MSG_DO_UNREGISTER, nickname, 0);
		}	
	}

	/**
	 * Reports Registered with code 200 unless the account already has that status. duration is not
	 * used.
	 */
	void fireOnRegistered(final String nickname, final int duration)
	{
		notifyObserver(new INotificationAction<IRegistrationManagerObserver>()
		{
			@Override
			public void execute(IRegistrationManagerObserver observer)
			{
				try
				{
					List<Account> accounts = mAccountsCtrl.getAccounts();
					Log.d(LOG_TAG, "mAccountsCtrl is not null");
					if (accounts != null)
					{
						Account account = null;
						for (Account nsAcc: accounts)
						{
							if (nsAcc.getNickname().equals(nickname))
							{
								account = nsAcc;
								break;
							}
						}

						Log.d(LOG_TAG, "There are no null accounts");
						if (account == null)
						{
							Log.e(LOG_TAG, "Unable to find info on account " + nickname );
							return;
						}
						
						if (account.getAccountStatus() != EAccountStatus.Registered)
						{
							observer.onAccountStatusChanged(account, EAccountStatus.Registered, 200, "");
						}
						Log.d(LOG_TAG, "a_observer is not null");

						// Queued from inside the observer action, so the reg-event subscription is
						// requested once for each attached observer, and not at all when none is
						// attached.
						sendStackHandlerMsg(MSG_DO_REG_SUB_START,nickname,0);
					}
					else
					{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable t)
				{
					Log.e(LOG_TAG, "fireOnRegistered throwed exception " + t);
				}
			}
		});
	}


	public int delete(String nickname)
	{
		Log.d(LOG_TAG, "delete() " + nickname);
		Log.printlnSimplified(4,  "Account", "delete() " + nickname);
		// Removes the account from the native stack. A result of 0 or more is treated as success.
		int result = SipMain_swig.deleteAccount(nickname);
        if (result >= 0)
        {
            Bundle data = new Bundle();
            data.putString("nickname", nickname);
            // Status 200 with "OK" makes mRegHandler skip the error report and only mark an
            // enabled account Unregistered.
            Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, result, 200, "OK");
            msg.setData(data);
            mRegHandler.sendMessage(msg);
        }
        
        return result;
	}

	public void destroy()
	{
		Log.d(LOG_TAG, "destroy()");
		// The flag is set first so createStackThread refuses to rebuild. Then the thread is quit,
		// this object stops listening and the shared connection manager is stopped and nulled.
		mShuttingDown = true;
		destroyStackThread();
		mConnectionManager.removeListener(this);
		mConnectionManager.stop();
		mConnectionManager = null;
	}
	
	
	public void xmppAccountConnected( final String nickname )
	{
		// XMPP connects are reported through the same path as a SIP registration, with 3600 passed
		// as the duration.
		final int DURATION = 3600;
        fireOnRegistered(nickname, DURATION);
	}
	

	public void xmppAccountDisconnected( final String nickname, final int statusCode, final String statusText  )
	{
        fireOnRegError(nickname, statusCode, statusText);
	}

	/**
	 * Built with the no-argument Handler, so it is bound to the looper of the thread that
	 * constructs the instance. Every observer notification runs on that thread.
	 */
	private Handler mRegHandler = new Handler() 
	{
		@Override
		public void handleMessage ( Message msg)
		{
			// Read for each message, so a change to the branded-errors setting applies to the next
			// message.
			boolean isBriaServer = mSettingsCtrl.getBool( ESetting.FeatureBrandedSipErrors );
			
			switch ( msg.what )
			{
			case MSG_DEREGISTERED:
			case MSG_REGISTERING:
			case MSG_UNREGISTERING:
			case MSG_REGISTERED:
			case MSG_NOINBOUNDCALLS_REGISTERED:
			{
				// These five notices carry only the nickname, in the data bundle. Each one becomes
				// a state change for observers.
				Bundle data = msg.getData();
				String nickname = null;
				if ( data != null )
				{
					nickname = data.getString("nickname");
				}

				switch (msg.what)
				{
				case MSG_REGISTERING:
				{
					Log.i(LOG_TAG, "MSG_REGISTERING " + nickname );
					fireOnRegStateChange(EAccountStatus.TryingToRegister, nickname);
					break;
				}
				case MSG_REGISTERED:
				{
					// arg2 carries the expiry that OnRegistered passed.
					int expire = msg.arg2;
					Log.i(LOG_TAG, "MSG_REGISTERED expires=" + expire + " nickname=" + nickname);
					fireOnRegistered(nickname, expire);
					// Success removes the retry record, so a later failure starts the back-off
					// again at 3 s.
					removeReRegisterTimer(nickname);
					List<Account> accounts = mAccountsCtrl.getAccounts();

                    for (Account nsAcc: accounts)
                    {
                        if (nsAcc.getNickname().equals(nickname))
                        {

							// Set the presence status online after registration
							SIPImManager.getInstance().accountConnected(nickname,nsAcc.getUserName(), nsAcc.getDomain());
							break;
						}
					}

					break;
				}
				case MSG_UNREGISTERING:
				{
				    Log.i(LOG_TAG, "MSG_UNREGISTERING " + nickname);
					fireOnRegStateChange(EAccountStatus.Disabled, nickname);
					break;
				}
				case MSG_DEREGISTERED:
				{
				    Log.i(LOG_TAG, "MSG_DEREGISTERING " + nickname);
					fireOnRegStateChange(EAccountStatus.Deregistered, nickname);
					break;
				}
				case MSG_NOINBOUNDCALLS_REGISTERED:
				{
					Log.i(LOG_TAG, "MSG_NOINBOUNDCALLS_REGISTERED " + nickname);
					fireOnRegStateChange(EAccountStatus.RegisteredOutboundOnly, nickname);
					break;

				}
				}
				break;
			}
			// Turns a failure or deletion into observer notices, a retry decision and an IM
			// disconnect.
			case MSG_NOT_REGISTERED:
			{
				
				int statusCode = msg.arg2;
				Bundle data = msg.getData();
				String nickname = null;
				if ( data != null )
				{
					nickname = data.getString("nickname");
				}
				
				String statusText    = (String) msg.obj;
				// Cuts the text at the first "(" past the start. Codes 0–999 are mapped by the SIP
				// error helper and get the code appended. Example: "Service Unavailable(503)"
				// becomes "Service Unavailable ( 503 )", and the helper's message is used if
				// non-empty.
				int pos=statusText.indexOf('(');
                if(pos>0){
                    statusText= statusText.substring(0, pos);
                }
                String briaMessage = "";
                if(statusCode>=0 && statusCode<1000){
                	briaMessage = new BriaSipError(statusCode, statusText).getUserMsg(isBriaServer);
                    statusText += " ( " + statusCode + " )";
                }
                if(briaMessage.isEmpty())
                	briaMessage = statusText;

				List<Account> accounts = mAccountsCtrl.getAccounts();
				Account acc = null;

				Log.i(LOG_TAG, "MSG_NOT_REGISTERED " + statusCode + " " + statusText + " nickname=" + nickname);
				// TCP and TLS count as socket-based. Only UDP accounts have an early 503 ignored.
				boolean isSocketBased = false;
				if (statusCode != 200)
				{
					for (Account nsAcc: accounts)
					{
						if (nsAcc.getNickname().equals(nickname))
						{
							acc = nsAcc;
							isSocketBased = (acc.getSipTransportType() == ESipTransportType.TCP || acc.getSipTransportType() == ESipTransportType.TLS);
							break;
						}
					}

					// A 503 within 30 s of the last reinit on a UDP account is not reported to
					// observers.
					if (statusCode == 503
							&& (mLastReInit + 30000) > SystemClock.elapsedRealtime() && !isSocketBased )
					{
						// A 503 shortly after reinitialization is not reported for non-socket transports.
						Log.d(LOG_TAG, "Ignoring 503 for after reinitialization");
					}
					else
					{
						// 70025 also raises the VPN-failed notice before the registration error is
						// reported.
						if(statusCode == 70025)
						{
							fireOnVpnConnectionFailed(statusCode, Utils.getResourceString("tTscfTunnelErrorDescription"));
						}
						// A TLS 503 whose message contains that unknown-error text is reported as
						// a certificate verification failure.
						if (acc!= null && (statusCode == 503 && acc.getSipTransportType() == ESipTransportType.TLS &&
							briaMessage.indexOf("Unknown error 494134") > -1))
						{
							// An unknown 503 error over TLS is reported as a certificate verification failure.
							Log.d(LOG_TAG, "Changing description from Unknown error to certificate verify failed");
							briaMessage = "certificate verify failed ( 503 )";
						}
						fireOnRegError(nickname, statusCode, briaMessage);
					}
				}

				// A 503 with "broken pipe" in the text queues a reinit, unless one is already
				// running.
				if (statusCode == 503 
						&& statusText.toLowerCase().indexOf("broken pipe") > -1)
				{
					if (!mREINITInProgress)
					{
	                    sendStackHandlerMsg(MSG_DO_REINIT,"",0);
					}
				}
                else if (statusCode >= 0 && statusCode != 200 && statusCode != 70025)
                {
                    // Other real errors (not 200 or 70025): with no connection the type is
                    // recorded as None and no retry is set. Otherwise the account is retried
                    // unless it is disabled, the code is 407, or the code is 403 on an account
                    // that is not single-register.
                    if (mConnType == EConnType.None || checkNetworkConnectivity() < 0)
                    {
                        mConnType = EConnType.None;
                    }
                    else
                    {
                        // Retry registration on error except for 407 and (for single-reg providers) 403
                        if (acc != null && acc.getAccountStatus() != EAccountStatus.Disabled && statusCode != 407
                                && (statusCode != 403 || acc.getSingleRegister()))
                        {
                            startReRegisterTimer(acc.getNickname());
                        }
                    }
                }
                
                else if (statusCode < 0 && statusCode > -4)
                {
                    // We may not get update from network connectivity but we want a way to wake up from no
                    // network state, so schedule a timer to check
                    Log.d(LOG_TAG, "No network now. Schedule to wake up and check");
                    // Connectivity codes -1 to -3 get a retry too, so the account recovers even if
                    // no network callback arrives. The 407 and 403 checks cannot match these
                    // codes.
                    if (acc != null && acc.getAccountStatus() != EAccountStatus.Disabled && statusCode != 407
    		                && (statusCode != 403 || acc.getSingleRegister()))
                    {
                        startReRegisterTimer(acc.getNickname());
                    }
                }
                // For status 200 the account was not looked up above. Either way the IM layer is
                // told the account is disconnected.
                if (acc == null)
                {
                	for (Account nsAcc: accounts)
                	{
                		if (nsAcc.getNickname().equals(nickname))
                		{
                			acc = nsAcc;
                			SIPImManager.getInstance().accountDisConnected(nickname);
                            break;
                       }
                    }
                }
                else
                {
                    SIPImManager.getInstance().accountDisConnected(acc.getNickname());
                }
				// Marks Unregistered when a deletion (200) hits an enabled account, or when a
				// currently Registered account fails.
				if (acc != null && ((statusCode == 200 && acc.isEnabled()) || acc.getAccountStatus() == EAccountStatus.Registered))
				{
					fireOnRegStateChange(EAccountStatus.Unregistered, nickname);
					acc.setAccountStatus(EAccountStatus.Unregistered);
				}

				break;
			}
			case MSG_VPN_FAILED:
			{
				Log.w(LOG_TAG, "Vpn failed!");
				// Same message mapping as MSG_NOT_REGISTERED, but without trimming or appending
				// the code.
				int nStatusCode = msg.arg2;
				String strTag = (String)msg.obj;
				String strDescr = "";
				if(nStatusCode >= 0 && nStatusCode < 1000){
					strDescr = new BriaSipError(nStatusCode, strTag).getUserMsg(isBriaServer);
				}
				if(!strDescr.isEmpty()) 
					strTag = strDescr;
				fireOnVpnConnectionFailed(nStatusCode, strTag);
				break;
			}
			default:
			{
				Log.e(LOG_TAG, "Unknown message type");
				break;
			}
			}
		}
	};

	/** True when VPN use is enabled and a VPN interface has a local address. */
	private boolean isVpnActive()
	{
	    boolean vpnActive = false;
	    String vpnIp = "";
	    
	    // Logs and reports false when the user disabled VPN use, without scanning interfaces.
	    // Otherwise any non-empty VPN interface address counts as active.
	    if (!mSettingsCtrl.getBool( ESetting.UseVpn ))
	    {
	        Log.i(LOG_TAG, "Using VPN  is disabled by user.");
	        Log.printlnSimplified(4, "Settings",  "Using VPN  is disabled by user.");
	        vpnActive = false;
	    }
	    else
	    {
    	    vpnIp = getVpnLocalIp();
            if ( !TextUtils.isEmpty(vpnIp) )
            {
                vpnActive = true;
            }
	    }
	    
		return vpnActive;
	}
	
	/** True when user wants to use VPN. */
    private boolean isVpnEnabled()
    {
        return mSettingsCtrl.getBool( ESetting.UseVpn );
    }

    private String getPreferableIpAddress(List<InetAddress> inetAddresses)
    {
        String localIp = "";
        InetAddress inetAddress = null;
        if (inetAddresses.size() == 0)
        {
            localIp = "";
        }
        else
        {
            if (inetAddresses.size() > 1)
            {
                boolean hasIpv4Address = false;
                for (InetAddress address : inetAddresses)
                {
                    if (address instanceof Inet4Address)
                    {
                        if (address.isLoopbackAddress())
                            continue;
                        hasIpv4Address = true;
                        inetAddress = address;
                        break;
                    }
                }

                if (!hasIpv4Address)
                {
                    for (Iterator iter = inetAddresses.listIterator(); iter.hasNext();)
                    {
                        InetAddress ine = (InetAddress) iter.next();
                        if (!ine.isLoopbackAddress())
                        {
                            inetAddress = ine;
                            break;
                        }
                    }
                }
            } else if (inetAddresses.size() == 1)
            {
                inetAddress = inetAddresses.get(0);
                if (inetAddress.isLoopbackAddress())
                {
                    inetAddress = null;
                }
            }
            
            if (inetAddress != null)
            {
                localIp = Utils.getIpAddressAsText(inetAddress.getAddress());
                if (TextUtils.isEmpty(localIp))
                {
                    Log.w(LOG_TAG, "Faild to get IP address from byte array");
                }
            } else
            {
                Log.w(LOG_TAG, "No valid InetAddress for the current Network Interface");
            }
        }
        return localIp;
    }

	/**
	 * Checks for VPN address.
	 * 
	 * @return	blank IP when not available, otherwise IP address as a text.
	 */
	private String getVpnLocalIp()
	{
		// Logs every interface first, then scans them for a VPN-style name.
		printAllNetworkInterfaces();
		
		Enumeration<NetworkInterface> networkInterfaces;
        try
        {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null)
            {
                while (networkInterfaces.hasMoreElements())
                {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    String netIfDisplayName = networkInterface.getDisplayName();
                    if (netIfDisplayName != null && netIfDisplayName.length() >= 3)
                    {
                        // Compares the first three letters of the display name. Example: "tun0"
                        // matches "tun". It returns from the first matching interface that has any
                        // address, even if that interface yields "".
                        String vpnAdapter = netIfDisplayName.substring(0, 3);
                        if(vpnAdapter.equals("ppp")||
                           vpnAdapter.equals("tun")||
                           vpnAdapter.equals("tap")|| 
                           vpnAdapter.equals("l2t")||
                           vpnAdapter.equals("ips")) // VPNs start with ppp, tun, tap, l2t or ips.
                        {
                            List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                            if (!inetAddresses.isEmpty())
                            {
                                return getPreferableIpAddress(inetAddresses);
                            }
                        }
                    }
                }
            }
        } catch (SocketException e)
        {
            Log.e(LOG_TAG, e.toString());
        }
        
		return "";
	}
	
	private void printAllNetworkInterfaces() 
	{
		Enumeration<NetworkInterface> networkInterfaces;
		try {
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
			if (networkInterfaces != null) {
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface networkInterface = networkInterfaces
							.nextElement();

					StringBuilder sb = new StringBuilder();
					String netIfNameStr = networkInterface.getName();
					String netIfDisplayName = networkInterface.getDisplayName();
					String ipaddress = "";

					// Builds one log entry per interface with its non-loopback addresses. Any
					// Throwable is logged and stops the listing.
					sb.append("Network Interface 0:  name: " + netIfNameStr
							+ ", display name: " + netIfDisplayName);
					sb.append('\n');

					Enumeration<InetAddress> inetAddresses = networkInterface
							.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddress = inetAddresses
								.nextElement();

						if (inetAddress.isLoopbackAddress()) {
							continue;
						}

						ipaddress = Utils.getIpAddressAsText(inetAddress.getAddress());
						if (!TextUtils.isEmpty(ipaddress))
		                {
    						sb.append("ipaddress: " + ipaddress);
    						sb.append('\n');
		                } else {
		                    Log.w(LOG_TAG, "Faild to get IP address from byte array");
		                }
					}
					
					Log.d(LOG_TAG, sb.toString());
				}
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Get local IP error", t);
		}
	}


	
	/** Logs all network interfaces and their addresses. */
	private void listNetworkInterfaces()
	{	
        Enumeration<NetworkInterface> networkInterfaces;
        try
        {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null)
            {
                while (networkInterfaces.hasMoreElements())
                {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    String netIfDisplayName = networkInterface.getDisplayName();
                    if (netIfDisplayName != null)
                    {
                        Log.d(LOG_TAG, "Net Interface - Display Name:" + networkInterface.getDisplayName());
                        Log.d(LOG_TAG, "Net Interface - Name:" + networkInterface.getName());
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements())
                        {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            Log.d(LOG_TAG, netIfDisplayName + " Net Interface - INET address - Host Address: " + inetAddress.getHostAddress());
                            Log.d(LOG_TAG, netIfDisplayName + " Net Interface - INET address - Host Name: " + inetAddress.getHostName());
                            Log.d(LOG_TAG, netIfDisplayName + " Net Interface - INET address - Host Cannonical Name: " + inetAddress.getCanonicalHostName());
                        }
                    }
                }
            }
        } catch (SocketException e)
        {
            Log.e(LOG_TAG, e.toString());
        }
	}

	/**
	 * Runs on the Timer thread. It queues a new watchdog each tick, so the stack thread's reply
	 * time shows whether that thread is alive.
	 */
	class RegistrationWatcherTask extends TimerTask
	{     
		@Override
		public void run()
		{
			 Log.d(LOG_TAG, "watchdog");

			 // No reply within 60 s rebuilds the stack thread, which throws away its queued
			 // messages. Example: uptime 200,000 with mLastWatchdog 130,000 gives 140,000 >
			 // 130,000, so the thread is rebuilt.
			 if( ((SystemClock.uptimeMillis() - 60 * 1000L) > mLastWatchdog) )  //1min
			 {
				 Log.e(LOG_TAG, "No watchdog for 60 seconds - very bad");
				 destroyStackThread();
				 createStackThread();
			 }
			 sendStackHandlerMsg(MSG_DO_WATCHDOG, "", 0);
		}
	}

	public boolean getIsDeregistered()
	{
		return mIsDeregistered;
	}

	/**
	 * Starts logging in one account. It returns -4 when provisioning blocks it, the negative
	 * connectivity code when there is no usable network, and 0 once the enable request is posted.
	 */
	public int loginAccount(final Account nsAcc)
	{
		Log.d(LOG_TAG, "[Login Settings] loginAccount() " + nsAcc.getNickname());
		
		boolean validState = false;
		
        // Allowed when provisioning is off, logged in or skipped.
        validState = !mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedIn || mController.getProvisioningCtrl().getEvents().getSkippedLogin();
		if ( !validState )
		{
			Log.d(LOG_TAG, "[Login Settings] loginAccount() " + nsAcc.getNickname() + " prov login state not valid " + mController.getProvisioningCtrl().getEvents().getLoginState());
            Log.printlnSimplified(4,  "Account", "login account " + nsAcc.getNickname() + " prov login state not valid " + mController.getProvisioningCtrl().getEvents().getLoginState());
			return -4;
		}
		int conn = checkNetworkConnectivity();
		//if we have no network, we can't connect
		if ( conn < 0)
		{
			String strError = Utils.getResourceString("tNoDataNetworkAvailable");
			if (conn == -2)
			{
				if(mSettingsCtrl.genbandEnabled())
				{
					strError = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
				}
				else
				{
					Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap( ESetting.GuiVisibilities, String.class, EGuiVisibility.class );
					if (visibilities != null)
					{
						EGuiVisibility allow3g = visibilities.get("Allow3gCalls");
						if (allow3g != null && allow3g == EGuiVisibility.Hidden)
						{
							strError = Utils.getResourceString("tNoWifiConnection");
						}
						else
						{
							strError = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
						}
					}
				}
			}
			else if (conn == -3)
			{
				strError = Utils.getResourceString("tThereIsNoDataChannel");
			}
			globalRegistrationFailure(conn, strError, false);
			return conn;

		}
		// An uninitialized stack stops the watchdog, marks the first init as done and queues a
		// reinit. That reinit's INIT step logs in all active accounts after a successful init.
		if(mInitialized != true)
		{
			Log.d(LOG_TAG, "loginAccount(): Not INITed yet. Force a INIT");
			clearInitWatchTimer();
	        mRunOnce = true;
			sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
			
		}
		// Waits up to 2 s for a pending logout of this account, so an enable cannot be followed by
		// that logout's disable.
		ConditionVariable sync;
		synchronized (mUnregisterSyncVariables)
		{
			sync = mUnregisterSyncVariables.get(nsAcc.getNickname());
		}
		if(sync != null)
		{
			// Wait for previous unregister to compleate. Otherwise enable and then disable may happen. 
			sync.block(2000); //Timeout is small just enough to execute this method. 
		}
		// Runs on mRegHandler's thread, not the stack thread, so it is not ordered against a
		// reinit just queued. When native enable fails, a full register is queued on the stack
		// thread.
		mRegHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(SipMain_swig.enableAccount(nsAcc.getNickname()) < 0)
				{
					// Enabling failed; register through the stack thread instead.
					sendStackHandlerMsg(MSG_DO_REGISTER, nsAcc.getNickname(), 0);
				}
			}
		});
		return 0;
	}

	/**
	 * Logs in every non-disabled SIP account and starts XMPP if any XMPP account exists and the
	 * feature is on. It then clears mIsDeregistered and always returns 0.
	 */
	public int loginAllActive()
	{
		Log.d(LOG_TAG, "loginAllActive() ");
		boolean xmppLogin = false;
		List<Account> accounts = mAccountsCtrl.getAccounts();
		
		for(Account acc : accounts)
		{
			int conn = checkNetworkConnectivity();
			// Connectivity is checked for each account. On cellular (0), accounts that disallow 3G
			// are skipped. Negative codes do not skip, so loginAccount reports the failure.
			if(conn >= 0 && conn != 1 && !acc.getAllow3gCallAcc())
				continue;
			if(acc.getType() == EAccountType.Sip)
			{
				if(acc.getAccountStatus() != EAccountStatus.Disabled)
					loginAccount(acc);
			}
			else if (!xmppLogin && acc.getType() == EAccountType.Xmpp)
					xmppLogin = true;
		}
		if(xmppLogin && mSettingsCtrl.getBool( ESetting.FeatureImps))
		{
			XmppManager xmppManager = XMPPImManager.getInstance();
			xmppManager.init(mSettingsCtrl, mController,mAccountsCtrl);
		    xmppManager.loginAllActive();
		}
		
		mIsDeregistered = false;
		
		return 0;
	}

	public boolean logoutAccount(final String nickname)
	{
		Log.d(LOG_TAG, "[Login Settings] logoutAccount() " + nickname);
		Log.printlnSimplified(4,  "Account", "logout account " + nickname);
		// The variable is closed before the unregister is queued, so a login for the same nickname
		// blocks until OnNotRegistered opens it or 2 s pass.
		synchronized (mUnregisterSyncVariables)
		{
			ConditionVariable sync = mUnregisterSyncVariables.get(nickname);
			if(sync == null) {
				sync = new ConditionVariable();
				mUnregisterSyncVariables.put(nickname, sync);
			}
			sync.close();
		}
		// Offline presence goes out before the unregister is queued.
		sendPresenceUpdate(nickname);
		sendStackHandlerMsg(MSG_DO_UNREGISTER, nickname, 0);
		
		// The wake-lock flag is cleared only when no enabled SIP/XMPP account remains.
		if (!thereIsActive())
		{
			if (PARTIAL_WAKE_LOCK_acquired) {
				Log.d(LOG_TAG, "unregistering Bria. Release PARTIAL_WAKE_LOCK");
				manage_partial_wake_lock(false);
				PARTIAL_WAKE_LOCK_acquired = false; 
			}
			
		} 
		return true;
	}
	
	/**
	 * Ends service for all accounts: branded contact cleanup, offline presence, disabling all
	 * accounts natively, XMPP logout, then an Unregistered notice for each enabled account. It
	 * always returns 0.
	 */
	public int logoutAllActive()
	{
		Log.d(LOG_TAG, "logoutAllActive() ");
		Log.printlnSimplified(4,  "ACcount", "logout all active");

        // unsubscribe Genband presence
        if(mSettingsCtrl.genbandEnabled())
        {
            mController.getGenbandContactCtrl().getEvents().unsubscribeFriendList(false);
            mController.getGenbandContactCtrl().getEvents().cleanFriendList();
        }
        sendPresenceUpdate(null);
        int conn = checkNetworkConnectivity();
		// Same usable-network rule for disableAll's second argument as in the reinit path.
		SipMain_swig.disableAll(true, (conn >= 0 || conn == -2));
		
		if( mSettingsCtrl.getBool(ESetting.FeatureImps))
            XMPPImManager.getInstance().logoutAllActive();
		
		List<Account> accounts = mAccountsCtrl.getAccounts();
		for(Account acc : accounts)
			if(acc.isEnabled())
				fireOnRegStateChange(EAccountStatus.Unregistered, acc.getNickname());		

		return 0;
	}

	public void reInitialize()
	{
		Log.d(LOG_TAG, "reInitialize()");
		// Ignored while provisioning is on and not logged in. Otherwise it queues a reinit and
		// drops any pending call-recovery wait.
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)
				&& mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn)
		{
			Log.d(LOG_TAG, "Not Provisioned Yet");
		}
		else
		{
			sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
			waitReInit = false;
		}
	}

    /**
     * Returns false while provisioning is on and not logged in. Otherwise it returns true as soon
     * as any SIP or XMPP account is not disabled. An empty list gives false.
     */
    private boolean thereIsActive()
    {
		Log.d(LOG_TAG, "Check thereIsActive()");
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			if (mController.getProvisioningCtrl()
					.getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
				Log.d(LOG_TAG, "Not Provisioned Yet");
				return false;
			}
		}

		List<Account> accounts = mAccountsCtrl.getAccounts();
		{
			for (Account account : accounts) {
				if ((account.getType() == EAccountType.Sip || account.getType() == EAccountType.Xmpp)
						&& account.getAccountStatus() != EAccountStatus.Disabled) {
					return true;
				}
			}
		}
        
        return false;
    }
    
	public void setController(IController ctrl)
	{
		Log.d(LOG_TAG, "setController()");
		mController = ctrl;
	}

	public void shutDown()
	{
		Log.i(LOG_TAG, "shutDown()");
		// Queues the destroy on the stack thread and stops the watchdog. The thread itself keeps
		// running.
		sendStackHandlerMsg(MSG_DO_DESTROY, "", 0);
		clearInitWatchTimer();
	}

	/**
	 * Queues a stack start without logging in accounts.
	 */
	public void startStack()
	{
		Log.i(LOG_TAG, "initialize()");
		sendStackHandlerMsg(MSG_DO_START_STACK, "", 0);
	}

	/**
	 * Queues a stack stop that hangs up calls and marks the stack uninitialized.
	 */
	public void stopStack()
	{
		Log.i(LOG_TAG, "initialize()");
		sendStackHandlerMsg(MSG_DO_STOP_STACK, "", 0);
	}

	public static boolean isInitialized()
	{
		return mInitialized;
	}
	
	/**
	 * Cancels the watchdog task and timer. Both are nulled, so repeated calls do nothing.
	 */
	private void clearInitWatchTimer()
	{
		if(mWatchdogTimerTask != null)
		{
			mWatchdogTimerTask.cancel();
			mWatchdogTimerTask = null;
		}
		if(mWatchdogTimer != null)
		{
			mWatchdogTimer.cancel();
	        mWatchdogTimer.purge();
	        mWatchdogTimer = null;
		}
	}
	
	private void manage_partial_wake_lock(boolean acquire)
	{
		return ;
	}

	/**
	 * True between a connection loss during a call and the next reInitialize.
	 */
	public boolean waitingToReInit() 
	{
		return waitReInit;
	}
}
