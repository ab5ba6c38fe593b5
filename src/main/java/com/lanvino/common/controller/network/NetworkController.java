/*
 * Tracks the device's data connection and turns connectivity callbacks into EConnType
 * notifications for its observers. It starts a ConnectivityController, observes both it and the
 * settings controller, and keeps the current connection type in mCurrConnType, which
 * getConnectionStatus reports. On API levels up to Jelly Bean with the WifiLock setting on, it
 * pins the Wi-Fi sleep policy to never while Wi-Fi is used, saving the previous policy for
 * restoration. Settings changes re-apply the SSL certificate validation flags and can re-fire
 * connect or disconnect events.
 */
package com.lanvino.common.controller.network;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.Set;

public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> implements
		IConnectivityCtrlObserver, INetworkCtrlEvents, ISettingsObserver {

	/**
	 * Maps a WIFI_SLEEP_POLICY value to text used only in log lines; any value other than the
	 * three known constants yields "Unknown".
	 */
	private String getWifiSleepPolicyDescription(Integer aPolicy) {
		String retV = "Unknown";

		switch (aPolicy) {
		case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
			retV = "After 15 min";
			break;
		case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
			retV = "Never when plugged in";
			break;
		case Settings.System.WIFI_SLEEP_POLICY_NEVER:
			retV = "Never";
			break;
		}
		return retV;
	}

	private Context mCtx;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountCtrl;
	private Controller mCtrl;
	private ConnectivityController mConnCtrl;
	/**
	 * Last state from onServiceStatusChanged; it stays null until the first callback, which
	 * isCellServiceReady treats as not available.
	 */
	private EServiceState mServcieState;
	/**
	 * Starts as Initial so the first disconnect does not raise onConnectionLost; it becomes None
	 * after any disconnect.
	 */
	private EConnType mCurrConnType = EConnType.Initial;
	private IConnectivityEvents.ECellType mCurrCellType = IConnectivityEvents.ECellType.eNone;
	/**
	 * Allow3gCall value seen last, so onSettingsChanged fires events only when the value actually
	 * flips.
	 */
	private boolean oldAllow3gCall;
	/**
	 * Sleep policy in effect before wifiLockAcquire changed it; null means nothing is saved.
	 */
	private Integer savedWifiPolicy = null;
	/**
	 * Bound to the Looper of the thread that constructs the controller, so construction must
	 * happen on a thread that has one.
	 */
	private Handler mNetworkHandler = new Handler();

	public NetworkController( Controller aCtrl, Context aCtx,
			ISettingsCtrlActions aSettings, IAccountsCtrlActions accountCtrl ) {

		// mAccountCtrl and mSettingsCtrl are set before the connectivity controller starts,
		// because its callbacks into this class use both.
		mCtx = aCtx;
		mSettingsCtrl = aSettings;
		mAccountCtrl = accountCtrl;
		mCtrl = aCtrl;
		mSettingsCtrl.attachObserver( this, new ESettingGroup[] { ESettingGroup.CallSettings,
				ESettingGroup.OtherSettings, ESettingGroup.GenbandData } );

		mConnCtrl = new ConnectivityController( aCtx, aSettings );
		mConnCtrl.getObservable().attachObserver( this );
		mConnCtrl.start();

		oldAllow3gCall = mSettingsCtrl.getBool( ESetting.Allow3gCall );

		if( mSettingsCtrl.getBool( ESetting.WifiLock ) ) 
		{
			Log.d( "NetworkController", "WifiLock on" );
			wifiLockAcquire();
		}
		else
			Log.d( "NetworkController", "WifiLock off" );

		setSSLCertificationValidation();
	}

	/**
	 * Asks the platform ConnectivityManager directly whether any network is connected or
	 * connecting; a disconnect callback counts as a real loss only when this is false.
	 */
	private boolean isConnected()
	{
		boolean conected = false;
		
		ConnectivityManager cm = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();        
        if(info!= null && info.isConnectedOrConnecting())       
        	conected = true;
             
        return conected;
	}
	
	/**
	 * Wraps the callback in an INotificationAction handed to notifyObserver; conType is final so
	 * the anonymous class can capture it.
	 */
	private void fireOnDataConnected( final EConnType conType )
	{
		notifyObserver(new INotificationAction<INetworkCtrlObserver>()
				{
					@Override
					public void execute(INetworkCtrlObserver aObserver)
					{
						aObserver.onDataConnected( conType );
					}
				});
	}

	/**
	 * Pushes the certificate-verification settings into the static validation manager; the HTTPS
	 * ignore flag is the inverse of VerifyHttpsCert. The SOPI and WAM flags are updated only when
	 * the settings controller enables that mode and the primary account is Registered; otherwise
	 * this method leaves them untouched.
	 */
	private void setSSLCertificationValidation()
	{
		Log.i( "NetworkController", "Setting SSL certification validation." );
		BriaSslCertValidationManager
				.setIgnoreTlsCertVerify( mSettingsCtrl.getBool( ESetting.ProvisioningIgnoreTlsCertVerify ) );
		BriaSslCertValidationManager.setIgnoreHttpsCert( !mSettingsCtrl.getBool( ESetting.VerifyHttpsCert ) );
		if( mSettingsCtrl.genbandEnabled() )
		{

			Account primaryAccount = mAccountCtrl.getPrimaryAccount();
			if( primaryAccount != null && primaryAccount.getAccountStatus().equals( EAccountStatus.Registered ) )
			{
				BriaSslCertValidationManager.setIgnoreSopiCertVerify( primaryAccount
						.getBool( EAccSetting.GenbandAccIgnoreSopiCertVerify ) );
				BriaSslCertValidationManager.setIgnoreWamCertVerify( primaryAccount
						.getBool( EAccSetting.GenbandAccIgnoreWamCertVerify ) );
			}
		}
	}

	private void fireOnDataDisconnected()
	{
		notifyObserver( new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute( INetworkCtrlObserver aObserver )
			{
				aObserver.onDataDisconnected();
			}
		} );
	}

	/**
	 * Passes the display name of the lost connection type, such as the Wifi resource string,
	 * rather than the enum itself.
	 */
	private void fireOnConnectionLost( final String aOldConType )
	{
		notifyObserver( new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute( INetworkCtrlObserver aObserver )
			{
				aObserver.onConnectionLost( aOldConType );
			}
		} );
	}

	@Override
	public EConnType getConnectionStatus()
	{
		return mCurrConnType;
	}

	/**
	 * Any Throwable is logged and not rethrown, so a failure part-way leaves the later steps, such
	 * as detaching from settings, undone.
	 */
	@Override
	public void shutDown() throws Throwable
	{
		Log.d( "NetworkController", "shutdown()" );
		try
		{
			// A null token removes every pending callback and message on this handler.
			mNetworkHandler.removeCallbacksAndMessages(null);
			mConnCtrl.close();
			mConnCtrl.getObservable().detachObserver( this );

			wifiLockRelease();

			mSettingsCtrl.detachObserver( this );
			mSettingsCtrl = null;
		}
		catch( Throwable e )
		{
			Log.e( "NetworkController", "Shutdown exception " + e.getMessage() );
		}
	}

	@Override
	public IConnectivityController getConnectivityCtrl()
	{
		return mConnCtrl;
	}

	// --------------------------
	// Implementation of IConnectivityCtrlObserver
	@Override
	public void onServiceStatusChanged( final EServiceState aState )
	{
		// Stores the state read by isCellServiceReady, then has the accounts controller refresh
		// its battery saver status.
		final EServiceState oldState = mServcieState;
		mServcieState = aState;

		mAccountCtrl.updateBatterySaverStatus();
	}

	/**
	 * Wi-Fi sets Wifi, takes the sleep-policy lock and fires connected. Cell releases the lock,
	 * records the cell type and fires connected with a speed class. Any other connection type is
	 * handled as a disconnect. For example, a cell callback with e4G ends as CellHighSpeed.
	 */
	@Override
	public void onDataConnected( EDataConType aConType, IConnectivityEvents.ECellType type, boolean aSimult )
	{
		mAccountCtrl.updateBatterySaverStatus();
		
		Log.d( "NetworkController", "OnDataConnected called with following parameters. conType "
				+ aConType.toString( ) + " cellType " + type.toString() + 
				( aSimult ? " simultan" : " non simultan." ) );
		if( aConType == EDataConType.eWiFi )
		{
			if (mCurrConnType != EConnType.Initial && 
				mCurrConnType != EConnType.Wifi)
			{
			}
			mCurrConnType = EConnType.Wifi;
			
			wifiLockAcquire();
			fireOnDataConnected( mCurrConnType );
		}
		else
		if( aConType == EDataConType.eCell )
		{
			if (    mCurrConnType != EConnType.Initial && 
					mCurrConnType == EConnType.CellUnknown && 
					mCurrConnType == EConnType.CellHighSpeed && 
					mCurrConnType != EConnType.CellLowSpeed )
			{
			}
			// CellUnknown holds only briefly; the switch below always overwrites it with a high or
			// low speed value.
			mCurrConnType = EConnType.CellUnknown;
			wifiLockRelease();
			
			mCurrCellType = type;
			// Only the five listed cell types count as high speed; every other type, including
			// eNone, maps to CellLowSpeed.
			switch( type ) {
				case e3G :
				case e3_5G :
				case e4G :
				case eEvDoA :
				case eEvDo0 :
					mCurrConnType = EConnType.CellHighSpeed;
					break;
				default :
					mCurrConnType = EConnType.CellLowSpeed;
					break;
			}
			fireOnDataConnected( mCurrConnType );
		}
		else
		{
			// onConnectionLost fires only when a real connection was tracked (neither Initial nor
			// None) and the platform shows nothing connected or connecting. For example, after
			// Wifi, a disconnect with no other network passes the Wifi display name.
			if( mCurrConnType == EConnType.Initial )
			{
			}
			else if( mCurrConnType == EConnType.None )
			{
			}
			else if (!isConnected())
				fireOnConnectionLost(mCurrConnType.getName());
			
			// Set after the loss check so the old type's name is still available to it; the
			// disconnect event then fires whether or not a loss was reported.
			mCurrConnType = EConnType.None;
			
			wifiLockRelease();
			fireOnDataDisconnected();
		}
	}
	
	/**
	 * Repeats the disconnect handling of the last branch of onDataConnected, without refreshing
	 * battery saver status.
	 */
	@Override
	public void onDataDisconnected_()
	{
		Log.d( "NetworkController", "onDataDisconnected called!" );
		if( mCurrConnType == EConnType.Initial )
		{
		}
		else if( mCurrConnType == EConnType.None )
		{
		}
		else if (!isConnected())
			fireOnConnectionLost(mCurrConnType.getName());
		
		mCurrConnType = EConnType.None;
		wifiLockRelease();
		fireOnDataDisconnected();
	}

	@Override
	public void onDataSuspended( boolean aSuspended ) {
		Log.d( "NetworkController", "onDataSuspended()" );
	}

	@Override
	public void onCellModeChanged( boolean mode )
	{
	}

	/**
	 * True only when the last reported state is eAvailable; a null state, before any callback,
	 * gives false.
	 */
	@Override
	public boolean isCellServiceReady() {
		if( !EServiceState.eAvailable.equals( mServcieState ) ) {
			Log.w( "NetworkController", "Service is in " + mServcieState );
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns the local IP address, or null when there is no connectivity controller.
	 */
	@Override
	public String getLocalIPAddress()
	{
		String strOut = null;

		if( mConnCtrl != null )
		{
			strOut = mConnCtrl.getIpAddress();
		}
		else
		{
			Log.w( "NetworkController", "mConnCtrl is null" );
		}

		return strOut;
	}

	@Override
	public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> aController )
	{
	}

	@Override
	public INetworkCtrlEvents getEvents()
	{
		return this;
	}

	/**
	 * Runs for the three setting groups attached in the constructor. When Allow3gCall flips on, a
	 * connect with the current type is fired; when it flips off, a disconnect is fired. WifiLock
	 * changes take or release the sleep-policy lock. The SSL flags are re-applied on every call,
	 * whatever changed.
	 */
	@Override
	public void onSettingsChanged( Set<ESetting> aChangedSettings )
	{
		for( ESetting e : aChangedSettings )
			Log.d( "NetworkController", "onSettingsChanged called, changedSettingsFlags=" + e );

		if( aChangedSettings.contains( ESetting.Allow3gCall ) )
		{
			boolean allow3gCall = mSettingsCtrl.getBool( ESetting.Allow3gCall );
			if( oldAllow3gCall != allow3gCall ) {
				if( mSettingsCtrl.getBool(ESetting.Allow3gCall) ) {
					fireOnDataConnected( mCurrConnType );
				}
				else {
					fireOnDataDisconnected();
				}
			}
			oldAllow3gCall = allow3gCall;
		}
		
		if( aChangedSettings.contains( ESetting.WifiLock ) )
			if( mSettingsCtrl.getBool( ESetting.WifiLock ) )
				wifiLockAcquire();
			else
				wifiLockRelease();
		
		setSSLCertificationValidation();
	}

	/**
	 * Makes changes only on API levels up to Jelly Bean with WifiLock on; there it saves the
	 * current sleep policy and sets NEVER. The policy read afterwards is only logged, with -1
	 * meaning it could not be read.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void wifiLockAcquire() {
		final ContentResolver cr = Utils.getContext().getContentResolver();

		if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			if( mSettingsCtrl.getBool(ESetting.WifiLock) ) {
				if( cr != null ) {
					try {
						// Only the first acquire since the last release saves; a later one would
						// read the NEVER set here and overwrite the original policy.
						if( savedWifiPolicy == null ) {
							savedWifiPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY,
									Settings.System.WIFI_SLEEP_POLICY_DEFAULT );
							Log.d( "NetworkController", "Previous WiFi sleep policy(\""
									+ getWifiSleepPolicyDescription(savedWifiPolicy) + "\") stored." );
						}
						Settings.System.putInt( cr, Settings.System.WIFI_SLEEP_POLICY,
								Settings.System.WIFI_SLEEP_POLICY_NEVER );
						Log.d( "NetworkController", "WiFi sleep policy 'WIFI_SLEEP_POLICY_NEVER' set." );
					}
					catch( Exception ex ) {
						Log.e( "NetworkController", "Wifi policy setting error: " + ex );
					}
				}
				else {
					Log.d( "NetworkController", "Cannot set WiFi radio policy, cr == NULL!" );
				}
			}
		}

		int currPolicy = -1;
		if( cr != null ) {
			try {
				currPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY,
						Settings.System.WIFI_SLEEP_POLICY_DEFAULT );
			}
			catch( Exception ex ) {
				Log.e( "NetworkController", "Wifi policy get error: " + ex );
			}
		}
		Log.d( "NetworkController", "Current WiFi sleep policy (after acquire) is " + currPolicy );
	}

	/**
	 * On API levels up to Jelly Bean, restores the saved policy and clears savedWifiPolicy so the
	 * next acquire saves afresh. With nothing saved it leaves the system setting alone, so
	 * repeated calls change nothing beyond the log lines.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void wifiLockRelease() {
		final ContentResolver cr = Utils.getContext().getContentResolver();

		if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			if( cr != null ) {
				if( savedWifiPolicy != null ) {
					try {
						Settings.System.putInt( cr, Settings.System.WIFI_SLEEP_POLICY, savedWifiPolicy );
						Log.d( "NetworkController", "WiFi sleep policy(\"" + getWifiSleepPolicyDescription(savedWifiPolicy)
								+ "\") restored." );
					}
					catch( Exception ex ) {
						Log.e( "NetworkController", "Wifi policy restoration error: " + ex );
					}
					// Cleared even when putInt threw, so a failed restore is not retried.
					savedWifiPolicy = null;
				}
			}
			else {
				Log.d( "NetworkController", "Cannot set WiFi radio policy, cr == NULL!" );
			}
		}

		int currPolicy = -1;
		if( cr != null ) {
			try {
				currPolicy = Settings.System.getInt( cr, Settings.System.WIFI_SLEEP_POLICY,
						Settings.System.WIFI_SLEEP_POLICY_DEFAULT );
			}
			catch( Exception ex ) {
				Log.e( "NetworkController", "Wifi policy get error: " + ex );
			}
		}
		Log.d( "NetworkController", "Current WiFi sleep policy (after relase) is " + currPolicy );
	}
	
	
}
