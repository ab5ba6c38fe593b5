/*
 * Builds the app's UI-layer controllers on top of one core controller and tracks whether the app
 * and its main activity are in the foreground. The constructor registers each specific UI
 * controller through addSpecificController, adding some only when a feature setting is on, and
 * then registers a receiver for outgoing-call intents. close undoes that receiver registration and
 * shuts the registered controllers down. The typed accessors look up a registered controller by
 * its concrete class and cast it to its IUIBaseType interface. apkGoesToBackground and
 * apkGoesToForeground flip mAppIsInBackground and drive battery saver, contact and SMS sync, E911,
 * push and tunnel steps. The background and foreground paths check each gated controller's own
 * setting before calling its accessor.
 */
package com.lanvino.voip.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.UIControllerBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;
import com.lanvino.voip.ui.CustomAlertDialogBuilder;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUICtrl;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.cast.CastUiCtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;
import com.lanvino.voip.uicontroller.contact.facebook.FacebookContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.facebook.FacebookUiCtrl;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.PushUICtrl;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUICtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.settings.bw.BWServiceMgtUICtrl;
import com.lanvino.voip.uicontroller.statusbar.StBarUICtrl;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.tab.TabUICtrl;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;
import com.lanvino.voip.uicontroller.widget.WidgetUICtrl;
import com.solmetro.gd.R;

/**
 * Class aggregates specific uiControllers and controls their flows (Initialization,shutDown) and access to theirs interfaces.
 * 
 */
public class UIController extends UIControllerBase implements IUIController {
	/**
	 * Starts as Destroyed, so until setMainActivityState reports another state,
	 * bringMainActivityToForeground launches the activity and adds the clear-task flag.
	 */
	private EActivityState			mMainActivityState	= EActivityState.Destroyed;
	/**
	 * Starts true, so the first apkGoesToForeground call runs the full foreground sequence. Only
	 * the accepted branch of apkGoesToBackground sets it back to true.
	 */
	private boolean					mAppIsInBackground	= true;

	/**
	 * Stays null until setMainActivity is called. While it is null, showNotification queues the
	 * notification instead of building a dialog.
	 */
	private MainActivity			mMainActivity		= null;
	/**
	 * Holds the dialog most recently shown by showNotification, so the next call can dismiss it
	 * before showing a new one.
	 */
	private CustomAlertDialogBuilder	mAlertDialog		= null;
	/**
	 * Holds at most one pending notification: each queued call replaces the previous one, and the
	 * next call made with an activity present clears it.
	 */
	private SimpleNotification		mNotificationsToShow= null;

	/**
	 * The core controller wrapper; shutdown calls shutDown on it, and several specific controllers
	 * receive it cast to IController.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * The event interface obtained from mCtrl.getEvents(). Most feature, account, push and context
	 * calls go through it, so it must be assigned before anything else in the constructor.
	 */
	private IController				mController;

	/**
	 * Starts at -1 from the constructor; only setScreenClassId changes it.
	 */
	private int						mScreenClassId;

	/**
	 * Registered at the end of the constructor and unregistered in close, which is its only
	 * counterpart.
	 */
	private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept; 

	/**
	 * Registers controllers in a fixed order, with settings first. Controllers behind feature
	 * flags are simply not registered when their flag is off.
	 */
	public UIController(IRealCtrlBase<IControllerObserver, IController> controller) {
		mCtrl = controller;
		mController = mCtrl.getEvents();
		// Create and add specific UI controllers
		addSpecificController(new SettingsUiCtrl(this, mCtrl));
		addSpecificController(new AccountsUiCtrl(this, mCtrl));
		addSpecificController(new PresenceUICtrl((IController) mCtrl));
		addSpecificController(new BuddyUICtrl(this, mCtrl));
		// A failure while creating the video controller is logged and construction carries on
		// without it, so the video accessor depends on this succeeding.
		if (mController.getSettingsCtrl().getEvents().isFeatureAvailable(ESetting.FeatureVideo)) {
		try {
			addSpecificController(new VideoUICtrl(this, mCtrl));
			} catch(Exception e) {
				Log.e("Could not create VideoUICtrl msg: " + e.getMessage());
			}
		}
		addSpecificController(new ImUICtrl(this, (IController) mCtrl));
		addSpecificController(new ContactsUICtrl((IController) mCtrl, "Sip"));
		// Broadworks Contact
		if(mCtrl.getEvents().getSettingsCtrl().getEvents().broadWorksEnabled()) {
			addSpecificController(new BWContactUICtrl(this, mCtrl));
			addSpecificController(new BWServiceMgtUICtrl(this, mCtrl));
		}
		if(mCtrl.getEvents().getSettingsCtrl().getEvents().genbandEnabled()) {
			addSpecificController(new GenbandContactUICtrl(this, mCtrl));
		}
		addSpecificController(new LdapContactUICtrl(this, mCtrl));
		addSpecificController(new PhoneUICtrl(this, (IController) mCtrl));
		addSpecificController(new TabUICtrl(this));
		addSpecificController(new CommLogUICtrl(this, mCtrl));
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersNabSync)){
			addSpecificController(new NabSyncUICtrl((IController) mCtrl, this));
		}
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePush)){
			addSpecificController(new PushUICtrl((IController) mCtrl, this));
		}
		addSpecificController(new LicenseUiCtrl(this, mCtrl));
		addSpecificController(new MoreTabUiController());
		addSpecificController(new BillingUiCtrl(this, mCtrl));
		addSpecificController(new ProvisioningUiCtrl(this, mCtrl));
		addSpecificController(new StBarUICtrl(this, mCtrl));
		addSpecificController(new ImageUICtrl(this, mCtrl));
		addSpecificController(new DialogUiCtrl(this, mCtrl));
		addSpecificController(new WidgetUICtrl(this, mCtrl));
		addSpecificController(new FacebookUiCtrl(this, mCtrl));
		addSpecificController(new FacebookContactUICtrl(this, mCtrl));
		addSpecificController(new WebViewUICtrl(this, mCtrl));
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersE911Address)){
			addSpecificController(new E911AddressManagementUICtrl(mController , this));
		}
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersSmsSync)){
			addSpecificController(new SmsSyncUICtrl(this, (IController) mCtrl));
		}
		// The call management controller is added if either Rogers call management or remote debug
		// is enabled; both flags off skips it.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersCallManagement) 
			    ||
			mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug))
			{
				addSpecificController(new CallManagementUICtrl((IController) mCtrl, this));
			}
		addSpecificController(new AnalyticsUICtrl((IController) mCtrl, this));
		addSpecificController(new CastUiCtrl(this, mCtrl));
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug)) {
			// getContext() reads through mController, which is already assigned at this point, so
			// the remote debug controller gets the core controller's context.
			addSpecificController(new RemoteDebugUICtrl(this, (IController)mCtrl, getContext()));
		}

		// Intercept outgoing calls
		mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(this);
		// Listens for outgoing-call broadcasts so the intercept receiver can act on calls placed
		// from the device. The receiver is registered on the core controller's context.
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		getContext().registerReceiver(mBrodcastRecCallIntercept, myFilter);
		mScreenClassId = -1;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apkGoesToBackground(boolean locked) {
		// Passes retry=true, so a call made while the app still looks foregrounded gets exactly
		// one delayed second attempt.
		apkGoesToBackground(locked, true);
	}

	/**
	 * Enters background mode, or retries once after a delay while the app is still in the foreground.
	 */
	private void apkGoesToBackground(final boolean locked, boolean retry){
		Log.d("UiController", "apkGoesToBackground: force:"+ locked);
		// Accepts the transition when the app is already backgrounded, when locked forces it, or
		// when the screen is off. Otherwise it falls through to the retry branch.
		if(Utils.isApplicationInBackground() || locked || !Utils.isScreenOn()) {
			mAppIsInBackground = true;

			// The locked flag is forwarded to the accounts controller so battery saver knows
			// whether this was a forced transition.
			mController.getAccountsCtrl().getEvents().enterBatterySaver(locked);
			
			ISettingsUiCtrlActions settings = getSettingsUICBase().getUICtrlEvents();
			if(settings.getBool(ESetting.FeatureRogersNabSync)){
				getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.BACKGROUND);
			}
			if(settings.getBool(ESetting.FeatureRogersSmsSync)) {
					getSmsSyncUICBase().getUICtrlEvents().pauseSmsSync();
				}
			// Push
			if(settings.getBool(ESetting.FeaturePush)) {
				// Starts the push timer with 3000 and marks push as backgrounded.
				// apkGoesToForeground later cancels the timer when push is not registered.
				mController.getPushCtrl().getEvents().startPushTimer(3000);
				mController.getPushCtrl().getEvents().setIsBackground(true);
			}

			//Tunnel stop
			if(settings.getBool(ESetting.UseTsm))
			{
				if(settings.getBool(ESetting.FeatureTsmTunnel)) 
				{
					// The SIP stack is stopped only when UseTsm and FeatureTsmTunnel are both set
					// and zero SIP accounts are active. With one or more active accounts the stack
					// keeps running.
					if(mController.getAccountsCtrl().getEvents().getActiveAccounts(EAccountType.Sip).size()==0)
					{
						Log.d("UiController","No active accounts, stopping the stack");
						RegistrationManager.getInstance(mController, mController.getSettingsCtrl().getEvents(),mController.getAccountsCtrl().getEvents()).stopStack();
					}
				}
			}
		} else {
			Log.v("UiController", "App not currently in background. retry: " + retry);
			// The retry posts itself with retry=false after 1000 ms, so there are at most two
			// checks. If the second check still finds the app in the foreground, it only logs. new
			// Handler() binds to the calling thread's Looper, so this must run on a thread that
			// has one.
			if (retry) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						apkGoesToBackground(locked, false);
					}
				}, 1000);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apkGoesToForeground() {
		Log.d("UiController", "apkGoesToForeground");
		// Battery saver is exited even when the app was not marked as backgrounded, as long as the
		// accounts controller still reports it active. This runs before the early return so that
		// case is covered.
		if (mAppIsInBackground || mController.getAccountsCtrl().getEvents().getInBatterySaver()) {
			mController.getAccountsCtrl().getEvents().exitBatterySaver();
		} 
		
		// Repeated foreground calls stop here, so the sync, E911 and push steps run once per
		// background-to-foreground transition.
		if(!mAppIsInBackground){
			Log.v("UiController", "App not in background");
			return ;
		}
			// Cleared before the feature steps, so a nested or repeated call during them takes the
			// early return.
			mAppIsInBackground = false;

			ISettingsUiCtrlActions settings = getSettingsUICBase().getUICtrlEvents();
			// NAB_SYNC
			if (settings.getBool(ESetting.FeatureRogersNabSync)) {
				getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);
			}

			// SMS_SYNC
			if (getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersSmsSync)) {
				// SMS sync restarts only when provisioning reports LoggedIn and no incoming call
				// is in progress. Otherwise it stays paused from the background step.
				if ((EProvisioningLoginState.LoggedIn== getProvisioningUICBase().getUICtrlEvents()
								.getLoginState()) && !mController.getPhoneCtrl().getEvents().isIncomingCallInProgress()) {
					getSmsSyncUICBase().getUICtrlEvents().startSmsSync();
				}
			}
			// E911_ADDRESS
			if (settings.getBool(ESetting.FeatureRogersE911Address)) {
				if (EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState()) {
					getE911AddressManagementUICBase().getUICtrlEvents().requestE911Address();
				}
			}
			// Push
			if (settings.getBool(ESetting.FeaturePush)) {
				mController.getPushCtrl().getEvents().setIsBackground(false);
				// When push is registered, accounts are re-enabled with null; otherwise the timer
				// started on entering background is cancelled.
				if (settings.getBool(ESetting.PushRegistered)) {
					mController.getPushCtrl().getEvents().enableAccounts(null);
				} else {
					mController.getPushCtrl().getEvents().cancelPushTimer();
				}
			}


	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bringMainActivityToForeground(String intentAction) {
		Log.d("UiController", "#3# -> UiController::bringMainActivityToForeground() intentAction=" + intentAction);
		// The activity is started only when it is Stopped or Destroyed; in any other state this
		// method does nothing.
		if (mMainActivityState == EActivityState.Stopped || mMainActivityState == EActivityState.Destroyed)
		{
			ComponentName target = new ComponentName(getContext(), MainActivity.class.getName());
			Intent targetIntent = new Intent().setComponent(target);
			// NEW_TASK is needed because the activity is started from a non-activity context.
			// CLEAR_TASK is added only when the activity was Destroyed, and REORDER_TO_FRONT is
			// added in both cases.
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (mMainActivityState == EActivityState.Destroyed)
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// A null action leaves the intent with no action, so only the component identifies the
			// target.
			if (intentAction != null)
				targetIntent.setAction(intentAction);


			getContext().startActivity(targetIntent);		
		}

	}

	/**
	 * Unregisters the call-intercept receiver before shutting down the specific controllers.
	 * Android's unregisterReceiver throws if the receiver is not registered, so this is meant to
	 * run once per instance.
	 */
	public void close() {
		getContext().unregisterReceiver(mBrodcastRecCallIntercept);
		shutDownAll();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IUIBaseType.Accounts getAccountsUICBase() {
		// Like every accessor below, this finds the registered controller by its concrete class
		// and casts it to the interface the rest of the UI uses.
		return (IUIBaseType.Accounts) getSpecUICtrl(AccountsUiCtrl.class);
	}

	@Override
	public IUIBaseType.AnalyticsInterface getAnalyticsUICBase() {
		return (IUIBaseType.AnalyticsInterface) getSpecUICtrl(AnalyticsUICtrl.class);
	}

	@Override
	public IUIBaseType.BWContact getBWContactUICBase() {
		return (IUIBaseType.BWContact) getSpecUICtrl(BWContactUICtrl.class);
	}

	@Override
	public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase() {
		return (IUIBaseType.BWServiceMgt) getSpecUICtrl(BWServiceMgtUICtrl.class);
	}
	
	@Override
	public IUIBaseType.Billing getBillingUICBase() {
		return (IUIBaseType.Billing) getSpecUICtrl(BillingUiCtrl.class);
	}

	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		// Returns the core controller's Bluetooth controller directly, rather than looking up a
		// specific UI controller.
		return mController.getBluetoothCtrl();
	}
	
	@Override
	public IUIBaseType.BuddyInterface getBuddyUICBase() {
		return (IUIBaseType.BuddyInterface) getSpecUICtrl(BuddyUICtrl.class);
	}

	@Override
	public IUIBaseType.CallManagementinterface getCallManagementUICBase() {
		return (IUIBaseType.CallManagementinterface) getSpecUICtrl(CallManagementUICtrl.class);
	}

	@Override
	public IUIBaseType.Cast getCastUICBase() {
		return (IUIBaseType.Cast) getSpecUICtrl(CastUiCtrl.class);
	}

	@Override
	public IUIBaseType.Contacts getContactsUICBase() {
		return (IUIBaseType.Contacts) getSpecUICtrl(ContactsUICtrl.class);
	}
	
	@Override
	public Context getContext() {
		// The context comes from the core controller, so it is available before any activity
		// exists; the constructor relies on this to register the receiver.
		return mController.getContext();
	}

	@Override
	public IUIBaseType.DialogInterface getDialogUICBase() {
		return (IUIBaseType.DialogInterface) getSpecUICtrl(DialogUiCtrl.class);
	}

	@Override
	public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase() {
		return (IUIBaseType.E911AddressManagement) getSpecUICtrl(E911AddressManagementUICtrl.class);
	}

	@Override
	public IUIBaseType.FacebookContact getFacebookContactUICBase() {
		return (IUIBaseType.FacebookContact) getSpecUICtrl(FacebookContactUICtrl.class);
	}

	@Override
	public IUIBaseType.Facebook getFacebookUICBase() {
		return (IUIBaseType.Facebook) getSpecUICtrl(FacebookUiCtrl.class);
	}

	@Override
	public IUIBaseType.GenbandContact getGenbandContactUICBase() {
		return (IUIBaseType.GenbandContact) getSpecUICtrl(GenbandContactUICtrl.class);
	}

	@Override
	public IUIBaseType.Im getImUICBase() {
		return (IUIBaseType.Im) getSpecUICtrl(ImUICtrl.class);
	}

	@Override
	public IUIBaseType.ImageInterface getImageUICBase() {
		return (IUIBaseType.ImageInterface) getSpecUICtrl(ImageUICtrl.class);
	}

	@Override
	public IUIBaseType.LdapContact getLdapContactUICBase() {
		return (IUIBaseType.LdapContact) getSpecUICtrl(LdapContactUICtrl.class);
	}

	@Override
	public IUIBaseType.License getLicenseUICBase() {
		return (IUIBaseType.License) getSpecUICtrl(LicenseUiCtrl.class);
	}

	@Override
	public IUIBaseType.CommLog getLogUICBase() {
		return (IUIBaseType.CommLog) getSpecUICtrl(CommLogUICtrl.class);
	}
	
	@Override
	public MainActivity getMainActivity() {
		// Returns null until setMainActivity is called.
		return mMainActivity;
	}
	
	@Override
	public EActivityState getMainActivityState() {
		return mMainActivityState;
	}
	
	@Override
	public IUIBaseType.MoreTab getMoreTabUICBase() {
		return (IUIBaseType.MoreTab) getSpecUICtrl(MoreTabUiController.class);
	}

	@Override
	public IUIBaseType.NabSyncInterface getNabSyncUICBase() {
		return (IUIBaseType.NabSyncInterface) getSpecUICtrl(NabSyncUICtrl.class);
	}

	@Override
	public SimpleNotification getNotificationsToShow() {
		return mNotificationsToShow;
	}

	@Override
	public IUIBaseType.Phone getPhoneUICBase() {
		return (IUIBaseType.Phone) getSpecUICtrl(PhoneUICtrl.class);
	}
	
	@Override
	public IUIBaseType.PresenceInterface getPresenceUICBase() {
		return (IUIBaseType.PresenceInterface) getSpecUICtrl(PresenceUICtrl.class);
	}

	@Override
	public IUIBaseType.Provisioning getProvisioningUICBase() {
		return (IUIBaseType.Provisioning) getSpecUICtrl(ProvisioningUiCtrl.class);
	}

	@Override
	public IUIBaseType.PushInterface getPushUICBase() {
		return (IUIBaseType.PushInterface) getSpecUICtrl(PushUICtrl.class);
	}

	@Override
	public IUIBaseType.RemoteDebug getRemoteDebugUICBase() {
		return (IUIBaseType.RemoteDebug) getSpecUICtrl(RemoteDebugUICtrl.class);
	}
	
	@Override
	public int getScreenClassId() {
		return mScreenClassId;
	}
	
	@Override
	public IUIBaseType.Settings getSettingsUICBase() {
		return (IUIBaseType.Settings) getSpecUICtrl(SettingsUiCtrl.class);
	}

	@Override
	public IUIBaseType.SmsSyncInterface getSmsSyncUICBase() {
		return (IUIBaseType.SmsSyncInterface) getSpecUICtrl(SmsSyncUICtrl.class);
	}
	
	@Override
	public IUIBaseType.StatusBar getStatusBarUICBase() {
		return (IUIBaseType.StatusBar) getSpecUICtrl(StBarUICtrl.class);
	}
	
	@Override
	public IUIBaseType.Tab getTabUICBase() {
		return (IUIBaseType.Tab) getSpecUICtrl(TabUICtrl.class);
	}

	@Override
	public IUIBaseType.VideoInterface getVideoUICBase() {
		return (IUIBaseType.VideoInterface) getSpecUICtrl(VideoUICtrl.class);
	}

	@Override
	public IUIBaseType.WebViewUI getWebViewUICBase() {
		return (IUIBaseType.WebViewUI) getSpecUICtrl(WebViewUICtrl.class);
	}
	
	@Override
	public void playDTMF(int digit) {
		mController.playDTMF(digit);
	}
	
	@Override
	public void setMainActivity(MainActivity activity) {
		mMainActivity = activity;
	}
	
	@Override
	public void setMainActivityState(EActivityState newState) {
		// The state is stored before the billing check, so getMainActivityState already reports
		// Running when the billing implementation is notified.
		mMainActivityState = newState;

		if (mMainActivityState == EActivityState.Running)
		{
			// let the billing impl know, activity is resumed:
			IBillingImpl billingImpl = ((BillingCtrl)mController.getBillingCtrl()).getBillingImpl();
			if (billingImpl instanceof AmazonBillingImpl)
				((AmazonBillingImpl)billingImpl).onActivityResumed();
		}
	}

	@Override
	public void setScreenClassId(int id) {
		mScreenClassId = id;

	}


	@Override
	public void showNotification(int alertDialogId, SimpleNotification simpleNotification) {
		// Without an activity, the notification is stored for later. A register-state-change
		// notification is additionally flagged as a background alert before it is stored.
		if(mMainActivity == null) {
			if(alertDialogId == R.id.dlgIdRegisterStateChange){
				simpleNotification.mForBGAlert = true;
			}			
			mNotificationsToShow = simpleNotification;
		} else {
			// With an activity present, any queued notification is dropped, because this call
			// shows its own notification right away.
			mNotificationsToShow = null;
			// dismiss the dialog currently shown before opening a new one
			try {
				// An exception while dismissing the previous dialog is logged and ignored, so the
				// new dialog is still created and shown.
				if(mAlertDialog != null && mAlertDialog.isShowing())
				{
					mAlertDialog.dismiss();
				}
			} catch (Exception e) {
				Log.d("UiController", "showNotification exception - " + e);
			}
			// The background-alert flag set while queuing is passed through when the dialog is
			// built, so a queued register-state notification keeps that marking.
			mAlertDialog = mMainActivity.createNotificationDialog(simpleNotification.mNotificationTitle, simpleNotification.mNotificationMessage, simpleNotification.mForBGAlert);
			// The dialog is shown through the dialog UI controller rather than directly;
			// mAlertDialog keeps the reference for the next dismissal.
			getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}

	@Override
	public void shutdown() {
		// Unlike close, this shuts down only the core controller. Any Throwable is logged rather
		// than propagated, so callers see a normal return even on failure.
		try {
			mCtrl.shutDown();
		} catch (Throwable e) {
			Log.e("UiController", "Problems with shutdown msg: " + e.getMessage());
		}
	}

}
