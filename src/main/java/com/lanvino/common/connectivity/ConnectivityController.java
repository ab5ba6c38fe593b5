package com.lanvino.common.connectivity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;

/**
 * Public Interface:
 * 
 * Class implements IConnectivityController interface
 */
public class ConnectivityController extends PhoneStateListener implements IConnectivityController, IObservable<IConnectivityCtrlObserver>
{
	// Observable interface
	private SyncObservableDelegate<IConnectivityCtrlObserver> m_observableAdapter = new SyncObservableDelegate<IConnectivityCtrlObserver>();
	
	private static final String TAG	= "ConnectivityController"; 

	/**
	 * eConnectedCell has no state class, so getStateObject returns null for it; every other value
	 * maps to one class.
	 */
	public static enum EStates
	{
		eDisconnected, eConnectedWiFi, eConnectedCell,
		eConnected3G, eConnected2G, eConnected3_5G, eConnected4G, eConnected2_5G, eConnected1RxTT, eConnectedCDMA, eConnectedEvDo0, eConnectedEvDoA,
		eTransition, eSuspended;
	}

	/**
	 * Receives the address and interface name found by getLocalIpAddress. The connected states
	 * implement it to refresh their own address.
	 */
	interface INetworkParams
	{
		void setIPAddress(String value);
		void setNetworkIfcName(String value);
	}
	
	private ISettingsCtrlActions mSettingsCtrl;	
	/**
	 * The current node of the state machine. Every telephony and broadcast event is forwarded to
	 * it, and only changeState replaces it.
	 */
	private BaseConnectivityState		_activeState;
	private ConnectivityManager _conMgr;
	private TelephonyManager 	_mTelMgr;
	private ConnectivityReceiver mConnreceiver;
	private ServiceHandler _mSvcHandler;
	private Context       mContext;
	private SignalStrength signalStrength;
	/**
	 * Set only by getConnectionType when the active network is cellular. Before that it is 0
	 * (NETWORK_TYPE_UNKNOWN), so getCellModeType reports eNone.
	 */
	private int subType;
	
	/**
	 * Constructor - Create a basic implementation of the ConnectivityController and instantiate the observers
	 * 
	 * 
	 */
	public ConnectivityController ( Context context, ISettingsCtrlActions settingsCtrl)
	{
		Log.i(TAG, "Created!");
		mContext = context;
		mSettingsCtrl = settingsCtrl;
		// The first state is entered directly because there is no previous state to exit.
		_activeState= new StateDisconnected();
		_activeState.onEnter();
		
		_conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		_mTelMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// The handler is given to the receiver here, but broadcasts are only received after
		// start() registers the receiver.
		mConnreceiver = new ConnectivityReceiver();
		_mSvcHandler = new ServiceHandler();
		mConnreceiver.registerHandler(_mSvcHandler);
	}

	/**
	 * Change the state to the input state and by default set-up the observers
	 * 
	 * @param _newState
	 * @return void
	 */
	private void changeState(EStates _newState)
	{
		changeState(_newState, false);
	}

	/**
	 * Change the state to input state with the IP address
	 * and by default set-up the observers to the appropriate state
	 * 
	 * @param _newState
	 * @param IPAddress
	 * @return void
	 */
	private void changeState(EStates _newState, String IPAddress)
	{
		changeState(_newState, IPAddress, null);
	}

	/**
	 * Entry path for states that need the old address, such as StateSuspended. A non-null cell
	 * type selects the onEnter(String, ECellType) overload.
	 */
	private void changeState(EStates _newState, String IPAddress, ECellType type)
	{
		// A request for the state that is already active is ignored. onExit and onEnter are not
		// rerun, and no observer event is fired.
		if(_newState.equals(_activeState.type)){
			Log.w(TAG, "Transition to same state: " + _newState.toString());
			return;
		}
		
		// The old state is exited before the new object replaces it, so it can stop its work
		// before the next state starts.
		_activeState.onExit();
		_activeState = getStateObject( _newState );
		if ( _activeState == null )	{
			Log.e(TAG, "Can't instantiate class " + _newState.toString());
		}
		final boolean existSst;
		if(type != null )
		{
			existSst = _activeState.onEnter( IPAddress, type );
		}
		else
		{
			existSst = _activeState.onEnter( IPAddress );
		}
		if( existSst)
		{
			Log.i(TAG, "Entered State " + _newState.toString() );
		}
		else
		{
			Log.e(TAG, "Can't enter state  " + _newState.toString() );
		}
	}
	
	/**
	 * ipSameAsPrevious lets a cell state skip the onDataConnected event when only the cell type
	 * changed and the address did not.
	 */
	private void changeState(EStates _newState, boolean ipSameAsPrevious)
	{
		if(_newState.equals(_activeState.type)){
			Log.w(TAG, "Transition to same state: " + _newState.toString());
			return;
		}
		
		_activeState.onExit();
		_activeState = getStateObject( _newState );
		if ( _activeState == null ) {
			Log.e(TAG, "Can't instantiate class " + _newState.toString());
		}
		// If onEnter fails, only an error is logged. The new object stays active, and the previous
		// state is not restored.
		if(!_activeState.onEnter( ipSameAsPrevious ))
		{
			Log.e(TAG, "Can't enter state  " + _newState.toString() );
		}
		else
		{
			Log.i(TAG, "Entered State " + _newState.toString() );
		}
	}


	/**
	 * Get the local IP address and the network interface name
	 * and set them for the provided INetworkParams param.s
	 * 
	 * @param p
	 * @return String
	 */
	private String getLocalIpAddress(INetworkParams p) {
		// Returns the first interface in system order that has a usable address, and fills p (when
		// not null) with that address and the interface name. Returns null and leaves p untouched
		// when nothing usable is found or the enumeration throws.
		try {

			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			
			if (ifaces != null) {
				
				while(ifaces.hasMoreElements()){
					
					NetworkInterface iface = ifaces.nextElement();

					if(iface.getDisplayName() == null)
						continue;
						
					
					List<InetAddress> inetAddresses = Collections.list(iface.getInetAddresses());
					
					if(inetAddresses.isEmpty())
						continue;

					String ipString = getPreferableIpAddress(inetAddresses);
					
					if(TextUtils.isEmpty(ipString))
						continue;
					
		    		if(p != null) {
		    			p.setIPAddress(ipString);
		    			p.setNetworkIfcName(iface.getDisplayName());
		    		}
		    		return ipString;
		        }
			}
		}
		catch(SocketException e)
		{
			Log.e(TAG,e.toString() );
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "getNetworkInterfaces failed with  NullPointerException");
		}
		return null;
	}
	
	private String getPreferableIpAddress(List<InetAddress> list)
	{
		InetAddress ipv4 = null;
		if(list.size() == 0)
			return "";
        else if(list.size() > 1)
        {
            boolean foundIPv4 = false;
            for(InetAddress i : list)
            {
                if((i instanceof Inet4Address) && !i.isLoopbackAddress())
                {
                    foundIPv4 = true;
                    ipv4 = i;
                    break;
                }
            }
            
            if(!foundIPv4)
            {
                for(InetAddress addr : list)
                {
                    if(!addr.isLoopbackAddress())
                    {
                        ipv4 = addr;
                        break;
                    }
                }
            }
        }	
        else
        {
        	InetAddress t = list.get(0);
        	ipv4 = t.isLoopbackAddress() ? null : t;
        } 
        
        if(ipv4 != null) {
	        		        
	        String ipString = Utils.getIpAddressAsText(ipv4.getAddress());
	        
			if(!TextUtils.isEmpty(ipString)){
				return ipString;
			}
			else {
				Log.w(TAG, "Faild to get IP address from byte array");
			}
        }
        else {
        	Log.w(TAG, "No valid InetAddress for the current Network Interface");
        }
        
        return "";
	}

	/**
	 * Get instance of the specified state
	 * 
	 * @param state
	 * @return BaseConnectivityState
	 */
	private BaseConnectivityState getStateObject(  EStates state )
	{
		// Each call builds a new object, so per-state fields such as SSID, stored address and
		// timer start fresh on every transition.
		BaseConnectivityState r;
		switch (state) {
		case eDisconnected:			r = new StateDisconnected(); 	break;
		case eConnectedWiFi:		r = new StateConnectedWiFi();	break;
		case eConnected3G:			r = new StateConnected3G();		break;
		case eConnected2G:			r = new StateConnected2G();		break;
		case eTransition:			r = new StateTransition();		break;
		case eSuspended:			r = new StateSuspended();		break;
		case eConnected1RxTT:		r = new StateConnected1RxTT();	break;
		case eConnected2_5G:		r = new StateConnected2_5G();	break;
		case eConnected4G:			r = new StateConnected4G();		break;
		case eConnected3_5G:		r = new StateConnected3_5G();	break;
		case eConnectedCDMA:		r = new StateConnectedCDMA();	break;
		case eConnectedEvDo0:		r = new StateConnectedEvDo0();	break;
		case eConnectedEvDoA:		r = new StateConnectedEvDoA();	break;
		default:
			r = null;
			break;
		}
		return r;
	}

	/** 
	 * Attach an observer to the ConnectivityControl
	 * 
	 * @param observer
	 * @return void
	 */
	@Override
	public void attachObserver(IConnectivityCtrlObserver observer)
	{
		m_observableAdapter.attachObserver(observer);
	}

	/**
	 * Check if phone is ready for use by comparing type of the device phone and if it is ready
	 * Emits an warning log message if in chck fails
	 * 
	 * @return boolean
	 */
	public boolean checkIfPhoneIsReady()
	{
		// Only GSM phones need a ready SIM. Other phone types pass as long as the TelephonyManager
		// exists.
		boolean r = true;
		if (null != _mTelMgr) {
			if( _mTelMgr.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM &&
					_mTelMgr.getSimState() != TelephonyManager.SIM_STATE_READY)	{
				Log.w(TAG, "SIM card is not ready!");
				r = false;
			}
		}//if
		else {
			Log.e(TAG, "TelephonyManager is not valid!");
			r = false;
		}//else
		return r;
	}

	/**
	 * Clean-up method, unregister the handler and clear the listener
	 * 
	 * @return void
	 */
	public void close()
	{
		// Each step has its own try block, so a failure in one does not skip the others.
		// unregisterReceiver throws if start() never registered the receiver.
		Log.d(TAG, "ConnectivityControl close()");
		if( mConnreceiver != null)
		{
			try
			{
				mConnreceiver.unregisterHandler();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Unable to unregister handler " + t.getMessage());
			}

			try
			{
				mContext.unregisterReceiver(mConnreceiver);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Unable to unregister receiver " + t.getMessage());
				Log.i(TAG, "exiting Bria");
			}
		}

		if (_mTelMgr != null)
		{
			try
			{
				_mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "Unable to clear listener " + t.getMessage());
			}
		}
	}

	/**
	 * Detach an observer from the ConnectivityControl
	 * 
	 * @param observer
	 * @return void
	 */
	@Override
	public void detachObserver(IConnectivityCtrlObserver observer)
	{
		m_observableAdapter.detachObserver(observer);
	}

	
	/**
	 * Fire/Emit the OnCellModeChanged event to all registered observers
	 * 
	 * @param cellType
	 * @return void
	 */
	void fireOnCellModeChanged(final boolean cellType)
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onCellModeChanged( cellType );
			}}	
		);
	}
	
	/**
	 * Fire/Emit OnDataConnected event to all registered observers
	 * 
	 * @param conType
	 * @param cellMode
	 * @param dataConn
	 * @return void
	 */
	void fireOnDataConnected(final EDataConType conType, final ECellType cellMode, final boolean dataConn)
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataConnected( conType, cellMode, dataConn );
			}}	
		);
	}
	
	/**
	 * Fire/Emit DatConnected event to all registered observers with only data connection and simultan
	 * 
	 * @param conType
	 * @param simultan
	 * @return void
	 */
	void fireOnDataConnected(final EDataConType conType, final boolean simultan)
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataConnected( conType, ECellType.eNone, simultan );
			}}	
		);
	}

	/**
	 * Fire/Emit OnDataDisconnect event to all registered observers
	 */
	void fireOnDataDisconnected()
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataDisconnected_();
			}}	
		);
	}

	/**
	 * Fire/Emit OnDataSuspended events to all registered observers
	 * 
	 * @param onOff
	 * @return void
	 */
	void fireOnDataSuspended(final boolean onOff) 
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onDataSuspended( onOff );
			}}	
		);
	}

	/**
	 * Fire/Emit ServeStatus events to all registered observers
	 * 
	 * @param status
	 * @return void
	 */
	void fireOnServiceStatusChanged(final EServiceState status)
	{
		notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			public void execute(IConnectivityCtrlObserver observer) {
				observer.onServiceStatusChanged( status );
			}}	
		);
	}

	/** 
	 * Get cell mode type
	 * Get the Subnet type and convert into ECellType enumeration
	 * 
	 * @return ECellType
	 */
	@Override
	public ECellType getCellModeType()
	{
		// Reads subType as last stored by getConnectionType, so call that first. HSPAP gives
		// e3_75G here, but e4G in onDataConnectionStateChanged and ServiceHandler.
		ECellType cellType;
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			cellType = ECellType.e2G;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			cellType = ECellType.e2_5G;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			cellType = ECellType.e3G;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			cellType = ECellType.eCdma;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			cellType = ECellType.eEvDo0;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			cellType = ECellType.eEvDoA;
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			cellType = ECellType.e1RxTT;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			cellType = ECellType.e3_5G;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			cellType = ECellType.e2G;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			cellType = ECellType.e3_5G;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			cellType = ECellType.e4G;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			cellType = ECellType.e3_75G;
			break;
		default:
			cellType = ECellType.eNone;
		}
		return cellType;
	}

	/** 
	 * Get the connection type. 
	 * Internet connection is established through either local network or cell interface
	 * return null if no connections exist, WiFi if active network type equal to 
	 * ConnectivityManager.TYPE_WIFI, CELL otherwise   
	 * 
	 * @return EDataConType
	 */	
	@Override
	public EDataConType getConnectionType()
	{
		// Returns null unless the active network is CONNECTED. As a side effect, it stores the
		// cellular subtype that getCellModeType uses.
		EDataConType type = null; 
		if( null!= _conMgr) {
			final NetworkInfo ni = _conMgr.getActiveNetworkInfo();
			if( ni != null && ni.getState()== NetworkInfo.State.CONNECTED) {
				if( ni.getType() == ConnectivityManager.TYPE_WIFI ){
					type = EDataConType.eWiFi;
				}
				else{
					subType = ni.getSubtype();
					type = EDataConType.eCell;
				}
			}
		}
		return type;
	}

	/**
	 * Get and return string of the active IP address
	 * 
	 * @return String
	 */
	public String getIpAddress()
	{
		String ip = null;
		if ( _activeState != null ) {
			ip = _activeState.getIPAddress();
		}
		else
		{
			Log.e(TAG, "_activeState is null!");
		}
		return ip;
	}
	
	@Override
	public IObservable<IConnectivityCtrlObserver> getObservable()
	{
		return this;
	}
	
	@Override
	public SignalStrength getSignalStrength()
	{
		return signalStrength;
	}

	public void notifyObserver(INotificationAction<IConnectivityCtrlObserver> action) 
	{
		m_observableAdapter.notifyObserver(action);
	}

	/**
	 * When data connection state changed, forwards the event to the active state
	 * 
	 * @param state
	 * @return void
	 */
	@Override
	public void onDataConnectionStateChanged(int state)
	{
		// Called through the PhoneStateListener registered in start(). DATA_CONNECTED goes to
		// onCell, DATA_SUSPENDED to onSuspended, and every other value counts as a cell
		// disconnect.
		Log.i(TAG, "onDataConnectionStateChanged() called with state " + state);
		if (state == TelephonyManager.DATA_CONNECTED)
		{
			int nwType = _mTelMgr.getNetworkType();
			Log.i(TAG, "Data connected. NetworkType is " + nwType);
			ECellType ct;
			switch (nwType)
			{
			case TelephonyManager.NETWORK_TYPE_GPRS:
				ct = ECellType.e2G;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				ct = ECellType.e2_5G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				ct = ECellType.e3G;
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				ct = ECellType.eCdma;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				ct = ECellType.eEvDo0;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				ct = ECellType.eEvDoA;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				ct = ECellType.e1RxTT;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				ct = ECellType.e3_5G;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				ct = ECellType.e2G;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				ct = ECellType.e3_5G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			// HSPAP is grouped with e4G because the state switches have no case for e3_75G and
			// would make no transition.
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				ct = ECellType.e4G;
				break;			
			default: // if connected but cannot decide the type - assume it is 2G
				ct = ECellType.e2G;
				break;
			}
			_activeState.onCell(ct);
		}
		else 
		{
			if (state == TelephonyManager.DATA_SUSPENDED){
				_activeState.onSuspended();
			}
			else{
				_activeState.onCellDisconnected(); // Default
			}
		}
	}

	/**
	 * The active state reacts to power-off before observers are told.
	 */
	@Override
	public void onServiceStateChanged(ServiceState serviceState)
	{
		Log.i(TAG, "onServiceStateChanged " + serviceState.toString() );
		EServiceState ss;
		switch (serviceState.getState())
		{
		case ServiceState.STATE_IN_SERVICE:
			ss = EServiceState.eAvailable;
			break;
		case ServiceState.STATE_EMERGENCY_ONLY:
			ss = EServiceState.eEmergency;
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			ss = EServiceState.eLost;
			break;
		case ServiceState.STATE_POWER_OFF:
			// Falls through on purpose, so power-off is reported as ePowOff. Any unlisted state
			// also reports ePowOff.
			_activeState.onPowerOff();
		default:
			ss = EServiceState.ePowOff;
			break;
		}
		fireOnServiceStatusChanged( ss );
	}
	

	/**
	 * When signal strength changed, abstract class method
	 * Debug message will be displayed with onSignalStrength string
	 * 
	 * @param signalStrength
	 * @return void
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		this.signalStrength = signalStrength; //we want to store last given signalStrength
		Log.i( TAG, "onSignalStrengthsChanged " +	signalStrength.toString() );
	}

	/**
	 * Set-up the TelephonManager listener by getting telephony manager and listen to new intent filter
	 * 
	 * @return Void
	 */
	public void start()
	{
		// Signal strength callbacks are requested only with FeatureRemoteDebug on. Otherwise
		// getSignalStrength keeps returning null. close() undoes both registrations made here.
		int what;
		if( mSettingsCtrl.getBool( ESetting.FeatureRemoteDebug) )
			what = PhoneStateListener.LISTEN_SERVICE_STATE |
			   PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
			   PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;	
		else
			what = PhoneStateListener.LISTEN_SERVICE_STATE |
			   PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
		_mTelMgr.listen(this, what);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mConnreceiver, filter);
	}

	/**
	 * Wi-Fi is always reported as simultaneous and with cell type eNone.
	 */
	class StateConnectedWiFi extends BaseConnectedState
	{
		private String mSsid;
		private WifiManager mWifiManager;

		public StateConnectedWiFi()
		{
			mSsid = "";
			mWifiManager = null;
		}
		
		private String getFormatedIPAddress(int ip)
		{
			String ipString = "";
			for( int i = 0; i < 4; i++ ) {

				int ii = ( ip & 0x000000ff << ( 8 * i ));
				ii = ii >> ( 8 * i );
				if(ii < 0)
					ii = 256 + ii;
				ipString += String.valueOf( ii );
				if(i != 3)
				{
					ipString += ".";
				}
			}
			return ipString;
		}
		
		/**
		 * Wifi is connected, check if network name is the same or changed
		 * If changed - Display the log message and grab the new SSID and IP address
		 * , fire connected event to all observers
		 * if not, check if IP address has changed.
		 * If changed - display the log message and fire connected event
		 * if not - Display the log message
		 * 
		 * @return Void
		 */
		@Override
		public void onConnectedWifi()
		{
			// Observers are notified only when the SSID or the address changed. When the
			// WifiManager or WifiInfo is unavailable, a connected event is still fired.
			if( mWifiManager!= null){
				WifiInfo info = mWifiManager.getConnectionInfo();				
				if( info != null && info.getSSID() != null) {
					if ( !mSsid.equals(info.getSSID()) ) {
						Log.i(TAG, getClass().getSimpleName()+ ": network changed from:  " + mSsid + 
									" to: " + info.getSSID() +
									", IP address is: " + getFormatedIPAddress(info.getIpAddress()) );

						mSsid = info.getSSID();
						// mIpAddr is refreshed before observers are told, so they read the new
						// address.
						getLocalIpAddress(this);
						fireOnDataConnected(EDataConType.eWiFi, true);
					}
					else if ( !mIpAddr.equals(getFormatedIPAddress(info.getIpAddress())) ) {
						Log.i(TAG, getClass().getSimpleName()+ ": IP address of the WiFi connection changed to:  " + 
								getFormatedIPAddress(info.getIpAddress()) );
						getLocalIpAddress(this);
						fireOnDataConnected(EDataConType.eWiFi, true);
					}
					else {
						Log.i(TAG, getClass().getSimpleName()+ ": connected to the same network with same IP address.");
					}
				}
				else
				{
					Log.w(TAG, getClass().getSimpleName()+ ": cannot get valid WifiInfo." );
					fireOnDataConnected(EDataConType.eWiFi, true);
				}
			}
			else
			{
				Log.w(TAG, getClass().getSimpleName()+ ": mWifiManager is null." );
				fireOnDataConnected(EDataConType.eWiFi, true);
			}
		}

		/**
		 * When wifi data disconnected, move to the transition state
		 * 
		 * @return void
		 */
		@Override
		public void onDisconnected()
		{
			changeState(EStates.eTransition);
		}

		/**
		 * When entered wifi connecction
		 * 
		 * @return boolean
		 */
		@Override
		public boolean onEnter( boolean ipSameAsPrevious )
		{
			// Always fires the Wi-Fi connected event and reports success, even without a
			// WifiManager. ipSameAsPrevious is not used.
			super.onEnter();			
			mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			
			if( mWifiManager != null)
			{
				WifiInfo info = mWifiManager.getConnectionInfo();				
				
				if( info != null && info.getSSID() != null) {
					mSsid = info.getSSID();
					Log.i(TAG, getClass().getSimpleName()+ ": network SSID is: " + mSsid + 
								", IP address is: " + mIpAddr );
				}
			}
			else
			{
				Log.e(TAG, getClass().getSimpleName() + ": Cannot get reference to the WiFiManager." );
			}
			fireOnDataConnected(EDataConType.eWiFi, true);
			return true;
		}

		/**
		 * When wifi get power off, move to the transition state
		 * 
		 * @return void
		 */
		@Override
		public void onPowerOff()
		{
			// Goes through the transition state instead of straight to disconnected, so a
			// connection that arrives before the timer ends is still picked up.
			changeState(EStates.eTransition);
		}

		@Override
		protected void updateNetworkParams()
		{
			getLocalIpAddress(this);
		}
	}

	class StateConnectedEvDo0 extends StateConnectedCDMA
    {
        StateConnectedEvDo0()
        {
        }

        protected ECellType getCellType()
        {
            return ECellType.eEvDo0;
        }
    }

    class StateConnectedEvDoA extends StateConnectedCDMA
    {
        StateConnectedEvDoA()
        {
        }

        protected ECellType getCellType()
        {
            return ECellType.eEvDoA;
        }
    }

    /**
     * CDMA-family states report simultaneous data. EvDo0, EvDoA and 1RxTT inherit this and change
     * only the cell type.
     */
    class StateConnectedCDMA extends StateConnectedMobile
    {


		public StateConnectedCDMA()
		{
			// Fires when the object is built inside getStateObject. This is before onEnter, and it
			// fires even if onEnter later fails.
			fireOnCellModeChanged( true );
		}

		@Override
		protected ECellType getCellType()
		{
			return ECellType.eCdma;
		}

		@Override
		protected boolean isSimultaneous()
		{
			return true;
		}
    }

    class StateConnected1RxTT extends StateConnectedCDMA
    {


		StateConnected1RxTT()
        {
			super();
        }

        @Override
        protected ECellType getCellType()
        {
            return ECellType.e1RxTT;
        }
    }
    

	/**
	 * Shared behaviour of all cellular states. Subclasses supply the cell type and the
	 * simultaneous flag reported to observers.
	 */
	abstract class StateConnectedMobile extends BaseConnectedState
	{
		
		abstract ECellType getCellType();
		
		abstract boolean isSimultaneous();
		
		
		/**
		 * sameIp is true only if the address is unchanged and the cell type matches this state. In
		 * that case the next state's onEnter does not fire onDataConnected. eNone and e3_75G cause
		 * no transition.
		 */
		@Override
		public void onCell(ECellType cellType)
		{
			boolean sameIp = false;
			Log.i(TAG, this.getClass().getSimpleName()+ ".onCell: IP address is: " + getLocalIpAddress(null));
		    final String currIp = getLocalIpAddress(null);
			if (currIp != null && currIp.equals(mIpAddr) && getCellType() == cellType) {
				sameIp = true;
			}
			
			switch (cellType) {
			case eCdma:changeState(EStates.eConnectedCDMA, sameIp);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0, sameIp);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA, sameIp);break;
			case e2G:changeState(EStates.eConnected2G, sameIp);break;
			case e2_5G:changeState(EStates.eConnected2_5G, sameIp);break;
			case e3_5G:changeState(EStates.eConnected3_5G, sameIp);break;
			case e3G:changeState(EStates.eConnected3G, sameIp);break;
			case e4G:changeState(EStates.eConnected4G, sameIp);;break;
			case e1RxTT: changeState(EStates.eConnected1RxTT, sameIp);break; 
			}
		}
		
		@Override
		public void onCellDisconnected()
		{
			changeState( EStates.eTransition );
		}

		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
		}
		
		@Override
		protected void updateNetworkParams()
		{
			getLocalIpAddress(this);
		}
		
		/**
		 * Without a ready SIM, this returns false and fires nothing. The state still stays active.
		 */
		@Override
		public boolean onEnter( boolean ipSameAsPrevious )
		{
			super.onEnter();
			if( !checkIfPhoneIsReady() ){
				return false;
			}
			
			Log.i(TAG, getClass().getSimpleName() + ": IP address is: " + mIpAddr );
				
			if( !ipSameAsPrevious ){				
				fireOnDataConnected( EDataConType.eCell, getCellType(), isSimultaneous() );
			}
			else{
				Log.i(TAG, getClass().getSimpleName() + ": Same IP address as the previous one!" );
			}
			return true; 
		}        
	
		/**
		 * Power-off goes straight to disconnected. A data disconnect instead waits in the
		 * transition state.
		 */
		@Override
		public void onPowerOff()
		{
			changeState( EStates.eDisconnected );
		}
	}
	
	/**
	 * Cell states that report simultaneous data (3G, 3.5G, 4G). onCellModeChanged(true) fires only
	 * after a successful entry.
	 */
	abstract class StateConnectedGSMSimultan extends StateConnectedMobile {

		public StateConnectedGSMSimultan() {
		}

		@Override protected boolean isSimultaneous() {
			return true;
		}

		
		@Override
		public boolean onEnter( boolean ipSameAsPrevious )
		{
			boolean onEnter = super.onEnter( ipSameAsPrevious );
			if(onEnter){
				fireOnCellModeChanged(true);
			}
			return onEnter;
		}

		@Override 
		public void onSuspended() {
			Log.w(TAG, getClass().getSimpleName()+ ": Suspending simultaneous connection!");
			// The current address is handed to StateSuspended so it can tell whether the
			// connection comes back unchanged.
			changeState(EStates.eSuspended, mIpAddr);
		}
	}
	
	/**
	 * Cell states that report non-simultaneous data (2G, 2.5G). The unknown network type in
	 * onDataConnectionStateChanged also ends up here as e2G.
	 */
	abstract class StateConnectedGSMNonSimultan extends StateConnectedMobile {
		public StateConnectedGSMNonSimultan()
		{
		}

		@Override
		protected boolean isSimultaneous() {
			return false;
		}
		
	
		@Override 
		public boolean onEnter( boolean ipSameAsPrevious )
		{
			boolean onEnter = super.onEnter( ipSameAsPrevious );
			if(onEnter){
				fireOnCellModeChanged(false);
			}
			return onEnter;
		}
		
		@Override 
		public void onSuspended() {
			changeState(EStates.eSuspended, mIpAddr);
		}
	}

	// state handlers
	class StateConnected3G extends StateConnectedGSMSimultan
	{
		public StateConnected3G()
		{
		}

		@Override
		ECellType getCellType() {
			return ECellType.e3G;
		}
	}

	class StateConnected2G extends StateConnectedGSMNonSimultan
	{
		StateConnected2G()
		{
		}

		@Override
		ECellType getCellType() {
			return ECellType.e2G;
		}

	}

	class StateConnected2_5G extends StateConnectedGSMNonSimultan
	{
		public StateConnected2_5G()
		{
		}

		@Override
		ECellType getCellType() {
			return ECellType.e2_5G;
		}
	}

	class StateConnected3_5G extends StateConnectedGSMSimultan
	{
		StateConnected3_5G()
		{
		}

		@Override
		ECellType getCellType() {
			return ECellType.e3_5G;
		}
	}

	class StateConnected4G extends StateConnectedGSMSimultan
	{
		StateConnected4G()
		{
		}

		@Override
		ECellType getCellType() {
			return ECellType.e4G;
		}
	}
	
	/**
	 * Disconnected state handler extended from BaseConnectivityState
	 *
	 */
	class StateDisconnected extends BaseConnectivityState
	{
		/**
		 * Only the broadcast path (onConnectedCell) moves this state to a cell state. onCell is
		 * not overridden here. Entry always passes ipSameAsPrevious false, so observers get
		 * onDataConnected.
		 */
		public EStates type = EStates.eDisconnected;

		@Override
		public void onConnectedCell(ECellType cell)
		{
			switch (cell) {
			case eCdma:changeState(EStates.eConnectedCDMA);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA);break;
			case e2G:changeState(EStates.eConnected2G);break;
			case e2_5G:changeState(EStates.eConnected2_5G);break;
			case e3_5G:changeState(EStates.eConnected3_5G);break;
			case e3G:changeState(EStates.eConnected3G);break;
			case e4G:changeState(EStates.eConnected4G);break;
			case e1RxTT: changeState(EStates.eConnected1RxTT);break; 
			}

		} // end connected cell
		
		

		@Override
		public void onConnectedWifi()
		{			
			changeState( EStates.eConnectedWiFi );
		}
	}

	/**
	 * A 3000 ms grace period after losing data. A cell or Wi-Fi event before the timeout goes
	 * straight to a connected state. Otherwise the timer moves to disconnected.
	 */
	class StateTransition extends BaseConnectivityState
	{
		Timer _timer;

		@Override
		public void onCell(ECellType cell)
		{
			switch (cell) {
			case eCdma:changeState(EStates.eConnectedCDMA);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA);break;
			case e2G:changeState(EStates.eConnected2G);break;
			case e2_5G:changeState(EStates.eConnected2_5G);break;
			case e3_5G:changeState(EStates.eConnected3_5G);break;
			case e3G:changeState(EStates.eConnected3G);break;
			case e4G:changeState(EStates.eConnected4G);break;
			case e1RxTT: changeState(EStates.eConnected1RxTT);break; 
			}
		}

		/**
		 * Passes the cell mode type on to the onCell(cellMode) method
		 * 
		 * @param cellMode
		 * @return void
		 */
		@Override
		public void onConnectedCell(ECellType cellMode)
		{
			// Forwarding lets both the broadcast path and the telephony listener end the
			// transition.
			onCell(cellMode);
		}

		/**
		 * Wi-Fi is connected, change state to Connected Wi-Fi state
		 * 
		 * @return void
		 */
		@Override
		public void onConnectedWifi()
		{
			changeState( EStates.eConnectedWiFi );
		}

		/**
		 * Goes to disconnected state
		 * 
		 * @return void
		 */
		@Override
		public void onDisconnected()
		{
			changeState( EStates.eDisconnected );
		}

		@Override
		public boolean onEnter( boolean ipSameAsPrevious  ) 
		{
			if( !super.onEnter( ipSameAsPrevious )) {
				return false;
			}
			_timer = CreateTimer(getClass().getSimpleName(), 3000);	// use Timer thread
			// Observers are told about the disconnect as soon as the transition starts, not when
			// the timer runs out.
			fireOnDataDisconnected();
			return true;
		}
        
		
        /**
        * When Device is powered off
        * then change state to disconnected state
        * 
        * @return void
        */
		@Override
		public void onPowerOff()
		{
			changeState(EStates.eDisconnected);
		}

		/**
		 * When timeout occurred while the state is alive, goes to disconnected state
		 * 
		 * @return void
		 */
		@Override
		public void onTimeout()
		{
			// The timer can fire after this object has been replaced. Only a state that is still
			// alive acts on it.
			if( _alive) {				
				onDisconnected();
			} 
		}
	}

	class StateSuspended extends BaseConnectivityState
	{
		/**
		 * Holds the address from before suspension. The onEnter(boolean) path leaves it null, so
		 * sameIp is then always false.
		 */
		String mIpAddr;

		@Override
		public void onCell(ECellType type)
		{
			Log.i(TAG, this.getClass().getSimpleName()+ ".onCell: IP address is: " + getLocalIpAddress(null));
		    final String currIp = getLocalIpAddress(null);
			
			boolean sameIp = (currIp != null && currIp.equals(mIpAddr)) ;
			switch (type) {
			case eCdma:changeState(EStates.eConnectedCDMA, sameIp);break;
			case eEvDo0:changeState(EStates.eConnectedEvDo0, sameIp);break;
			case eEvDoA:changeState(EStates.eConnectedEvDoA, sameIp);break;
			case e2G:changeState(EStates.eConnected2G, sameIp);break;
			case e2_5G:changeState(EStates.eConnected2_5G, sameIp);break;
			case e3_5G:changeState(EStates.eConnected3_5G, sameIp);break;
			case e3G:changeState(EStates.eConnected3G, sameIp);break;
			case e4G:changeState(EStates.eConnected4G, sameIp);;break;
			case e1RxTT: changeState(EStates.eConnected1RxTT, sameIp);break; 
			}
			// Runs after the state change. With an unchanged address the new state fires no
			// connected event, so observers learn only that the suspension ended. With a new
			// address they get onDataConnected instead.
			if( sameIp ) {
				fireOnDataSuspended(false);
			}
		}
        
		@Override
		public void onConnectedWifi()
		{
			changeState(EStates.eConnectedWiFi);
		}

		@Override
		public boolean onEnter( String ip  )
		{
			super.onEnter();
			mIpAddr = ip;
			fireOnDataSuspended( true ); 
			return true;
		}
        
		
        @Override
        public boolean onEnter( boolean ipSameAsPrevious  ) 
        {
            super.onEnter();
            fireOnDataSuspended( true ); 
            return true;
        }
        
        @Override
        public void onPowerOff()
        {
        	changeState(EStates.eDisconnected);
        }
    }
	
	/**
	 * A broadcast message with what 204 means disconnect. Any other message carries the network
	 * type in arg1 and the subtype in arg2.
	 */
	class ServiceHandler extends Handler
	{

		public ServiceHandler()
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "ServiceHandler, message handling: " + msg.toString());
			if( _conMgr != null ) {
				final NetworkInfo ni =_conMgr.getActiveNetworkInfo();
				if ( ni != null ) {
					Log.i( TAG, "ActiveNetworkInfo" + ni.toString() );
				}
			}
			if (msg.what == ConnectivityReceiver.MSG_DISCONNECTED) { // network disconnected
				_activeState.onDisconnected();
			} else {
				final int netType = msg.arg1;
				final int subType = msg.arg2;

				// Unlisted network types and subtypes are ignored and leave the current state
				// unchanged.
				switch (netType) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					switch (subType) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
						_activeState.onConnectedCell(ECellType.e2G);
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						_activeState.onConnectedCell(ECellType.e2_5G);
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						_activeState.onConnectedCell(ECellType.e3G);
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						_activeState.onConnectedCell(ECellType.eCdma);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						_activeState.onConnectedCell(ECellType.eEvDo0);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						_activeState.onConnectedCell(ECellType.eEvDoA);
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						_activeState.onConnectedCell(ECellType.e1RxTT);
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						_activeState.onConnectedCell(ECellType.e3_5G);
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						_activeState.onConnectedCell(ECellType.e2G);
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						_activeState.onConnectedCell(ECellType.e3_5G);
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						_activeState.onConnectedCell(ECellType.e4G);
						break;
					} // inner switch
					break;
					
				case ConnectivityManager.TYPE_WIFI:
					// no sub type;
					_activeState.onConnectedWifi();
					break;
				} // outer switch
			} // else 

		}
	
	} // ServiceHandler
	
} // ConnectivityController.class
