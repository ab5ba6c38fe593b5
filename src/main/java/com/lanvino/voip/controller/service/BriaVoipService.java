/*
 * Runs the long-lived VoIP service that builds the app's controllers and keeps the process in the
 * foreground. onCreate checks the installation and then wires the Controller, the UIController,
 * Bluetooth and a contacts observer, publishing the instance through a static field.
 * onStartCommand posts a foreground notification once, then sends each known intent action to the
 * controller, billing or an activity. onDestroy releases these pieces in turn and ends the
 * process. The receivers and the push service in this package reach the controllers through
 * Instance().
 */
package com.lanvino.voip.controller.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.solmetro.gd.R;

public class BriaVoipService extends BriaService<IUIController> implements IControllerObserver {
	/**
	 * Set only after onCreate finishes without throwing, and cleared in onDestroy, so a null here
	 * means the service is not usable yet or is gone.
	 */
	private static BriaVoipService smInstance = null;
	/**
	 * Static, so it holds for the whole process; it makes startForeground run at most once until
	 * onDestroy resets it.
	 */
	private static boolean mbStartForeGround = false;
	/**
	 * Holds the drawable id of the status icon last set here; onStartCommand sets it to the
	 * not-registered icon when going foreground.
	 */
	private static int ID;
	private Controller mController;
	private UIController mUiController;
	private Context mContext;
	private IBluetoothCtrlActions mBluetoothCtrl;
	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	/**
	 * Stays true unless Utils.isValidInstallation() reports otherwise in onCreate; when false,
	 * none of the controller fields are created and they remain null.
	 */
	private boolean mIsValidInstallation = true;

	public static BriaVoipService Instance() {
		return smInstance;
	}
	
	public IController GetController() {
		return mController;
	}
	
	@Override
	public IUIController GetUIController() {
		return mUiController;
	}
	
	public boolean isValidInstallation() {
		return mIsValidInstallation;
	}

	@Override
	public void onCreate() {
		Log.d("BriaVoipService", "onCreate(), this=" + this);
		super.onCreate();

		// Threading, UtilsController and LocalString are set up before the installation check and
		// before any controller is built.
		try {
			Threading.Initialize(this);
			UtilsController.init(this, true);
			LocalString.setContext(this);
			mIsValidInstallation = Utils.isValidInstallation();
			if (mIsValidInstallation)
			{
				Log.i("BriaVoipService", "creating Controller");
				mController = new Controller(this);
				Log.i("BriaVoipService", "Controller created");
	    	 	
		    	// CallManager gets the controller before the UI controller exists.
		    	CallManager.setController(mController);
				// Registers this service as a controller observer; onRCShuttingDown below is the
				// callback it must provide.
				mController.getObservable().attachObserver(this);
				mContext = this;
				mBluetoothCtrl = mController.getBluetoothCtrl().getEvents();
								
				Log.i("BriaVoipService", "creating UiController");
				mUiController = new UIController(mController);
				Log.i("BriaVoipService", "UiController created");
				
	    	 	//initialize bluetooth broadcast receiver	    	 	
				mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(mController, mUiController);
				mBluetoothBroadcastReceiver.init(mContext);
				
				//initialize bluetooth
				mBluetoothCtrl.init(mContext);
		    	
				// Attaches the UI controller to the controller's lifetime observable once both
				// objects exist.
				mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());
				// Watches the whole contacts tree, descendants included, and passes changes to the
				// UI controller through ContactObserver.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));

				// Make sure app is enabled for Outgoing call intent filter
				Log.i("BriaVoipService", "Make sure Bria is in priv call list");
				// A failure to reset the alias component is only logged, so it never stops the
				// service from starting.
				try
				{
				    PackageManager pm = mContext.getPackageManager();
				    // Setting the MainActAlias component back to its default state restores
				    // whatever enabled state the manifest declares, without killing the app.
				    ComponentName compName = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
				    pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
				}
				catch (Exception e)
				{
				    Log.i("BriaVoipService", "pm failed (10) - " + e);
				}				
			}
			else
			{
				Log.e("BriaVoipService", "Fatal error, not creating controllers");
			}
		} catch (Throwable t) {
			// RuntimeExceptions and Errors are rethrown unchanged after logging, so service
			// creation fails and smInstance is never set. Any other Throwable is wrapped in a
			// RuntimeException.
			if (t instanceof RuntimeException) {
				Log.e("BriaVoipService", "Unable to create Controller/UiController #1", t);
				throw (RuntimeException)t;
			}
			else if (t instanceof Error) {
				Log.e("BriaVoipService", "Unable to create Controller/UiController #2", t);
				throw (Error)t;
			}
			else {
				// Shouldn't happen, but just in case...
				throw new RuntimeException(t);
			}
		}
		// Published last, so Instance() returns null until every step above has succeeded.
		smInstance = this;
		
		Log.i("BriaVoipService", "Service created");
	}
	
	@Override
	public void onDestroy() {
		Log.d("BriaVoipService", "onDestroy()");
		// Each release is null-guarded because on an invalid installation these objects were never
		// created.
		if (mBluetoothCtrl != null) {
			Log.d("BriaVoipService", "releaseBluetooth 7");
			mBluetoothCtrl.releaseBluetooth(true);
		}
		if (mBluetoothBroadcastReceiver != null) {
			// mContext is non-null whenever the receiver is, since both are set in the same
			// valid-installation branch.
			mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
		}
		if (mUiController != null) {
			mUiController.close();
			mUiController.shutdown();
		}
		smInstance = null;
		
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted, the foreground one included.
        manager.cancelAll();
        
    	// Any Throwable from stopping the controller is logged and swallowed, so teardown still
    	// reaches stopForeground and the process exit.
    	try {
			mController.stop();
		} catch (Throwable t) {
			t.printStackTrace();
			Log.e("BriaVoipService", "Unable to stop controller " + t.getMessage());
		}
    	mController = null;
    	
		Log.d("BriaVoipService", "Service destroyed");
		
		stopForeground(true);
		mbStartForeGround = false;
		
		super.onDestroy();
		// Ends the whole process after the framework's onDestroy, which also resets all static
		// state such as smInstance and mbStartForeGround.
		System.exit(0);
	}
	
	/**
	 * Only asks the framework to stop the service; the actual cleanup happens in onDestroy.
	 */
	public void killService() {
		Log.i("BriaVoipService", "Exiting");
		stopSelf();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// The intent can be null because START_STICKY lets the system restart the service with a
		// null intent.
		String intentSource = null;
		if (intent != null) {
			intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
		}
		
		Log.d("BriaVoipService", "onStartCommand(), this=" + this);
		Log.d("BriaVoipService", "intent=" + intent + " flags=" + flags + " intentSource=" + intentSource);
		// Only logs the inconsistent states; processing continues either way.
		if (smInstance != null) {
			if (mController == null) {
				Log.e("BriaVoipService", "Service was created, but Controller is null");
			}
		} else {
			Log.e("BriaVoipService", "Service start called without being created");
		}
		
		// The notification is posted only when both controllers exist. On an invalid installation
		// the service therefore never goes foreground.
		if (!mbStartForeGround && mController != null && mUiController != null)
		{
			int icon = R.drawable.ic_stat_notify_notregistered;
			int defaultFlags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

			// Reuses the account notification held by the status-bar UI controller. Only when none
			// exists is a logged-out notification built here and stored back, so the status bar
			// and the foreground notification share one object.
			Notification notification = mUiController.getStatusBarUICBase().getUICtrlEvents().getAccountNotification();
			if (notification == null) {
				long when = System.currentTimeMillis();
				notification = new Notification(icon, null, when);

				Intent intentSm = new Intent(mController.getContext(), MainActivity.class);
				intentSm.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#1 intSrcThis=" + this);
				intentSm.setAction("com.lanvino.voip.action.PHONE_TAB");
				// Tapping the notification opens MainActivity on the phone tab; request code 0 and
				// flags 0 are used.
				PendingIntent pendingIntent = PendingIntent.getActivity(mController.getContext(), 0, intentSm, 0);
				String tTitle = LocalString.getExtStr(R.string.tTitleLogout);
				notification.setLatestEventInfo(mController.getContext(), tTitle, null, pendingIntent);
				notification.flags = defaultFlags;

				mUiController.getStatusBarUICBase().getUICtrlEvents().setAccountNotification(notification);
			}
			// R.id.notificaitonId is the notification id, so later updates posted under that id
			// replace this notification.
			startForeground(R.id.notificaitonId, notification);
			// So we know what state we are in...
			ID = R.drawable.ic_stat_notify_notregistered;
			mbStartForeGround = true;
		}
		
		// Build string with our package name (just to make sure it is correct)
		String actionCall = getPackageName() + ".action.CALL";

		if (intent != null && intent.getAction() != null)
		{
			// An intercepted call with no extras returns at once. Otherwise the splash screen is
			// started and the thread waits 2000 ms before the controller gets the "number" extra.
			if (intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT"))
			{
				Log.d("BriaVoipService", "call intercepted");

				Bundle bundle = intent.getExtras();
				
				if (bundle == null)
				{
					// Gives the same restart policy as the normal return at the end of this
					// method.
					return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
				}

				Intent sp = new Intent(Utils.getContext(), SplashScreenActivity.class);
				sp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				sp.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#2 intSrcThis=" + this);
		  		sp.putExtra("ExtrasBroadcastKey", true);
			    startActivity(sp);
				try
				{
					// This blocks the thread handling onStartCommand; if it is interrupted, the
					// error is logged and the call is still passed on.
					Thread.sleep(2000); // Give the started activity some time to come up
				}
				catch (InterruptedException e)
				{
					Log.e("BriaVoipService", "Interrupted during sleep!!! ", e);
				}				

				// A missing "number" extra skips callIntercepted, so the splash screen is still
				// shown.
				String number = (String)bundle.get("number");
				
				if (number != null)
				{
					mController.callIntercepted(number);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				// On device shutdown every account is unregistered through the accounts
				// controller.
				mController.getAccountsCtrl().getEvents().unregisterAllAccounts();
			}
			else if (intent.getAction().equals("com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION") ||
					intent.getAction().equals("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION") ||
					intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED") ||
					intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE"))
			{
				// The cast assumes the billing controller is a BillingCtrl. Only a
				// GoogleBillingImpl handles these actions; any other implementation ignores them.
				// startId is passed through to it.
				IBillingImpl billingImpl = ((BillingCtrl)mController.getBillingCtrl()).getBillingImpl();
				if (billingImpl instanceof GoogleBillingImpl)
					((GoogleBillingImpl)billingImpl).handleBillingReceiverCommand(intent, startId);
			}
			else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				// Both values default to -1 when the extras are missing and go to the controller
				// unchanged.
				int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
				mController.handleVolumeChange(streamType, streamValue);
				
			} else if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
				// Ringer changes are logged only.
				Log.d("BriaVoipService", "ringer mode changed");
				
			}else if (intent.getAction().equals(actionCall)) {
				// Forward the outgoing call intent to the main activity
				Intent intentSm = new Intent(mController.getContext(), MainActivity.class);
				// The outgoing call keeps its action, data URI and all extras.
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
				intentSm.putExtra("ExtrasBroadcastKey", true);
				intentSm.setAction(actionCall);
				intentSm.setData(intent.getData());

				Bundle bundle = intent.getExtras();	
				if (bundle != null) {
					intentSm.putExtras(bundle);
				}				
				
				intentSm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentSm.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentSm.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#3 intSrcThis=" + this);
		    	
			    startActivity(intentSm);
			}
		}
		// When Utils.isGoodDynamicsBuild() is true the system does not recreate a killed service;
		// otherwise START_STICKY asks it to restart.
		return Utils.isGoodDynamicsBuild() ? Service.START_NOT_STICKY : Service.START_STICKY;
	}

    /**
     * Required by IControllerObserver; nothing is done when a controller shuts down.
     */
    @Override
    public void onRCShuttingDown(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
    }
}
