/*
 * Runs inter-container communication for the process as a singleton. At creation it binds a local
 * service, then exchanges connection, authorization, activation, stream-push and bring-to-front
 * messages with peer applications over the side channel, and it keeps one IccConnection per peer
 * in the shared ConnectionMap. Outgoing work enters through sendTo and replyTo: these send over an
 * open connection, or else send a CON_REQ or STREAM_PUSH first and queue the item. Every actual
 * send is a task posted through messenger. Incoming side-channel messages reach onSideChannelData,
 * which dispatches by type and then sets the manager state; DH containers in static maps carry the
 * keys between a request and its encrypted response. createInstance must run before getInstance,
 * and the side channel, messenger and listeners must be in place before traffic flows.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import com.solmetro.gt.icc.ActivationDelegationClientListener;
import com.solmetro.gt.icc.ActivationDelegationServerListener;
import com.solmetro.gt.icc.ClientAuthDelegationListener;
import com.solmetro.gt.icc.ConnectionListener;
import com.solmetro.gt.icc.IccListener;
import com.solmetro.gt.icc.IccManagerState;
import com.solmetro.gt.icc.IccManagerStateListener;
import com.solmetro.gt.icc.IccOptions;
import com.solmetro.gt.icc.IntegerHolder;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.icc.ServerAuthDelegationListener;
import com.solmetro.gt.icc.ServiceListener;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.impl.IccStateHandler;
import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.scheme.SchemeTarget;
import com.solmetro.gt.sidechannel.impl.SideChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ICC Manager. The ICC Manager provides access to a GD Applications core
 * ICC functionality.
 * 
 */
public final class IccManager
{
	/**
	 * Reply held back by replyTo while the connection to its target is being opened; priority
	 * receives the ordinal of the ForegroundPreference passed by replyTo, not the enum itself.
	 */
	private final class PendingReply
	{
		public String target;
        public String requestId;
		public Bundle bundle;
        public String[] options;
        public Integer priority;
		
		PendingReply(String target, String requestId, Bundle bundle, String[] options, Integer acceptcertokens)
		{
			this.target = target;
            this.requestId = requestId;
			this.bundle = bundle;
            this.priority = acceptcertokens;
            this.options = options;
		}
	}

	/**
	 * Request held back by sendTo while a CON_REQ or STREAM_PUSH opens the connection to its
	 * appId; target plus requestId let sendRequestInternal find and drop it when that send fails
	 * in the background, and preference stores the ForegroundPreference ordinal.
	 */
	private final class PendingRequest
	{
		public String target;
        public String requestId;
		public String packageName;
		public String type;
		public String version;
		public Bundle bundle;
        public String[] options;
        public Integer preference;
		
		PendingRequest(String target, String requestId, String packageName, String type, String version, Bundle bundle, String[] options, Integer preference)
		{
			this.target = target;
            this.requestId = requestId;
			this.packageName = packageName;
			this.type = type;
			this.version = version;
			this.bundle = bundle;
            this.preference = preference;
            this.options = options;
		}
	}

    /**
     * Counts sendTo calls and forms the last part of each generated request ID, so IDs for the
     * same appId and package differ within the process.
     */
    private int requestCounter;
    /**
     * Set once by createInstance and not cleared in this class, so later createInstance calls
     * return the first instance whatever context and listener they pass.
     */
    private static IccManager instance;
	private Context context;

	/**
	 * Constructed with this manager; bindService waits until it reports back through
	 * clearPendingBind.
	 */
	private ServiceConnection serviceConnection = new ManagerServiceConnection(this);
	/**
	 * sendTo refuses with SERVICES_NOT_ALLOWED while this is null; connection errors are reported
	 * to it, and processStreamPush takes client certificates from it.
	 */
	ConnectionListener connectionListener;
	/**
	 * Handshake flag between bindService and clearPendingBind; bindService reads it under bindLock
	 * and resets it to false after each completed wait.
	 */
	boolean bindDone;
	/**
	 * Checked before every outgoing send, which fails with SERVICES_GENERAL while it is false;
	 * bindService throws if it is already true.
	 */
	boolean serviceBound;
	boolean initialized = false;
	private IccListener iccListener;
    /**
     * Static, so one lock object serves every wait in bindService regardless of instance.
     */
    static final Object bindLock = new Object();
    private Object stateLock;
    private Object replyLock;
    private Object connectLock;
    private IccStateHandler stateHandler;
    /**
     * Single mutable state object: setState changes its value in place, and the same instance goes
     * to every listener task and is returned by getState.
     */
    private IccManagerState stateInfo;
    /**
     * Keyed by appId; an entry present here lets sendTo try a STREAM_PUSH with this value as the
     * connection's derivedKey instead of a full CON_REQ.
     */
    private static Map<String, byte[]> sessionKeys;
    /**
     * Keyed by appId or application; gives the ready flag for a connection opened by stream push,
     * with a missing entry treated as false.
     */
    private static Map<String, Boolean> streamPushFlags;

    /**
     * Application prefix of the current auth delegate; processConReq hands an authorization
     * request from an application whose name starts this string back to the activity instead of
     * answering it.
     */
    private String authDelegateName;

	/**
	 * Carries each send task, response task, state update task and incoming-intent task as
	 * Message.obj; a RemoteException from it is the send failure handled here.
	 */
	Messenger messenger;
	ClientAuthDelegationListener clientAuthDelegate;
	ServerAuthDelegationListener serverAuthDelegate;
	ActivationDelegationClientListener activationClientListener;
	ActivationDelegationServerListener activationServerListener;
	/**
	 * Accessed only under stateLock, for add, remove, contains and the iteration in setState.
	 */
	private Set<IccManagerStateListener> stateListeners;
	SideChannel sideChannel;
	ServiceListener serviceListener;
	private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>(4);
	private ArrayList<PendingReply> pendingReplies = new ArrayList<PendingReply>(4);

	static final String TAG = IccManager.class.getSimpleName();

	/**
	 * Holds the DH containers keyed by uri for authorization exchanges and by application for
	 * activation; removeConnection drops the entry under its uri.
	 */
	private static final HashMap<String, GTContainerCrypto> dhContainers = new HashMap<String, GTContainerCrypto>();
	/**
	 * Second chance for processConResp when the primary container cannot decrypt an auth package;
	 * removeConnection does not touch it.
	 */
	private static final HashMap<String, GTContainerCrypto> backupDhContainers = new HashMap<String, GTContainerCrypto>();
	
    static
    {
        sessionKeys = new HashMap<String, byte[]>();
        streamPushFlags = new HashMap<String, Boolean>();
    }
    
    /**
     * Finds the connection for the URI, falling back to the connection of the application,
     * which is then also stored against the URI.
     * @param uri
     * @param appName
     * @return the IccConnection
     */
    static IccConnection findConnection(String uri, String appName)
	{
		// Looks up by exact uri first; on a miss, the connection stored under appName is also put
		// under uri, so later lookups by that uri hit directly.
		ConnectionMap connectionMap = ConnectionMap.getInstance();
		IccConnection conn = (IccConnection) connectionMap.get(uri);

		if(conn == null) 
		{
			conn = (IccConnection) connectionMap.get(appName); 
			
			if(conn != null)
			{
				connectionMap.put(uri, conn);
			}
		}
		
		return conn;
	}

    /** Ends the wait of bindService: the service connection has reported. */
    static void clearPendingBind(IccManager manager) { manager.bindDone = true; }

    private IccManager()
    {
    }
    
    /**
     * Only reached from createInstance under the class lock, so the wait inside bindService also
     * holds back every getInstance and createInstance caller until the service reports.
     */
    private IccManager(Context c, IccListener il)
    {
        context =  c;
        iccListener = il;
        connectLock = new Object();
        replyLock = new Object();
        stateLock = new Object();
        // Blocks until the service connection reports; the listener set and state object are
        // assigned only after this returns.
        bindService();
        stateListeners = new HashSet<IccManagerStateListener>();
        stateInfo = new IccManagerState();
    }

    /**
     * Returns the IccManager singleton.
     *
     * @throws RuntimeException
     *             if the singleton has not been created yet
     */
    public synchronized static IccManager getInstance()
    {
    	GTLog.log(16, TAG, "+ getInstance()\n");
        // There is no lazy creation here, because binding the service needs the Context that only
        // createInstance receives.
        if(instance == null)
        {
        	throw new RuntimeException("IccManager hasn't yet been created.");
        }
        GTLog.log(16, TAG, "- getInstance()\n");
        return instance;
    }

    /**
     * Creates the IccManager singleton. This can be called more than once, but the same instance is returned each time.
     * 
     * @param c
     *            the context used to bind the manager service.
     * @param il
     *            the IccListener that is to receive callback ICC requests.
     * @return the IccManager instance.
     */
    public synchronized static IccManager createInstance(Context c, IccListener il)
    {
    	GTLog.log(16, TAG, "+ getInstance(c,a)\n");
        if(instance == null)
        {
            instance = new IccManager(c, il);
        }

        GTLog.log(16, TAG, "- getInstance(c,a)\n");
        return instance;
    }

	/**
	 * Starts and binds IccManagerService, then blocks the calling thread until the service
	 * connection has reported through clearPendingBind.
	 */
	private void bindService()
    {
    	GTLog.log(16, TAG, "IccManager.instigateServiceBinding() IN: _context " + context + "\n");

		// A manager binds once; a call on an already bound manager ends in a RuntimeException.
		if(serviceBound)
		{
			GTLog.log(12, TAG, "IccManager.instigateServiceBinding() - called when already bound.\n");
			throw new RuntimeException("instigateServiceBinding() called when already bound");
		}

		GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 1");
		
		Intent intent = 
        		new Intent(context, com.solmetro.gt.ndkproxy.icc.IccManagerService.class);
		
        GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 2");
        // Starting the service keeps it running independently of this binding; the bind flags of 0
        // mean the bind itself does not create the service.
        ComponentName startRet = context.startService(intent);
        GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 3 " + startRet);
        
        boolean ok = context.bindService(intent, serviceConnection, 0);
		GTLog.log(16, TAG, "IccManager.instigateServiceBinding() 4 - " + ok);
		// A false return means the system refused the bind, so no connection callback will come
		// and waiting would not end.
		if(!ok) {
			throw new RuntimeException("instigateServiceBinding FAILED: bindService problem");
			}
		// Wait until the service connection reports that binding is done
		synchronized(bindLock)
		{
			// The loop rechecks bindDone each time the wait ends, by notification or after the
			// 20-second timeout, and ignores interrupts, so the caller stays here until
			// clearPendingBind has run.
			while(!bindDone)
			{
				try 
				{
					GTLog.log(16, TAG, "IccManager.instigateServiceBinding() - waiting....\n");
					bindLock.wait(20000);
				} catch (InterruptedException e) {}
			}
			// Reset so the flag does not carry over to a later bind.
			bindDone = false;
		}
    	GTLog.log(16, TAG, "IccManager.instigateServiceBinding() OUT\n");
    }

	/**
	 * Sends an error to the peer of an existing connection using its stored uri, application and
	 * package, marked as a non-auth error; if any of the three is unset, the error is only logged.
	 */
	private void sendRemoteIccError(IccConnection conn, int code, String message, String requestId)
    {
    	GTLog.log(12, TAG, "+ sendRemoteIccErrorMessage code=" + code + " message=" + message);
    	String uri = conn.getUri();
    	String application = conn.getApplication();
    	String packageName = conn.getPackageName();
    	if (uri != null && application != null && packageName != null) {
    		sendRemoteErrorMessage(uri, application, packageName, code, message, requestId, false);
    	}
    	else {
    		GTLog.log(12, TAG, "sendRemoteIccErrorMessage unable to send error as target data not set");
    	}
    	GTLog.log(12, TAG, "- sendRemoteIccErrorMessage");
    }

    /**
     * Returns the existing connection found by lookupConnection, which also matches by prefix, or
     * registers a new one under application; isClient only affects a newly created connection.
     */
    final IccConnection createConnection(String application, boolean isClient)
    {
    	GTLog.log(16, TAG, "createAndAddConnection application =" + application + "\n");
		IccConnection conn = lookupConnection(application);

		if (conn == null)
		{
			GTLog.log(16, TAG, "createAndAddConnection isClient=" + isClient + "\n");
			conn = new IccConnection(application, this, isClient);
			ConnectionMap connectionMap = ConnectionMap.getInstance();
			connectionMap.put(application, conn);
		}
		return conn;
	}

    /**
     * Takes both the manager lock and the list lock; sendRequestInternal removes entries under the
     * list lock alone, so the inner lock is what keeps both sides consistent.
     */
    private synchronized void addPendingRequest(PendingRequest pending)
    {
        synchronized(pendingRequests)
        {
            pendingRequests.add(pending);
        }
    }

    /**
     * Appended under the manager lock only.
     */
    private synchronized void addPendingReply(PendingReply pending)
    {
        pendingReplies.add(pending);
    }

	/**
	 * Closes any connection for uri and reports the failure to connectionListener with code 500
	 * and the request ID taken from the response.
	 */
	private void onConnectionError(String uri, String error, String requestId) {
		GTLog.log(12, TAG, "onReceivedConRespConnectionError(" + uri + ") OUT\n");
		if (lookupConnection(uri) != null) {
			removeConnection(uri);
		}
		connectionListener.onConnectionError(uri, 500, error, requestId);
		GTLog.log(12, TAG, "onReceivedConRespConnectionError(" + uri + ") OUT\n");
	}

    /**
     * Auth-flagged error without a request ID; a receiving processConResp routes authError
     * messages to its client auth delegate rather than to connectionListener.
     */
    private void sendRemoteError(String uri, String app, String pkg, int code, String message)
    {
    	sendRemoteErrorMessage(uri, app, pkg, code, message, null, true);
    }

    /**
     * Connection-level error carrying the peer's request ID, so the receiver can report it against
     * that request.
     */
    private void sendRemoteErrorWithRequestId(String uri, String app, String pkg, int code, String message, String requestId)
    {
    	sendRemoteErrorMessage(uri, app, pkg, code, message, requestId, false);
    }
    
    /**
     * Errors travel as a CON_RESP over scheme sc2, version 1; the presence of code is what makes
     * processConResp treat the message as an error.
     */
    private void sendRemoteErrorMessage(String uri, String app, String pkg, int code, String message, String requestId, boolean isAuthError)
    {
    	GTLog.log(12, TAG, "sendRemoteErrorMessage() " + code + " " + message + "\n");
        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("code", code);
        map.put("message", message);
        map.put("authError", isAuthError);
        if (requestId != null) {
            map.put("requestId", requestId);
        }
        sideChannel.send(uri, app, pkg, "sc2", "1", "CON_RESP", map);
    }

    /**
     * Posts a response only while this app's process is in the foreground; in the background it
     * drops the connection for uri and returns without an exception, unlike sendRequestInternal,
     * which throws.
     */
    private void sendResponseUsingV2(String uri, Map<String, Object> map, String type) throws ServicesException {

		boolean isActive = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		// The app counts as active when a running process named exactly after this package has
		// foreground importance.
		for(Iterator<RunningAppProcessInfo> iter = procInfos.iterator();iter.hasNext();){
			RunningAppProcessInfo procInfo = iter.next();
			if(procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && procInfo.processName.equals(context.getPackageName()) ){
				isActive = true;
			}
		}

		if(!isActive){
			GTLog.log(14, TAG, "In Background so not sending Response");

			if(IccManager.lookupConnection(uri) != null){
				GTLog.log(16, TAG, "Remove connection\n");
				IccManager.removeConnection(uri);
			}

		} else {

			if(sideChannel==null)
				GTLog.log(12, TAG, "sendResponseUsingV2( " + uri + " ) OUT: wrong config, side channel not set\n");

			if(!serviceBound) 
			{
				GTLog.log(12, TAG, "sendResponseUsingV2( " + uri + " ) OUT: wrong config, service not bound\n");
				throw new ServicesException(ServicesException.Code.SERVICES_GENERAL, "wrong config, service not bound\n");
			}

			// The target must resolve to an installed handler of the custom scheme before anything
			// is posted.
			SchemeTarget channel = sideChannel.resolve(uri);
			if(!channel.isResolved())
			{
				String errMsg = "IccManager::sendResponseUsingV2: cannot open the URL resource for custom scheme: " + uri + ".sc2 Ensure that an application is installed that responds to the custom URL scheme.\n";
				GTLog.log(12, TAG, "sendResponseUsingV2( " + uri + " ) OUT: " + errMsg);
				throw new ServicesException(ServicesException.Code.SERVICES_APP_NOT_FOUND, errMsg);
			}

			GTLog.log(16, TAG, "sendResponseUsingV2( " + uri + " ) : sending ");
			// State 3 is set before posting and reset to 0 only if posting fails; otherwise it
			// stays until another setState call.
			setState(3);
			SendResponseTask request =
					new SendResponseTask(channel.getPackageName(), channel.getClassName(), type, map, sideChannel);
			
			Message message = Message.obtain();
	        message.obj = request;				
	    	try
	    	{
				messenger.send(message);
			}
	    	catch (RemoteException e)
	        {
	    		setState(0);
	        	GTLog.log(12, TAG, "sendResponseUsingV2( " + uri + " ) Sending Exception: " + e.toString());
	        	throw new ServicesException(ServicesException.Code.SERVICES_GENERAL);
	        }		
		}
	}

    /**
     * Same as sendRequestInternal with the background cleanup enabled.
     */
    private void sendRequestUsingV2(String target, boolean connect, boolean authorize, Map<String, Object> map, String type, String requestId,
    		SchemeTarget channel) throws ServicesException
    {
    	sendRequestInternal(target, connect, authorize, map, type, requestId, true, channel);
    }
    
    /**
     * Shared send path for CON_REQ, STREAM_PUSH, ACT_REQ and FRONT. sendNotInBackgroundCheck only
     * controls the background cleanup: any call made while the app is not in the foreground ends
     * in SERVICES_SENDING_APP_IN_BACKGROUND.
     */
    private void sendRequestInternal(String target, boolean connect, boolean authorize, Map<String, Object> map, String type, String requestId,boolean sendNotInBackgroundCheck,
    		SchemeTarget channel) throws ServicesException
    {
    	boolean isActive = false;
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    	for(Iterator<RunningAppProcessInfo> iter = procInfos.iterator();iter.hasNext();){
    		RunningAppProcessInfo procInfo = iter.next();
    		if(procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && procInfo.processName.equals(context.getPackageName()) ){
    			isActive = true;
    		}
    	}

    	if(!isActive){

    		// With cleanup enabled, the half-open connection and the queued request that caused
    		// this send are discarded, so a later sendTo starts over.
    		if(sendNotInBackgroundCheck==true){
    			GTLog.log(14, TAG, "In Background so not sending Auth Request");

    			if(IccManager.lookupConnection(target)!=null){
    				GTLog.log(16, TAG, "Remove connection\n");
    				IccManager.removeConnection(target);
    			}

    			synchronized(pendingRequests)
    			{
    				int index = -1;
    				int pendingSize = pendingRequests.size();

    				// Only the first entry whose target and requestId both match is removed; a
    				// null requestId matches nothing, so ACT_REQ sends leave the queue alone.
    				for(int i=0;i<pendingSize;i++){
    					GTLog.log(16, TAG, "Remove dead request\n");
    					PendingRequest req = pendingRequests.get(i);
    					if(target.equals(req.target) && (requestId != null && req.requestId != null) && requestId.equals(req.requestId))
    					{
    						GTLog.log(16, TAG, "Removed: " + requestId + "\n");
    						index = i;
    						break;
    					}
    				}
    				if (index != -1) {
    					pendingRequests.remove(index);
    				}
    			}
    		}

    		GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: sending application in background\n");
    		throw new ServicesException(ServicesException.Code.SERVICES_SENDING_APP_IN_BACKGROUND, "sending application in background\n");

    	} else {

    		if(sideChannel==null)
    			GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: wrong config, side channel not set\n");

    		if(!serviceBound) 
    		{
    			GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: wrong config, service not bound\n");
    			throw new ServicesException(ServicesException.Code.SERVICES_GENERAL, "wrong config, service not bound\n");
    		}

    		// Callers that already resolved the target pass its SchemeTarget, which skips a second
    		// resolve.
    		if (channel == null)
    		{
    			channel = sideChannel.resolve(target);
    		}
    		if(!channel.isResolved())
    		{
    			String errMsg = "IccManager::sendRequestUsingV2: cannot open the URL resource for custom scheme: " + target + ".sc2 Ensure that an application is installed that responds to the custom URL scheme.\n";
    			GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) OUT: " + errMsg);
    			throw new ServicesException(ServicesException.Code.SERVICES_APP_NOT_FOUND, errMsg);
    		}

    		GTLog.log(16, TAG, "sendRequestUsingV2( " + target + " ) : sending ");
    		setState(3);
    		// The message is addressed by the resolved package and class name rather than by
    		// target.
    		SendRequestTask request =
    				new SendRequestTask(channel.getPackageName(), channel.getClassName(), type, requestId, connect, authorize, map, sideChannel,
    						connectionListener, clientAuthDelegate);

    		Message message = Message.obtain();
    		message.obj = request;    			
    		try
    		{
    			messenger.send(message);
    		}
    		catch (RemoteException e)
    		{
    			setState(0);
    			GTLog.log(12, TAG, "sendRequestUsingV2( " + target + " ) Sending Exception: " + e.toString());
    			throw new ServicesException(ServicesException.Code.SERVICES_GENERAL);
    		}		
    	}
    }

    // Helper function to check prefernece..
    private static boolean isForegroundPreference(IccOptions.ForegroundPreference pref)
    {
        // PreferPeerInForeground and NoForegroundPreference both allow stream push; any other
        // value, null included, makes sendTo and replyTo use a CON_REQ instead.
        return pref == IccOptions.ForegroundPreference.PreferPeerInForeground || pref == IccOptions.ForegroundPreference.NoForegroundPreference;
    }


    /**
     * Process incoming connection request data.
     *
     * @param uri
     * @param application
     * @param requestId
     * @param s
     * @return false if the request comes from the current auth delegate and has to be handled by the activity, true otherwise.
     */

	@SuppressWarnings("unchecked")
	private boolean processConReq(String uri, String application, String requestId, Map<String, Object> s) {
		// Parses the map, handles the connect part, then the authorize part, and finally sends one
		// CON_RESP holding what both parts added; an early return after an error reply skips that
		// final response.
		GTLog.log(16, TAG, "processConReq(" + uri + ") IN (((((((((((((((((((((\n");

		GTLog.log(16, TAG, "processConReq() annotations.size()=" + s.size());
        GTLog.log(16, TAG, "processConReq() annotations.toString()=" + s.toString());

		// Found by uri, falling back to the entry stored under application.
		IccConnection connection = findConnection(uri, application);
		boolean isThisABackConnect = false;

		GTLog.log(16, TAG, "processConReq: isThisABackConnect\n");
		// Back-connect case: the peer's activity class already has an entry here that is not
		// connected, meaning this side asked first; that entry is then reused instead of being
		// replaced.
		SchemeTarget channel = sideChannel.resolve(application);
		if (channel != null) {
			IccConnection conn = lookupConnection(channel.getClassName());
			if (conn != null) {
				GTLog.log(16, TAG, "processConReq: in isThisABackConnect, activity mapped connection found !!!\n");
				if (!conn.isConnected()) {
					isThisABackConnect = true;
				}
			}
		}
		if (isThisABackConnect) {
			connection = lookupConnection(sideChannel.resolve(application).getClassName());
		}

		byte[] clientCert = null;
		byte[] serverCert = null;
		Boolean authorize = null;
		Boolean connect = null;
		// The peer's enterpriseUserNumber, compared below with the number the service listener
		// puts into its IntegerHolder.
		Integer acceptCerts = null;
		String connRequestId = null;

		Set<Entry<String, Object>> entries = s.entrySet();
		Iterator<Entry<String, Object>> i = entries.iterator();
		GTLog.log(16, TAG, "processConReq() s.size()=" + entries.size());
		while (i.hasNext()) {
			Entry<String, Object> entry = i.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			// The peer's serverPublic value is held in clientCert and its clientCert value in
			// serverCert; the rest of the method uses them under these local names.
			if ("serverPublic".equals(key)) {
				if (value instanceof byte[]) {
					clientCert = (byte[]) value;
				}
			} else if ("clientCert".equals(key)) {
				if (value instanceof byte[]) {
					serverCert = (byte[]) value;
				}
			} else if ("authorize".equals(key)) {
				if (value instanceof Boolean) {
					authorize = (Boolean) value;
				}
			} else if ("connect".equals(key)) {
				if (value instanceof Boolean) {
					connect = (Boolean) value;
				}
			} else if ("enterpriseUserNumber".equals(key)) {
				if (value instanceof Integer) {
					acceptCerts = (Integer) value;
				}
			} else if ("requestId".equals(key)) {
				if (value instanceof String) {
					connRequestId = (String) value;
				}
			}
		}

		// Filled by the connect and authorize parts and sent as the CON_RESP body.
		Map<String, Object> forResponse = new HashMap<String, Object>(4);
		boolean caCerticatesMatch = false;

		// if we come in with a connect process it and send response
		GTLog.log(16, TAG, "processConReq: B4 CONNECTION CHECK\n");
		// A connect request that is not a back-connect replaces any existing connection, so a
		// stale socket is not reused.
		if (connect != null && connect) {

			GTLog.log(16, TAG, "processConReq: in connection checkK\n");

			if (connection != null && !isThisABackConnect) {
				GTLog.log(16, TAG, "processConReq: connection object already present \n");
				removeConnection(uri);
				connection = null;
			}

			if (!GTInit.isIccEnabled()) {

				// Errors in the connect part carry the peer's request ID so it can match the
				// failure to its pending request.
				sendRemoteErrorWithRequestId(uri, application, requestId, 501, "Icc disabled - Server Listener not set", connRequestId);
				return true;

			}
			// The peer's clientCert value is required; it becomes the connection's derivedKey
			// below.
			if (serverCert == null) {

				sendRemoteErrorWithRequestId(uri, application, requestId, 400, "missing parameters", connRequestId);
				return true;

			}
			if (serviceListener == null) {
				throw new RuntimeException("ServiceListener has not been set.");
			}

			if (connection == null) {
				GTLog.log(16, TAG, "processConReq: storing against pkg " + application + "\n");
				// Server-side connection (isClient false) stored under application, with uri and
				// requestId recorded for later error replies.
				connection = createConnection(application, false);
				connection.setConnectionInfo(uri, application, requestId);
			}

			connection.derivedKey = serverCert;

			GTLog.log(16, TAG, "processConReq: getting information\n");
			ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
			IntegerHolder buffer2 = new IntegerHolder(0);
			// The service listener fills the local certificate into buffer and the local number
			// into buffer2; a false return ends the request with 500.
			if (!serviceListener.getServerCertificate(uri, buffer, null, buffer2)) {
				sendRemoteIccError(connection, 500, "processConReq: problem setting up service", connRequestId);
				return true;
			}
			connection.publicKey = buffer.toByteArray();
            // Ready is set only when the peer sent a number: 7 and 7 give true, while 7 and 8, or
            // a holder left empty, give false.
            if (acceptCerts != null) {
                Integer responderEntUserInt = buffer2.getValue();
                if (responderEntUserInt != null && acceptCerts != null && responderEntUserInt.intValue() == acceptCerts.intValue()) {
                    caCerticatesMatch = true;
                }
                connection.setReady(caCerticatesMatch);
            }
			// A back-connect or an already connected entry keeps its socket; only a new
			// server-side connection starts a server, whose port goes back to the peer.
			if (!connection.isConnected() && !isThisABackConnect) {
				if (!connection.createServer()) {
					sendRemoteIccError(connection, 500, "processConReq: createServer FAILED", connRequestId);
					return true;
				}
				GTLog.log(16, TAG, "processConReq: server creation SUCCESS\n");
			}
			forResponse.put("serverCert", connection.publicKey);
			forResponse.put("port", connection.getPort());
		}

		// Authorize part: returns an auth key wrapped so that only the holder of the matching DH
		// private value can read it.
		if (authorize != null && authorize) {

			// Example: delegate a.b.app.Main and application a.b.app match. Returning false makes
			// onSideChannelData call iccListener.onBringToFront and set state 5; no CON_RESP is
			// sent.
			if (authDelegateName != null && authDelegateName.startsWith(application)){
				GTLog.log(12, TAG, "processConReq: current AuthDelegate set to "+authDelegateName+" conreq sent from"+application+"\n");
				return false;
			}

			// Here the peer's serverPublic value, held in clientCert, is required.
			if (clientCert == null) {
				sendRemoteError(uri, application, requestId, 400, "missing parameters");
				return true;
			}

			byte[] clientPublic, securePackage;
			// The server auth delegate decides per application whether a key is given: a refusal
			// gives 403, and no delegate at all gives 503.
			if (serverAuthDelegate != null) {

				ByteArrayBuffer buffer = new ByteArrayBuffer(1024);

				if (!serverAuthDelegate.getAuthKey(application, buffer)) {
					sendRemoteError(uri, application, requestId, 403, "forbidden");
					GTLog.log(12, TAG, "processConReq: " + uri + " is forbidden.\n");
					return true;
				}

				byte authPackageKey[] = buffer.toByteArray();

				// Create a DH container from the servers public params and save it in a map for later retrieval
				GTContainerCrypto dhc = new GTContainerCrypto();
				// Stored by uri, so removeConnection(uri) discards it with the connection.
				dhContainers.put(uri, dhc);

				// The local public value is returned as clientPublic, so the peer can derive the
				// same key.
				clientPublic = dhc.getPublicKey();

				try {
					dhc.setPeerPublicKey(clientCert);
				} catch (Exception e) {
					GTLog.log(12, TAG, "processConReq(): " + e.getMessage() + "\n");
					sendRemoteError(uri, application, requestId, 500, e.getMessage());
					return true;
				}

				byte[] derivedKey = dhc.getDerivedKey();

				/* Encode the auth key in a JSON encoded string */
				byte[] b64key = Base64.encode(authPackageKey, 0);
				// The key is Base64-encoded with flag 0 into a JSON authKey field, which
				// extractAuthKey on the receiving side decodes the same way.
				String authPackageKeyStr = new String(b64key);
				String jsonObj = null;
				try {
					jsonObj = new JSONObject().put("authKey", authPackageKeyStr).toString();
				} catch (JSONException e) {
					GTLog.log(12, TAG, "processConReq(): JSON exception: " + e.getMessage() + "\n");
					sendRemoteError(uri, application, requestId, 500, "failed to create package");
					return true;
				}

				securePackage = dhc.encryptDataUsingDerivedKey(jsonObj.getBytes(), derivedKey);

				forResponse.put("clientPublic", clientPublic);
				forResponse.put("securePackage", securePackage);
			}
			else {
				sendRemoteError(uri, application, requestId, 503, "Auth delegation currently unavailable");
				return true;
			}
		}

		// Always present, so the receiver can set its connection's ready flag; it stays false when
		// no number was compared or the connect part did not run.
		forResponse.put("enterpriseUserMatch", caCerticatesMatch);

		// A response is sent even when neither connect nor authorize was true, holding only
		// enterpriseUserMatch.
		sideChannel.send(uri, application, requestId, "sc2", "1", "CON_RESP", forResponse);

		GTLog.log(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
		return true;
	}
    
	/**
	 * Handle a stream push request from a peer.
	 * 
	 * @param uri
	 * @param application
	 * @param s
     * @return True if the request was handled successfully, False otherwise.
	 */
	private boolean processStreamPush(String uri, String application, Map<String, Object> s) {
		// Client side of stream push: opens a socket to the port the peer announced, after
		// checking that the peer's clientCert equals the certificate held locally for this
		// application.
		GTLog.log(16, TAG, "processStreamPush() application=" + application + "\n");

		// Returns true only after the socket connects; on false, onSideChannelData falls back to a
		// forced CON_REQ.
		boolean success = false;

		// if we already have a connection object then blow it away
		if (findConnection(uri, application) != null) {
			GTLog.log(13, TAG, "processStreamPush() connection exists, assume other end knows best and recreate");
			// Any existing entry is closed and replaced, following the peer's request rather than
			// local state.
			removeConnection(uri);
		}

		GTLog.log(16, TAG, "processStreamPush(): connection is null\n");
		IccConnection conn = createConnection(application, true);

		// The ready flag comes from streamPushFlags; a missing or false entry gives false.
		Boolean isAS = streamPushFlags.get(application);
		if (isAS != null && isAS.booleanValue()) {
			conn.setReady(true);
		} 
		else {
			conn.setReady(false);
		}

		ByteArrayBuffer buffer = new ByteArrayBuffer(1024);

		// Get the certificate for this application from the connection listener
		connectionListener.getClientCertificate(application, buffer, null, null);
		// The locally held certificate becomes derivedKey and is compared below with the peer's
		// clientCert.
		conn.derivedKey = buffer.toByteArray();

		byte[] publicKeyServer = conn.derivedKey;
		Integer port = null;
		byte[] publicKeyClient = null;
		Set<Entry<String, Object>> entries = s.entrySet();

		Iterator<Entry<String, Object>> i = entries.iterator();
		while (i.hasNext()) {
			Entry<String, Object> entry = i.next();
			String key = entry.getKey();
			Object value = entry.getValue();

			if ("clientCert".equals(key)) {
				if (value instanceof byte[]) {
					publicKeyClient = (byte[]) value;
				}
			} else if ("port".equals(key)) {
				if (value instanceof Integer) {
					port = (Integer) value;
				}
			} else if ("serverCert".equals(key)) {
				if (value instanceof byte[]) {
					conn.publicKey = (byte[]) value;
				}
			}
		}

		// Without a port, the peer is told 500 through failConnection, which needs the
		// connection's target data to be set.
		if (port == null) {
			failConnection(conn, "no port received");
		} else {

			GTLog.log(16, TAG, "processStreamPush(): comparing certificates\n");
			// A mismatch, including either certificate missing, is only logged, and the method
			// returns false.
			if (!certificatesMatch(publicKeyServer, publicKeyClient)) {
				GTLog.log(13, TAG, "certificates do not match or not present - rejecting");
			} 
			else {
				if (conn.connectClient(port.intValue())) {
					GTLog.log(16, TAG, "processStreamPush(): connect to server SUCCESS\n");

					// Application is used as uri, application and package alike, as sendTo does
					// with appId.
					conn.setConnectionInfo(application, application, application);
					success = true;
				} else {
					failConnection(conn, "connecting to server failed 1");
				}
			}
		}
		return success;
	}

    /**
     * Check that the two certificates match (for stream push). Certificates whose
     * lengths differ do not match.
     * @param publicKeyServer
     * @param publicKeyClient
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean certificatesMatch(byte[] publicKeyServer, byte[] publicKeyClient)
    {
    	int serverLength;
    	int clientLength;
    	boolean match = false;
    	
        // Either key missing gives false.
        if (publicKeyServer!=null && publicKeyClient!=null)
        {
        
        	serverLength = publicKeyServer.length;
        	clientLength = publicKeyClient.length;
        	
        	// Equal lengths are compared byte by byte with Arrays.equals.
        	if (serverLength == clientLength )
        	{
        		// Do a direct string compare
        		GTLog.log(16, TAG, "Type 1 check");
        		match = Arrays.equals (publicKeyServer,publicKeyClient);	
        	}
        	else
        	{
        		GTLog.log(16, TAG, "Type 2 check");
            	int minLength = (serverLength > clientLength) ? clientLength : serverLength;
                if(publicKeyServer == publicKeyClient)
                {
                	match = true;
                }
                else if(publicKeyServer == null || publicKeyClient == null)
                {
                	match = false;
                }
                else
                {
                	match = false;
                	for (int i = 0; i < minLength; i++)
                	{
                		if(publicKeyServer[i] != publicKeyClient[i])
                		{
                			match = false;
                			break;
                		}
                	}
                }
            }
        }
        return match;
    }
    
	/**
	 * Completes the DH exchange with the peer's public value, decrypts the package with the
	 * derived key and returns the Base64-decoded authKey field; a failure in key setting,
	 * decryption or JSON parsing yields null.
	 */
	private static byte[] extractAuthKey(GTContainerCrypto dhc, byte[] serverPublic, byte[] securePackage) {
		byte[] authKey = null;
		try {
			dhc.setPeerPublicKey(serverPublic);
		} catch (Exception e) {
			GTLog.log(12, TAG, "extractAuthKey() - failed with exception:" + e.getMessage());
			return authKey;
		}

		byte[] derivedKey = dhc.getDerivedKey();
		byte[] plainPackage = dhc.decryptDataUsingDerivedKey(securePackage, derivedKey);
		if (plainPackage != null) {
			String jsonObjStr = new String(plainPackage);

			try {
				JSONObject jsonObj = new JSONObject(jsonObjStr);
				String authKeyStr = jsonObj.getString("authKey");
				authKey = Base64.decode(authKeyStr.getBytes(), 0);
			} catch (JSONException e) {
				GTLog.log(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
			}
		}

		return authKey;
	}

    /**
     * Reports code 500 with no request ID to the connection's stored target.
     */
    private void failConnection(IccConnection conn, String message)
    {
		sendRemoteIccError(conn, 500, message, null);
    }
    
    
	private void processActReq(String uri, String application, String requestId, Map<String, Object> s) {
		GTLog.log(16, TAG, "processActReq(" + uri + ") IN (((((((((((((((((((((\n");

		GTLog.log(16, TAG, "processActReq() annotations.size()=" + s.size());
        GTLog.log(16, TAG, "processActReq() annotations.toString()=" + s.toString());

		// Server side of activation: records a connection for the requester, creates a DH
		// container from the peer's serverPublic and checks that the requester's address list
		// names this application. It then hands the request to activationServerListener or answers
		// with an error.
		byte[] serverPublic = null;
		String appID = null;
		String appName = null;
		String appVer = null;
		String packageName = null;
		String nonce = null;

		// Created only when none exists, so an existing entry keeps its earlier uri and requestId.
		if (lookupConnection(application) == null) {
			GTLog.log(16, TAG, "processActReq: storing against pkg " + application + "\n");
			IccConnection connection = createConnection(application, false);
			connection.setConnectionInfo(uri, application, requestId);
		}

		GTLog.log(16, TAG, "processActReq() s.size()=" + s.size());

        // Each field is taken only when it has the expected type; otherwise it stays null and is
        // passed on as null.
        Object o = s.get("serverPublic");
        if (o != null)
        {
            if (o instanceof byte[])
            {
            	serverPublic = (byte[]) o;
            }
        }
        
        // Extract the application ID , Version and Name
        o = s.get("appID");                
        if(o != null && o instanceof String)
        {
        	appID = (String)o;
        }
        
        o = s.get("appName");                
        if(o != null && o instanceof String)
        {
        	appName = (String)o;
        }
        
        o = s.get("appVersion");                
        if(o != null && o instanceof String)
        {
        	appVer = (String)o;
        }
        
        // Extract the local address of the application
        o = s.get("appLocalAddress");
        if(o != null && o instanceof String)
        {
        	packageName = (String)o;
        }
        
        // Extract the Nonce value
        o = s.get("nonce");
        if(o != null && o instanceof String)
        {
        	nonce = (String)o;
        }
                        
        if (serverPublic != null)
		{	
			// Create a DH container from the servers public params and save it in a map for later retrieval
			GTContainerCrypto dhc = new GTContainerCrypto();
			// Keyed by application; the 507 reply below passes application as uri, so
			// sendActResponse finds this container, and any later sendActResponse must use the
			// same key.
			dhContainers.put(application, dhc);
        
			try {
				dhc.setPeerPublicKey(serverPublic);
			} catch (Exception e) {
				GTLog.log(12, TAG, "processActReq(): " + e.getMessage() + "\n");

				sendRemoteError(uri, application, requestId, 500, e.getMessage());
				return;
			}  
					
			// Check: is this actually sent to the correct application?
			String[] packageNames = (packageName == null) ? new String[0] : packageName.split(",");
			
			// The first entry of the comma-separated address list that starts with application
			// wins: x.y.z,a.b.c with application a.b gives a.b.c. Entries are not trimmed, so a
			// space after a comma prevents a match.
			String packageNameCheck = null;
			for (String pkgName : packageNames) 
			{
				if (pkgName.startsWith(application))
				{
					packageNameCheck = pkgName;
					break;
				}
			}
			
			// An empty matching entry counts as no match.
			if (packageNameCheck != null && packageNameCheck.length() != 0)
			{
				// The listener receives the matched address entry, not application, as its package
				// argument.
				if (activationServerListener != null)
                {
                    GTLog.log(16, TAG, "processActReq() Invoking onReceiveActivationRequest.\n");
                    activationServerListener.onReceiveActivationRequest(application, appID, appName, appVer, packageNameCheck, nonce);
                }
				else
				{
					GTLog.log(12, TAG, "processActReq(): Act delegation currently unavailable\n");
					sendRemoteError(uri, application, requestId, 503, "Act delegation currently unavailable");
				}
				GTLog.log(16, TAG, "processActReq() OUT )))))))))))))))))))))))))))))\n");
			}
			else 
			{					
				// Send a 507 response back as the address does not match the requesting application.
				GTLog.log(12, TAG, "processActReq(): Address ["+ packageName + "] does not match with the package name [" + application + "]." +
						" This is because the Application Native Identifier for the requesting application set in Catalogue/GC does not match actual Package Name, Ensure these match\n");
				try
				{
					// Answers through sendActResponse, so the 507 is encrypted with the container
					// just created; a ServicesException from it is ignored.
					sendActResponse(application, 507, "", "");
				}
				catch(ServicesException ex)
				{
					// Already logged
				}
			}
		}
		else
		{
			GTLog.log(12, TAG, "processActReq(): serverPublic key is not set\n");
			// Without serverPublic no container is made, and the peer gets an auth-flagged 400.
			sendRemoteError(uri, application, requestId, 400, "missing parameters");        	
		}
	}

	/**
	 * Process incoming callback response data.
	 * 
	 * @param uri
	 * @param application
	 * @param s
	 *            map containing the required parameters for a CON_RESP command.
	 */
	@SuppressWarnings({ "unchecked", "ConstantConditions" })
	private void processConResp(String uri, String application, Map<String, Object> s) {
		GTLog.log(16, TAG, "processConResp(" + uri + ") IN\n");
		// Client side of a CON_REQ. The response may carry an error, a connect part (serverCert
		// and port), an auth part (clientPublic and securePackage), or both parts; when both come,
		// the connect part is handled first.
		byte[] serverPublic = null;
		byte[] clientcert = null;
		Integer port = null;
		byte[] securePackage = null;
		String errorString = null;
		Integer errorCode = null;
		Boolean respUser = null;
		String connRequestId = null;
		boolean authError = false;

		Set<Entry<String, Object>> entries = s.entrySet();
		Iterator<Entry<String, Object>> i = entries.iterator();
		while (i.hasNext()) {
			Entry<String, Object> entry = i.next();
			String key = entry.getKey();
			Object value = entry.getValue();

            if ("code".equals(key))
            {
                if (value instanceof Integer)
                {
                    errorCode = (Integer) value;
                }
            }
            else if ("authError".equals(key))
            {
                if (value instanceof Boolean)
                {
                    authError = (Boolean) value;
                }
            }
            else if ("requestId".equals(key))
            {
                if (value instanceof String)
                {
                    connRequestId = (String) value;
                }
            }
            else if ("message".equals(key))
            {
                if (value instanceof String)
                {
                    errorString = (String) value;
                }
            }
            else if ("clientPublic".equals(key))
            {
                if (value instanceof byte[])
                {
                	clientcert = (byte[]) value;
                }
            }
            else if ("securePackage".equals(key))
            {
                if (value instanceof byte[])
                    {
                    securePackage = (byte[]) value;
                }
            }
            else if ("serverCert".equals(key))
            {
                if (value instanceof byte[])
                    {
                    serverPublic = (byte[]) value;
                    }
                }
            else if ("port".equals(key))
                    {
                if (value instanceof Integer)
                        {
                    port = (Integer) value;
                        }
                    }
            else if("enterpriseUserMatch".equals(key))
            {
                if(value instanceof Boolean)
                {
                    respUser = (Boolean) value;
                }
            }
		}

        // Any code marks the whole response as an error, whatever else it carries.
        if (errorCode != null)
        {
        	GTLog.log(12, TAG, "processConResp(): error received:" + errorCode + " : " + errorString + "\n");
        	
        	// Auth errors go to the client auth delegate and leave the connection in place; other
        	// errors close it and reach connectionListener with the peer's code and request ID.
        	if (authError && clientAuthDelegate != null) {
        	    clientAuthDelegate.onAuthKeyReceived(null, uri, false);
        	}
        	else {
				removeConnection(uri);
        		connectionListener.onConnectionError(uri, errorCode.intValue(), errorString, connRequestId);
        	}
        }
        else          
        {
        	boolean authRequest = false;
        	boolean connectRequest = false;
        	
            if (clientcert != null && securePackage != null)
            {
                GTLog.log(16, TAG, "processConResp(" + uri + ") auth request\n");
                authRequest = true;
			}

            if (serverPublic != null && port != null)
            {
                GTLog.log(16, TAG, "processConResp(" + uri + ") connection request\n");
                connectRequest = true;
            }
        	
		// A response with neither part is only logged.
		if (!authRequest && !connectRequest) {
			GTLog.log(12, TAG, "processConResp(" + uri + ") ERROR: neither auth or connection!\n");
		} 
		else {
			if (connectRequest) {
				GTLog.log(16, TAG, "processConResp(): port=" + port);

				IccConnection connection = findConnection(uri, application);

				if (connection == null) {
					onConnectionError(uri, "missing connection object", connRequestId);
					return;
				}

				// respUser is the peer's enterpriseUserMatch flag, which processConReq puts into
				// every non-error CON_RESP it builds.
				connection.setReady(respUser.booleanValue());

				// A port of 0 or less counts as missing.
				if (port == null || port.intValue() <= 0) {
					onConnectionError(uri, "connect requested but no port received", connRequestId);
					return;
				} else {
					GTLog.log(16, TAG, "processConResp(): connect to port " + port + "\n");
					if (connection.connectClient(port.intValue())) {
						GTLog.log(16, TAG, "processConResp(): connect to server SUCCESS\n");
						// The peer's serverCert is kept only after the socket has connected.
						connection.publicKey = serverPublic;
					} else {
						onConnectionError(uri, "connecting to server failed 2", connRequestId);
						return;                	
					}
				}
			}

			if (authRequest) {
				
				if (clientcert == null || securePackage == null) {
					if(clientAuthDelegate != null)
					{
						GTLog.log(12, TAG, "processConResp() - " + uri + " failed with code:" + errorCode);
						clientAuthDelegate.onAuthKeyReceived(null, uri, false);
					}
					return;
				}
				
				if (clientAuthDelegate != null) {
					if( securePackage != null && clientcert != null ) {
						// Looked up by uri; without a container the package cannot be decrypted,
						// and the response is dropped with no callback.
						GTContainerCrypto dhc = dhContainers.get(uri);
						if (dhc == null)
						{
							GTLog.log(14, TAG, "processConResp() - no DH container");
							return;
						}
						
						byte[] authKey = extractAuthKey(dhc, clientcert, securePackage);
						// A null key from the primary container is retried once with the backup
						// container for the same uri.
						if (authKey == null) {
							GTLog.log(16, TAG, "processConResp() - Try using backup dh container");
							GTContainerCrypto bdhc = backupDhContainers.get(uri);
							if (bdhc == null)
							{
								GTLog.log(12, TAG, "processConResp() - cannot decrypt secure package!");								
								return;
							}
							
							authKey = extractAuthKey(bdhc, clientcert, securePackage);							
						}
						
						if(authKey==null) {
							GTLog.log(12, TAG, "processConResp(): Failed to extract auth key\n");
						    clientAuthDelegate.onAuthKeyReceived(null, uri, false);
						} 
						else {
							GTLog.log(16, TAG, "processConResp(): Extracted auth key successfully\n");
							// On success the delegate gets the key and the connection for uri is
							// closed; after a failed extraction it stays open.
							clientAuthDelegate.onAuthKeyReceived(authKey, uri, true);
							removeConnection(uri);
						}
						
					} 
				} else {
					GTLog.log(16, TAG, "processConResp(): No auth delegate registered.\n");
				}
			}
			
			GTLog.log(16, TAG, "processConResp(" + uri + ") OUT\n");
		}
		}
	}
    
	/**
	 * Tries an exact match first, then cuts the uri before the last occurrence of the
	 * receiving-activity suffix or, failing that, before its last dot. For example,
	 * a.b.c.com.solmetro.gd.GDIccReceivingActivity and a.b.c.Main both fall back to a.b.c, while a
	 * uri without a dot only gets the exact match.
	 */
	static IccConnection lookupConnection(String uri) {
		ConnectionMap connectionMap = ConnectionMap.getInstance();
		IccConnection conn = (IccConnection) connectionMap.get(uri);

		if (conn == null) {
			int strLength = -1;

			// need to check for new requet IDs first
			String lookForString = ".com.solmetro.gd.GDIccReceivingActivity";
			strLength = uri.lastIndexOf(lookForString);

			if (-1 == strLength) {
				// Check for new ID
				strLength = uri.lastIndexOf('.');
			}

			if (strLength != -1) {
				String key = uri.substring(0, strLength);
				conn = (IccConnection) connectionMap.get(key);
			}
		}

		return conn;
	}
    
    /**
     * Returns the live maps themselves, so other code in the package can add or read containers.
     */
    static HashMap<String, GTContainerCrypto> getDhContainers() {
		return dhContainers;
	}

	static HashMap<String, GTContainerCrypto> getBackupDhContainers() {
		return backupDhContainers;
	}

    /**
     * Closes the connection found for uri and drops the DH container under the same key; the
     * backup container is kept.
     */
    private static void removeConnection(String uri)
    {
    	GTLog.log(16, TAG, "+ removeConnection(" + uri + ")\n");

    	ConnectionMap connectionMap = ConnectionMap.getInstance();
		IccConnection connection = connectionMap.removeConnection(uri);

		if (connection != null) {
			connection.close();
		}

		dhContainers.remove(uri);

		GTLog.log(16, TAG, "- removeConnection(" + uri + ") removed=" + (connection == null ? "no" : "yes"));
    }

	
    /**
	 * Sends a request to the application that handles the given target. If no
	 * connection is open yet, a stream push or connection request is sent first
	 * and the request is queued.
	 * 
	 * @return the request ID of the sent or queued request
	 */
    public final synchronized String sendTo(String target, String packageName,
                                             String type, String version, Bundle bundle, String[] options,
                                             IccOptions.ForegroundPreference preference) throws ServicesException {
        GTLog.log(16, TAG, "sendTo(" + target + ") IN\n");

        // Of the arguments, only bundle and options may be null.
        if (target == null || packageName == null
                || type == null || version == null) {
            throw new ServicesException(ServicesException.Code.SERVICES_INVALID_PARAMS);
        }

        // A connection listener must be registered before any request can be sent.
        if (connectionListener == null) {
            throw new ServicesException(ServicesException.Code.SERVICES_NOT_ALLOWED);
        }

        SchemeTarget channel = sideChannel.resolve(target);
        if (!channel.isResolved()) {
            String errMsg = "IccManager::sendTo: cannot open the URL resource for custom scheme: " + target + ".sc2 Ensure that an application is installed that responds to the custom URL scheme.\n";
            GTLog.log(12, TAG, "sendTo( " + target + " ) OUT: " + errMsg);
            throw new ServicesException(ServicesException.Code.SERVICES_APP_NOT_FOUND, errMsg);
        }

        // If the class name already contains the package name, the package name is not prepended again.
        String appId;

        // Example: package a.b with class a.b.Main gives appId a.b.Main, and class Main gives
        // a.b.Main as well.
        if (channel.getClassName().indexOf(channel.getPackageName()) != -1) {
            appId = channel.getClassName();
        } else {
            appId = channel.getPackageName() + '.' + channel.getClassName();
        }

        // Lookup may return a connection stored under a prefix of appId (see lookupConnection).
        IccConnection conn = lookupConnection(appId);
        boolean openedNewConn = false;

        byte[] publicKeyServer = sessionKeys.get(appId);
        Boolean isStreamPush = streamPushFlags.get(appId);

        // A missing or disconnected connection means the request has to wait until a connection
        // opens.
        if (conn == null) {
            openedNewConn = true;
            conn = createConnection(appId, true);
            conn.setConnectionInfo(appId, appId, appId);
        } else if (!conn.isConnected()) {
            openedNewConn = true;
        }

        requestCounter++;
        // Example: appId a.b.Main, packageName svc and counter 3 give a.b.Main_svc_3.
        String requestId = String.format("%s_%s_%d", appId, packageName, requestCounter);

        if (openedNewConn) {
            GTLog.log(16, TAG, "sendTo() socket not connected\n");

            // When attempts come too close together nothing is sent, but the request is still
            // queued below.
            if (conn.canAttemptConnection()) {
                // A known session key plus a preference that allows it selects stream push;
                // otherwise a full CON_REQ opens the connection.
                if (publicKeyServer != null && isForegroundPreference(preference)) {
                    GTLog.log(16, TAG, "sendTo() stream_push\n");
                    conn.derivedKey = publicKeyServer;

					if (isStreamPush != null && isStreamPush) {
						conn.setReady(true);
					}
					else {
						conn.setReady(false);
					}

					conn.prepareStreamPush();
					sendRequestUsingV2(appId, true, false, null, "STREAM_PUSH", requestId, channel);
                } else {
                	GTLog.log(16, TAG, "sendTo() con_req\n");
                	sendConRequest(appId, true, false, requestId, channel);
				}
			} else {
                GTLog.log(13, TAG, "sendTo() connection attempts too close together\n");
            }
            // The request is queued unless a send above threw, for example in the background;
            // preference must not be null, because its ordinal is stored.
            addPendingRequest(new PendingRequest(appId, requestId, packageName, type, version, bundle, options, preference.ordinal()));
        } else {
            GTLog.log(16, TAG, "sendTo(" + appId + ") OUT\n");
            // With an open connection the request goes out at once, and the same request ID is
            // returned.
            requestId = sendRequestTo(appId, requestId, packageName,
                    type, version, bundle, options, preference);

        }
        return requestId;
    }

    // This sends abstracted so it can also be used after a connect request
    public final String sendRequestTo(String target, String requestId, String packageName,
                                       String type, String version, Bundle bundle, String[] options,
                                       IccOptions.ForegroundPreference preference) throws ServicesException {
        // Fails with SERVICES_GENERAL when no connection is found; it does not open one, so
        // callers need a connected entry.
        IccConnection conn = IccManager.lookupConnection(target);

        if (conn != null) {
            // currentRequestId is overwritten by each send on this connection, including replies
            // made by sendReplyTo.
            conn.currentRequestId = requestId;
            GTLog.log(16, TAG, "sendRequestTo requestID: " + requestId);
            String result = null;
            Object payLoad = null;
            if (bundle != null) {
                // Only the GDBundlePayLoad entry of the bundle is sent; other entries are ignored.
                payLoad = bundle.get("GDBundlePayLoad");
            }
            
            GTLog.log(16, TAG, "sendRequestTo() requestID: " + requestId + "\n");
			try {
				result = JsonMessageBuilder.createRequest(requestId, packageName, type, version, payLoad);
			} catch (JSONException e) {
				GTLog.log(12, TAG, "sendRequestTo() caught JSON exception"+e.getMessage()+"\n");
				throw new ServicesException(ServicesException.Code.SERVICES_INVALID_PARAMS);
			}
            
            // conn.send returns 0 on success; 503 maps to SERVICES_IN_USE and every other code to
            // SERVICES_GENERAL.
            int res = conn.send(result, options);
            if (res == 503)
            {
            	GTLog.log(12, TAG, "sendRequestTo() service in use\n");
                throw new ServicesException(ServicesException.Code.SERVICES_IN_USE);
            }
            else if (res != 0) 
            {
            	GTLog.log(12, TAG, "sendRequestTo() connection.send failed code=" + res + "\n");
                throw new ServicesException(ServicesException.Code.SERVICES_GENERAL);
            }

            // Bringing the peer to the front is an extra step: its failure is logged, and the
            // request still counts as sent.
            if (preference ==  IccOptions.ForegroundPreference.PreferPeerInForeground)
            {
                try {
                    bringToFront(target);
                } catch (ServicesException ex) {
                	GTLog.log(12, TAG, "sendRequestTo() exception on bring to front"+ex.getMessage()+"\n");
                }
            }
        } else {
        	GTLog.log(12, TAG, "sendRequestTo no connection for " + target + "\n");
            throw new ServicesException(ServicesException.Code.SERVICES_GENERAL);
        }
        return requestId;
    }

    /**
	 * Updates the manager state and notifies the state listeners.
	 * @param state
	 */
	final public void setState(int state)
	{
        GTLog.log(16, TAG, " setIccManagerState() IN");
		// Listeners are not called directly; one StateUpdateTask per listener is posted through
		// messenger, all sharing stateInfo. Holding stateLock keeps the set from changing
		// meanwhile, and a failed post is logged while the remaining listeners still get their
		// task.
		synchronized(stateLock)
		{
            stateInfo.setValue(state);
			for(IccManagerStateListener listener : stateListeners)
			{
                StateUpdateTask task = new StateUpdateTask(listener, stateInfo);
                Message message = Message.obtain();
                message.obj = task;
                try
                {
                    messenger.send(message);
                }
                catch(RemoteException e)
                {
                    GTLog.log(12, TAG, "setIccManagerState Queuing updateState TaskSending Exception: " + e.toString());
                }
			}
		}
        GTLog.log(16, TAG, " setIccManagerState() OUT");
	}
	
	final public void processIncomingIntent(Intent intent, ComponentName caller)
	{
	    GTLog.log(16, TAG, "processIncomingIntent() IN\n");
	    // The posted IncomingIntentTask does the work; state 2 is set only when posting succeeded.
	    IncomingIntentTask task =
	            new IncomingIntentTask(intent, this,
	                    caller, sideChannel);

        Message message = Message.obtain();
        message.obj = task;				
        try
        {
			messenger.send(message);
		}
		catch (RemoteException e)
        {
			GTLog.log(12, TAG, "processIncomingIntent() ERROR " + e.getMessage() + "\n");
			return;
        }
        setState(2);
        GTLog.log(16, TAG, "processIncomingIntent() OUT\n");
	}

	/**
	 * Used by every send and by processConReq, sendTo and replyTo to resolve targets; it can be
	 * replaced at any time.
	 */
	public final void setSideChannel(SideChannel sc)
	{
		this.sideChannel = sc;
	}

    /**
     * Consulted in the finally block of onSideChannelData after each message.
     */
    public final void setStateHandler(IccStateHandler sh)
    {
        this.stateHandler = sh;
    }

    /**
     * Each delegate and listener setter here accepts one value: once a non-null value is set, any
     * further call throws ListenerAlreadySetException. ACT_RESP handling calls this listener
     * directly, so it must be set before an activation request goes out.
     */
    public final void setActivationClientListener(ActivationDelegationClientListener acl) throws ListenerAlreadySetException
    {
		GTLog.log(16, TAG, "setActivationDelegationClientListener(): listener: " + acl);
		
		if (activationClientListener != null)
		{
			throw new ListenerAlreadySetException();
		}
		activationClientListener = acl;
	}

	/*
	 * Server registers a listener on the IccManager to indicate it wishes to support activation
	 */
	public final void setActivationServerListener(ActivationDelegationServerListener al) throws ListenerAlreadySetException
    {
		// Without this listener, processActReq answers requests that pass the address check with
		// 503.
		GTLog.log(16, TAG, "setActivationDelegationServerListener(): listener: " + al);
		
		if (activationServerListener != null)
		{
			throw new ListenerAlreadySetException();
        }
		activationServerListener = al;
    }

    /**
     * Receives auth keys and auth failures from processConResp.
     */
    public final void setClientAuthDelegationListener(ClientAuthDelegationListener cadgl) throws ListenerAlreadySetException
    {
		GTLog.log(16, TAG, "setClientAuthDelegationListener(): listener: " + cadgl);

		if (clientAuthDelegate != null) {
			throw new ListenerAlreadySetException();
		}
		clientAuthDelegate = cadgl;
    }

    /**
     * Without this delegate, processConReq answers authorization requests with 503.
     */
    public final void setServerAuthDelegationListener(ServerAuthDelegationListener sadgl) throws ListenerAlreadySetException
    {
		GTLog.log(16, TAG, "setServerAuthDelegationListener(): listener: " + sadgl);

		if (serverAuthDelegate != null) {
			throw new ListenerAlreadySetException();
		}
		serverAuthDelegate = sadgl;
    }

    /**
     * Set semantics: adding the same listener twice keeps one entry.
     */
    public final void addStateListener(IccManagerStateListener l)
    {
		GTLog.log(16, TAG, " addIccManagerStateListener() IN");
		synchronized(stateLock)
		{
			stateListeners.add(l);
		}
		GTLog.log(16, TAG, " addIccManagerStateListener() OUT");
    }

    /**
     * processStreamPush and error handling use this listener directly, so it must be set before
     * connections are made.
     */
    public final void setConnectionListener(ConnectionListener cl) throws ListenerAlreadySetException
    {
		if (connectionListener != null)
		{
			throw new ListenerAlreadySetException();
		}
		connectionListener = cl;
    }

    /**
     * processConReq throws a RuntimeException for a connect request while this is unset.
     */
    public final void setServiceListener(ServiceListener sl) throws ListenerAlreadySetException
    {
        
    	if (serviceListener != null)
        {
            throw new ListenerAlreadySetException();
        }
        serviceListener = sl;
    }

 	/**
 	 * Sent with no request ID and without background cleanup; in the background it still throws
 	 * SERVICES_SENDING_APP_IN_BACKGROUND, which sendRequestTo and sendReplyTo only log.
 	 */
 	public final void bringToFront(String target) throws ServicesException {
 		// Try and bring to front
     	sendRequestInternal(target, false, false, null, "FRONT", null, false,null);
     }

 	/**
 	 * Needs a container already stored under uri, as processActReq stores one under the requesting
 	 * application. The code, provision ID and pin are encrypted with its derived key and sent as
 	 * ACT_RESP together with the local public value.
 	 */
 	public final void sendActResponse(String uri, int responseCode, String provisionID, String pin) throws ServicesException {
 		GTLog.log(16, TAG, "sendActResponse(" + uri + ") IN **************************\n");

 		/* Allow empty strings for provisionID and pin */
 		GTContainerCrypto dhc = dhContainers.get(uri);
		if (dhc == null) {
			GTLog.log(12, TAG, "sendActResponse( " + uri + " ) OUT: No DH container found");
			throw new ServicesException(ServicesException.Code.SERVICES_GENERAL, "No DH container found");
		}

		String jsonObjStr = null;
		try {
			JSONObject jsonObj = new JSONObject().put("code", responseCode);
			jsonObj.put("provID", (provisionID == null ? "" : provisionID));
			jsonObj.put("pin", (pin == null ? "" : pin));
			jsonObjStr = jsonObj.toString();
		} catch (JSONException e) {
			GTLog.log(12, TAG, "sendActResponse(): JSON exception: " + e.getMessage() + "\n");
			throw new ServicesException(ServicesException.Code.SERVICES_GENERAL, e.getMessage());
		}

		byte[] securePackage = dhc.encryptDataUsingDerivedKey(jsonObjStr.getBytes(), dhc.getDerivedKey());
		byte[] clientPublic = dhc.getPublicKey();

		Map<String, Object> map = new HashMap<String, Object>(4);
		map.put("clientPublic", clientPublic);
		map.put("securePackage", securePackage);

		// Send exceptions handled in a private function
		sendResponseUsingV2(uri, map, "ACT_RESP");						
		GTLog.log(16, TAG, "sendActResponse(" + uri + ") OUT ++++++++++++++++++++++++++\n");
	}

    public final void replyTo(String uri, Bundle arg, IccOptions.ForegroundPreference preference, String[] possibleCerts, String requestId) throws ServicesException
    {
        GTLog.log(16, TAG, "replyTo() IN\n");

		// Finds or makes a connection for uri: exact or prefix lookup, then the resolved activity
		// class name, then a new client connection. The result is also stored under uri, so the
		// next lookup finds it directly.
		IccConnection conn = IccManager.lookupConnection(uri);

		SchemeTarget channel = sideChannel.resolve(uri);
		if (channel != null) {
			if (conn == null) {
				conn = lookupConnection(channel.getClassName());
				if (conn == null) {
					conn = createConnection(uri, true);
				}
				ConnectionMap connectionMap = ConnectionMap.getInstance();
				connectionMap.put(uri, conn);
			}
		}

		// A null connection, which is left when the channel did not resolve and nothing matched,
		// is an invalid-params error.
		if(uri == null || conn == null) 
		{
			throw new ServicesException(ServicesException.Code.SERVICES_INVALID_PARAMS);
		}
		else if (!conn.isConnected()) 
		{
            // Stream push needs both keys left by an earlier connection and a preference that
            // allows it.
            if (conn.derivedKey != null && conn.derivedKey.length > 0 &&
                    conn.publicKey != null && conn.publicKey.length > 0 &&
                    isForegroundPreference(preference)) {
                // The queued reply records NoForegroundPreference instead of the caller's value.
                preference = IccOptions.ForegroundPreference.NoForegroundPreference;

                sendRequestUsingV2(uri, true, false, null, "STREAM_PUSH", requestId, null);
            } else {
            	sendConRequest(uri, true, false, requestId,null);
            }
            
			// Queued with the ordinal of the possibly changed preference; preference must not be
			// null.
			addPendingReply(new PendingReply(uri, requestId, arg, possibleCerts, preference.ordinal()));
		} 
		else 
		{
			sendReplyTo(uri, arg, preference, possibleCerts, requestId);
		}
		GTLog.log(16, TAG, "replyTo() OUT\n");
	}

 	public final void sendActRequest(String uri, String appID, String appName, String appVersion, String packageName, String nonce) throws ServicesException
	{
 		// Sent with authorize true, connect false and no request ID; the receiver's processActReq
 		// reads these keys, and appLocalAddress may hold a comma-separated list.
 		Map<String, Object> map = new HashMap<String, Object>(4);
        // Lets include the application ID and the Name
 		map.put("appID", appID);
 	    map.put("appName", appName);
 	    map.put("appVersion", appVersion);
 	    map.put("appLocalAddress", packageName);

 		map.put("nonce", nonce);
		
		sendRequestUsingV2(uri, false, true, map, "ACT_REQ", null,null);
	}
	
	public final void sendConRequest(String uri, boolean connect, boolean authorize, String requestId, SchemeTarget channel) throws ServicesException
    {
        // connect and authorize go into the map for the receiver and are also passed to the send
        // task.
        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("connect", connect);
        map.put("authorize", authorize);
        sendRequestUsingV2(uri, connect, authorize, map, "CON_REQ", requestId, channel);
    }

	public final synchronized boolean onSideChannelData(String uri, String application, String requestId, String version, String type, Map<String, Object> s)
	{
		// Stays true unless processConReq hands the request to the activity; it is also true when
		// an exception ends processing early.
		boolean handledSC2 = true;
		GTLog.log(16, TAG, "onSideChannelData(annotations.size=" + s.size() + ") IN\n");

		// State 2 is set on arrival; the finally block sets the final state.
		setState(2);
		try
		{
			// Only version 1 is handled; other versions are logged and dropped, but the finally
			// block still updates state.
			if(!version.equals("1"))
            {
                GTLog.log(12, TAG, "onSideChannelData() - incorrect version: " + version + "\n");
            }
            else
            {
                GTLog.log(14, TAG, "onSideChannelData() received: " + type + "<=" + application + " \n");

                if(type.equals("CON_REQ"))
                {
					handledSC2 = processConReq(uri, application, requestId, s);
					if (!handledSC2) {
						iccListener.onBringToFront();
					}
				}
				else if (type.equals("CON_RESP"))
				{
                	processConResp(uri, application, s);
                }
                else if(type.equals("ACT_REQ"))
                {
					processActReq(uri, application, requestId, s);
                }
                else if(type.equals("ACT_RESP"))
                {
				GTLog.log(16, TAG, "processActResp(" + uri + ") IN\n");
                    // ACT_RESP is handled inline: any code means the activation failed, which is
                    // reported with code 0 and success false, and the connection is closed.
                    if (s.containsKey("code")) {
                        Integer errorCode = null;
                        String errorString = null;

					Object o = s.get("code");
					if (o instanceof Integer) {
						errorCode = (Integer) o;
					}

                        o = s.get("message");
                        if (o instanceof String) {
						errorString = (String) o;
					}

					GTLog.log(12, TAG, "processActResp(): error received:" + errorCode + " : " + errorString + "\n");
					activationClientListener.onActivationResponse(0, null, null, uri, false);
					removeConnection(uri);
                    }
                    else
                    {
                    byte[] clientcert = null;
                    byte[] secureActivationPackage = null;

				Object o = s.get("clientPublic");
				if (o instanceof byte[]) {
					clientcert = (byte[]) o;
				}

				o = s.get("securePackage");
				if (o instanceof byte[]) {
					secureActivationPackage = (byte[]) o;
				}

				// Both values are needed for decryption; either one missing is reported as a
				// failure.
				if (clientcert == null || secureActivationPackage == null) {
					GTLog.log(16, TAG, "processActResp(" + uri + ") Invalid response\n");
					activationClientListener.onActivationResponse(0, null, null, uri, false);
					removeConnection(uri);
				} else {

				// Now extract the activation data from the securePackage
				GTContainerCrypto dhc = dhContainers.get(uri);
				// Without a container under uri, the connection is closed with no listener
				// callback.
				if (dhc == null) {
					GTLog.log(14, TAG, "processActResp() - no DH container");
					removeConnection(uri);
				} else {

				// Extract the public certificate
				boolean keyAccepted = true;
				try {
					dhc.setPeerPublicKey(clientcert);
				} catch (Exception e) {
					GTLog.log(12, TAG, "processActResp() - DH Container exception:" + e.getMessage());
					activationClientListener.onActivationResponse(0, null, null, uri, false);
					removeConnection(uri);
					keyAccepted = false;
				}

				if (keyAccepted) {
				byte[] derivedKey = dhc.getDerivedKey();
				byte[] plainPackage = dhc.decryptDataUsingDerivedKey(secureActivationPackage, derivedKey);

				if (plainPackage != null) {
					String jsonObjStr = new String(plainPackage);

					try {
						JSONObject jsonObj = new JSONObject(jsonObjStr);
						int code = jsonObj.getInt("code");
						String provID = jsonObj.getString("provID");
						String pin = jsonObj.getString("pin");

						// A 507 is decrypted normally but reported with success false, matching
						// the 507 that processActReq sends when the address check fails.
						if (507 == code) {
							activationClientListener.onActivationResponse(code, provID, pin, uri, false);
						} else {
							activationClientListener.onActivationResponse(code, provID, pin, uri, true);
						}
					} catch (JSONException e) {
						GTLog.log(12, TAG, "extractAuthKey(): exception extracting auth key: " + e.getMessage() + "\n");
						activationClientListener.onActivationResponse(0, null, null, uri, false);
					}

					// Closed whether or not the JSON parsed.
					removeConnection(uri);
					GTLog.log(16, TAG, "processActResp(" + uri + ") OUT\n");
				} else {
					GTLog.log(12, TAG, "processActResp(): Failed to decrypt secure package\n");
					activationClientListener.onActivationResponse(0, null, null, uri, false);
					removeConnection(uri);
				}
				}
				}
				}
                    }
			}
			else if(type.equals("STREAM_PUSH"))
			{
				boolean res = processStreamPush(uri, application, s);
				// The connection will have been torn down - we need to start a new connect
				if (!res)
				{
					Map<String, Object> map = new HashMap<String, Object>(4);
					map.put("connect", true);
					map.put("authorize", false);
					// Sent without background cleanup and with a fixed request ID; a
					// ServicesException here is caught by the Throwable handler below.
					sendRequestInternal(application, true, false, map, "CON_REQ","Forced_reconnection_ID",false,null);
				}
			}
			else if(type.equals("FRONT"))
			{
				iccListener.onBringToFront();
			}
			else
			{
            	GTLog.log(12, TAG, "onSideChannelData() unknown command: " + type);
			}
            }
		}
		catch (Throwable e)
		{
        	// Every failure, listener runtime exceptions included, is logged and swallowed, so the
        	// finally block sets state and the method returns normally.
        	GTLog.log(12, TAG, "onSideChannelData() exception");
        }
		finally
		{
			// Once the state handler has finished, FRONT gives state 5, ACT_REQ keeps the current
			// state and other types give 0. While it has not finished, state 1 is set and a
			// CON_RESP starts its waiting if not already waiting; a request passed to the activity
			// gives 5.
			if (handledSC2 && stateHandler.hasFinished())
			{
                GTLog.log(14, TAG, "onSideChannelData() Updating state");
                if(type.equals("FRONT"))
                {
                	setState(5);
                }
                else if (type.equals("ACT_REQ"))
                {
                	// Keep the state as connecting if Activation is underway
                }
                else
                {
                	setState(0);
                }
            }
			else if (handledSC2)
			{
				setState(1);
				if (!stateHandler.isWaiting() && !stateHandler.hasFinished() && type.equals("CON_RESP"))
					stateHandler.startWaiting();
			}
            else
            {
                setState(5);
            }
		}

		GTLog.log(16, TAG, "onSideChannelData() OUT\n");
		return handledSC2;
	}

    public final IccManagerState getState()
    {
        GTLog.log(16, TAG, " getIccManagerState() IN");
        // Returns the shared object, whose value changes whenever setState runs later.
        synchronized(stateLock)
        {
        	GTLog.log(16, TAG, " getIccManagerState() OUT");                
        	return stateInfo;
        }
    }

    public final synchronized void forwardIntent(Intent intent, ComponentName caller)
    {
		// Holds the manager lock, so forwarding waits for any onSideChannelData or sendTo call in
		// progress.
		stateHandler.forwardIntent(intent, caller);
    }

    public final void removeStateListener(IccManagerStateListener listener)
    {
		GTLog.log(16, TAG, " removeIccManagerStateListener() IN");
		synchronized(stateLock)
		{
			stateListeners.remove(listener);
		}
		GTLog.log(16, TAG, " removeIccManagerStateListener() OUT");
    }

    public final void setAuthDelegateName(String authDelegate)
    {
        // Neither synchronized nor one-shot; passing null turns off the delegate check in
        // processConReq.
        authDelegateName  = authDelegate;
    }

    public final synchronized void sendReplyTo(String uri, Bundle arg, IccOptions.ForegroundPreference preference, String[] possibleCerts, String replyRequestID) throws ServicesException {
        GTLog.log(16, TAG, "sendReplyTo() IN\n");
        // Precondition: a connection exists for uri, as replyTo ensures before calling this for a
        // connected entry.
        IccConnection conn = IccManager.lookupConnection(uri);

			conn.currentRequestId = replyRequestID;
			boolean hasMoreInfo = false;
			String result = null;
			String errorString = null;			
			Object payLoad = null;
			int errorCode=0;
			if (arg != null) {
				String type = arg.getString("GDServicesBundleTypeKey");

				// A bundle whose type key is GDBundleTypeError becomes an error reply with its
				// message and code; a missing code reads as 0.
				if (type != null && type.equals("GDBundleTypeError")) {
					hasMoreInfo = true;
					errorString = arg.getString("GDServicesErrorMessageKey");

					errorCode = arg.getInt("GDBundleErrorCode");

					GTLog.log(16, TAG, "sendReplyTo() " + errorString + "\n");
				}
				
				payLoad = arg.get("GDBundlePayLoad");
			}

			GTLog.log(16, TAG, "sendReplyTo() requestID: " + replyRequestID + "\n");
			try {
				if (hasMoreInfo) {
					result = JsonMessageBuilder.createErrorReply(replyRequestID, errorCode,errorString,payLoad);
				} else {
					result = JsonMessageBuilder.createReply(replyRequestID, payLoad);
				}
			} catch (JSONException e) {
				GTLog.log(12, TAG, "sendReplyTo() caught JSON exception"+e.getMessage()+"\n");
				throw new ServicesException(ServicesException.Code.SERVICES_INVALID_PARAMS);
			}

			// Same result codes as sendRequestTo: 0 success, 503 in use, anything else a general
			// failure.
			int res = conn.send(result, possibleCerts);
            if (res == 503)
            {
            	GTLog.log(12, TAG, "sendReplyTo() service in use\n");
                throw new ServicesException(ServicesException.Code.SERVICES_IN_USE, "service in use");
            }
            else if (res != 0)
		    {
                GTLog.log(12, TAG, "sendReplyTo() general error\n");
		        throw new ServicesException(ServicesException.Code.SERVICES_GENERAL);
		    }

            if (preference == IccOptions.ForegroundPreference.PreferPeerInForeground)
            {
                try {
                    bringToFront(uri);
                } catch (ServicesException ex) {
                	GTLog.log(12, TAG, "sendReplyTo() exception on bring to front"+ex.getMessage()+"\n");
                }
            }
	}

    /**
	 * Checks whether a state listener is already added.
	 * 
	 * @return <code>true</code> if the state listener has been already added, <code>false</code> otherwise.
	 */
    public final boolean hasStateListener(IccManagerStateListener listener)
	{
		GTLog.log(16, TAG, " checkStateListener() IN");
		boolean hasListener;
		synchronized(stateLock)
		{
			hasListener = stateListeners.contains(listener);
		}
		GTLog.log(16, TAG, " checkStateListener() OUT");
		return hasListener;
	}
    
}
