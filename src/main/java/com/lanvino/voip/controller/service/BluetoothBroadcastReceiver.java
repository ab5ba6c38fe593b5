/*
 * Tracks Bluetooth ACL links, wired headset plugging and SCO audio state from system broadcasts
 * and pushes each result into the phone and Bluetooth controllers. init registers the receiver for
 * four actions. onReceive handles an intent only while BriaVoipService runs in this process, and
 * otherwise unregisters the receiver. On API levels above GINGERBREAD_MR1 an ACL disconnect is not
 * trusted at once: a worker thread waits 3 s, asks the headset profile proxy for connected
 * devices, and if no profile callback has arrived 1 s later declares the device disconnected.
 * mDelayedCheckBTStateThread and mmBTProfileListenerProcessed are the state shared by the
 * receiver, that thread and the profile callbacks.
 */
package com.lanvino.voip.controller.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import android.os.Build;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.UIController;

import java.util.List;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	private Controller mCtrl;
	private IPhoneCtrlEvents mPhoneCtrl;
	private IBluetoothCtrlActions mBluetoothCtrl;
	/**
	 * Null when the device has no Bluetooth adapter, so it is checked before every proxy call.
	 */
	BluetoothAdapter mBTAdaptor = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The pending delayed-disconnect worker, or null; each new ACL event interrupts and drops it
	 * so a stale check cannot override fresher state.
	 */
	Thread mDelayedCheckBTStateThread = null;
	/**
	 * Cleared when a delayed check starts and set by either profile callback; the worker reads it
	 * to learn whether the proxy answered in time.
	 */
	boolean mmBTProfileListenerProcessed = false;
	private IntentFilter mFilter;
	/**
	 * The context passed to init, kept so onReceive can unregister with the same context.
	 */
	private Context mContext;

	public BluetoothBroadcastReceiver(Controller ctrl, UIController uiCtrl)
	{
		// The phone and Bluetooth event interfaces are fetched once here and reused for every
		// broadcast.
		mCtrl  = ctrl;
		mPhoneCtrl = mCtrl.getPhoneCtrl().getEvents();
		mBluetoothCtrl  = mCtrl.getBluetoothCtrl().getEvents();
	}

	@SuppressLint("InlinedApi") private void handleReceivedIntents(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean isConnected = false;
		Log.i("BluetoothBroadcastReceiver", "action: " + action + " isConnected="+mBluetoothCtrl.isBluetoothEnabledAndConnected());

		if (mCtrl == null)
			return;

		if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
		{
			Log.i("BluetoothBroadcastReceiver", "ACTION_ACL_CONNECTED");
			// A connect cancels any pending disconnect check, so that worker cannot later report
			// the device as gone.
			if (mDelayedCheckBTStateThread != null)
			{
				try {
					mDelayedCheckBTStateThread.interrupt();	
				}
				catch (Exception e) {
				}
				mDelayedCheckBTStateThread = null;
		    }
			mBluetoothCtrl.setBluetoothDeviceConnected(true);
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
		{
			Log.i("BluetoothBroadcastReceiver", "ACTION_ACL_DISCONNECTED");
			if (mDelayedCheckBTStateThread != null)
			{
				try {
					mDelayedCheckBTStateThread.interrupt();	
				}
				catch (Exception e) {
				}
				mDelayedCheckBTStateThread = null;
		    }
			
			// On newer API levels, double check the connection state
			// before declaring the device disconnected.
			if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				startTimerToDeclareBTDisconnect();
			}
			else {
				mBluetoothCtrl.setBluetoothDeviceConnected(false);
			}
		}
		else if (action.equals(Intent.ACTION_HEADSET_PLUG))
		{
			Log.i("BluetoothBroadcastReceiver", "ACTION_HEADSET_PLUG");
			// Intents without a "state" extra leave the wired headset flag untouched.
			if (intent.hasExtra("state"))
			{
				// Example: state 1 reports plugged and state 0 unplugged; any other value is
				// logged as an error, and because isConnected stays false it is still reported as
				// unplugged.
				if (intent.getIntExtra("state", 0) == 0)
				{
					//log earbud unplugged
					isConnected = false;
				}
				else if (intent.getIntExtra("state", 0) == 1)
				{
					//log earbud plug
					isConnected = true;
				}
				else
				{
					Log.e("BluetoothBroadcastReceiver", "ACTION_HEADSET_PLUG state is: " + intent.getIntExtra("state", 0) + ", phone model: " + android.os.Build.MODEL);
				}
				Log.i("BluetoothBroadcastReceiver", "ACTION_HEADSET_PLUG1 - " + isConnected);
		        mPhoneCtrl.setWiredHeadsetIsPlugged(isConnected);
			}
		}
		else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		{
			// Only logged; no controller state changes.
			Log.i("BluetoothBroadcastReceiver", "ACTION_AUDIO_BECOMING_NOISY");
		}
		else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action))
	    {
			// Only CONNECTED and DISCONNECTED change state; any other value, including the -1
			// default for a missing extra, is ignored.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.d("BluetoothBroadcastReceiver", "ACTION_SCO_AUDIO_STATE_CHANGED");
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
	        {
				// SCO is connected
				Log.d("BluetoothBroadcastReceiver", "SCO_AUDIO_STATE_CONNECTED");
	            mBluetoothCtrl.setBTScoAudioConnected(true);
	        }
	        else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
	        {
	        	// SCO is disconnected
	        	Log.d("BluetoothBroadcastReceiver", "SCO_AUDIO_STATE_DISCONNECTED");
	            mBluetoothCtrl.setBTScoAudioConnected(false);
	        }
	    }
	}

	/**
	 * Scans the running services and returns true only for one whose pid is this process and whose
	 * class name equals className; any exception is logged and yields false.
	 */
	private boolean isBriaServiceRunning(Context context, String className)
	{
		boolean bRet = false;
		try {
			int pid = android.os.Process.myPid();

			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE removes the cap on how many services are returned.
			List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			for (RunningServiceInfo si : list) {
				if (pid == si.pid && className.equals(si.service.getClassName()))
				{
					bRet = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("BluetoothBroadcastReceiver", "Exception", e);
		}
		return bRet;
	}

	/**
	 * Requests a HEADSET profile proxy; the answer arrives asynchronously through the listener,
	 * which stops the worker and sets the connected flag from the proxy's device list. At
	 * GINGERBREAD_MR1 or lower it simply reports disconnected.
	 */
	private void queryBTConnectivity() {
    	if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
        	Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity");
        	
        	ServiceListener serviceListener = new ServiceListener() {
        	    
        	    @Override
        	    public void onServiceDisconnected(int profile) {
        	    	Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity 2");
        	    	// Marking the callback as handled keeps the worker from declaring a disconnect
        	    	// on its own.
        	    	mmBTProfileListenerProcessed = true;
        	    	if (mDelayedCheckBTStateThread != null)
					{
						try {
							mDelayedCheckBTStateThread.interrupt();	
						}
						catch (Exception e) {
						}
						mDelayedCheckBTStateThread = null;
				    }
        	    	mBluetoothCtrl.setBluetoothDeviceConnected(false);
        	    }
        	    
        	    @Override
        	    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        	    	Log.d("BluetoothBroadcastReceiver", "Double check BT connectivity 1");
        	    	mmBTProfileListenerProcessed = true;
        	    	// Interrupting the worker makes its 1 s sleep throw, so it returns without
        	    	// running its fallback.
        	    	if (mDelayedCheckBTStateThread != null)
					{
						try {
							mDelayedCheckBTStateThread.interrupt();	
						}
						catch (Exception e) {
						}
						mDelayedCheckBTStateThread = null;
				    }
        	    	// Example: a proxy listing two devices logs each and reports connected; zero
        	    	// devices or a null proxy reports disconnected.
        	    	if (proxy != null)
        	    	{
	        	        List<BluetoothDevice> devices= proxy.getConnectedDevices(); 
	        	        Log.d("BluetoothBroadcastReceiver", "Ced devices - " + devices.size());
	        	        if (devices.size() > 0)
	        	        {
	        	        	BluetoothDevice headsetDevice;     
		        	        for(int i = 0; i < devices.size(); i++) {     
		        	            headsetDevice = devices.get(i);     
		        	            Log.d("BluetoothBroadcastReceiver", "headset address = " + headsetDevice);
		        	            Log.d("BluetoothBroadcastReceiver", "headset state = " + headsetDevice.getBondState());
		        	            Log.d("BluetoothBroadcastReceiver", "headset state = " + headsetDevice.getName());
		        	            Log.d("BluetoothBroadcastReceiver", "headset connect state = " + proxy.getConnectionState(headsetDevice));
		        	        }
		        	        Log.d("BluetoothBroadcastReceiver", "There is still connected device");
		        	        mBluetoothCtrl.setBluetoothDeviceConnected(true);
	        	        }
	        	        else
	        	        {
	        	        	Log.d("BluetoothBroadcastReceiver", "No more connected device");
		        	        mBluetoothCtrl.setBluetoothDeviceConnected(false);
	        	        }
	        	        // The proxy is released after its device list has been read.
	        	        if(mBTAdaptor != null) {
        	    		    mBTAdaptor.closeProfileProxy(profile, proxy);
	        	        }
        	    	}
        	    	else
        	    	{
        	    		mBluetoothCtrl.setBluetoothDeviceConnected(false);	
        	    	}
        	    }
        	};  

        	// If the adapter is null or getProfileProxy throws, no callback arrives and the
        	// worker's fallback declares the disconnect after its 1 s wait.
        	if(mBTAdaptor != null) {
    			try {
    		        mBTAdaptor.getProfileProxy(Utils.getContext(), serviceListener, BluetoothProfile.HEADSET);
    			}
    			catch (Exception e)
    			{
    				Log.d("BluetoothBroadcastReceiver", "getProfileProxy exception: "+e);
    			}
        	}
        } 
    	else {
    		mBluetoothCtrl.setBluetoothDeviceConnected(false);
    	}

	}

	/**
	 * The new thread sleeps 3 s, queries the profile proxy, sleeps 1 s more, and reports
	 * disconnected if no callback set the flag meanwhile. An interrupt during either sleep ends
	 * the thread without a report.
	 */
	private void startTimerToDeclareBTDisconnect()
	{
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				}
				catch (Exception e) {
					Log.d("BluetoothBroadcastReceiver", "Interrupted 1");
					return;
				}
				queryBTConnectivity();
				
				Log.d("BluetoothBroadcastReceiver", "Wait for 1 sec");
				
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
					Log.d("BluetoothBroadcastReceiver", "Interrupted 2");
					return;
				}
				
				if (!mmBTProfileListenerProcessed)
				{
					Log.d("BluetoothBroadcastReceiver", "Didn't get info. Declare DC anyway");
					mBluetoothCtrl.setBluetoothDeviceConnected(false);
				}
			}
		};
		// Only one delayed check runs at a time; the previous one is interrupted and replaced.
		if (mDelayedCheckBTStateThread != null)
		{
			try {
				mDelayedCheckBTStateThread.interrupt();	
			}
			catch (Exception e) {
			}
			mDelayedCheckBTStateThread = null;
	    }
		// Must be reset before the thread starts, or a flag left true by an earlier check would
		// suppress this check's fallback.
		mmBTProfileListenerProcessed = false;
		mDelayedCheckBTStateThread = new Thread(runnable);
		mDelayedCheckBTStateThread.start();
	}

	@SuppressLint("InlinedApi") public void init(final Context context) {
		mContext = context;
		mFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		mFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		// Registers for ACL connect and disconnect, wired headset plug and SCO state changes.
		context.registerReceiver(this, mFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are acted on only while BriaVoipService runs in this process; otherwise the
		// receiver removes itself, and any unregister failure is swallowed.
		if (isBriaServiceRunning(context, BriaVoipService.class.getName()))
		{
			handleReceivedIntents(context, intent);
		}
		else
		{
			try
			{
				if (mContext != null)
		        {
					mContext.unregisterReceiver(this);	
		        }
			}
			catch (Exception e) {}
		}
	}
}
