/*
 * Relays the phone's call-state changes from the platform telephony service to registered
 * observers. A single shared instance is created on first request, and its constructor registers
 * it with the TelephonyManager for call-state events. Each callback from the platform goes through
 * fireOnCallStateChanged, which wraps the observer call in a notification action. That action is
 * handed to the delegate that holds the subscribers.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class TAPI extends PhoneStateListener implements IObservable<ITAPIObserver>{

	private static TAPI ref; 
	private Context _mContext; 
	private SyncObservableDelegate<ITAPIObserver> m_observableAdapter = new SyncObservableDelegate<ITAPIObserver>(); 

	private TAPI (Context context) { 
		_mContext = context;
		TelephonyManager tm = (TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without this registration onCallStateChanged is never invoked, and observers receive
        // nothing.
        tm.listen(this, LISTEN_CALL_STATE);
	}

	/**
	 * Only the first call's context is used to build and register the listener; contexts passed in
	 * later calls are ignored. The method is synchronized so that concurrent first calls create
	 * one listener, not two.
	 */
	public static synchronized TAPI instance(Context context) { 
		if (ref == null) ref = new TAPI(context); 
		return ref; 
	} 

	/** 
	 * This method will be called when a subscription to this class has been received.
	 */
	@Override 
	public void attachObserver(ITAPIObserver observer) 
	{ 
		m_observableAdapter.attachObserver(observer);
	}

	/**
	 * We need to override the clone method to forbid cloning this singleton.
	 */
	@Override 
	public Object clone() throws CloneNotSupportedException 
	{ 
		throw new CloneNotSupportedException(); 
	}
    
	/**
	 *  This method will be eventually called when a subscription to this class has been canceled.
	 */
	@Override 
	public void detachObserver(ITAPIObserver observer) 
	{ 
		m_observableAdapter.detachObserver(observer);
	}

	public void fireOnCallStateChanged(final int state, final String incomingNumber)
	{
        notifyObserver(new INotificationAction<ITAPIObserver>()
            {
                @Override
                public void execute(ITAPIObserver observer)
                {
                    observer.onCallStateChanged(state, incomingNumber);
                }
            });
	}
	
	public void notifyObserver(final INotificationAction<ITAPIObserver> action)
	{
		m_observableAdapter.notifyObserver(action);	
	}
	
	/*********************************************************************************************/	
	//	PhoneStateListener Overrides
	/*********************************************************************************************/	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) 
	{		
		fireOnCallStateChanged(state, incomingNumber);
	}	
}
