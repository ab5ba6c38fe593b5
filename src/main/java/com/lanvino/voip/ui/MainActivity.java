/*
 * Hosts the app's main screen: it starts up only when the voice service singleton exists, and
 * otherwise hands the launching intent to the splash activity and finishes. onCreate gathers the
 * UI controllers, starts push registration, syncs contact ordering, inflates the layout, builds
 * the ScreenManager and calls initialize(), which handles the trial, license, EULA and
 * provisioning gates and attaches the observers. Every lifecycle callback reports its state to
 * IUIController, and the activity reference is published only between onStart/onRestart/onResume
 * and onPause/onStop. Launch and new intents go through _onIntent, and phone-state events swap
 * screens in the DetailsScreen container. A call whose primary account is not yet registered is
 * parked in mActionCall, guarded by mActionCallLock and shared by proceedToCall,
 * ClearCallIntentHandler and onAccountStatusChanged.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.ISipStackManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaUncaughtExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactBaseScreen;
import com.lanvino.voip.ui.contact.ContactScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.CallEndHandler;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.Session;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends FragmentActivity implements View.OnTouchListener, 
			IStBarUICtrlObserver, IBuddyUICtrlObserver, IPhoneUIObserver, ISettingsUiObserver, GDStateListener, IAccountsUiCtrlObserver, ILicenseUiCtrlObserver
{
	/**
	 * Shared random source whose only use is to jitter the first GCM retry delay by 0 to 999 ms.
	 */
	private static final Random 	random 				= new Random();
	/**
	 * The call intent parked by proceedToCall while the primary account is unregistered. Whichever
	 * runs first, ClearCallIntentHandler or onAccountStatusChanged, consumes it and sets it back
	 * to null. Read and write it only while holding mActionCallLock.
	 */
	private Intent 					mActionCall 		= null;
	private final Object 			mActionCallLock 	= new Object();
	
	/**
	 * Created in onCreate after the content view is set, so it is null if onCreate bailed out to
	 * the splash screen; _onIntent checks for that case.
	 */
	private ScreenManager 			mScreenManager;
	/**
	 * Remembered so that onKeyDown can close the menu when MENU is held down on platforms older
	 * than Honeycomb.
	 */
	private Menu 					lastOptionsMenu 	= null;
	private ISettingsUiCtrlActions 	mSettingsUICtrl; 
	private IAccountsUiCtrlActions 	mAccountsUICtrl; 
	private IProvisioningUiCtrlActions mProvisioningUICtrl;
	/**
	 * The DetailsScreen screen that was showing when an incoming or ringing call arrived, kept
	 * only if it was outside the Phone group; setScreenInIdleState returns to it when the phone
	 * goes idle.
	 */
	private BaseScreen 				mBaseScreenBeforeCall;
	/**
	 * Takes priority over mBaseScreenBeforeCall in setScreenInIdleState, and is reset to null
	 * whenever a new incoming or ringing state arrives.
	 */
	private BaseScreen 				mBaseScreenInCall; //will point to the screen that is being displayed when the call is made/received
	/**
	 * Set in initialize when a previous crash flag is found, or in onNewStatusMessage for send-log
	 * messages; onPause and onStop forward the lifecycle to it when present.
	 */
	private 						BriaSendLog mBSL;

	private IUIBaseType.StatusBar 	mStatusBarUICBase;
	private IUIController 			mUiController;
	private IController             mController;
	/**
	 * The one status or URL-handler dialog at a time; each new one dismisses the previous through
	 * the dialog UI controller before replacing it.
	 */
	private Dialog 					mAlertDialog;
  
  /**
   * Overlay whose visibility is the single source of the proximity "screen darkened" state read by
   * isWholeScreenDarkened and onKeyDown.
   */
  private View 					mDarkeningView;
  
	/**
	 * Created at construction on the UI thread, so delayed runnables such as the pending-call
	 * timeout and the delayed onboarding login run on the main thread.
	 */
	private Handler 				mHandler = new Handler();
	/**
	 * Non-null while a grab-call prompt exists; displayGrabCallPrompt checks it so a second prompt
	 * is never stacked on a resume.
	 */
	private	Dialog 					mGrabCallPromptDialog;
	private ViewGroup 				mMainLayout;
	private BillingUiNotificationObserver mBillingUiNotificationObserver;

	/**
	 * The last scheduled timeout, kept so that a newer deferred call can cancel the older timeout
	 * before posting its own.
	 */
	private ClearCallIntentHandler 	mClearCallIntentHandler = null;
	/**
	 * Cleared only by doNotCallMainActDestroyed and read once in onDestroy.
	 */
	private boolean 				mbCallMainActDestroyed = true; // a flag to indicate that we need to notify the TabController when the MainAct is destroyed
	/**
	 * Set only by killActivityAndService; onDestroy then shuts down the service after the activity
	 * is gone.
	 */
	private boolean					mKillServiceOnDestroy = false;
	private ProvisioningDialogMgr 	mProvisioningDialogMgr;
	private Dialog 					mPushDialog;
	
	private IFacebookUiCtrlEvents 	mFacebookUiCtrl;
	private IImageUICtrlActions 		mImageUiCtrl;
	
    /**
     * Application context captured in onCreate, so the background GCM task never holds a reference
     * to the activity.
     */
    private Context context;    
    /**
     * Written by the background registration task as well as on the UI thread in onCreate.
     */
    private String regId;
    private GoogleCloudMessaging gcm;
    
	/**
	 * Timeout for a parked call: it runs 5 seconds after proceedToCall defers the call. If the
	 * intent is still pending, the account did not register in time, so the idle phone screen
	 * opens with the sanitized number prefilled instead of dialing.
	 */
	class ClearCallIntentHandler implements Runnable {
		@Override
		public void run() {

			synchronized(mActionCallLock)
			{
				// The intent may already be null because onAccountStatusChanged consumed it first
				// and placed the call.
				if(mActionCall != null && mActionCall.getData()!=null) {
					
					Uri uri = mActionCall.getData();
					String number = Validator.getSanitizedPhoneNumber(uri.getSchemeSpecificPart());
					mActionCall = null;
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
							new ScreenStateStorage.ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), number),
							false); 
					setSelectedTab(ENavigation.Phone);
				}
			}
		}
	}

	/**
	 * Rebuilds the menu from scratch on every preparation, so clearing comes first; otherwise
	 * items would pile up each time. The current screen then adds its own items through the
	 * ScreenManager.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu prepareMenu)
	{
		lastOptionsMenu = prepareMenu;
		prepareMenu.clear();
		
		if(mUiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu))
		{
			// The sign-out item appears only when the branding setting asks for it, so the
			// miSignOut branch below can only be reached in that case.
			MenuItem logOutBtn = prepareMenu.add(Menu.NONE, R.id.miSignOut, Menu.NONE, LocalString.getStr(R.string.tLogoutButton));		
			logOutBtn.setIcon(R.drawable.ic_menu_signout);		
		}
				
		MenuItem exitBtn = prepareMenu.add(Menu.NONE, R.id.miExit, Menu.CATEGORY_SYSTEM, LocalString.getStr(R.string.tExitMenuItem));		
		exitBtn.setIcon(R.drawable.menu_close_clear_cancel);

		mScreenManager.onPrepareOptionsMenu(prepareMenu);
		
		return super.onPrepareOptionsMenu(prepareMenu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * Handles the activity-level items itself and returns false for them; any other item is
	 * forwarded to the ScreenManager, whose result is returned.
	 */
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		if (item.getItemId() == R.id.miReInitialize) {
			Log.i("MainActivity", "ReInitializing");
			
			mAccountsUICtrl.reInit();
			
		} else if( item.getItemId() == R.id.miExit) {
			Log.i("MainActivity", "Exiting");
			// With push enabled, a push server URL set and at least one push-enabled SIP account,
			// exiting first asks through showPushDialog; otherwise the activity finishes and the
			// service is killed.
			if( mSettingsUICtrl.getBool(ESetting.FeaturePush ) && 
				!TextUtils.isEmpty(mSettingsUICtrl.getStr(ESetting.PushServerUrl)) && 
				mAccountsUICtrl.getEnabledPushAccounts(EAccountType.Sip).size() > 0 )
			{
				showPushDialog();
			}
			else
			{
				killActivityAndService();
			}
		} else if( item.getItemId() == R.id.miSignOut ) {
			
			Log.i("MainActivity", "Signing out");
			ISettingsUiCtrlActions settingsUICtrl = getUIController().getSettingsUICBase().getUICtrlEvents();
			// With "provisioning once" configured, provisioning is switched back on so that the
			// logout branch below applies, and the next start goes through provisioning login
			// again.
			if (settingsUICtrl.getBool(ESetting.FeatureProvisioningOnce))
			{
				settingsUICtrl.set(ESetting.FeatureProvisioning, true);
			}
			if (settingsUICtrl.getBool(ESetting.FeatureProvisioning))
			{
				if (settingsUICtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout))
				{
					// The password is cleared in a committed transaction before logOut runs, so
					// the stored credentials are already blank when the logout proceeds.
					SettingsCtrl.SettingsUpdateTransaction st = settingsUICtrl.startUpdateTransaction();
					st.set(ESetting.ProvisioningPassword, "");
					st.commitUpdates();
				}
				getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
			}
		}
		else {
			ret = mScreenManager.onOptionsItemSelected(item);
		}
		return ret;
	}

	/*-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*\
	|*						Lifecycle Methods					   *|
	\*-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Setup runs in a fixed order: utilities and localized strings first, then the service
		// check, controllers, push, contact order, layout, ScreenManager and finally initialize.
		// Later steps read state prepared by the earlier ones.
		super.onCreate(savedInstanceState);

		// Has to run before setContentView; the platform rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		UtilsController.init(this.getApplicationContext(), false);
		
		// LocalString.getStr is called throughout onCreate and initialize, so its context is set
		// before any of them.
		LocalString.setContext(getApplicationContext());
		if (Utils.isGoodDynamicsBuild())
			GDAndroid.getInstance().activityInit(this);

		Intent intent = getIntent();
		String intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
		Log.d("MainActivity", "MainActivity::onCreate(), intent=" + intent 
				+ " intentSource=" + intentSource 
				+ " intentFlags=" + Integer.toHexString(getIntent().getFlags())
				+ " ; intentAction==" + intent.getAction()
				);
		BriaVoipService briaVoipService = BriaVoipService.Instance();
		
		// The service has not been started yet, for example after the process was recreated. The
		// intent is forwarded to the splash screen, which starts everything, and this instance
		// finishes without touching the controllers.
		if( null == briaVoipService )
		{
			Log.e("MainActivity", "MainActivity::onCreate() called when BriaVoipService is not initialized, calling MainActivity::finish() #0");
			intent = propagateIntentToSplashActivity(intent);
			Log.d("MainActivity", "intent to be propagated=" + intent);
			startActivity(intent);
			finish();
			return;
		} 

		// Cookie handling is set up before any screen could load web content.
		CookieSyncManager.createInstance(this.getApplicationContext()); 
		CookieUtils.createCookieManager(this.getApplicationContext());
		
		mUiController = briaVoipService.GetUIController();
		mController = briaVoipService.GetController();
		
		mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
		mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
		mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();
		mFacebookUiCtrl = mUiController.getFacebookUICBase().getUICtrlEvents();
		 
		// The activity reference stays null until onStart publishes it; callers that look it up
		// while the activity is merely created get nothing.
		mUiController.setMainActivityState(EActivityState.Created);
    mUiController.setMainActivity(null);
    
	context = getApplicationContext();

    // Push registration runs only with the feature enabled and Play Services usable.
    // checkPlayServices may show the platform's resolution dialog as a side effect.
    if (mSettingsUICtrl.getBool(ESetting.FeaturePush))
      if (checkPlayServices()) 
      {
        gcm = GoogleCloudMessaging.getInstance(this);
        regId = getGcmRegistrationId();
        // An empty stored ID means no registration matches the current app version, so
        // registration is started off the UI thread.
        if (regId.isEmpty())
        {
          registerGcmInBackground();
        }
        else
        {
          Log.d("MainActivity", "GCM registration ID: " + regId);
        }
      }    
 
    // Passing true forces a background contact refresh on every create, even when the device's
    // ordering did not change.
    initDeviceContactOrder(true); 

		// FeatureTabsOnBottom picks between two layouts; the rest of the code looks views up by ID
		// in whichever one was inflated.
		mMainLayout = (ViewGroup)View.inflate(this, 
				mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom)?R.layout.main_activity_new: R.layout.main_activity_new_tabs_top, null);
		setContentView(mMainLayout);

		// Must exist before initialize, which shows screens and routes the launch intent through
		// it.
		mScreenManager =  new ScreenManager(this);
		mScreenManager.onActivityCreated();

		mDarkeningView = findViewById(R.id.vDarkeningOverlayView);
		// Clickable so that, when visible, the overlay swallows touches meant for the UI below it.
		mDarkeningView.setClickable(true);
		
		initialize(mUiController);
		   
		// A Facebook login is restored only if Facebook was used before, its app is installed and
		// the session is not logged in.
		if( mSettingsUICtrl.getBool(ESetting.FeatureFacebook)) 
		{
			if( getUIController().getFacebookContactUICBase().getUICtrlEvents().wasFacebookUsed() &&
				mFacebookUiCtrl.isFacebookAppInstalled(this) &&
				!mFacebookUiCtrl.isLoggedIn()) 
				mFacebookUiCtrl.doLogin(this);
		}
			
		// With the data-leakage policy enforced in this build flavor, social sharing is turned off
		// right at startup; onUpdateConfig keeps it in sync afterwards.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
		{
			mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, false);
		}
	}

	// Builds the intent for the splash screen, carrying over call/view data and widget actions
	private Intent propagateIntentToSplashActivity(Intent intent)
	{
		// CALL_PRIVILEGED is rewritten to ACTION_CALL for the splash screen. Any action that is
		// not listed produces a bare splash intent with no action or data.
		String action = intent.getAction();
		Log.i("MainActivity", "propagateIntentToSplashActivity called; intent=" + intent);
		Intent splashIntent = new Intent(this, SplashScreenActivity.class);
		
		if( Intent.ACTION_CALL.equals(action) ||
			"android.intent.action.CALL_PRIVILEGED".equals(action) ||
			Intent.ACTION_DIAL.equals(action) ||
			Intent.ACTION_VIEW.equals(action) )
		{
			splashIntent.setAction(action);
			splashIntent.setData(intent.getData());
			if( "android.intent.action.CALL_PRIVILEGED".equals(action) )
				splashIntent.setAction(Intent.ACTION_CALL);
			splashIntent.putExtra("EXTRA_INTENT_SOURCE", "MainActivity#1 intSrcThis=" + this);
		}
		else if( "ACTION_WIDGET_SMP_PHONE".equals(action) ||
				"ACTION_WIDGET_SMP_CONTACTS".equals(action) ||
				"ACTION_WIDGET_SMP_CALL_LOG".equals(action) ||
				"ACTION_WIDGET_SMP_IM".equals(action) ||
				"ACTION_WIDGET_SMP_SETTINGS".equals(action) )
		{
			splashIntent.setAction(action);
		}
		
		Log.i("MainActivity", "leaving propagateIntentToSplashActivity method intent=" + splashIntent);
		return splashIntent;
	}
	
	/**
	 * Looks up the current versionCode and passes it to the push controller together with the
	 * request for the stored registration ID. A missing package is turned into an unchecked
	 * exception.
	 */
	private String getGcmRegistrationId() {
        int appVersion;
        try
        {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return mUiController.getPushUICBase().getUICtrlEvents().getGcmRegistrationId(appVersion);
    }  
	
	/**
	 * Copies the system contacts display and sort order into the app settings and reports whether
	 * they differ from what was stored. Example: stored 1/1 and system 2/1 gives bChanged = true
	 * and a refresh. If the system values cannot be read, the stored settings stay and the in-app
	 * order buttons are enabled instead.
	 */
	private void initDeviceContactOrder(boolean bForceUpdate)
	{
	    boolean bChanged = false;
	    // These defaults of 1 are used only for the log lines when the system lookup throws.
	    int currentDisplayContactOrder = 1;
	    int currentSortContactOrder = 1;
	    
	    try
	    {
	      currentDisplayContactOrder = android.provider.Settings.System.getInt(getContentResolver(), "android.contacts.DISPLAY_ORDER");
	      currentSortContactOrder = android.provider.Settings.System.getInt(getContentResolver(), "android.contacts.SORT_ORDER");
	      
	      int oldDisplayContactOrder =  mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
	      int oldSortContactOrder =  mSettingsUICtrl.getInt(ESetting.ContactSortOrder);
	      bChanged = ((currentDisplayContactOrder != oldDisplayContactOrder || currentSortContactOrder != oldSortContactOrder));
	      mSettingsUICtrl.set(ESetting.ContactDisplayOrder, currentDisplayContactOrder);
	      mSettingsUICtrl.set(ESetting.ContactSortOrder, currentSortContactOrder);
	    }catch (Exception e) { 
	      Log.d("MainActivity", "Failed to get contact order setting - " + e); 
	      mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, true);
	    } 
	    Log.d("MainActivity", "Contact display order is "+currentDisplayContactOrder);
	    Log.d("MainActivity", "Contact sort order is "+currentSortContactOrder);
	    // Initializes from the settings, not from the locals, so the stored values still apply
	    // when the system read failed.
	    Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
	    if (bForceUpdate || bChanged)
	    {  
	      mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
	    } 		
	}

	/**
	 * Entry gates after the layout exists. An expired trial stops everything else; otherwise
	 * observers are attached, license and account screens chosen, crash logs uploaded, EULA or
	 * provisioning login started, billing wired up and the launch intent routed.
	 */
	private void initialize(IUIController uiController) 
  {
		Log.i("MainActivity", "entering MainAct::initialize(), this = " + this);

		mProvisioningDialogMgr = new ProvisioningDialogMgr(this);

		boolean bLicenceWasExpired = false;
		// The trial check is skipped for two specific brand names as well as for non-trial license
		// types.
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial && 
				!Utils.getBrandName().equalsIgnoreCase("USArmy") &&
				!Utils.getBrandName().equalsIgnoreCase("Cricket")) 
		{
			try 
			{
				String buildDate = Utils.getBuildDate();
				// Expects the build date's characters 0-3 to be the year, 5-6 the month and 8-9
				// the day. A different format throws and is caught below, which leaves the trial
				// counted as not expired.
				int buildYear=Integer.parseInt(buildDate.substring(0,4));
				int buildMonth=Integer.parseInt(buildDate.substring(5,7));
				int buildDay=Integer.parseInt(buildDate.substring(8,10));
				boolean licenseExpired = false;
				Calendar calendar = new GregorianCalendar();
				Date trialTime = calendar.getTime();
				// The cutoff is midnight at the start of the build day plus TrialDays. Example:
				// with TrialDays "30", the app counts as expired from day 30 after the build day,
				// compared against the current time captured above.
				calendar.set(buildYear, buildMonth -1 , buildDay, 0, 0, 0); // -1 because months start @ 0, jan = 0
				calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(mSettingsUICtrl.getStr(ESetting.TrialDays)));
				licenseExpired = trialTime.after(calendar.getTime());
				if (licenseExpired) 
				{
					bLicenceWasExpired = true;
					String title = LocalString.getStr(R.string.tMainActivityLicenceExpired);
					String message = String.format(LocalString.getStr(R.string.tMainActivityTrialExpired), Utils.getVendorName());
					// The dialog cannot be cancelled; its only button kills the activity and the
					// service, so an expired trial cannot be dismissed into use.
					new AlertDialog.Builder(this).setTitle(title).setMessage(message)
							.setCancelable(false)
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.i("MainActivity","Exiting");
									killActivityAndService();
								}
							}).setIcon(R.drawable.icon).show();
				}
			} catch (Exception e) {
				Log.e("MainActivity", "Exception", e);
			}
		}
		
		// Leaving early skips every observer attachment and the intent routing below, so on an
		// expired trial nothing but the dialog works.
		if( bLicenceWasExpired ) {
			Log.d("MainActivity", "MainAct::initialize() f-on is left because license is expired");
			return;
		}
		
		// Only the messaging, color and other setting groups notify onSettingsChanged.
		mSettingsUICtrl.attachObserver(
			this, 
			new ESettingGroup[] 
			{ 
			  ESettingGroup.MessagingSettings,
			  ESettingGroup.ColorSettings,
			  ESettingGroup.OtherSettings 
			} 
		);
		
		mStatusBarUICBase = getUIController().getStatusBarUICBase();
		mStatusBarUICBase.getObservable().attachObserver(this);
		
		getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getUIController().getBuddyUICBase().getObservable().attachObserver(this);

		boolean isProvisioning = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);
		// A provisioned build is treated as licensed without asking the license controller.
		boolean isLicensed = isProvisioning ? true : getUIController().getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eBaseLicense); 
		
		// Without a license the More screen is opened, and for one base license type the license
		// entry screen is pushed on top of it.
		if (!isLicensed && !isProvisioning) 
	    {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen,
		              EScreen.MainMoreScreen);
			if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath)
			{
			  getScreenManager().showScreen(EScreenContainer.DetailsScreen,
	              new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eBaseLicense));
			}
	    } 
	    else
	    {
	      // With a license and no accounts, account setup is shown first, unless provisioning will
	      // supply the accounts.
	      if( !isProvisioning && mAccountsUICtrl.getAccountsSize() == 0)
	      {
	        getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2); 
	      }
	      
	      IUIController mainTabCtrl = getUIController();
	      IStBarUICtrlEvents sbEvents = mStatusBarUICBase.getUICtrlEvents();
	      
	      // Set default Uncaught Exception handler to be run when the UI throws an exception
          Thread.setDefaultUncaughtExceptionHandler(new BriaUncaughtExceptionHandler());
		  
		  // if BriaUncaughtHandler has logged the previous instance and setting not reset,
		  // automatically send the log.
	      if (BriaUncaughtExceptionHandler.readSettingAndResetIfSet().contentEquals("yes"))
	      {
			mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
			mBSL = new BriaSendLog(this, mainTabCtrl, sbEvents, true);
			mBSL.uploadFile();
	      }
	    }   
		
		// EulaShowAfterLogin false means the EULA is shown now and provisioning login follows
		// acceptance (or runs at once if already accepted); true means provisioning login runs
		// first.
		if( !mSettingsUICtrl.getBool(ESetting.EulaShowAfterLogin) )
		{
		    showEulaDialog(true);
		}else{
		    _doProvisLogin();
		}

		// The billing observer is kept in a field so that onDestroy can detach the same instance.
		if (BillingUtils.isBillingAvailable()) 
		{
		  IBillingUiCtrlActions billingUiCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
		  mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingUiCtrl, this);
		  getUIController().getBillingUICBase().getObservable().attachObserver(mBillingUiNotificationObserver);
		  mBillingUiNotificationObserver.showNotification();
		}
		// Routed last, so that screens, observers and the provisioning dialog manager already
		// exist when the intent's action is handled.
		_onIntent(getIntent());
		
        // Hockeyapp framework, register check for updates and register crash handler
        boolean bEnableHockeyApp = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
        boolean bIsTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
        boolean bIsEclipse = Utils.isEclipse();

        // The update check needs HockeyApp on, a trial license and a build that is not from
        // Eclipse; crash reporting below needs only the first two.
        if( bEnableHockeyApp && bIsTrial && !bIsEclipse )
        {
            UpdateManager.register(this, mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));
        }
        
        if( bEnableHockeyApp && bIsTrial )
        {
            CrashManager.register(this, mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));
        }
		
		Log.i("MainActivity", "exiting MainAct::initialize(), this = " + this);
	}

	/**
	 * Provisioning login runs when provisioning is on, or when "provisioning once" is on and no
	 * accounts exist yet. If the user is already logged in, the emergency pop-up is suppressed
	 * before the dialog manager runs.
	 */
	private void _doProvisLogin() {
	    if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) ||
	            (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsUICtrl.getAccounts().size() == 0))
	      {
	        if (getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn)
	        {
	          mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
	        }
	        mProvisioningDialogMgr.doProvisioningLogin();
	      }		   
	}

	@Override
	@SuppressLint("NewApi")
	protected void onStart(){
		super.onStart();
		Log.d("MainActivity", "onStart()");
		
		mUiController.setMainActivityState(EActivityState.Started);
		mUiController.setMainActivity(this);
		mScreenManager.onActivityStarted();
		
		mProvisioningDialogMgr.onMainActStart();			    
		MdmUtils.restrictClipboard();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		Log.d("MainActivity", "onRestart()");
		
		mUiController.setMainActivityState(EActivityState.Restarted);
		mUiController.setMainActivity(this);
	  }

	@Override
	protected void onResume() {
        super.onResume();
	    Log.d("MainActivity", "onResume()");

		mUiController.setMainActivityState(EActivityState.Running);
		mUiController.setMainActivity(this);
		
	    initDeviceContactOrder(false);
		displayGrabCallPrompt();
		AlertDialogBringToFront();
		mUiController.apkGoesToForeground();
		
		Log.i("MainActivity", "regeventlogout called from MainActivity.onResume()");
		getUIController().getPhoneUICBase().getUICtrlEvents().regeventLogout();
		
		//EULA 
	    boolean bEulaAccepted = mSettingsUICtrl.getBool(ESetting.EulaAccepted);
	    boolean bLicenseTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
	    boolean bFeatureLogin = mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions);
	      
	    // The login options dialog needs the EULA accepted, or a trial license, and the
	    // login-options feature. A dialog dismissed in onPause is shown again rather than rebuilt.
	    if( (bEulaAccepted || bLicenseTrial) && bFeatureLogin		   )
	    {
	      boolean bShowDialog = mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog);
	      if( bShowDialog && mProvisioningDialogMgr != null ){
	        if( !mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)){
	          mProvisioningDialogMgr.doProvisioningLogin();
	        }
	        
	        if( mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() == null )
	        	mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
	        else
	          mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().show();
	      }
	    }
		
	    // A notification queued while the activity was away is shown now, under ID 0.
	    SimpleNotification notif = mUiController.getNotificationsToShow();
	    if (notif != null)
	      mUiController.showNotification(0, notif);
	    if (mSettingsUICtrl.getBool(ESetting.FeaturePush ))
	    { 
	      checkPlayServices();
	    }
	    
	    // Delayed 300 ms so that the restored DetailsScreen is in place before it is inspected. If
	    // it is an IM conversation, the last IM session is marked read; any failure, such as no
	    // screen yet, is only logged.
	    Threading.executeOnMainThreadDelayed(new Runnable(){
	      @Override
	      public void run(){
	        try {
	          BaseScreen baseScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
	          if(baseScreen.getScreen() == EScreen.ImConversationScreen){
	            ImSession session = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();
	            mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead(session);
	          }
	        } catch (Exception e) {
	          Log.e("MainActivity", "onResume error - mark im session as read error");
	        }
	          
	      }
	    }, 300);
	}
	
    /**
     * Returns true only for a SUCCESS result. A user-recoverable error also shows the platform's
     * resolution dialog with request code 9000; any other error is just logged.
     */
    private boolean checkPlayServices() 
    {
        boolean bPlayServiceIsAvailable;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } 
            else 
            {
                Log.i("MainActivity", "This device is not supported.");
            }
            bPlayServiceIsAvailable = false;
        } 
        else
        {
            bPlayServiceIsAvailable = true;
        }
        return bPlayServiceIsAvailable;
    }	  
	  
	@Override
	protected void onPause() {
	    Log.d("MainActivity", "onPause()");
		mUiController.apkGoesToBackground(false);
		mUiController.setMainActivityState(EActivityState.Paused);
		mUiController.setMainActivity(null);
		
		if (mBSL != null) {
			mBSL.activityPaused();
		}
		
		super.onPause();
		
		if( mProvisioningDialogMgr != null && mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() != null )
			mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
	}


	@Override
	protected void onStop(){
		Log.d("MainActivity", "onStop()");

		mUiController.setMainActivityState(EActivityState.Stopped);
		mUiController.setMainActivity(null);
		mScreenManager.onActivityStopped();
		if( getUIController() != null && 
			getUIController().getSmsSyncUICBase() != null )
			getUIController().getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();

		if(getUIController().getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen()){
			getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			getUIController().getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
		}
		
		if (mBSL != null) {mBSL.activityStopped();}	
		MdmUtils.unrestrictClipboard();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
	    Log.d("MainActivity", "onDestroy()");
		if( mUiController != null ){
			mUiController.apkGoesToBackground(true);
			mUiController.setMainActivityState(EActivityState.Destroyed);
			mUiController.setMainActivity(null);
			// The accounts observable is detached even though it is attached only while a call is
			// pending; this covers a pending call that never resolved.
			getUIController().getPhoneUICBase().getObservable().detachObserver(this); // detaching self from our own observables
			getUIController().getBuddyUICBase().getObservable().detachObserver(this);
			getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			mSettingsUICtrl.detachObserver(this);
			if (BillingUtils.isBillingAvailable()) 
			{
			  getUIController().getBillingUICBase().getObservable().detachObserver(mBillingUiNotificationObserver);
			}
			if (mStatusBarUICBase != null)
			  mStatusBarUICBase.getObservable().detachObserver(this);

			mScreenManager.onActivityDestroyed();
			if(mProvisioningDialogMgr != null)
				mProvisioningDialogMgr.destroy();
			
			if(mbCallMainActDestroyed)
				mUiController.getTabUICBase().getUICtrlEvents().mainActDestroyed();
			
			if( mKillServiceOnDestroy ){
			    Log.d("MainActivity", "onDestroy() - killing service!");
				if(BriaVoipService.Instance() != null)
					BriaVoipService.Instance().killService();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		// Only the Facebook controller is asked to release memory.
		super.onLowMemory();
		Log.d("MainActivity", "Low memory - clearing overhead");
		mFacebookUiCtrl.clearMemory();
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retValue = true; // the event is consumed unless it is passed on to the default implementation below
	      	    
	    if (isWholeScreenDarkened()) 
	    {
			 Log.d("MainActivity", "Screen disabled because of Proximity Sensor"); 

			 retValue = true;
			 
			if (event.getRepeatCount() == 0) 
		    {
		    	int streamVolumeDiff = 0; 
				// Maps volume up to +1 and volume down to -1; any other key leaves 0 and is
				// dropped. Example: VOLUME_DOWN lowers the SIP stack's playback stream by one
				// step.
				switch (keyCode) 
				{
					case KeyEvent.KEYCODE_VOLUME_UP: 
						streamVolumeDiff = 1;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						streamVolumeDiff = -1;
						break;
				}
				
				if( 0 != streamVolumeDiff )
				{
					Log.d("MainActivity", "Handling the volume key event when the screen is disabled");
					AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					int streamType = AudioManager.STREAM_VOICE_CALL; //default value, used in case the SIP stack has no sound manager
					ISipStackManager sipStack = SipStackManager.getInstance();
					SoundManager soundMgr = sipStack.getSoundMgr();
					if( null != soundMgr ) streamType = soundMgr.getPlaybackStream();
					audioManager.adjustStreamVolume(streamType, streamVolumeDiff, 0);
				}
		    }
		}
		else
		{    
	    	// From Honeycomb on, MENU triggers invalidateOptionsMenu, which leads to
	    	// onPrepareOptionsMenu; older platforms instead close the open menu when MENU repeats.
	    	if ((KeyEvent.KEYCODE_MENU == keyCode) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
	    	{      
	    		invalidateOptionsMenu();
	    	}else if( KeyEvent.KEYCODE_MENU == keyCode && event.getRepeatCount() > 0 && lastOptionsMenu != null){
		        if(lastOptionsMenu != null){
		          lastOptionsMenu.close();
		        }
	    	}
	    	
	    	// The search key and a held MENU are always consumed, so platform search and repeated
	    	// menu toggling never start.
	    	if( keyCode == KeyEvent.KEYCODE_SEARCH || ( (keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() >= 1) ) ) 
	    	{
	    		retValue = true;
	    	}
		    else 
		    {
		      boolean keyFocusNavEnabled = mScreenManager.onKeyDown(keyCode, event); // the current screen should have first shot at handling the key...
		      
		      // On BACK that the screen did not handle, the LDAP contact list's search text is
		      // cleared before the screen is popped.
		      if (keyCode == KeyEvent.KEYCODE_BACK && !keyFocusNavEnabled) {
		        BaseScreen baseScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		          if(baseScreen != null && 
		             baseScreen.getScreen() == EScreen.eLdapContactListScreen &&
		             ((ContactBaseScreen)baseScreen).getSearchEdit() != null){
		            ((ContactBaseScreen)baseScreen).getSearchEdit().setText("");
		          }
		      }
		      // only remove the screen if the screen was not handling navigation...
		      if (keyCode != KeyEvent.KEYCODE_BACK || keyFocusNavEnabled || getScreenManager().removeScreen(
		              EScreenContainer.DetailsScreen, false) == null) 
		      {
		        if (!keyFocusNavEnabled) // handle the keypress if the screen is not...
		        {
		          retValue = super.onKeyDown(keyCode, event);
		        }
		      }
		    }
		}

		return retValue;
	}

	
	@Override
	public void onWiredHeadsetStateChanged(boolean bConnected)
	{
	}
	
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState state)
	{
		
	}


	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType)
	{
	}


	/*-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*\
	|*							IPhoneUIObserver					   *|
	\*-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/
	
	@Override
	public void onNewCommLog(ICommLog commlog)
	{
		
	}

	@Override
	public void onSetPhoneNumber(String phoneNumber)
	{
		
	}
	
	@Override
	public void onSetAddCallPhoneNumber(String phoneNumber)
	{
		
	}

	@Override
	public void onMicrophoneMuteStateChanged()
	{
		
	}

	/**
	 * Offers to fix missing call audio, with three choices. Yes does nothing while any call is
	 * active except explain why, and otherwise asks the phone controller to try a fix, with a
	 * toast when no options are left. Never tells the controller not to fix audio on this network.
	 * Not now does nothing.
	 */
	@Override
	public void onNoAudioFix(final CallData call, final INetworkCtrlObserver.EConnType network) {
		// The application context is captured for the toast, which may show after the dialog is
		// gone.
		final Context context = getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocalString.getStr(R.string.tCallNoAudioTitle))
				.setMessage(LocalString.getStr(R.string.tCallNoAudioMsg))
				.setCancelable(false)
				.setPositiveButton(
						LocalString.getStr(R.string.tCallNoAudioYes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (getUIController().getPhoneUICBase()
										.getUICtrlEvents().getCallCount() != 0) {
									Log.d("MainActivity",
											"Phone Call in Progress, Audio fix will not be attempted");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.this);
									builder.setTitle(
											LocalString.getStr(R.string.tInCall))
											.setMessage(
													LocalString
															.getStr(R.string.tCallNoAudioInCall))
											.setCancelable(false)
											.setPositiveButton(
													LocalString
															.getStr(R.string.tOk),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
														}
													});
									AlertDialog alert = builder.create();
									alert.show();
								} else {
									// fix actual audio
									Boolean isFix = getUIController()
											.getPhoneUICBase().getUICtrlEvents()
											.tryToFixAudio(call, network);
									// alert if nothing to be tried anymore
									if (!isFix) {
										String sMessage = LocalString
												.getStr(R.string.tCallNoAudioTriedAllMsg);
										Log.d("MainActivity", sMessage);
										CustomToast toast = CustomToast
												.makeCustText(context, sMessage,
														Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						})
				.setNegativeButton(
						LocalString.getStr(R.string.tCallNoAudioNever),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								getUIController().getPhoneUICBase()
										.getUICtrlEvents().doNotFixAudio(network);
							}
						})
				.setNeutralButton(
						LocalString.getStr(R.string.tCallNoAudioNotNow),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
		return;
	}
	
	@Override
	public void onPhoneUIShutdown()
	{
		
	}
	
	@Override
	public void OnCallVideoStateChanged(CallData call)
	{
	}

	@Override
	public void OnCallDataUpdated(CallData call)
	{
	}

	@Override
	public void onPktLossInfo(int pktLoss) {
	}
	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] args) 
	{
		if(state == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall || state == IPhoneUIEvents.EPhoneUIState.eRinging)
		{
			closeContextMenu();

			closeSearchBox();
			forceHideKeyboard();
			
			mBaseScreenInCall = null; //only set the base screen in a handler of EPhoneUIState.eCallEnded
			// A screen that is already in the Phone group is not remembered, so ending the call
			// does not return to another call screen.
			if( null != getScreenManager() && 
				null != getScreenManager().getScreen(EScreenContainer.DetailsScreen) &&
				getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenGroup() != EScreenGroup.Phone)
				mBaseScreenBeforeCall = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		}

		if(state == IPhoneUIEvents.EPhoneUIState.eCallEnded){
		  CallEndHandler.sHandleCallEnd(this);
		}else{
		  showPhoneScreens(state);
    }
	}
	
	/**
	 * Maps each phone UI state to the DetailsScreen screen it needs; states that are not listed
	 * leave the screens unchanged.
	 */
	public void showPhoneScreens( IPhoneUIEvents.EPhoneUIState state )
	{
		Log.i("MainActivity", "showPhoneScreens state: " + state.name());
		
		switch( state )
		{
			case eIdle:{
			  setScreenInIdleState();
			}break;

			case eQuickStart:{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
			}break;

			case eQuickStartInCall:{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStartInCall);
			}break;

			case eIncomingVoipCall:{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
			}break;

			case eRinging:{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.OutgoingCallPhoneScreen,false);
			}break;
			
			case eInCallVideo:{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallVideoPhoneScreen,false);
			}break;
			
			case eInCall:{
				showInCallScreen();
			}break;
						
			case eInCallAdd:{
				
				// The add-call screen is opened only when it is not already on top, so repeated
				// eInCallAdd events do not stack copies.
				BaseScreen baseScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
				
				if( null == baseScreen ) 
		        {
		          getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddCallPhoneScreen);
		        }
				else if( null != baseScreen && baseScreen.getScreen() != EScreen.AddCallPhoneScreen )
		        {
		          getScreenManager().showScreen(EScreenContainer.DetailsScreen,
		              EScreen.AddCallPhoneScreen);
		        }
			}break;
			default:
				break;
		}
	}
	
	@Override
	public void onUpdateConfig(final Map<String, Object> config) 
	{
		Log.d("MainActivity", "GD: MainActivity.onUpdateConfig() called. Parameter: " + config);
		boolean enforce = MdmUtils.isDataLeakagePolicyEnforced();
		if (mSettingsUICtrl != null)
			mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, !enforce);
		if (enforce)
			MdmUtils.restrictClipboard();
		else
			MdmUtils.unrestrictClipboard();
            
        CustomToast toast = CustomToast.makeCustText(this,
                getResources().getString(R.string.tDataLeakageMessage) + " " +
                (enforce 
            	? getResources().getString(R.string.tDataLeakageEnforced)
            	: getResources().getString(R.string.tDataLeakageNotEnforced)), 
                Toast.LENGTH_SHORT);
        toast.show();
		final Intent updateUI = getIntent();
		finish();
		startActivity(updateUI);
	}

    @Override
    public void onBuddyRequestNumberChanged(int events, int unreadEvents) {
    }

    @Override
    public void onBuddyListUpdated() {
    }
    
    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType filterType)
    {
        
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType)
    {
        
    }
    
	/**
	 * Stops any platform search in progress and keeps the soft keyboard hidden for this window.
	 */
	public void closeSearchBox()
	{
		SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		manager.stopSearch();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public CustomAlertDialogBuilder createNotificationDialog(final String title, final String message ) {
	  return createNotificationDialog(title, message, false);
	}
	
	/**
	 * Returns a builder that the caller still has to create and show. It cannot be cancelled and
	 * uses the app icon; systemDialog is passed to CustomAlertDialogBuilder.
	 */
	public CustomAlertDialogBuilder createNotificationDialog(final String title, final String message, boolean systemDialog ) {
	  CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(this, systemDialog);
	  alertDialogBuilder.setMessage(message);
	  alertDialogBuilder.setTitle( title );
	  alertDialogBuilder.setCancelable( false );
	  alertDialogBuilder.setIcon( R.drawable.icon );
	      
		return alertDialogBuilder;
	}

    @Override
    public void onNewStatusMessage(final StatusMessage statusMessage)
    {
    	Log.d("onNewStatusMessage() ActState "+getUIController().getMainActivityState());
    	
    	if( statusMessage.Type ==  StatusMessage.EStatusMsgType.MSG_TYPE_STATUS){ 
    		CustomToast toast = CustomToast.makeCustText(MainActivity.this, statusMessage.Message, Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();    		
    	}
    	else {
    		
    		if( mAlertDialog != null ){
    			Log.d("MainActivity", "mAlertDialog dismiss!");
    			try {
      	          getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
      	          mAlertDialog = null;
      	        } catch (Exception e) {}
    		}
    	
      Log.d("MainActivity", "onNewStatusMessage() - called - "+statusMessage.Message);
      
      if( statusMessage.Message == null )
      {
        Log.d("MainActivity", "onNewStatusMessage() - clear alert");
        if( mAlertDialog != null )
        {
          try {
            getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
            mAlertDialog = null;
          } catch (Exception e) {}
        }
      } else if( statusMessage.Message.compareTo(LocalString.getStr(R.string.msgSendingLogCancelled)) != 0 )
      {
  		if(mAlertDialog == null) 
  		{
  			if(statusMessage.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY) 
  			{
  				return;
  			}
  		  else if (statusMessage.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY)
  		  {
  		    // A log sender parked on the status bar means the send-log dialog still has to be
  		    // shown. It is taken off the status bar, a fresh sender bound to this activity shows
  		    // the dialog, and that sender becomes mBSL. Otherwise an existing mBSL reports
  		    // success.
  		    IStBarUICtrlEvents sbEvent = getUIController().getStatusBarUICBase().getUICtrlEvents();
  		    if (sbEvent.getBriaSendLog() != null && !isFinishing())
  		    {
  		      sbEvent.setBriaSendLog(null);
  		      BriaSendLog bsl = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents(), true);
  		      bsl.setActivityContext(this);
  		      bsl.createNotificationDialog(statusMessage.Title, statusMessage.Message);
  		      mBSL = bsl;
  		      return;
  		    }
  		    else if (mBSL != null)
  		    {
  		      mBSL.showLogSuccess();
  		    }
  		    return;
  		  }
  			
  			mAlertDialog = createNotificationDialog(statusMessage.Title, statusMessage.Message);
    		} 
    		else 
    		{
    			getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
    			mAlertDialog = null;
    			mAlertDialog = createNotificationDialog(statusMessage.Title, statusMessage.Message);
    		}
   			Log.d("MainActivity", "onNewStatusMessage - before show()");
			// the dialog is shown with a short delay, and only while the activity is not finishing
			Handler uiHandler = new Handler ();
			// The 300 ms delay lets the earlier dismiss finish before the new dialog is shown; a
			// finishing activity never shows it.
			uiHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						if( !isFinishing() )
							getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
					} catch (Exception e) {
						Log.e("MainActivity", "Failed to show AlertDialog!", e);
					}
				}
			}, 300);
			
			Log.d("MainActivity", "onNewStatusMessage - after show()");
  		  }
  	  	}
    }
    
    @Override
    public void onPrimaryAccountChanged(Account acc) {
        
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vmail) {
        
    }

    // Re-shows the alert dialog so that it is displayed on top of other dialogs
	private void AlertDialogBringToFront() {	
		// Hiding and then showing again brings the dialog above others, but only if it is already
		// visible.
		if( mAlertDialog != null && mAlertDialog.isShowing() ) {
			getUIController().getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
			getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);	
		}
	}	

	/**
	 * finish only starts teardown; the service is killed in onDestroy because of the flag set
	 * here.
	 */
	public void killActivityAndService (){
		mKillServiceOnDestroy = true;
		Log.e("MainActivity", "calling MainActivity::finish() #3");
		finish();
	}

	/**
	 * Stops onDestroy from telling the tab controller that this activity was destroyed.
	 */
	public void doNotCallMainActDestroyed() {
		Log.d("MainActivity", "#3# -> MainActivity::doNotCallMainActDestroyed()");
		mbCallMainActDestroyed = false;
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policy)
    {
        Log.d("MainActivity", "GD: MainActivity.onUpdatePolicy() called. Parameter: " + policy);
    }

    @Override
    public void onUpdateServices() 
    {
        Log.d("MainActivity", "GD: MainActivity.onUpdateServices() called.");
    }	
    
    @Override
    public void onAuthorized() 
    {
        Log.d("MainActivity", "GD: MainActivity.onAuthorized() called.");
    }
    
    @Override
    public void onLocked() 
    {
        Log.d("MainActivity", "GD: MainActivity.onLocked() called.");        
    } 
    

    /**
     * A remote wipe from the policy framework erases all app data through MdmUtils; the other GD
     * callbacks only log.
     */
    @Override
    public void onWiped() 
    {
        Log.d("MainActivity", "GD: MainActivity.onWiped() called.");          
        MdmUtils.wipeAllData();       
        Log.d("MainActivity", "GD: MainActivity.onWiped() finished. The wipe method has been executed.");
    } 
    
    @Override
    public boolean onSearchRequested()    
    {
    	//Returning false prevents android from showing the search suggestions.
    	return false;
    }	    

	/**
	 * Does nothing when the screen manager or the navigation screen does not exist yet.
	 */
	public void setSelectedTab(ENavigation navigation)
	{
		if( mScreenManager != null )
		{
			BaseScreen base = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
			if( base != null )
				((NavigationScreen)base).setSelectedTab(navigation);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("MainActivity", "onTouch - " + event.getAction());
		if (event.getAction() != MotionEvent.ACTION_UP) 
		{
			Log.d("MainActivity", "onTouch - UP");
		} 
		else 
		{	
			BaseScreen baseScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			if(baseScreen.getScreen() == EScreen.AllContacts && 
					       ((ContactBaseScreen)baseScreen).getSearchEdit() != null ){
						    ((ContactBaseScreen)baseScreen).getSearchEdit().setText("");
					}
				}	  
		return false;
	}

	public IUIController getUIController()
	{
		return mUiController;
	}

	public ViewGroup getMainLayout()
	{
	  return mMainLayout;
	}
	
	public boolean isGrabCallPromptDisplayed() {
		return mGrabCallPromptDialog != null && mGrabCallPromptDialog.isShowing();
	}
	
    public void dismissGrabCallPrompt() {
            if (isGrabCallPromptDisplayed()) {
            	mGrabCallPromptDialog.dismiss();
            	mGrabCallPromptDialog = null;
            }
    }

	/**
	 * Offers to move an active native call to VoIP. It needs a primary account that can call,
	 * grab-call enabled (from the primary account or the global setting, depending on a
	 * settings-controller flag) with its prompt on, no prompt already open, the VoIP phone idle
	 * and a native call in progress. The device's numeric network operator must also equal
	 * NetworkOperatorNumericName.
	 */
	public void displayGrabCallPrompt() {
		final Account primAccount = mAccountsUICtrl.getPrimaryAccount();
		
		if( primAccount == null )
			Log.e("MainActivity","No valid primary account!");
		
		else if( (mUiController.getSettingsUICBase().getUICtrlEvents().genbandEnabled() ? 
				primAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled) :
					mSettingsUICtrl.getBool(ESetting.GrabCallEnabled))  && 
			 mSettingsUICtrl.getBool(ESetting.GrabCallPrompt) &&
			 mGrabCallPromptDialog == null &&
                         mAccountsUICtrl.accountCanMakeCall(primAccount) &&
                         mUiController.getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eIdle &&
						 mUiController.getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress())
		{
		    boolean show = false;
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		    
		    // If either the device operator or the configured operator is empty, show stays false
		    // and no prompt appears.
		    if( !TextUtils.isEmpty(manager.getNetworkOperator()) &&
		        !TextUtils.isEmpty(mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName)) )
		    { 
                if( manager.getNetworkOperator().equals(mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName)) )
                    show = true;
		    }
			if( show )
			{
				// Yes hands the native call to VoIP on the primary account, identified by its
				// nickname. Both buttons null the field so a later resume can prompt again.
				mGrabCallPromptDialog = new AlertDialog.Builder(this).setMessage(LocalString.getBrandedString(LocalString.getStr(R.string.tGrabNativeCallPrompt))).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if( mGrabCallPromptDialog != null )
							mGrabCallPromptDialog.dismiss();
						mGrabCallPromptDialog = null;
						mUiController.getPhoneUICBase().getUICtrlEvents().pushToVoIP(primAccount.getNickname());
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mGrabCallPromptDialog = null;
					}
				}).create();
				
				mGrabCallPromptDialog.show();
			}
		}
	}	

    /**
     * Registers with GCM off the UI thread, with up to 5 attempts. An empty sender ID stops at
     * once. The first non-empty ID is saved through saveGcmRegistrationId and ends the loop. The
     * result string is logged on the UI thread.
     */
    private void registerGcmInBackground() 
    {       
            new AsyncTask<Void, Void, String>() 
            {       
                @Override
                protected String doInBackground(Void... params) 
                {
                    String result = "";
                    // The wait doubles after each failed attempt. Example: a start of 2400 ms
                    // waits 2400, 4800, 9600 and 19200 ms between attempts 1 to 5; after a fifth
                    // failure the loop stops without waiting.
                    long backoff = 2000 + random.nextInt(1000);
                    
                    for (int attempt = 1; attempt <= 5; attempt++) 
                    {
                        Log.d("MainActivity", "Attempt #" + attempt + " to register to GCM");
                        try 
                        {
                            if( null == gcm )
                            {
                                gcm = GoogleCloudMessaging.getInstance(context);
                            }
                            
                            String gcmSenderId = mSettingsUICtrl.getStr(ESetting.PushGcmProjectId);
                            if ( TextUtils.isEmpty(gcmSenderId) ) {
                              Log.e("MainActivity", "PushGcmProjectId is empty!");
                              return result;
                            }
                            
                            regId = gcm.register(gcmSenderId);
                            result = "Device registered to GCM, registration ID=" + regId;
                            // An empty ID without an exception is not saved and leads straight to
                            // the next attempt, with no wait.
                            if(regId.isEmpty() == false) 
                            {
                                saveGcmRegistrationId();
                                return result;
                            }
                        }
                        catch (IOException ex) 
                        {
                        	Log.e("MainActivity", "Failed to register to GCM on attempt " + attempt, ex);
                        	result = "Error :" + ex.getMessage();
                            // exponential back-off before the next attempt
                            if (attempt == 5) {
                              break;
                            }
                            
                            try {
                                Thread.sleep(backoff);
                            } catch (InterruptedException e1) {
                                // The interrupt flag is restored and the loop goes on; only the
                                // wait is cut short.
                                Thread.currentThread().interrupt();
                            }
                            backoff *= 2;
                        }
                    }
                    return result;
                }    
                @Override
                protected void onPostExecute(String msg) 
                {
                	 Log.d("MainActivity", msg);
                }
            }.execute(null, null, null);
    }   
    
    /**
     * Stores regId together with the current versionCode through the push controller. A missing
     * package is turned into an unchecked exception.
     */
    private void saveGcmRegistrationId()
    {
        int appVersion;
        try
        {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }        
        mUiController.getPushUICBase().getUICtrlEvents().saveGcmRegistrationId(regId, appVersion);
    }
    
	public void setBaseScreenBeforeCall(BaseScreen baseScreenBeforeCall) {
		this.mBaseScreenBeforeCall = baseScreenBeforeCall;
	}
	
	public void setBaseScreenInCall(BaseScreen baseScreenInCall) {
		this.mBaseScreenInCall = baseScreenInCall;
	}

	public BaseScreen getBaseScreenBeforeCall() {
		return mBaseScreenBeforeCall;
	}
	
	/**
	 * Uses the main layout's window token, so it works whichever view currently holds focus.
	 */
	public void forceHideKeyboard() {
	      InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);		
	}
	
	/**
	 * Shows the post-login notice only while the activity is not finishing and ShowDlgPopUp is
	 * set. Tablets get their own text when device checking is on. An empty title string leaves the
	 * dialog untitled. OK can turn the notice off for good through ShowDlgOnceAfterProvLoggedin,
	 * and always clears the dialog manager's flag.
	 */
	public void showEmergencyPopUp()
	{
	  boolean bCheckEmergencyDlgMsg = mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp );

	  if( !isFinishing() && bCheckEmergencyDlgMsg ){ 
	      String msg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
	      
          boolean bCheckMonkeyDevice = mSettingsUICtrl.getBool(ESetting.CheckDeviceType );
	      if( bCheckMonkeyDevice && !Utils.isSmartPhoneDevice()){
	          msg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
	      }
	      
          AlertDialog.Builder builder = new AlertDialog.Builder(this); 			          
	      String dialogTitle = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
	      
	      if( !TextUtils.isEmpty(dialogTitle) )
	          builder.setTitle(dialogTitle);
	      
	      Dialog alert = builder.setMessage( msg )
	       .setCancelable(false)
	       .setPositiveButton(getResources().getString(R.string.tOk), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
	               
	                //display only once the pop up message
	               boolean bDontShowEmergencyMessageAfterOneRun = mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin );
	               if( bDontShowEmergencyMessageAfterOneRun ) 
	                   mSettingsUICtrl.set( ESetting.ShowDlgPopUp , false );
	               
                       mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
                   dialog.cancel();
              }
          })
         .create();

         alert.show();
	  }		
	}

	/**
	 * True only when the settings flag is on, the primary account is registered with call grabbing
	 * enabled, and both URIs are non-empty and exactly equal. String.equals is case-sensitive, so
	 * URIs that differ only in case do not match.
	 */
	public boolean isCallGrabber(String sipUri) {
		boolean bIsCallGrabber = false; // by default is not a grabber
		if ( mSettingsUICtrl != null && mSettingsUICtrl.genbandEnabled() ) {
			Account primaryAcc = mAccountsUICtrl.getPrimaryAccount();

			if (primaryAcc != null
					&& primaryAcc.getAccountStatus().equals(
							EAccountStatus.Registered)) {
				if (primaryAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
					String grabCallerSipUri = primaryAcc
							.getStr(EAccSetting.GenbandAccGrabCallSipUri);

					if (!TextUtils.isEmpty(sipUri)
							&& !TextUtils.isEmpty(grabCallerSipUri)) {
						bIsCallGrabber = grabCallerSipUri.equals(sipUri);
					}
				} else {
					Log.d("MainActivity",
							"CallGrabber is not enabled for the account: "
									+ primaryAcc.getAccountName());
				}
				
			} else {
				Log.d("MainActivity", "Genband account is not registered!");
			}
		}

		return bIsCallGrabber;
	}
	
	@Override
	public void onPoorNetworkQuality(boolean bPoorNetwork) {
	}
	
	@Override
	public void onGoodQualityProven() {
	}
		
	/**
	 * Shows or hides the proximity overlay. A call off the main thread is logged as an error but
	 * still changes the visibility.
	 */
	public void darkenWholeScreen(boolean bDarken) {

		if (!Threading.isOnMainThread()) 
			Log.e("MainActivity", "f-on called from wrong thread, it could cause BRIAN-4253");	
			
		Log.i("MainActivity", ((bDarken) ? "Proximity - screen disabling" : "Proximity - screen enabling"));
		
		mDarkeningView.setVisibility((bDarken) ? View.VISIBLE : View.GONE);
	}

	public boolean isWholeScreenDarkened() {
		return mDarkeningView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The EULA appears only for non-trial licenses that neither hide it nor have accepted it. The
	 * raw "eula" resource is read line by line, with a newline appended to each. Empty text counts
	 * as accepted and goes on to login. Accept stores acceptance and may start login; Decline
	 * kills the app. In every other case, login runs directly when the flag asks for it.
	 */
	public void showEulaDialog(final boolean bDoProvisioningLoginAfterEvenIfAlreadyAccepted)
	{
		Log.d("MainActivity", "called MainAct::showEulaDialog()");
		
		if( LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial  &&
				!mSettingsUICtrl.getBool(ESetting.EulaDontShow)&&
				!mSettingsUICtrl.getBool(ESetting.EulaAccepted))
		{
			try
			{					
				String title = LocalString.getStr(R.string.tEulaHeader);
				StringBuilder eulatext = new StringBuilder();
				
				// If the resource is missing, the lookup returns 0 and opening it throws; the
				// catch below only logs that, so no dialog appears.
				int eulaResId = getResources().getIdentifier("eula","raw",getPackageName());
				InputStreamReader isr = new InputStreamReader(getResources().openRawResource(eulaResId));
				BufferedReader br = new BufferedReader(isr, 16384);
				String s;
				while( (s = br.readLine()) != null )
				{
					eulatext.append(s);
					eulatext.append("\n");
				}
				br.close();
				isr.close();
				
				if( eulatext.length() <= 0 )
				{
					mSettingsUICtrl.set(ESetting.EulaAccepted, true);
					_doProvisLogin();
					return;
				}

				if( !isFinishing() )
				{
					LayoutInflater factory = LayoutInflater.from(this);						
					final View eulaScrollView = factory.inflate(R.layout.eula, null);
					WebView eulaWebView = (android.webkit.WebView) eulaScrollView.findViewById(R.id.webViewEulaText);
	
					// In WebView mode the text is loaded as HTML, long-press is swallowed and the
					// plain scroll view is hidden. Otherwise the WebView is hidden and the text
					// goes into the TextView, parsed as HTML when HtmlEula is set.
					if (mSettingsUICtrl.getBool(ESetting.EulaInWebView))
					{
						eulaWebView.setOnLongClickListener(new View.OnLongClickListener(){

							@Override
							public boolean onLongClick(View v) {
								return true; // text selection and copy is not needed so it should be blocked
							}
							
						});
						eulaWebView.loadData(eulatext.toString(),"text/html;charset=utf-8","UTF-8");
						View eulaScroll = eulaScrollView.findViewById(R.id.svEulaScroll);
						eulaScroll.setVisibility(View.GONE);
					}
					else
					{
						eulaWebView.setVisibility(View.GONE);
						FrameLayout scrollView =  new  FrameLayout (MainActivity.this); 
						
						scrollView.addView(eulaScrollView);
						
						TextView tv = (TextView)eulaScrollView.findViewById(R.id.tvEulaText);
						
						tv.setTextColor(tv.getTextColors().getDefaultColor());

						tv.setAutoLinkMask(Linkify.WEB_URLS);
						
						scrollView.removeView(eulaScrollView);
						
						tv.setText(eulatext.toString());
						if (mSettingsUICtrl.getBool(ESetting.HtmlEula))
						{
							tv.setText(Html.fromHtml(eulatext.toString()));
						}
					}
				
					AlertDialog eulaDialog = new AlertDialog.Builder(MainActivity.this)
						.setTitle(title)
						.setView(eulaScrollView)
						.setCancelable(false)
						.setPositiveButton(LocalString.getStr(R.string.tAccept), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSettingsUICtrl.set(ESetting.EulaAccepted, true);
								if (bDoProvisioningLoginAfterEvenIfAlreadyAccepted)								
								  _doProvisLogin();
								
								// After acceptance the provisioning login options appear under the
								// same conditions as in onResume, with a plain login started first
								// when provisioning is off.
								if( mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)
								      && mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog) 
								      && mProvisioningDialogMgr != null ){              
								    if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)){
								        mProvisioningDialogMgr.doProvisioningLogin();
								      }
								      
									  mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
								}
							}
						})
						.setNegativeButton(LocalString.getStr(R.string.tDecline), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i("MainActivity","Exiting");
								killActivityAndService();
							}
						})
						.setIcon(R.drawable.icon)
						.setInverseBackgroundForced(true)
						.show();
					
					if (mSettingsUICtrl.getBool(ESetting.EulaInWebView))
					{
						// The web-view EULA is stretched to full screen once shown; the layout can
						// only be set after show() has created the window.
						eulaDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("MainActivity", "Exception", e);
			}
		}
		else if( bDoProvisioningLoginAfterEvenIfAlreadyAccepted )
		{	_doProvisLogin();
		}
	}


	@Override
	public void onSettingsChanged(Set<ESetting> setSettings) 
	{
		Log.d("MainActivity", "Settings Changed ");
		if(	setSettings.contains(ESetting.ContactSortOrder) ||
				setSettings.contains(ESetting.ContactDisplayOrder)){
			Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder),
					mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
		if(	setSettings.contains(ESetting.UsePhoneticSorting))
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
	}

	/**
	 * New intents delivered to the running instance go through the same routing as the launch
	 * intent.
	 */
	@Override protected void onNewIntent(Intent intent) 
	{
		Log.i("MainActivity", "MainActivity::onNewIntent() called; intent=" + intent);
		super.onNewIntent(intent);
		_onIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 64206: { // Facebook session
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
				Log.d("MainActivity", "Facebook session result: " + requestCode
						+ " received!");
			}
		}
		break;
		case 210: // image requests
		case 211:
		case 212:{
			mImageUiCtrl.respondToIntent(this, requestCode, resultCode, data);
		}
		break;
		default:
			Log.e("MainActivity", "Incorrect request code: " + requestCode + " received!");
			break;
		}
	}	  
	
	/**
	 * Dispatches on the intent's action, first match wins. A null ScreenManager means onCreate
	 * never finished, so the activity just finishes. Example: package "a.b" accepts
	 * "a.b.action.CALL" as a call action.
	 */
	private void _onIntent (Intent intent)
	{
		Log.i("MainActivity", "MainActivity::_onIntent(): intent==" + intent 
		+ " ; intentAction=="	+ intent.getAction()
		+ "; intentFlags=" + Integer.toHexString(intent.getFlags()));
	

		if (mScreenManager == null) {
			Log.e("MainActivity", "mScreenManager is null, calling MainActivity::finish() #2");
			finish();
		} else {
		
			String action = intent.getAction();
			
			String packageName = getApplicationContext().getPackageName();
			String actionCall = packageName + ".action.CALL";
			
			if (Intent.ACTION_SEARCH.equals(action)) 
			{
				String query = intent.getStringExtra(SearchManager.QUERY);
				
				// A SEARCH intent with no query extra would make trim() throw here.
				String sQuery = query.trim();
				
				searchContacts(sQuery);
				
			} 
			else if ( "com.lanvino.voip.action.PHONE_TAB".equals( action ) ) 
			{
				setSelectedTab(ENavigation.Phone);
			}
			else if ( "NOTIFICATION_VOIP_MISSED_CALL".equals( action ) )
			{
				setSelectedTab(ENavigation.CallLog);
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
				mUiController.getLogUICBase().getUICtrlEvents().setCallLogFilterType(LocalCommLogController.ECallLogFilterType.eMissed);
			} 
			else if ( "NOTIFICATION_UNREAD_IM".equals( action ) )
			{
			  // An unread-IM notification switches to the IM tab only when ImFocusTab is set; an
			  // unread-SMS notification always opens the SMS session screen.
			  if( mSettingsUICtrl.getBool(ESetting.ImFocusTab) ){
			    getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eIM);
  				setSelectedTab(ENavigation.Im);
			  }
				
			}
			else if ( "NOTIFICATION_UNREAD_SMS".equals( action ) )
			{
			      getUIController().getImUICBase().getUICtrlEvents().setSessionType(ImSession.ESessionType.eSMS);
			      getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen);
			      
			      setSelectedTab(ENavigation.Im);
			}
			else if ( "NOTIFICATION_VOIP_VOICE_MAIL".equals( action ) )
			{
			    Account account = mAccountsUICtrl.getPrimaryAccount();
			    
			    if(account != null)
			        getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(account.getNickname());
			}
			else if ( Intent.ACTION_CALL_BUTTON.equals( action ) ) 
			{
				setSelectedTab(ENavigation.Phone);
			} 
			else if ((!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_CALL.equals( action ) ) || 
					actionCall.equals(action) || 
					"android.intent.action.CALL_PRIVILEGED".equals( action) || 
					"com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals( action ) ||
					Intent.ACTION_DIAL.equals( action ) ||
					Validator.isValidCounterPathScheme( action, intent ))  
			{
				setSelectedTab(ENavigation.Phone);
				if (mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && 
				    Utils.hasTelephony() && 
				    (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) ||  
				    EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState()))
				{
					showUrlHandlerOptionsDialog(intent);
				} else {
					proceedToCall(intent, false);
				}
			}
			else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(intent.getAction())) 
			{
				setSelectedTab(ENavigation.Contacts);
			} 
			else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(intent.getAction())){
				// The More tab is selected only when the Accounts GUI key is not Hidden.
				if( mSettingsUICtrl.getGuiVisibilities().get(mSettingsUICtrl.getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden ) 
					setSelectedTab(ENavigation.More);
			}
			else if( null != action && action.equals(Intent.ACTION_VIEW))
			{
			    String scheme = intent.getScheme();
			    // Only the configured scheme is handled, as an onboarding link: the username and
			    // password query parameters log in against the provisioning server URL. Example:
			    // OnboardingDelaySeconds 3 shows a progress dialog and logs in after 3000 ms.
			    // Without a username the login dialog simply appears.
			    if( LocalString.getStr(R.string.UrlSchemeToIntercept).equals(scheme) ) {
			        Log.i("MainActivity", "intercepted scheme [" + LocalString.getStr(R.string.UrlSchemeToIntercept) + "]");
			        
			        if( null != mUiController )
			        {
			        	if( null!= mProvisioningDialogMgr )
			        	{   
				          final String cfgUrl = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);
				          Uri allUri = intent.getData();
			        	  final String usrName = allUri.getQueryParameter("username");
  					      final String pswd = allUri.getQueryParameter("password");
					      if (usrName != null)
					      {
					    	int delay = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
					    	if (delay > 0) {
					    		mProvisioningDialogMgr.showProgressDialogForOnboarding();
					    		
						    	// Schedule logging in after the delay.
						    	mHandler.postDelayed(new Runnable() {					    	
						    		@Override
						    		public void run() {
						    			mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
						    			mProvisioningUICtrl.logIn(
								    		        usrName,
								    		        pswd,
								    		        cfgUrl, true);
						    			mProvisioningDialogMgr.doProvisioningLogin();
						    		}
						    	}, delay * 1000);
					    	} else {
					    		// Log in immediately.
						        mProvisioningUICtrl.logIn(
							        usrName,
							        pswd,
							        cfgUrl, true);
						        mProvisioningDialogMgr.doProvisioningLogin();
					    	}
					      } else {
					    	  mProvisioningDialogMgr.doProvisioningLogin();
					      }
					      
					      // The onboarding link can count as EULA acceptance, so the EULA is not
					      // asked for later.
					      if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding))
					    	  mSettingsUICtrl.set(ESetting.EulaAccepted, true);
			        	  
			        	} else {
                    		Log.e("MainActivity", "unexpected case: mProvisioningDialogMgr==null");
                    	}
			        }
			        else
			        {
			          Log.e("MainActivity", "unexpected case: mUiController is not initialized when '" +LocalString.getStr(R.string.UrlSchemeToIntercept)+"' scheme detected");
			        }
				}
			} 
			else if ("ACTION_WIDGET_SMP_PHONE".equals(action)) 
			{
				setSelectedTab(ENavigation.Phone);
			} 
			else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) 
			{
				setSelectedTab(ENavigation.Contacts);
			} 
			else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) 
			{
				setSelectedTab(ENavigation.CallLog);
			} 
			else if ("ACTION_WIDGET_SMP_IM".equals(action)) 
			{
				setSelectedTab(ENavigation.Im);
			} 
			else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) 
			{
				setSelectedTab(ENavigation.More);
			}
			else if ("INTENT_ACTION_INCOMING_CALL".equals(action))
			{
			    // distinguishes a normal launch from a launch out of the recent apps history
		        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
		        {
	                getUIController().getPhoneUICBase().getUICtrlEvents().setDestroyMainActIfUserMissesCall(true);
	                // The incoming-call screen is shown again only if it is already showing, which
	                // brings it to the front without starting a new one.
	                boolean bIncomingCallScreenIsShown = getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen);
	                Log.i("MainActivity", "handling INTENT_ACTION_INCOMING_CALL. bIncomingCallScreenIsShown=" + bIncomingCallScreenIsShown);
	                if (bIncomingCallScreenIsShown)
	                    getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
		        }
			}
		    else if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action))
		    {
		        setSelectedTab(ENavigation.More);
		    } 
		}
	}
	
	/**
	 * Zero calls falls back to the idle phone screen, one call shows InCall, and with two or more
	 * only the first two are inspected: InCallAndHold when neither is in a conference,
	 * InConference otherwise.
	 */
	private void showInCallScreen()
	{
		ArrayList<CallData> calls = getUIController().getPhoneUICBase().getUICtrlEvents().getCallListCopy();
		
		if (calls.size() < 1)
		{
			Log.e("MainActivity", "IncallPhoneScreen::showScreen() - number of calls is: " + calls.size());
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
		}
		else if (calls.size() < 2)
		{
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCall, false);
			
		}
		else 
		{
			
		CallData call1 = calls.get(0);			
		CallData call2 = calls.get(1);		
		
			if (!call1.getInConference() && !call2.getInConference())
			{
				
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallAndHold, false);
				}		
		
			else
			{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InConference, false);
			}
		}
    
	}

	/**
	 * Restores the screen after a call, in priority order: the in-call screen (not re-shown if
	 * already showing), then the screen from before the call, then the idle phone screen. The
	 * Phone group's back stack is cleared every time, so BACK cannot return to call screens.
	 */
	private void setScreenInIdleState()
	{
		if (mBaseScreenInCall != null)
		{
			if (!getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen())) 
			{
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen(), false);				
			}
			mBaseScreenInCall = null;
			mBaseScreenBeforeCall = null;
		} 
		else if (mBaseScreenBeforeCall != null)
		{
				    
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenBeforeCall.getScreen(), false);
			
			mBaseScreenBeforeCall = null;
			
		} 
		else
		{ 
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
			
	  }
		getScreenManager().getScreenBackStack(EScreenGroup.Phone).clear();
	}

	/**
	 * Places or hands off a call from an intent. A missing number aborts with a warning. Emergency
	 * numbers and native requests go to the native dialer and finish this activity. A registered
	 * primary account dials at once. An unregistered one parks the intent for up to 5 seconds.
	 * Without a primary account, or when dialing was not requested, the idle phone screen opens
	 * prefilled.
	 */
	private void proceedToCall(Intent intent, boolean bNativeDial){
		
		Log.i("MainActivity", "MainAct::proceedToCall(): Got a native directed call");

		setSelectedTab(ENavigation.Phone);
		boolean bSkipCall = false;
		BriaCallUriBundle bcu = null;
		try{bcu = new BriaCallUriBundle(intent);
			if(TextUtils.isEmpty(bcu.getCleanNumber())) throw new Exception("Number missing!");
		}catch (Exception e){Log.w("MainActivity", "Error creating BriaCallUriBundle | ", e); return;}
		
		String action = intent.getAction();
		String cleanNumber = bcu.getCleanNumber();
		String account = bcu.getAccount();
		String displayName = bcu.getDisplayName();
		boolean bDial = bcu.getDial();
		Log.i("MainActivity", "proceedToCall() : Number is "+cleanNumber);
        
		List<String> emergencyNumbers = null;
		if( mSettingsUICtrl != null )
			emergencyNumbers = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
        boolean bEmergencyNumber = false;			
        
		// With filtering off, no number counts as an emergency. Without settings, the check runs
		// against a null list.
		if( mSettingsUICtrl != null )
        	bEmergencyNumber = mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering)? Validator.isEmergencyNumber(emergencyNumbers, cleanNumber) : bEmergencyNumber;
        else
        	bEmergencyNumber = Validator.isEmergencyNumber(emergencyNumbers, cleanNumber);
        
        //If the call is native, or is an emergency call, direct it to the manufacturer's dialer
        if(bEmergencyNumber || bNativeDial){                    
            Log.i("MainActivity", "It is an emergency number: "+cleanNumber);
            bSkipCall = true;
            try{
                MainActivity activity = this;
                PackageManager pm = activity.getPackageManager();
            	// Disables the MainActAlias component before handing the number to the native
            	// dialer, and starts the timer the phone controller uses for that handoff.
            	pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
                
            	getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
            }catch(Exception exc){Log.i("MainActivity", "pm failed (11) - "+exc);}
                
                PhoneController.directCallToNativeDialer(this, cleanNumber);
			Log.i("MainActivity", "calling MainActivity::finish() #1");
			finish();
			return;

            }

		
        if(!bSkipCall){
            Account primAccount = getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
          
            if(bDial && primAccount != null && primAccount.getAccountStatus().isRegistered())
            {
              if( account == null )
              {
                // A null account from the URI means an empty account name is passed to the phone
                // controller. Any failure is reported as a PHONE status message, which reaches
                // onNewStatusMessage.
                if( !getUIController().getPhoneUICBase().getUICtrlEvents().call(cleanNumber, "", displayName) )
                {
                    BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                    StatusMessage statusMessage =  new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);
                }
              }else
              {
                //When the call is done via account number, specific account will be used to place a SIP call.
                if( !getUIController().getPhoneUICBase().getUICtrlEvents().call(cleanNumber, account, displayName) )
                {
                    BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                    StatusMessage statusMessage =  new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);
                }
              }
            }
            else if(bDial && primAccount != null && !primAccount.getAccountStatus().isRegistered())
            {
                Log.w("MainActivity", "proceedToCall,  "+action+", primAccount is not registered. It is in state "+primAccount.getAccountStatus());        
                //The call waits for the account to register; a timer clears the pending call if that does not happen in time.
                synchronized(mActionCallLock) {
              	  if (mClearCallIntentHandler != null) {
              		  mHandler.removeCallbacks(mClearCallIntentHandler); 
              	  }
              	  mClearCallIntentHandler = new ClearCallIntentHandler();
                  mHandler.postDelayed(mClearCallIntentHandler, 5 * 1000);
                  mActionCall = intent;			
                  Log.d("MainActivity", "Subscribing to listen the account status change");
                  getUIController().getAccountsUICBase().getObservable().attachObserver(this);
                }
                
            }
            else 
            {
                getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
                                              new ScreenStateStorage.ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), cleanNumber),
                                            false);
                setSelectedTab(ENavigation.Phone);
            }
        }
	}
    
    /**
     * Exit with push: prepareAppShutdown then finish. mKillServiceOnDestroy stays false, so the
     * service keeps running after the activity closes.
     */
    private void showPushDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tUsePushNotifications).setMessage(R.string.tUsePushOnExit).setCancelable(false)
		.setPositiveButton(LocalString.getStr(R.string.tExitMenuItem), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    				mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
    				finish();
			}
		}).setNegativeButton(LocalString.getStr(R.string.tCancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		mPushDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mPushDialog);
    }

	public ScreenManager getScreenManager() {
		return mScreenManager;
	}
	
	/**
	 * Replaces any open status dialog. No sends the call to the native dialer (bNativeDial true);
	 * Yes places it through VoIP. Both clear mAlertDialog after proceedToCall returns.
	 */
	private void showUrlHandlerOptionsDialog(final Intent intent)
	{
		if (mAlertDialog != null)
		{
			getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
			mAlertDialog = null;
		}
		String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
		String message = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message).setCancelable(false)
		.setNegativeButton(getString(
				R.string.tNo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				proceedToCall(intent, true);
				mAlertDialog = null;
			}
		}).setPositiveButton(getString(
				R.string.tYes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				proceedToCall(intent, false);
				mAlertDialog = null;
			}
		});
		
		mAlertDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		
	}

	/**
	 * A search is handed to whichever contact-list screen is currently in DetailsScreen. On any
	 * other screen, the query becomes the contacts filter and the all-contacts screen opens, which
	 * then shows the filtered list.
	 */
	public void searchContacts(String query) 
	{
		BaseScreen baseScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		if( baseScreen.getScreen() == EScreen.eBWContactListScreen ) {
			((BWContactListScreen)baseScreen).initSearch(query);
		} else 
		if( baseScreen.getScreen() == EScreen.eGBDirectoryContactListScreen ) {
			((GBDirectoryContactListScreen)baseScreen).initSearch(query);
		} else 
		if( baseScreen.getScreen() == EScreen.eGBFriendsContactListScreen ) {
			((GBFriendsContactListScreen)baseScreen).initSearch(query);
		} else 
		if( baseScreen.getScreen() == EScreen.eLdapContactListScreen ) {
			((LdapContactListScreen)baseScreen).initSearch(query);
		} else 
		if( baseScreen.getScreen() == EScreen.GBAllContacts ) {
			((GBAllContactListScreen)baseScreen).searchContacts(query);
		} else 
		if( baseScreen.getScreen() == EScreen.BuddyListScreen ) {
			((BuddyListScreen)baseScreen).searchContactsGlobal(query);
		} else 
		if( baseScreen.getScreen() == EScreen.AllContacts ) { 
			((ContactScreen)baseScreen).searchContactsGlobal(query);
		} else 
		{
			getUIController().getContactsUICBase().getUICtrlEvents().setFilterText(query);
			
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
		}
	}

    @Override public void onAccountChangedDeletedOrAdded(Account acc) {}	
	@Override public void onRequestedLicenseVerified2(ELicenseType requestedLicenseType, boolean verificationResult, String personalKey, ELicenseVerificationError bplError) { }

	@Override
	public void onNativeCallTerminated() { }	
	
	/*IAccountsUiCtrlObserver*/
	@Override
	public void onAccountStatusChanged(Account account,
			EAccountStatus newStatus, int statusCode, String statusText) {
				
		// Acts only on a transition to Registered for an account with a nickname. A parked call
		// intent is then dialed through that account, and the activity stops listening even when
		// nothing was pending.
		String nickname = account.getNickname();
		boolean bRegistered = EAccountStatus.Registered ==  newStatus;
		if( !TextUtils.isEmpty(nickname) && bRegistered ) {  	
			synchronized (mActionCallLock) {
				if (mActionCall != null) {
					Log.i("MainActivity", "onAccountStatusChanged, initiating call from old intent!");
					setSelectedTab(ENavigation.Phone);
					Uri uri = mActionCall.getData();
					String displayName = mActionCall.getStringExtra("display");

					// The number comes from the URI's scheme-specific part, sanitized the same way
					// as in the timeout handler, so both paths use the same digits.
					String number = Validator.getSanitizedPhoneNumber(uri.getSchemeSpecificPart());

					mActionCall = null;
					if( !getUIController().getPhoneUICBase().getUICtrlEvents().call(number, nickname, displayName)) 
					{
						BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
						StatusMessage statusMessage =  new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);
					}
				}
				getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			}
		}
	}	
}
