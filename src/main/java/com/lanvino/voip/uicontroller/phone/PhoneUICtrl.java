/*
 * Sits between the phone UI and the phone, network, connectivity, accounts and settings
 * controllers. It forwards user actions such as dialing, hold, transfer and recording to the phone
 * controller, and turns controller callbacks into notifications for IPhoneUIObserver listeners. It
 * keeps its own UI call state in mState by mapping controller phone states to UI states and adding
 * UI-only states such as eInCallVideo and eInCallAdd; resetPhoneState keeps the controller in step
 * when the UI changes state itself. Dial requests are routed by settings and connection type, and
 * on cell data an account mode may dial natively or call a server on a worker thread. It also owns
 * the in-call keyguard lock and screen wake lock, and starts a provisioning logout when an account
 * deregisters while no call is active.
 */
package com.lanvino.voip.uicontroller.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PhoneUICtrl extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> 
implements
	IConnectivityCtrlObserver,
	INetworkCtrlObserver,
	IPhoneCtrlObserver, 
	IUIBaseType.Phone, 
	IAccountsUiCtrlObserver,
	IPhoneUIEvents,
    ISettingsUiObserver
{
	private Context mContext;
	private IController mController;
	private IPhoneCtrlEvents mPhoneController;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private PowerManager.WakeLock mWakeLockDim;
	private IUIController mUiCtrl;
	/**
	 * True only while this object holds the keyguard disabled. OnKeyguardEnable re-enables only
	 * when it is set, so a keyguard this code never disabled is left alone.
	 */
	private boolean mManageKeyguard = false;
	/**
	 * Edge flag for the poor-network indicator. OnPoorNetworkQuality fires only when a report
	 * differs from it. It is reset when the UI state becomes eCallEnded, eInCall or eInCallVideo,
	 * and through setPoorNetworkIndicatorFlag.
	 */
	private boolean mPoorNetworkIndicatorShown = false;
	/**
	 * Set by pushToVoIP just before a grab call is attempted. It is cleared by callGrabber and
	 * when the UI state reaches eCallEnded, and isPushedToVoip reports it.
	 */
	private boolean mPushedToVoIP = false;
	/**
	 * Only stored and returned through its setter and getter; nothing in this class acts on it.
	 */
	private boolean mbDestroyMainActIfUserMissesCall = false;
	private IAccountsCtrlActions mAccountCtrl;
	
	/**
	 * Set when video must come back after another call has been handled. OnPhoneStateChanged then
	 * returns to eInCallVideo once the confirmed call id equals videoCallId, and -1 there means no
	 * call is remembered.
	 */
	private boolean restoreIncallVideoState = false;
	private int videoCallId = -1;
	
	/**
	 * Settings UI controller used for feature flags. onUiCtrlShutDown sets it to null, so methods
	 * that read settings must not run after shutdown.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	
	/**
	 * Attaches to five sources: the phone controller, the network controller, the connectivity
	 * controller, the CallSettings settings group and the accounts UI observable. onUiCtrlShutDown
	 * detaches from the same five, and the UI state starts at eIdle.
	 */
	public PhoneUICtrl(IUIController aUiCtrl, IController aController)
	{
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor");
		mController = aController;
		mUiCtrl = aUiCtrl;
		mContext = mUiCtrl.getContext();
		
		// save controller interface for later use
		mPhoneController = mController.getPhoneCtrl().getEvents();

		// register as observer
		mController.getPhoneCtrl().getObservable().attachObserver(this);

		mController.getNetworkCtrl().getObservable().attachObserver(
				this);
		
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().attachObserver(this);
		
		mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
		
		// Only changes in the CallSettings group are reported to onSettingsChanged, which does
		// nothing with them.
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings}); 
				
		// entering idle state
		mState = EPhoneUIState.eIdle;
		
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor calling setTBC");

		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) mContext
					.getSystemService(Context.KEYGUARD_SERVICE);
			// The keyguard lock is created once here and shared by OnKeyguardDisable and
			// OnKeyguardEnable.
			mKeyguardLock = mKeyguardManager
					.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
		}
		
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor complete");

		mAccountCtrl = mController.getAccountsCtrl().getEvents();
		mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
	}
	
	@Override
    public void OnBringGuiToForegroundDueToIncomingCall () {
        Log.d ("PhoneUICtrl", "#3# OnBringGuiToForegroundDueToIncomingCall()");

        // Asks the UI controller to raise the main activity, tagged with the incoming-call action
        // string.
        mUiCtrl.bringMainActivityToForeground("INTENT_ACTION_INCOMING_CALL");
    }
	
	/**
	 * Dials the primary account's circuit-switched number natively and returns true only when the
	 * dial was issued. It returns false without dialing when a native call is already running, or
	 * when the primary account is missing or not Registered. pushToCell is passed to dialNative
	 * unchanged.
	 */
	private boolean dialCSNumber(boolean pushToCell)
	{
		boolean r = false;
		if(mPhoneController.isNativeCallInProgress())
		{
			Log.w("PhoneUICtrl", "Native call is in progress. Can not complete dialCSNumber.");
		}
		else
		{
			Account primaryAccount = mAccountCtrl.getPrimaryAccount();
			if(primaryAccount != null && primaryAccount.getAccountStatus().equals(EAccountStatus.Registered))
			{
				String csNumber = primaryAccount.getStr(EAccSetting.GenbandAccGrabberCSNumber);
				Log.i("PhoneUICtrl", "Calling circuit switched cell number " + csNumber); 
				mPhoneController.dialNative(csNumber, pushToCell);
				r = true;
			}
			else
			{
				Log.w("PhoneUICtrl", "Can not complete dialCSNumber. No valid primary account!");
			}
		}
		return r;
	}
	
	/**
	 * The controller is its own events interface, so UI code calls the IPhoneUIEvents methods
	 * directly on this object.
	 */
	@Override
	public IPhoneUIEvents getUICtrlEvents()
	{
		return this;
	}
	
	@Override
	public void OnCallDataUpdated(final CallData aCallData)
	{
		fireOnCallDataUpdated(aCallData);
	}
	
	/**
	 * Moves the UI in or out of video based on the call's last video event. IncomingVideo enters
	 * video unless the UI is already there, and VideoStopped leaves it only when in video. Any
	 * state change notifies observers before they get the video event itself.
	 */
	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {
		Log.d("PhoneUICtrl", "OnCallVideoStateChanged old event = " + aCallData.getVideoData().getLastEvent() + " mState = " + mState );
		// CallData contains video information
		if (aCallData.getVideoData().getLastEvent() == CallData.EVideoEvent.IncomingVideo) {
			if (mState != EPhoneUIState.eInCallVideo) {
				showVideoInCall();
			}
		} else if (aCallData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStopped) {
			if (mState == EPhoneUIState.eInCallVideo) {
				removeVideoInCall();
			}
		}
		
		// Checked apart from the chain above: VideoStarted enters video only for a call that is
		// not in a conference, so a conference call keeps its state.
		if (aCallData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStarted
			&& !aCallData.getInConference()
			&& mState != EPhoneUIState.eInCallVideo) {
			showVideoInCall();
		}
		
		fireOnCallVideoStateChanged(aCallData);
	}
	
	private void fireOnCallVideoStateChanged(final CallData aCallData) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.OnCallVideoStateChanged(aCallData);
			}
		});
	}
	
	/**
	 * Plain messages go to the status bar as PHONE_CATEGORY status messages. Without a status bar
	 * controller the message is dropped.
	 */
	@Override
	public void OnDisplayMessage(final String aMessage)
	{
		IStBarUICtrlEvents ctrlEvents;
		ctrlEvents = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(ctrlEvents != null)
			ctrlEvents.sendNewStatusMsg(
					aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY
			);
	}
	
	/**
	 * The hint picks the channel: MSG_FORM_TOAST becomes a status message and MSG_FORM_DIALOG an
	 * error message. Any other hint is dropped, as is the message when the status bar controller
	 * is missing.
	 */
	@Override
	public void OnDisplayMessage(final String aMessage, ICallStateObserver.EMessageFormatHint eMessageFormHint)
	{
		IStBarUICtrlEvents ctrlEvents;
		ctrlEvents = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(ctrlEvents != null)
		{
			switch(eMessageFormHint)
			{	
				case MSG_FORM_TOAST:
					ctrlEvents.sendNewStatusMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);					
					break;
				case MSG_FORM_DIALOG:
					ctrlEvents.sendNewErrorMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					break;
				default:
					
			}
		}
	}
	
	@Override
	public void OnGoodQualityProven()
	{
		fireOnGoodQualityProven();
	}
	
	/**
	 * Disables the keyguard only when the device is in keyguard restricted input mode, and records
	 * it in mManageKeyguard so OnKeyguardEnable undoes it. The flag is set before the attempt, so
	 * it stays true even if disableKeyguard throws and the exception is only logged.
	 */
	@Override
	public void OnKeyguardDisable()
	{
		Log.d("PhoneUICtrl", "OnKeyguardDisable()");
		if (mKeyguardManager.inKeyguardRestrictedInputMode()
				&& mKeyguardLock != null) {
			Log.d("PhoneUICtrl", "Disabling keyguard lock");
			mManageKeyguard = true;
			try {
				mKeyguardLock
						.disableKeyguard();
			} catch (Exception e) {
				Log.e("PhoneUICtrl", "Exception", e);
			}
		}
	}
	
	/**
	 * Re-enables only a keyguard this object disabled, then clears the flag. With the FeaturePush
	 * setting on, it also clears the push controller's background flag.
	 */
	@Override
	public void OnKeyguardEnable()
	{
		Log.d("PhoneUICtrl", "OnKeyguardEnable()");
		if (mKeyguardLock != null && mManageKeyguard) {
			Log.d("PhoneUICtrl", "Releasing keyguard lock - disconected");
			mKeyguardLock.reenableKeyguard();
			mManageKeyguard = false;

			if (mSettingsUiCtrl.getBool(ESetting.FeaturePush)) {
				IPushCtrlActions pusher = mController.getPushCtrl().getEvents();
				pusher.setIsBackground(false);
			}
		}
	}
	


	/**
	 * Whatever waitingForUserChoice is, the UI drops to eIdle and observers are told.
	 */
	@Override
	public void OnManualHandoff(boolean waitingForUserChoice)
	{
		Log.d("PhoneUICtrl", "OnManualHandoff(" + (waitingForUserChoice ? "true" : "false") + ")");
		
		// switch to idle state
		switchToState(EPhoneUIState.eIdle); 
	}

    @Override
    public void OnMissedCall() {
    }
	
	@Override
	public void OnNativeCallTerminated()
	{
		fireOnNativeCallTerminated();
	}
	
	@Override
	public void OnNewCommLog(final ICommLog aCommLog)
	{
		fireOnNewCommLog(aCommLog);
	}
	
	/**
	 * Converts a controller phone state into a UI state, restores video mode after an
	 * interruption, notifies observers, resets per-call flags and, once a call has ended, runs the
	 * deregistration logout check. Order matters: observers see mState after the video restore but
	 * before the two-call video adjustment further down.
	 */
	@Override
	public void OnPhoneStateChanged(final IPhoneCtrlEvents.EPhoneState aNewPhoneState)
	{
		EPhoneUIState oldState = mState;
		// convert state from controller to state in ui controller
		if(mState.getPhoneState() != aNewPhoneState)
			mState = mapStateToUiState(aNewPhoneState);
		
		int callId = -1;
		
		ArrayList<CallData> listCopy = getCallListCopy();
		
		// callId ends as the id of the last confirmed call in the list, or -1 when no call is
		// confirmed.
		for (CallData callData : listCopy) {
			if(callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED)
				callId = callData.getCallId();
		}

		// Video interrupted by an incoming call: remember the confirmed call so video can return.
		// Example: in eInCallVideo with call 7 confirmed, a new call rings, so
		// restoreIncallVideoState becomes true and videoCallId 7.
		if (oldState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eIncomingVoipCall) {
			if (callId != -1) {
				restoreIncallVideoState = true;
				videoCallId = callId;
			}
		} else if (mState == EPhoneUIState.eInCall) {
			if (restoreIncallVideoState) {
				if (callId != -1 && callId == videoCallId) {
					mState = EPhoneUIState.eInCallVideo;
					restoreIncallVideoState = false;
					videoCallId = -1;
				}					
			}				
		}
		
		fireOnPhoneStateChanged(mState);
		
		// Any of these states re-arms the poor-network indicator, so the next poor report fires
		// again.
		if(mState==EPhoneUIState.eCallEnded || mState == EPhoneUIState.eInCall || mState==EPhoneUIState.eInCallVideo) 
			mPoorNetworkIndicatorShown = false;
		
		// mPushedToVoIP lasts only for the call it was set for.
		if(mState==EPhoneUIState.eCallEnded) {
				mPushedToVoIP = false;
		}
		
		// A video call ended while two calls are listed. The call that is not the disconnected one
		// decides: if it is not on hold, the UI returns to eInCallVideo. This runs after observers
		// were notified, so it only affects later reads of mState and skips the logout check
		// below.
		if (oldState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eCallEnded) {
			ArrayList<CallData> cdList = getCallListCopy();
			if (cdList.size() == 2) {
				CallData first = (cdList.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) ? cdList.get(0) : cdList.get(1);
				CallData second = (cdList.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) ? cdList.get(1) : cdList.get(0);
				if (!second.getOnHold()) {
					mState = EPhoneUIState.eInCallVideo;
				}
			}
		}
		
		// onAccountStatusChanged also runs regeventLogout on deregistration, but the logout only
		// happens in eIdle or eCallEnded. Ending the call therefore gives a deregistration during
		// the call its turn.
		if (mState==EPhoneUIState.eCallEnded) {
			regeventLogout();
		}
	}
	

	
	@Override
	public void OnPktLossInfo(int aLossRatio)
	{
		fireOnPktLossInfo(aLossRatio);
	}
	
	/**
	 * Edge-triggered: observers hear true only on the first poor report and false only on the
	 * first good report after it, and repeats are ignored. Example: reports true, true, false,
	 * false fire true then false.
	 */
	@Override
	public void OnPoorNetworkQuality(boolean poor)
	{
		if(!mPoorNetworkIndicatorShown && poor)
		{
			fireOnPoorNetworkQuality(true);
			mPoorNetworkIndicatorShown = true;
		}
		else if(mPoorNetworkIndicatorShown && !poor)
		{
			fireOnPoorNetworkQuality(false);
			mPoorNetworkIndicatorShown = false;
		}
	}
	
	/**
	 * Creates the dim-screen wake lock lazily and acquires it if it is not held. The lock is not
	 * reference counted, so one release frees it however often acquire ran. ON_AFTER_RELEASE keeps
	 * the screen on a little longer after release.
	 */
	@Override
	public void OnPowerManagerActivate()
	{
		PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

		if (mWakeLockDim == null) {
			//create wake lock for dim screen
			mWakeLockDim = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "com.lanvino.voip.uicontroller.phone");
			mWakeLockDim.setReferenceCounted(false);
		}
		
		if (!mWakeLockDim.isHeld()) {
	    	Log.d("PhoneUICtrl", "Acquiring in-call wakelock");
	        mWakeLockDim.acquire();
	    }
	}

	/**
	 * Releases the lock but keeps the object, so a later OnPowerManagerActivate or
	 * changeWakeLockToBright reuses it.
	 */
	@Override
	public void OnPowerManagerDeactivate() {
		
		if (mWakeLockDim != null && mWakeLockDim.isHeld())
	    {
			Log.d("PhoneUICtrl", "Releasing in-call wakelock");
	    	mWakeLockDim.release();
	    }
	}
	
	@Override
	 public void OnVQmonAlert(int num_alerts, int num_alerts_in_buff, int num_alerts_dumped, String buff) {
		// Ignores the alert counts and buffer and only shows the low-quality notice.
		CustomToast.makeCustText(mContext, mContext.getString(R.string.tVQmonLowQuality), 1).show();
	 }
	
	/**
	 * Only logs. The exception and the ok flag are reported independently, so a success line and
	 * an exception line can both appear.
	 */
	@Override
	public void OnVQmonServerPostFinished(boolean ok, Exception e) {
		if (e == null) {
			Log.d("PhoneUICtrl", "VQmon POST had no exceptions");
		} else {
			Log.w("PhoneUICtrl", "VQmon POST had exception ", e);
		}

		if (ok) {
			Log.d("PhoneUICtrl", "VQmon POST was a success");
		} else {
			Log.w("PhoneUICtrl", "VQmon POST failed");
		}

	}
	
	@Override
	public void OnWiredHeadsetStateChanged(final boolean aIsPlugged)
	{
		fireOnWiredHeadsetStateChanged(aIsPlugged);
	}
	
	/**
	 * With confirm dialing on, nothing is dialed: the number goes to observers for confirmation
	 * and true is returned. Otherwise the phone controller's result is returned.
	 */
	@Override
	public boolean call(String aNumber, String aNickname)
	{
		boolean retVal;
		
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
			retVal = true;
		} else {
			retVal = mPhoneController.call(aNumber, aNickname);
		}
		
		return retVal;
	}
	
	/**
	 * Same confirm-dialing gate as the two-argument call; displayName is passed on only when
	 * dialing directly.
	 */
	@Override
	public boolean call(String aNumber, String aNickname, String displayName)
	{
		boolean retVal;
		
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
			retVal = true;
		} else {
			retVal = mPhoneController.call(aNumber, aNickname, displayName);
		}
		
		return retVal;
	}
	
	@Override
	public void callBack(String aNumber)
	{
		// Passed straight through with no confirm-dialing gate.
		mPhoneController.callBack(aNumber);
	}
	
	/**
	 * Dials directly and never goes through the confirm-dialing step. With Genband on cell data,
	 * the account's mobile data calling mode decides: 2 dials over the mobile network, 100 dials
	 * the IMRN the WAM server gives, 101 asks the SOPI server for click-to-call; otherwise VoIP.
	 */
	@Override
	public boolean callFromDialer(final String aNumber, String aNickname) {
		// An empty nickname selects the primary account. A non-empty nickname that matches no
		// account gives null, which forces mode 1 below.
		final Account a = TextUtils.isEmpty(aNickname) ? mAccountCtrl.getPrimaryAccount() : getAccount(aNickname);
		EConnType net = getConnectionStatus();
		// mode stays 1, a plain VoIP call, unless an account exists, genbandEnabled is on and the
		// connection is cell data; only then does the account's calling mode apply. So past the
		// 100 and 101 check, the account a is never null.
		final int mode = a != null && mSettingsUiCtrl.genbandEnabled() && (EConnType.CellHighSpeed.equals(net) || EConnType.CellLowSpeed.equals(net))
				? a.getInt(EAccSetting.GenbandMobileDataCallingMode) : 1;
		if (mode == 2) {
			mPhoneController.dialNative(aNumber, false);
			return true;
		}
		// Every mode other than 2, 100 and 101 dials over VoIP through the phone controller and
		// returns that result.
		if (mode != 100 && mode != 101)
			return mPhoneController.call(aNumber, aNickname);
		// The login is built as user name, the at sign, then domain. The user agent setting is
		// expanded through LocalString before the worker thread starts.
		final String user = a.getUserName() + "@" + a.getDomain();
		final String agent = LocalString.getBrandedString(mSettingsUiCtrl.getStr(ESetting.HttpUserAgent));
		// The server request runs on a new thread and the method returns true at once, before the
		// request succeeds or fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Mode 101 only asks the SOPI server to place the call; nothing is dialed on
					// the device.
					if (mode == 101) {
						Click2CallSopiClient.placeCall(user, a.getPassword(), a.getStr(EAccSetting.GenbandAccSopiServer), a.getStr(EAccSetting.GenbandMobileDn),
								aNumber, agent, a.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
						return;
					}
					// placeCall fills imrn, and the number it holds is then dialed natively on the
					// main thread.
					final ImrnResponseDO imrn = new ImrnResponseDO();
					SingleStageDialingWamClient.placeCall(user, a.getPassword(), a.getStr(EAccSetting.GenbandAccWamUrl), a.getStr(EAccSetting.GenbandAccImrnRealm),
							a.getStr(EAccSetting.GenbandMobileDn), aNumber, agent, a.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify), imrn);
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							mPhoneController.dialNative(imrn.getImrn(), false);
						}
					});
				} catch (final GenbandException e) {
					// A GenbandException from either server call is shown as a long toast on the
					// main thread. Other exceptions are not caught here.
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							CustomToast.makeCustText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
		return true;
	}
	
	/**
	 * Returns null on success or an error text. With useSipGrab, a data connection and an account
	 * for the nickname, it calls the account's grab-call SIP URI labelled with the
	 * tCallGrabberItem string. Otherwise, if cell service is up, it dials the primary account's
	 * circuit-switched number, and with neither it fails at once.
	 */
	@Override
	public String callGrabber(String aNickname, boolean useSipGrab) { // returns description of error that happened, null if OK
		// Clears the push-to-VoIP flag before any grab attempt.
		mPushedToVoIP = false;
		boolean r = false;
		String nicknameLocal = aNickname;
		Account a = getAccount(aNickname);
		if(useSipGrab && isDataConnectionAvailable() && a != null)
		{
			if (mSettingsUiCtrl == null) {
				Log.e("PhoneUICtrl", "SettingsUiCtrl not available!");
				return "SettingsUiCtrl not available!";
			}
			
			String prefix = mContext.getString(R.string.tCallGrabberItem);		
			String grabCallSipStr = a.getStr(EAccSetting.GenbandAccGrabCallSipUri);

			r = mPhoneController.call(grabCallSipStr, nicknameLocal, prefix);
		}
		else if(isCellServiceAvailable())
		{
			r = dialCSNumber(false);
		}
		else
		{
			Log.e("PhoneUICtrl", "Failed to establish callGrabber call!");
			return "Failed to establish callGrabber call!";
		}
		// A failed dial reports the phone controller's last error description, or a generic text
		// when there is none.
		if(!r)
			return mPhoneController.getLastError() != null ? mPhoneController.getLastError().getDescription() : "can not place call!";
		return null;
	}
	
	/**
	 * Same confirm-dialing gate as call; the confirmation event carries only the number.
	 */
	@Override
	public boolean callVideo(String aNumber, String aNickname)
	{
		boolean retVal;
		
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
			retVal = true;
		} else {
			retVal = mPhoneController.callVideo(aNumber, aNickname);
		}
		
		return retVal;
	}
	@Override
	public boolean callVideo(String aNumber, String aNickname, String displayName)
	{
		boolean retVal;
		
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
			retVal = true;
		} else {
			retVal = mPhoneController.callVideo(aNumber, aNickname, displayName);
		}
		
		return retVal;
	}
	
	@Override
	public String callVoiceMail(String aAoNickname)
	{
		return mPhoneController.callVoiceMail(aAoNickname);
	}
	
	@Override
	public void changeVolume(float aGain)
	{
		mPhoneController.changeVolume(aGain);
	}
	
	/**
	 * Swaps the in-call wake lock level. A held lock is released and discarded, then a bright lock
	 * is built for video calls or a dim one otherwise, and acquired if not held. A lock that
	 * exists but is not held is kept and reacquired at whatever level it was created with.
	 */
	@Override
	public void changeWakeLockToBright(boolean isVideoCall)
	{
		if (mWakeLockDim != null && mWakeLockDim.isHeld()) {
			Log.d("PhoneUICtrl", "Releasing dim wakelock to reset");
			mWakeLockDim.release();
			mWakeLockDim = null;
		}

		if (isVideoCall) {
			PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

			if (mWakeLockDim == null) {
				//create wake lock for bright screen
				mWakeLockDim = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |PowerManager.ON_AFTER_RELEASE,
						"com.lanvino.voip.uicontroller.phone");
				mWakeLockDim.setReferenceCounted(false);
			}
			
			if (!mWakeLockDim.isHeld()) {
		    	Log.d("PhoneUICtrl", "Acquiring in-call wakelock (bright)");
		        mWakeLockDim.acquire();
			}
		} else {
			PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			
			if (mWakeLockDim == null) {
				//create wake lock for dim screen
				mWakeLockDim = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "com.lanvino.voip.uicontroller.phone");
				mWakeLockDim.setReferenceCounted(false);
			}
			
			if (!mWakeLockDim.isHeld()) {
		    	Log.d("PhoneUICtrl", "Acquiring in-call (dim) wakelock");
		        mWakeLockDim.acquire();
			}
		}
	}
	
	@Override
	public void checkAudioOutput()
	{
		mPhoneController.checkAudioOutput();
	}

    @Override
    public void conference (int aCallId1, int aCallId2) {
        mPhoneController.conference (aCallId1, aCallId2);
    }
    
    /**
     * Disposes the incoming call with the pushCell mode. A failure only logs and shows a short
     * toast.
     */
    @Override
    public void dispositionPushToMobile(int aCallId) {
    	boolean result = mPhoneController.disposeIncomingCall(aCallId, ECallDispositionMode.pushCell, true);		
		if(!result) {
			Log.e("PhoneUICtrl", "Failed to proceed Push to Mobile");
    		CustomToast.makeCustText(mContext, R.string.tFailedPushToMobile, 0).show();
		}
    }
    
	/**
	 * Same pattern with the sendVM mode.
	 */
	@Override
	public void dispositionSendToVoicemail(int aCallId) {
		boolean result = mPhoneController.disposeIncomingCall(aCallId, ECallDispositionMode.sendVM, true);		
		if(!result) {
			Log.e("PhoneUICtrl", "Failed to proceed Send to Voicemail");
    		CustomToast.makeCustText(mContext, R.string.tFailedSendToVoicemail, 0).show();
		}					
	}
    
	@Override
	public void doNotFixAudio(EConnType aEConnType)
	{
		mPhoneController.doNotFixAudio(aEConnType);
	}
	
	@Override
	public int getCallCount()
	{
		return mPhoneController.getCallCount();
	}
	
	@Override
	public ArrayList<CallData> getCallListCopy() {
		return mPhoneController.getCallListCopy();
	}
	
	@Override
	public int getCurrentMicrophoneLevelDb()
	{
		return mPhoneController.getCurrentMicrophoneLevelDb();
	}
	
	@Override
	public int getCurrentSpeakerLevelDb()
	{
		return mPhoneController.getCurrentSpeakerLevelDb();
	}
	
	@Override
	public boolean getDestroyMainActIfUserMissesCall()
	{
        return mbDestroyMainActIfUserMissesCall;
	}
	
	@Override
	public String getFormattedNumber(String aNumber, boolean withQsParam)
	{
		return mPhoneController.getFormattedNumber(aNumber, withQsParam);
	}
	
	@Override
	public int getGenbandSpecificCallCode()
	{
		return mPhoneController.getGenbandSpecificCallCode();
	}
	
	@Override
	public CallData getLastCall()
	{
		return mPhoneController.getLastCall();
	}
	
	@Override
	public String getLastCalled()
	{
		return mPhoneController.getLastCalled();
	}
	
	@Override
	public BriaError getLastError()
	{
		return mPhoneController.getLastError();
	}
	
	@Override
	public int getOngoingCallCount()
	{
		return mPhoneController.getOngoingCallCount();
	}
	
	@Override
	public EPhoneAudioOutput getPhoneAudioOutput()
	{
		return mPhoneController.getPhoneAudioOutput();
	}

	/**
	 * Returns the UI state, which may be a UI-only refinement such as eInCallVideo or eInCallAdd.
	 */
	@Override
	public EPhoneUIState getPhoneUIState()
	{
		return mState;
	}
	
	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput()
	{
		return mPhoneController.getPreviousPhoneAudioOutput();
	}
	
	@Override
	public String getVoiceMailNumber(String aAoNickname)
	{
		return mPhoneController.getVoiceMailNumber(aAoNickname);
	}
	
	@Override
	public int hangup(int aCallId)
	{
		return mPhoneController.hangup(aCallId);
	}
	
	@Override
	public boolean hangupAll()
	{
		return mPhoneController.hangupAll();
	}
	
	@Override
	public boolean hold(int aCallId)
	{
		return mPhoneController.hold(aCallId);
	}
	
	@Override
	public void idle(int callId)
	{
		mPhoneController.idle(callId);
	}
	
	@Override
	public void incomingVoipCallAccepted(int aCallId) throws Throwable {
		mPhoneController.incomingVoipCallAccepted(aCallId);		
	}
	
	@Override
	public void incomingVoipCallDeclined(int aCallId) throws Throwable {
		mPhoneController.incomingVoipCallDeclined(aCallId);		
	}
	
	/**
	 * Outgoing permission follows the connection and primary-account rules in isCallModeAvailable.
	 */
	@Override
	public boolean isAnyOutgoingCallPermitted() {
		return isCallModeAvailable(true);
	}
	
	@Override
	public boolean isAudioMediaActive(int callId)
	{
		return mPhoneController.isAudioMediaActive(callId);
	}

	@Override
	public boolean isAudioOutBT() {
		return mPhoneController.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth;
	}

	@Override
	public boolean isCallRecordingActive()
	{
		return mPhoneController.isCallRecordingActive();
	}
	
	@Override
	public boolean isCallRecordingActive(int callId)
	{
		return mPhoneController.isCallRecordingActive(callId);
	}

	@Override
	public boolean isCallRecordingPaused()
	{
		return mPhoneController.isCallRecordingPaused();
	}
	
	/**
	 * A missing network controller counts as no cell service.
	 */
	@Override
	public boolean isCellServiceAvailable()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> 
				rc = mController.getNetworkCtrl();
		// check controller availability
		if (rc != null) {
			return rc.getEvents().isCellServiceReady();
		} else {
			Log.e("PhoneUICtrl", "NetworkController not available!");
			return false;
		}
	}

	@Override
	public boolean isHeadsetPlugged() {
		return mPhoneController.getWiredHeadsetIsPlugged();
	}

	/**
	 * Decides from the connection type and the nickname's account whether an incoming VoIP call
	 * may ring. Wi-Fi always allows it and a null type never does, while any other non-cell type
	 * is allowed as undetermined. On cell data, the global AllowVoipCalls setting, the account's
	 * 3G and VoIP flags and, with genbandEnabled, the calling mode or call code must all permit
	 * it.
	 */
	@Override
    public boolean isIncomingVoIPAvailable (String aNickname) {
        EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            if (con_type.equals(EConnType.Wifi)) {
	            Log.d("PhoneUICtrl", "Incoming VoIP allowed - con_type is WiFi");
	            return true;
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
            	if (!mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls)) {
            		Log.i("PhoneUICtrl", "VoIP calls over Cell Data network are disabled for all accounts");
            		return false;
            	}
            	
            	IAccountsCtrlActions aCtrl = mController.getAccountsCtrl().getEvents();
                if (aCtrl != null) {
                    // An empty nickname or an unknown account refuses the call on cell data.
                    if (!TextUtils.isEmpty(aNickname)) {
                        Account account = aCtrl.getAccount(aNickname);
                        if (account != null) {
                        	if (!account.getAllow3gCallAcc()) {
                        		Log.i("PhoneUICtrl", "VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                return false;
                            }
                        	
                            if (!account.getAllowVoipCallAcc()) {
                            	Log.i("PhoneUICtrl", "VoIP calls over Cell Data network are disabled for this account");
                                return false;
                            }
                            
                            // With genbandEnabled on, only calling mode 1 or a specific call code
                            // of 101 allows the call; without it the account flags are enough.
                            if (mSettingsUiCtrl.genbandEnabled()) {
	                            if (account.getInt (EAccSetting.GenbandMobileDataCallingMode) == 1) {
	                                    Log.d ("PhoneUICtrl", "Incoming VoIP allowed - callingMode is VoIP");
	                                    return true;
                                } else if (mPhoneController.getGenbandSpecificCallCode() == 101) {
	                            	// Genband Click to Call
	                                Log.i ("PhoneUICtrl", "Incoming VoIP allowed - Genband Click to Call");
	                                return true;
	                            } else {
	                                Log.i("PhoneUICtrl", "VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
	                                return false;
	                            }
                            } else {
                            	return true;
                            }
                        } else {
                            Log.e("PhoneUICtrl", "VoIP calls not allowed: Cannot find account for nickname: " + aNickname);
                            return false;
                        }
                    } else {
                        Log.e("PhoneUICtrl", "VoIP calls not allowed: Invalid parameter aNicname");
                        return false;
                    }
                } else {
                    Log.e("PhoneUICtrl", "VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                    return false;
                }
            } else {
                Log.i("PhoneUICtrl", "Incoming VoIP allowed, since connection type is not determined!");
                Log.i("PhoneUICtrl", "Invalid connection type: "+con_type.getName());
                return true;
            }	
        } else {
            Log.i("PhoneUICtrl", "VoIP calls not allowed: con_type is null ");
            return false;
        }
    }

	/**
	 * Returns null when the network controller is missing; the availability checks below treat
	 * null as unavailable.
	 */
	private EConnType getConnectionStatus()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> 
			rc = mController.getNetworkCtrl();
		
		// check controller availability
		if (rc != null) {
			return rc.getEvents().getConnectionStatus();
		} else {
			Log.e("PhoneUICtrl", "NetworkController not available!");
			return null;
		}
	}
	
	@Override
	public boolean isMicrophoneMuted()
	{
		return mPhoneController.isMicrophoneMuted();
	}
	
	@Override
	public boolean isNativeCallInProgress()
	{
		return mPhoneController.isNativeCallInProgress();
	}

	@Override
	public boolean isPushedToCell()
	{
		return mPhoneController.isPushedToCell();
	}

	@Override
	public boolean isPushedToVoip()
	{
		return mPushedToVoIP;
	}
	
	/**
	 * Stricter than isCallModeAvailable: on cell data the primary account must allow both 3G and
	 * VoIP calls, with no calling-mode or call-grabber alternative. A missing primary account, a
	 * null type or any type other than Wi-Fi and cell gives false.
	 */
	@Override
	public boolean isVoIPOutgoingCallAvailable () {
        EConnType con_type = getConnectionStatus();
        
        if (con_type != null) {
            Log.d("PhoneUICtrl", "Connection type is "+con_type.toString());
            
            if (con_type.equals(EConnType.Wifi)) {
                return true;    
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
                
                IAccountsCtrlActions aCtrl = mController.getAccountsCtrl().getEvents();
                boolean allow3gCall = false;
                boolean allowVoipCall = false;
                
                Account account = aCtrl.getPrimaryAccount();
                
                if (account != null) {
                	allow3gCall = account.getAllow3gCallAcc();
                	allowVoipCall = account.getAllowVoipCallAcc();
                    
                    Log.d("PhoneUICtrl", "Primary account "+account.getAccountName());
                } else {
                    Log.w("PhoneUICtrl", "Primary Account is null");
                }
                
                return allow3gCall && allowVoipCall;
            }
        } else {
            Log.e("PhoneUICtrl", "con_type is null.");
        }
        
        return false;
    }
	
	@Override
	public boolean isWiredHeadsetOn() {
		return mPhoneController.isWiredHeadsetOn();
	}
	
	/**
	 * Dials the account's meet-me conference SIP URI with the literal suffix QS appended, only
	 * when the account is Registered. Returns null on success; otherwise the phone controller's
	 * last error description or a generic text.
	 */
	@Override
	public String meetMeConference(String aNickname) // returns description of error that happened - null if OK
	{
		boolean cosl = false;
		Account a = getAccount(aNickname);
		if(a != null && a.getAccountStatus().equals(EAccountStatus.Registered))
		{
			String confSipStr = a.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
			cosl = mPhoneController.call(confSipStr + "QS",	aNickname);
		}
		else
			Log.d("PhoneUICtrl", "Can not use  meet-me-conference while account is not registered!");
		
		if(!cosl)
			return mPhoneController.getLastError() != null ? mPhoneController.getLastError().getDescription() : "can not place call!";
		return null;	
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount)
	{
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail account) {
	}
	
	/**
	 * Only deregistration starts the logout check; other statuses, the error code and the reason
	 * are ignored.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aErrorCode, String aReason) {
		if(aStatus == EAccountStatus.Deregistered) {
			Log.i("PhoneUICtrl", "regeventlogout called from onAccountStatusChanged EAccountStatus = "+aStatus);	
			regeventLogout();
		}
	}
	
	/**
	 * Volume keys then adjust the given stream while the main activity is shown. Without a main
	 * activity nothing happens.
	 */
	@Override
	public void onAudioStreamChanged(final int streamType)
	{
		if(mUiCtrl != null && mUiCtrl.getMainActivity() != null)
		mUiCtrl.getMainActivity().setVolumeControlStream(streamType);
	}
	
	
	@Override
	public void onCellModeChanged(boolean aEnabled)
	{
	}
	
	@Override
	public void onConnectionLost(String aReason)
	{
		// Shows the lost-connection text followed by a colon and the reason.
		CustomToast.makeCustText(mContext, mContext.getString(R.string.tConnectionLost) + ": " + aReason,
				1).show();
	}
	
	@Override
	public void onDataConnected(EDataConType aDataType,	IConnectivityEvents.ECellType aCellType, boolean aIsRegeventd)
	{
	}
	
	@Override
	public void onDataConnected(EConnType aType)
	{
		fireOnDataConnectionChanged(aType);
	}
	
	@Override
	public void onDataDisconnected()
	{
		// A disconnect is reported to observers as EConnType.None.
		fireOnDataConnectionChanged(EConnType.None);
	}
	
	@Override
	public void onDataDisconnected_()
	{
	}
	
	@Override
	public void onDataSuspended(boolean isSuspended) {
		
	}
	
	@Override
	public void onMicrophoneMuteChanged()
	{
		fireOnMicrophoneMuteChanged();
	}
	
	@Override
	public void onNativeDialedNumber(final String aNumber)
	{
		mPhoneController.onNativeDialedNumber(aNumber);
	}
	
	@Override
	public void onNoAudioFix(final CallData aCallData, final EConnType aNetType) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onNoAudioFix(aCallData, aNetType);	
			}			
		});			
	}
	
	@Override
	public void onPrimaryAccountChanged(Account aAccount)
	{
	}
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl)
	{
		// Only logs; observer registrations are removed in onUiCtrlShutDown.
		Log.d("PhoneUICtrl", "onRCShuttingDown()");
	}
	
	@Override
	public void onServiceStatusChanged(EServiceState aState)
	{
		fireOnServiceStatusChanged(aState);
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {		
	}

	/**
	 * Detaches from each source the constructor attached to, drops the settings controller and
	 * then tells observers the phone UI is shutting down.
	 */
	@Override
	public void onUiCtrlShutDown()
	{
		Log.d("PhoneUICtrl", "onUiShutdown()");

		mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
		
		// unregister as observer
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		
		mController.getNetworkCtrl().getObservable().detachObserver(
				this);
		
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver(this);
		
		// After this, mSettingsUiCtrl is null, and callGrabber is the only method here that checks
		// for that.
		mSettingsUiCtrl.detachObserver(this);
		mSettingsUiCtrl = null;
		
		fireOnShutdown();
	}

	@Override
	public boolean prefixCall(String aPrefix, String aNumber, String aNickname) {
		return mPhoneController.prefixCall(aPrefix, aNumber, aNickname);
	}
	
	/**
	 * Calls the primary account's hand-off number through call(), so the confirm-dialing gate
	 * applies, with the nickname passed as given. The result is true whatever happens, so callers
	 * cannot tell whether anything was dialed.
	 */
	@Override
	public boolean pullCall(String aNickname)
	{
		IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		Account primaryAccount = accountsCtrl.getPrimaryAccount();
		
		if (primaryAccount != null) {
			if (primaryAccount.getHandOffNumber() != null && !primaryAccount.getHandOffNumber().equals("")) {
				call(primaryAccount.getHandOffNumber(), aNickname);
			}
		}
		
		return true;
	}
	
	/**
	 * Requires the nickname's account to be Registered with its push-to-cell setting on. The dial
	 * then goes through dialCSNumber with pushToCell true, which checks and dials the primary
	 * account.
	 */
	@Override
	public boolean pushToCell(String aNickname)
	{
		boolean r = false;
		Account a = getAccount(aNickname);
		if(a != null && a.getAccountStatus().equals(EAccountStatus.Registered))
		{
			if(a.getBool(EAccSetting.GenbandAccEnablePushToCell))
				r = dialCSNumber(true);
			else
				Log.d("PhoneUICtrl", "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
		}
		else
		{
			Log.d("PhoneUICtrl", "No valid primary account. Can not make pushToCell action.");
		}
		return r;
	}
	
	/**
	 * Returns null when the grab call succeeds, otherwise an error text. Each failed check below
	 * overwrites errorText, so the returned message names the last failing check.
	 */
	@Override
	public String pushToVoIP(String aNickname) // returns description of error that happened - null if OK
	{
		String errorText = null;
		boolean grabbed = false;
		Account a = getAccount(aNickname);
		if(a != null && a.getAccountStatus().equals(EAccountStatus.Registered))
		{
			
		}
		else
		{
			errorText = "No registered account.";
			Log.w("PhoneUICtrl", "No registered account.");
		}
		
		
		if (mSettingsUiCtrl.genbandEnabled()) {
			if (a == null || !a.getBool(EAccSetting.GenbandAccGrabCallEnabled)) {
				errorText = "GrabCall feature is not enabled! Can not grab call.";
                Log.w("PhoneUICtrl", "GrabCall feature is not enabled! Can not grab call.");
			}
			
		} else {
			if (!mSettingsUiCtrl.getBool(ESetting.GrabCallEnabled)) {
				errorText = "GrabCall feature is not enabled! Can not grab call.";
                Log.w("PhoneUICtrl", "GrabCall feature is not enabled! Can not grab call.");
			}
		}
		
		// With GrabCallRequireNativeCall on, a cell call must be in progress.
		if (mSettingsUiCtrl.getBool(ESetting.GrabCallRequireNativeCall) && !mPhoneController.isNativeCallInProgress()) {
			errorText = "No cell call is in progress. Can not make pushToVoIP action.";
			Log.w("PhoneUICtrl", "No cell call is in progress. Can not make pushToVoIP action.");
		}
		
		if(!isDataConnectionAvailable())
		{
			errorText = "No data connection. Can not make pushToVoIP action.";
			Log.w("PhoneUICtrl", "No data connection. Can not make pushToVoIP action.");
		}
		
		String grabCallSipUri = "";
		// The grab-call SIP URI comes from the account when genbandEnabled is on and from the
		// global setting otherwise. An empty or null URI means no grab is tried.
		if (mSettingsUiCtrl.genbandEnabled()) {
			grabCallSipUri = a != null ? a.getStr(EAccSetting.GenbandAccGrabCallSipUri) : null;
		} else {
			grabCallSipUri = mSettingsUiCtrl.getStr(ESetting.GrabCallSipUri);
		}
		
		if (!TextUtils.isEmpty(grabCallSipUri)) {
			// The flag is set before grabCall, so it already reads true while the grab is in
			// progress.
			mPushedToVoIP = true;
			grabbed = mPhoneController.grabCall(grabCallSipUri, aNickname);
		} else {
			errorText = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e("PhoneUICtrl",
					"Invalid GrabCallSipUri! Can not make pushToVoIP action.");
		}
		
		if(grabbed)
			return null;
		
		// Without a check message, the phone controller's last error description or a generic text
		// is returned.
		if(errorText == null)
			errorText = mPhoneController.getLastError() != null ? mPhoneController.getLastError().getDescription() : "can not place call!";
		return errorText;
	}

	/**
	 * For each account in Deregistered state, it plays the notification sound when the screen is
	 * off. Only in eIdle or eCallEnded does it log out through the provisioning controller and
	 * show the registration-event dialog. With two deregistered accounts, these steps run twice.
	 */
	@Override
	public void regeventLogout() {
		Log.i("PhoneUICtrl", "regeventLogout is called.");
		List<Account> accounts = ((AccountsCtrl)mController.getAccountsCtrl()).getAccounts();
		for(int i = 0; i < accounts.size(); i++) {
			Account acc = accounts.get(i);
			Log.i("PhoneUICtrl", "acc status - "+acc.getAccountStatus());
			if (acc.getAccountStatus() == EAccountStatus.Deregistered) {							
				Log.i("PhoneUICtrl", "c state - "+String.valueOf(mState));
				ProvisioningUiCtrl pctrl = (ProvisioningUiCtrl) mUiCtrl.getProvisioningUICBase();										
				PowerManager mPowerManager = (PowerManager) mUiCtrl.getContext().getSystemService(Context.POWER_SERVICE);								
				if(!mPowerManager.isScreenOn()) {
					mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound();
				}
				if(mState == EPhoneUIState.eIdle || mState == EPhoneUIState.eCallEnded) {				
					ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
					// The package of the top running task is compared with the app's own package,
					// so the main activity is raised only when this app's task is on top.
					List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
					String mainActPackage = taskInfo.get(0).topActivity.getPackageName();
					String mainPackage = mContext.getPackageName();
					pctrl.logOut();
					pctrl.showRegeventDialog();											
					// A running, created, restarted or started main activity is left alone. A
					// stopped or paused one is brought to the foreground when this package's task
					// is on top.
					if(mUiCtrl.getMainActivityState() == EActivityState.Running || mUiCtrl.getMainActivityState() == EActivityState.Created || 
							mUiCtrl.getMainActivityState() == EActivityState.Restarted || mUiCtrl.getMainActivityState() == EActivityState.Started) {
					} else if((mUiCtrl.getMainActivityState() == EActivityState.Stopped || 
								mUiCtrl.getMainActivityState() == EActivityState.Paused) && mainActPackage.equals(mainPackage)) {
						mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();													
					}
				}
			}
		}
	}

	/**
	 * Leaves the add-call screen for eInCall, syncs the phone controller's state and then notifies
	 * observers.
	 */
	@Override
	public void removeAddInCall()
	{
		Log.d("PhoneUICtrl", "removeAddInCall");
		mState = EPhoneUIState.eInCall;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
		fireOnPhoneStateChanged(mState);
	}



	/**
	 * Leaves video. With exactly one call still INCOMING or EARLY the UI goes to
	 * eIncomingVoipCall, otherwise to eInCall. The controller state is reset to match before
	 * observers are told.
	 */
	@Override
	public void removeVideoInCall() {
		Log.d("PhoneUICtrl", "removeVideoInCall");
		ArrayList<CallData> listCopy = getCallListCopy();
		if (listCopy.size() == 1 && (listCopy.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
							    listCopy.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) {
			Log.d("PhoneUICtrl", "Remaining call is not answered yet.");
			mState = EPhoneUIState.eIncomingVoipCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());		
							    	
		} else {
			mState = EPhoneUIState.eInCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
		}
		fireOnPhoneStateChanged(mState);
	}
	
	/**
	 * Sets both the UI state and the controller state without notifying observers. switchToState
	 * does the opposite: it notifies without touching the controller.
	 */
	@Override
	public void resetPhoneUIState(EPhoneUIState aNewState)
	{
		mState = aNewState;
		mPhoneController.resetPhoneState(aNewState.getPhoneState());
	}
	
	@Override
	public boolean resume(int aCallId)
	{
		return mPhoneController.resume(aCallId);
	}
	
	@Override
	public void sendDtmf(int aCallId, String dtmf_s)
	{
		mPhoneController.sendDtmf(aCallId, dtmf_s);
	}
	
	@Override
	public void setDestroyMainActIfUserMissesCall(boolean b)
	{
		Log.d("PhoneUICtrl", "#3# -> PhoneUiController::setDestroyMainActIfUserMissesCall() b=" + b);
        mbDestroyMainActIfUserMissesCall = b;
	}
	
	@Override
	public void setMicrophoneMute(boolean aMute)
	{
		mPhoneController.setMicrophoneMute(aMute);
	}
	
	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput aPhoneAudioOutput)
	{
		mPhoneController.setPhoneAudioOutput(aPhoneAudioOutput);
	}

	/**
	 * Lets the UI re-arm or suppress the poor-network edge detection in OnPoorNetworkQuality.
	 */
	@Override
	public void setPoorNetworkIndicatorFlag(boolean flag) {
		mPoorNetworkIndicatorShown = flag;
	}
	
	/**
	 * Enters the add-call screen, syncing the controller's state before observers are told.
	 */
	@Override
	public void showAddInCall()
	{
		Log.d("PhoneUICtrl", "ShowAddInCall");
		mState = EPhoneUIState.eInCallAdd;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallAdd.getPhoneState());
		fireOnPhoneStateChanged(mState);
	}



	/**
	 * Enters eInCallVideo, except when exactly two calls exist and either one has direction 1 and
	 * is INCOMING or EARLY. Then it switches to eIncomingVoipCall and stores that call's id in
	 * videoCallId with restoreIncallVideoState set. It returns without notifying observers.
	 */
	@Override
	public void showVideoInCall() {
		Log.d("PhoneUICtrl", "showVideoInCall");
		
		ArrayList<CallData> listCopy = getCallListCopy();
		if (listCopy.size() == 2) {
			CallData callData1 = listCopy.get(0);
			CallData callData2 = listCopy.get(1);
			if ((callData1.getDirection() == 1 &&
				( (callData1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING) || 
				  (callData1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) ) ) ||
				(callData2.getDirection() == 1 &&
				( (callData2.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING) ||
				  (callData2.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) ) ) ) {	
				
				Log.d("PhoneUICtrl", "The other call is not answered yet.");
				mState = EPhoneUIState.eIncomingVoipCall;
				
				restoreIncallVideoState = true;
				// If both calls match, callData1's id is used.
				videoCallId = callData1.getDirection() == 1 &&
					( (callData1.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING) ||
					  (callData1.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) )	? callData1.getCallId() : callData2.getCallId();
				mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());
				
				return;
			}
		}
		
		mState = EPhoneUIState.eInCallVideo;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallVideo.getPhoneState());
		fireOnPhoneStateChanged(mState);
	}
	
	@Override
	public void splitConference(int aCallId1, int aCallId2)
	{
		mPhoneController.splitConference(aCallId1, aCallId2);
	}
	
	@Override
	public void startCallRecording(int uid)
	{
		mPhoneController.startCallRecording(uid);
	}
	
	@Override
	public void startTimerForPriDialer()
	{
		mPhoneController.startTimerForPriDialer();
	}
	
	@Override
	public void stopCallRecording(int uid)
	{
		mPhoneController.stopCallRecording(uid);
	}
	
	@Override
	public void swap()
	{
		mPhoneController.swap();
	}
	
	/**
	 * Changes only the UI state and notifies observers; the phone controller's state is not reset.
	 */
	@Override
	public void switchToState(EPhoneUIState aNewState)
	{
		Log.d("PhoneUICtrl", "switch to " + aNewState.toString() +" state.");
		mState = aNewState;
		fireOnPhoneStateChanged(mState);
	}
	
	@Override
	public boolean toggleSpeakerphone() {
		return mPhoneController.toggleSpeakerphone();
	}
	
	@Override
	public void transfer(int aCallId, String aNumber, String aNickname) {
		mPhoneController.transfer(aCallId, aNumber, aNickname);
	}
	
	@Override
	public void transferReplace(int aCallId1, int aCallId2)
	{
		mPhoneController.transferReplace(aCallId1, aCallId2);
	}
	
	@Override
	public boolean tryToFixAudio(CallData aCallData, EConnType aNetType)
	{
		return mPhoneController.tryToFixAudio(aCallData, aNetType);
	}
	
    /**
     * Each fire helper wraps one observer callback in an INotificationAction and hands it to the
     * inherited notifyObserver.
     */
    private void fireOnCallDataUpdated (final CallData aCallData) {
        notifyObserver (new INotificationAction<IPhoneUIObserver>() {
            @Override    
            public void execute (IPhoneUIObserver aObserver) {
                aObserver.OnCallDataUpdated (aCallData);
            }
        });
    }

    private void fireOnDataConnectionChanged(final EConnType con_type) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onDataConnectionStatusChanged(con_type);	
			}			
		});		
	}
    
	private void fireOnGoodQualityProven(){
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onGoodQualityProven();	
			}			
		});	
	}

    private void fireOnMicrophoneMuteChanged() {
        notifyObserver (new INotificationAction <IPhoneUIObserver> () {
            @Override
            public void execute (IPhoneUIObserver aObserver) {
                aObserver.onMicrophoneMuteStateChanged();
            }
        });
    }
	
	private void fireOnNativeCallTerminated() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onNativeCallTerminated();	
			}			
		});	
	}
	
	private void fireOnNewCommLog(final ICommLog aCommLog)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>()
		{
			@Override
			public void execute(IPhoneUIObserver aObserver)
			{
				aObserver.onNewCommLog(aCommLog);
			}
		});
	}
	
	/**
	 * Always passes null as the second argument of onPhoneStatusChanged.
	 */
	private void fireOnPhoneStateChanged(final EPhoneUIState aNewPhoneState) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onPhoneStatusChanged(aNewPhoneState, null);	
			}			
		});	
	}
	
	private void fireOnPktLossInfo(final int aLossRatio) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onPktLossInfo(aLossRatio);	
			}			
		});	
	}
	
	private void fireOnPoorNetworkQuality(final boolean poor) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onPoorNetworkQuality(poor);	
			}			
		});	
	}
	
	private void fireOnServiceStatusChanged(final EServiceState aState) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onServiceStatusChanged(aState);	
			}			
		});	
	}
	
	/**
	 * The call list is read inside execute, when each observer is handled. With any call present
	 * the number is offered as an added call, otherwise as a new call.
	 */
	private void fireOnSetPhoneNumber(final String aNumber) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {			
				ArrayList<CallData> listCopy = getCallListCopy();
				if (listCopy.size() > 0) {
					aObserver.onSetAddCallPhoneNumber(aNumber);
				} else {
					aObserver.onSetPhoneNumber(aNumber);	
				}
			}			
		});	
	}
	
	private void fireOnShutdown() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onPhoneUIShutdown();	
			}			
		});	
	}
	
	private void fireOnWiredHeadsetStateChanged(final boolean aIsPlugged) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {	
			@Override
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onWiredHeadsetStateChanged(aIsPlugged);
			}
		});
	}
	
	/**
	 * Wi-Fi allows the call. On cell data the primary account needs a calling mode above 0 and 3G
	 * allowed, and then either VoIP over cell or the call grabber enabled. Example: mode 2, 3G
	 * allowed, VoIP off, grabber on gives true; with no primary account the mode stays -1 and the
	 * result is false.
	 */
	private boolean isCallModeAvailable(boolean aIsOutgoingCall)
	{
		boolean retVal = false;
		EConnType con_type = getConnectionStatus();
		
		if (con_type != null) {
			
			Log.d("PhoneUICtrl", "Connection type is "+con_type.toString());
			
            if (con_type.equals(EConnType.Wifi)) {
                retVal = true;
                
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
            	int callingMode = -1;
            	boolean enableCallGrabber = false;
            	
                IAccountsCtrlActions aCtrl = mController.getAccountsCtrl().getEvents();
                boolean allow3gCall = false;
                boolean allowVoipCall = false;
                
                Account account = aCtrl.getPrimaryAccount();
                
                if (account != null) {
                    allow3gCall = account.getAllow3gCallAcc();
                    allowVoipCall = account.getAllowVoipCallAcc();
                    callingMode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
                    enableCallGrabber = account.getBool(EAccSetting.GenbandAccEnableCallGrabber);
                    
                    Log.d("PhoneUICtrl", "Primary account "+account.getAccountName());
                } else {
                	Log.w("PhoneUICtrl", "Primary Account is null");
                }
        	
                Log.d("PhoneUICtrl", "3G data  is " + ((allow3gCall) ? "allowed" : "not allowed") + "!");
                Log.d("PhoneUICtrl", "Cell Data VoIP calls are " + ((allowVoipCall) ? "allowed" : "not allowed") + "!");
                Log.d("PhoneUICtrl", "callingMode = " + callingMode + ", enbCallGraber=" + (enableCallGrabber ? "true" : "false"));
                if (callingMode > 0 && allow3gCall) {
                	retVal = allowVoipCall || enableCallGrabber;
                }
            } else {
            	Log.w("PhoneUICtrl", "No valid data connection!");
            }	
		} else {
			Log.e("PhoneUICtrl", "con_type is null!");
		}
		
		return retVal;
	}
	
	/**
	 * True for Wi-Fi or either cell speed; a null or any other type gives false.
	 */
	private boolean isDataConnectionAvailable()
	{
		boolean retVal = false;
		EConnType con_type = getConnectionStatus();
		if (con_type != null) {
			retVal = con_type.equals(EConnType.Wifi) | con_type.equals(EConnType.CellHighSpeed) | con_type.equals(EConnType.CellLowSpeed);	
		}
		return retVal;
	}
	
	/**
	 * Only the five controller states listed have UI counterparts; any other state maps to null.
	 */
	private EPhoneUIState mapStateToUiState(IPhoneCtrlEvents.EPhoneState aState)
	{
		EPhoneUIState retVal = null;
		
		switch(aState)
		{
			case eIdle:
				retVal = EPhoneUIState.eIdle;
				break;
				
			case eInCall:
				retVal = EPhoneUIState.eInCall;
				break;
				
			case eIncomingVoipCall:
				retVal = EPhoneUIState.eIncomingVoipCall;
				break;
				
			case eRinging:
				retVal = EPhoneUIState.eRinging;
				break;
				
			case eCallEnded:
				retVal = EPhoneUIState.eCallEnded;
				break;
				
			default:
				break;
		}
		
		return retVal;
	}
	
	/**
	 * A null or empty nickname, or a missing accounts controller, gives null with an error log.
	 * Otherwise it returns the lookup result, which may also be null.
	 */
	private Account getAccount(String aNickname) {
		Account account = null;
		
		if (mAccountCtrl == null) {
			Log.e("PhoneUICtrl", "mAccountCtrl is null.");
			return null;
		}
		
        if (aNickname != null && aNickname.length() > 0) {
            account = mAccountCtrl.getAccount(aNickname);
        } else {
            Log.e("PhoneUICtrl", "Invalid parameter value: aNickname is null or empty.");
        }

		return account;
	}


}
