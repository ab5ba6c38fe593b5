/*
 * Tracks which data network the device is using by listening to system connectivity broadcasts,
 * and tells registered listeners when data becomes available or is lost. start registers the
 * object as a receiver and resets state, and onReceive ignores broadcasts until then. stop
 * unregisters it, drops all listeners and resets state again. Two fields hold the state: the
 * active type that listeners were last told about, and a second connected type kept as a candidate
 * to take over when the active one goes. Any network type other than WiFi counts as CellHighSpeed.
 */
package com.lanvino.common.suainterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager extends BroadcastReceiver implements IConnectionManager
{
	private static ConnectionManager mInstance = null;
	/**
	 * Type last announced through dataConnected, or None after dataDisconnected; unlike the other
	 * fields it is package-private.
	 */
	INetworkCtrlObserver.EConnType mActiveConType = INetworkCtrlObserver.EConnType.None;
	/**
	 * A connected network that was not announced; it is promoted to active when the active one
	 * drops.
	 */
	private INetworkCtrlObserver.EConnType mOtherConType = INetworkCtrlObserver.EConnType.None;
	private List<IConnectionManagerListener> listeners = new ArrayList<IConnectionManagerListener>();
  /**
   * Set by start and cleared by stop; it gates onReceive.
   */
  private boolean started;
	
	/**
	 * Lazily created singleton; the first call builds it and later calls return the same object.
	 */
	public static ConnectionManager getInstance()
	{
		Log.i("ConnectionManager", "getInstance");
		if(mInstance == null)
		{
			mInstance = new ConnectionManager();
		}
		return mInstance;	
	}
	
   @Override
   public void addListener(IConnectionManagerListener listener)
   {
      // The new listener is told the current state at once, inside the lock: dataConnected with
      // the active type, or dataDisconnected when there is none.
      synchronized(listeners)
      {
         listeners.add(listener);
         if(mActiveConType != EConnType.None)
         {
            listener.dataConnected(mActiveConType);
         }
         else
         {
            listener.dataDisconnected();
         }
      }
   }

	@Override
	public EConnType getOtherConType() {
		return mOtherConType;
	}
   /*
    * Receives intents from the Android Connectivity Manager for specific 
    * networks (WiFi or Mobile Data). Regards the event according to overall state 
    * and emits IConnectionManagerListener events whenever it changes the active
    * network.
    * <br>
    * For receiving, method MUST be called by context after calling start!<br> 
    */
	@Override
	public void onReceive(Context context, Intent intent) {
	   // Broadcasts that arrive before start or after stop leave the state untouched.
	   if(!started)
	   {
	      return;
	   }
		if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.i("ConnectionManager", "Wrong Intent " + intent);
		}
		else {
			Log.d("ConnectionManager", "onReceived() " + intent);
			// A no-connectivity flag overrides everything else: both types are cleared and every
			// listener gets dataDisconnected, even if nothing was active.
			boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(disconnected) {
				Log.i("ConnectionManager", "No connectivity!");
				mOtherConType = EConnType.None;
				mActiveConType = EConnType.None;
				synchronized(listeners) {
					for(IConnectionManagerListener listener : listeners) {
						listener.dataDisconnected();
					}
				}
			}
			else {
				// Falls back to the other-network extra when the main one is missing; if both are
				// absent the broadcast is dropped.
				NetworkInfo cninfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if(cninfo == null) {
					cninfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				}
				if(cninfo != null) {
					if(cninfo.isConnected()) {
						Log.d("ConnectionManager", "Connected to:");
						Log.d("ConnectionManager", "Type " + cninfo.getTypeName() + " " + cninfo.getType() 
								+ " subtype " + cninfo.getSubtypeName() + " " + cninfo.getSubtype());
						ConnectivityManager cm = ((ConnectivityManager)(Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)));
						NetworkInfo activecninfo = cm.getActiveNetworkInfo();
						// A connected network only counts once the system also reports it as the
						// active network; otherwise it is just logged, and a later broadcast has
						// to report it again.
						if(activecninfo != null && activecninfo.getType() == cninfo.getType()) {
							EConnType type = EConnType.CellHighSpeed;
							if(cninfo.getType() == ConnectivityManager.TYPE_WIFI) {
								type = EConnType.Wifi;
							}
							mOtherConType = type;
							Log.d("ConnectionManager", "Type " + cninfo.getTypeName() + " " + cninfo.getType() 
									+ " subtype " + cninfo.getSubtypeName() + " " + cninfo.getSubtype()
									+ " connected and ACTIVE");
							if(mActiveConType == EConnType.None) {
								mActiveConType = mOtherConType;
								mOtherConType = EConnType.None;
								if(mActiveConType != EConnType.None) {
									synchronized(listeners) {
										for(IConnectionManagerListener listener : listeners) {
											listener.dataConnected(mActiveConType);
										}
									}
								}
							}
							else if(mActiveConType == type) {
								Log.d("ConnectionManager", "No change in Active network");
								mOtherConType = EConnType.None;
							}
							else {
								// Example: WiFi is active and the system makes mobile active, so
								// mOtherConType becomes CellHighSpeed while mActiveConType stays
								// Wifi, and no listener is called. When WiFi later disconnects,
								// the branch below sends dataDisconnected and then
								// dataConnected(CellHighSpeed).
								Log.d("ConnectionManager", "Current active network is " + mActiveConType.toString() 
										+ " newly activated network is " + mOtherConType.toString());
							}
						}
						else {
							Log.d("ConnectionManager", "Type " + cninfo.getTypeName() + " " + cninfo.getType() 
									+ " subtype " + cninfo.getSubtypeName() + " " + cninfo.getSubtype()
									+ " connected but not ACTIVE yet");
						}
					}
					else {
						// A lost network is mapped to a type the same way as a connected one, so
						// two non-WiFi networks give the same type.
						EConnType type = EConnType.CellHighSpeed;
						if(cninfo.getType() == ConnectivityManager.TYPE_WIFI) {
							type = EConnType.Wifi;
						}
						if(mActiveConType == type) {
							Log.d("ConnectionManager", "Current active network got disconnected ");
							// Listeners see dataDisconnected before any switch to the held
							// network, so a hand-over reaches them as a gap and then a new
							// connection.
							mActiveConType = EConnType.None;
							synchronized(listeners) {
								for(IConnectionManagerListener listener : listeners) {
									listener.dataDisconnected();
								}
							}
							if(mOtherConType != type) {
								Log.d("ConnectionManager", "There is another active network, connecting to " + mOtherConType.toString());
								mActiveConType = mOtherConType;
								mOtherConType = EConnType.None;
								if(mActiveConType != EConnType.None) {
									synchronized(listeners) {
										for(IConnectionManagerListener listener : listeners) {
											listener.dataConnected(mActiveConType);
										}
									}
								}
							}
							else {
								mOtherConType = EConnType.None;
							}
						}
						else if(mOtherConType == type) {
							Log.d("ConnectionManager", "Network that is not currently active got disconnected " + mOtherConType.toString());
							mOtherConType = EConnType.None;
						}
						else {
							Log.d("ConnectionManager", "Network that was not reported active got disconnected "+ type.toString());
							// The loss of a network that was never tracked still promotes a held
							// candidate to active and announces it.
							if(mOtherConType != EConnType.None) {
								mActiveConType = mOtherConType;
								mOtherConType = EConnType.None;
								if(mActiveConType != EConnType.None) {
									synchronized(listeners) {
										for(IConnectionManagerListener listener : listeners) {
											listener.dataConnected(mActiveConType);
										}
									}
								}
							}
						}
					}
				}
			}
		}	
	}

   @Override
   public void removeListener(IConnectionManagerListener listener)
   {
      synchronized(listeners)
      {
         listeners.remove(listener);
      }
   }

   @Override
   public void resetConType() {
      mActiveConType = EConnType.None;
      mOtherConType = EConnType.None;
   }
   
	@Override
	public void start() {
	   if(started)
	   {
	      Log.d("ConnectionManager", "ConnectionManager already started ...");
	      return;
	   }
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registers through the context from Utils, not through the context passed to onReceive;
		// stop unregisters through the same one.
		Utils.getContext().registerReceiver(this, intentfilter);
		mOtherConType = EConnType.None;
		mActiveConType = EConnType.None;
		started = true;
		Log.d("ConnectionManager", "ConnectionManager started ...");		
	}
	
	@Override
	public void stop() {
	   if(started)
	   {
   		// Listeners are dropped here and must be added again after a restart.
   		listeners.clear();
   		Utils.getContext().unregisterReceiver(this);
   		started = false;
   		mOtherConType = EConnType.None;
   		mActiveConType = EConnType.None;
	   }
		// Also logged when the manager was not started, in which case nothing else happens.
		Log.d("ConnectionManager", "ConnectionManager stopped ...");		
	}
}
