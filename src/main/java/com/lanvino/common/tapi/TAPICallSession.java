/*
 * Tracks the device's native call state and turns raw state transitions into higher-level session
 * events for its own observers. The constructor subscribes to the shared TAPI listener and reads
 * the current state, so the first transition is judged against the real state. TAPI then drives
 * onCallStateChanged, which updates the status and remote-party fields and fires the matching
 * events through the observer delegate. DialCall starts a native call through the system. Callers
 * must invoke unsubscribe when done, because the shared listener keeps a reference to this session
 * until then.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Date;

public class TAPICallSession implements ITAPICallSession, ITAPIObserver, IObservable<ITAPISessionObserver> {	

	private Context _mContext;
	private String 	_mRemotePartyNumber;
	private String 	_mRemotePartyDisplayName;
	private Date 	_mCallStartDate;
	private ECallStatus _mStatus;
	/**
	 * Chooses when OnNativeIncomingCall fires: true waits until a ringing call is answered
	 * (ringing to off-hook), and false fires as soon as ringing starts.
	 */
	private boolean _mHoldSIPCallOnlyWhenNativeConnected = true;
	
	private SyncObservableDelegate<ITAPISessionObserver> m_observableAdapter = new SyncObservableDelegate<ITAPISessionObserver>();
	

	public TAPICallSession(Context context, boolean holdSIPCallOnlyWhenNativeConnected) {
		TAPI.instance(context).attachObserver(this);
		_mContext= context;
		// Seeding from the live state means a session created mid-call starts as off-hook or
		// ringing rather than idle.
		_mStatus = GetTelephonyManagerCallState();
		_mHoldSIPCallOnlyWhenNativeConnected = holdSIPCallOnlyWhenNativeConnected;
	}

	/*********************************************************************************************/	
	//	Private helper methods
	/*********************************************************************************************/	
	private ECallStatus GetTelephonyManagerCallState() {
		TelephonyManager tm = (TelephonyManager)_mContext.getSystemService(Context.TELEPHONY_SERVICE);
		ECallStatus s = ECallStatus.EStatusIdle;
		// Any state other than the three known ones leaves the default of idle.
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			s = ECallStatus.EStatusOffHook;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			s = ECallStatus.EStatusRinging;
			break;
		}
		return s;
	}

	/**
	 * The display name is just the number; nothing here resolves a contact name.
	 */
	private void callStarted(String incomingNumber) {
		_mRemotePartyNumber = incomingNumber;
		_mRemotePartyDisplayName = _mRemotePartyNumber;
		_mCallStartDate = new Date();
	}

	private void callTerminated() {
		_mRemotePartyNumber = null;
		_mRemotePartyDisplayName = null;
		_mCallStartDate = null;
	}

	/*********************************************************************************************/	
	//	ITAPISessionCallOperation Overrides
	/*********************************************************************************************/	
	public void DialCall(String aDestinationAddress) {
		
		// Uri.fromParts encodes the number as the scheme-specific part, so characters such as #
		// are escaped rather than read as a fragment.
		Uri callUri = Uri.fromParts("tel", aDestinationAddress, null);
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
        Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
        // This flag is required when starting an activity from a context that is not itself an
        // activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _mContext.startActivity(callIntent);
	}

	/*********************************************************************************************/	
	//	ITAPICallSession Overrides
	/*********************************************************************************************/	

	public ECallStatus GetCallStatus() {
		return _mStatus;
	}
	
	public String GetRemotePartyAddress() {
		return _mRemotePartyNumber;
	}

	/** 
	 * This method will be called when a subscription to this class has been received.
	 */
	public void attachObserver(ITAPISessionObserver observer) 
	{ 
		m_observableAdapter.attachObserver(observer);
	}

	/**
	 *  This method will be eventually called when a subscription to this class has been canceled.
	 */
	public void detachObserver(ITAPISessionObserver observer) 
	{ 
		m_observableAdapter.detachObserver(observer);
	}

	void fireOnExternallyDialedNumber(final String targetAddress) {
        notifyObserver(new INotificationAction<ITAPISessionObserver>()
                {
                    @Override
                    public void execute(ITAPISessionObserver observer)
                    {
                        observer.OnExternallyDialedNumber(targetAddress);
                    }
                });
	}

	void fireOnNativeCallTerminated(final ITAPICallSession call) {
        notifyObserver(new INotificationAction<ITAPISessionObserver>()
                {
                    @Override
                    public void execute(ITAPISessionObserver observer)
                    {
                        observer.OnNativeCallTerminated(call);
                    }
                });
	}

	void fireOnNativeIncomingCall(final ITAPICallSession aIncomingCall) {
        notifyObserver(new INotificationAction<ITAPISessionObserver>()
            {
                @Override
                public void execute(ITAPISessionObserver observer)
                {
                    observer.OnNativeIncomingCall(aIncomingCall);
                }
            });
	}

	void fireOnPhoneReady() {
        notifyObserver(new INotificationAction<ITAPISessionObserver>()
                {
                    @Override
                    public void execute(ITAPISessionObserver observer)
                    {
                        observer.OnPhoneReady();
                    }
                });
	}

	void fireOnTAPICallStatusChanged(final ITAPICallSession aCall) {
        notifyObserver(new INotificationAction<ITAPISessionObserver>()
            {
                @Override
                public void execute(ITAPISessionObserver observer)
                {
                    observer.OnTAPICallStatusChanged(aCall);
                }
            });
	}

	/**
	 * Returns this session itself, so attaching through it is the same as calling attachObserver
	 * here.
	 */
	public IObservable<ITAPISessionObserver> getObservable()
	{
		return this;
	}

	public void notifyObserver(final INotificationAction<ITAPISessionObserver> action)
	{
		m_observableAdapter.notifyObserver(action);	
	}
	
	public void unsubscribe() {
		// TAPI.instance returns the existing singleton here; the context argument only matters if
		// none exists yet.
		TAPI.instance(_mContext).detachObserver(this);
	}

	/*********************************************************************************************/	
	//	ITAPIObserver Overrides
	/*********************************************************************************************/	
	public void onCallStateChanged(int state, String incomingNumber) {

		//Decode the call state
		ECallStatus oldStatus = _mStatus;
		// Unknown platform states are treated as idle. Example with the hold flag true: idle to
		// ringing records the number and fires only the status event. Ringing to off-hook then
		// fires the status event and OnNativeIncomingCall. Idle to off-hook instead fires the
		// status event and OnExternallyDialedNumber.
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				_mStatus = ECallStatus.EStatusIdle;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				_mStatus = ECallStatus.EStatusOffHook;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				_mStatus = ECallStatus.EStatusRinging;
				break;
			default:
				_mStatus = ECallStatus.EStatusIdle;
				break;
		}
		
		// Repeated reports of the same state fire nothing, so each event below is raised at most
		// once per real transition.
		if (oldStatus==_mStatus) return;

		//Start
		if (ECallStatus.EStatusIdle==oldStatus && ECallStatus.EStatusIdle!=_mStatus) {
			// This runs before the status event, so observers already see the new remote number
			// when that event fires.
			callStarted(incomingNumber);
		}
		
		//State changed
		fireOnTAPICallStatusChanged(this);
		
		//Incoming call
		if (_mHoldSIPCallOnlyWhenNativeConnected) {
			//We only want to put the SIP call on hold if the native call leaves the ringing state for offhook
			if ( (ECallStatus.EStatusRinging == oldStatus) && 
					(ECallStatus.EStatusOffHook==_mStatus) )
				fireOnNativeIncomingCall(this);
		} else {
			//Put the SIP call on hold as soon as the phone starts ringing
			if (ECallStatus.EStatusRinging == _mStatus)
				fireOnNativeIncomingCall(this);
		}
		
		//Outgoing call
		if ( (ECallStatus.EStatusIdle==oldStatus) && (ECallStatus.EStatusOffHook==_mStatus) ) {
			//Externally dialed native call
			fireOnExternallyDialedNumber(incomingNumber);
		}
		
		//Done with the call
		if ( (ECallStatus.EStatusOffHook==oldStatus) && (ECallStatus.EStatusIdle==_mStatus) ) {
			// Only a call that was off-hook counts as terminated. An answered call going from
			// off-hook to idle fires the status event, OnNativeCallTerminated and OnPhoneReady, in
			// that order. A ringing call that ends unanswered skips this block. The fields are
			// cleared before the event, so GetRemotePartyAddress returns null inside
			// OnNativeCallTerminated.
			callTerminated();
			fireOnNativeCallTerminated(this);
		}
		
		//The ready-to-dial state has been reached
		if ( (ECallStatus.EStatusIdle!=oldStatus) && (ECallStatus.EStatusIdle==_mStatus) ) {
			// Fires on any return to idle from ringing or off-hook, after any termination event.
			fireOnPhoneReady();
		}
	}
}
