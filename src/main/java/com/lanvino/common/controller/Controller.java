/*
 * Builds and owns the app's feature controllers, wiring each one to this Controller and to the
 * settings, accounts, network, billing and license controllers it depends on. The constructor
 * creates them in dependency order and skips those whose feature flag is off. It records most of
 * them in activeControllers, which shutDown walks in creation order; settings and network are kept
 * outside that list and are torn down by stop(). Controller also observes accounts and network,
 * copying the data connection type into its ControllerContext. It owns one DTMF ToneGenerator,
 * guarded by a lock and stopped by a delayed Handler task, and its getters hand out the
 * controllers, returning null for any feature that was not created.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsController;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bluetooth.BluetoothController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.cast.CastCtrl;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.ICastCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactController;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactsCtrlNew;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.E911AddressManagementController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.IMAPSyncController;
import com.lanvino.common.controller.sync.callog.CallLogIMAPSyncController;
import com.lanvino.common.controller.sync.callog.ICallLogIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.callog.ICallLogIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.contact.ContactIMAPSyncController;
import com.lanvino.common.controller.sync.contact.IContactIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.contact.IContactIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlObserver;
import com.lanvino.common.controller.sync.im.ImIMAPSyncController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringFactory;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;

public class Controller extends RCtrlBase<IControllerObserver, IController>
		implements IController, IAccountsCtrlObserver, INetworkCtrlObserver {

	/**
	 * Private and never reassigned in this class, so the constructor always picks
	 * ContactsController_new; setting it to false selects ContactsController instead.
	 */
	private boolean useNewContactController = true;

	/**
	 * Lifetime observable created together with the Controller and exposed only through
	 * getLifeTimeObservable.
	 */
	private IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> mRcctor = new RealCtrlCtor();

	public class ControllerContext implements ICtrlContext {

		/**
		 * Null until the network controller reports its first connection or disconnection; after a
		 * disconnect it holds EConnType.None rather than null.
		 */
		private EConnType mConnType;

		/**
		 * Neither argument is kept, so the context's only state is the connection type written
		 * through setConnectionType.
		 */
		public ControllerContext(Controller controller, boolean isUiContext) {
		}

		public void setConnectionType(EConnType type) {
			mConnType = type;
		}
	}

	// list of all active controllers
	ArrayList<RCtrlBase> activeControllers = new ArrayList<RCtrlBase>();

	/**
	 * Android context given at construction; used here for the audio system service and resources,
	 * and passed on to the controllers that take a context.
	 */
	private Context mContext;

	/**
	 * Created once in the constructor; the network callbacks below keep its connection type
	 * current.
	 */
	private ControllerContext mSMContext;
	/**
	 * Single DTMF tone generator shared by playDTMF, the stop task and shutDown; it is null if
	 * creation failed or after shutDown released it.
	 */
	private ToneGenerator mToneGenerator;
	/**
	 * Every read or write of mToneGenerator holds this lock, so the delayed stop task cannot touch
	 * the generator while playDTMF starts a tone or shutDown releases it.
	 */
	private Object mToneGeneratorLock = new Object();
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * Controller; that thread must have one, and the stop task runs on it.
	 */
	private Handler mToneHandle = new Handler();
	/**
	 * Posted by playDTMF to end the current tone after its length; it checks for null because
	 * shutDown may release the generator before the delayed task runs.
	 */
	private Runnable mStopToneTask = new Runnable() {
		@Override
		public void run() {
			synchronized ( mToneGeneratorLock ) {
				if ( mToneGenerator != null ) {
					mToneGenerator.stopTone();
				}
			}
		}
	};

	/**
	 * Created first because almost every later constructor receives its events; it is not in
	 * activeControllers and is shut down only by stop().
	 */
	private RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsCtrl;
	private RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> mBluetoothCtrl;
	private RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> mAccountsCtrl;
	/**
	 * Also kept out of activeControllers; stop() detaches this Controller from it and then shuts
	 * it down.
	 */
	private RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> mNetworkCtrl;
	private RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> mPresenceController;
	private RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingCtrl;
	private RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> mContactsCtrl;
	private RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> mPhoneController;
	private RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> mLicenseCtrl;
	private RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> mProvisioningCtrl;
	/**
	 * Null unless FeatureRogersSmsSync was set when the constructor ran; the same
	 * null-when-disabled rule holds for the video, BroadWorks, Genband, call management, E911, NAB
	 * sync, push and remote debug fields below.
	 */
	private RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> mSmsSyncCtrl;
	private RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> mBuddyCtrl;
	private RCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
	private RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> mVideoCtrl;
	private RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> mBWContactCtrl;
	private RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> mBWServiceMgtCtrl;
	private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mBroadWorksCommLogCtrl;
	private RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> mGenbandContactCtrl;
	private RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> mLdapContactCtrl;
	private RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> mLocalCommLogCtrl;
	private RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> mDialogCtrl;
	private RCtrlBase<IImageCtrlObserver, IImageCtrlActions> mImageCtrl;
	private RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> mCallManagementCtrl;
	private RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> mE911AddressCtrl;
	private RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> mAnalyticsCtrl;
	private RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> mNabSyncCtrl;
	private RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> mFacebookCtrl;
	private RCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents> mFacebookContactCtrl;
	private RCtrlBase<ICastCtrlObserver, ICastCtrlActions> mCastCtrl;
	/**
	 * Created when FeaturePush is set but never added to activeControllers, so shutDown stops it
	 * separately after the loop.
	 */
	private RCtrlBase<IPushCtrlObserver, IPushCtrlActions> mPushCtrl;
	private RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> mContactDiscoveryCtrl;
	private RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> mRemoteDebugCtrl;
	private RCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> mIMAPSyncCtrl;
	private RCtrlBase<ICallLogIMAPSyncCtrlObserver, ICallLogIMAPSyncCtrlActions> mCallLogIMAPSyncCtrl;
	private RCtrlBase<IImIMAPSyncCtrlObserver, IImIMAPSyncCtrlActions> mImIMAPSyncCtrl;
	private RCtrlBase<IContactIMAPSyncCtrlObserver, IContactIMAPSyncCtrlActions> mContactIMAPSyncCtrl;

	/**
	 * Set on the first shutDown; a second call sees it and runs stop() before repeating the
	 * shutdown steps.
	 */
	private boolean mShuttingDown;

	// ========================================================================
	// Life cycle [create/start/stop/destroy]
	// ========================================================================

	public Controller(Context context) {
		Log.d("Controller", "Controller Constructor");

		// Order matters throughout the constructor: a controller may read settings or another
		// controller's events in its own constructor, so each one must come after every controller
		// it is given.
		mContext = context;
		mSMContext = new ControllerContext(this, true);

		// 1) Settings
		mSettingsCtrl = new SettingsCtrl(this, context);

		// Bluetooth takes only this Controller, so it can be built before billing and becomes the
		// first entry in activeControllers, shut down first.
		mBluetoothCtrl = new BluetoothController(this);
		activeControllers.add(mBluetoothCtrl);

		// 2) Core classes
		// Billing first: AccountsCtrl's constructor asks broadWorksEnabled(), which reads purchases.
		mBillingCtrl = new BillingCtrl(context, mSettingsCtrl.getEvents());
		activeControllers.add(mBillingCtrl);
		mAccountsCtrl = new AccountsCtrl(this, mSettingsCtrl.getEvents());
		// Registers for account callbacks; stop() later removes the registration through the
		// accounts observable.
		mAccountsCtrl.attachObserver(this);
		activeControllers.add(mAccountsCtrl);

		// Needs account events, so it must follow AccountsCtrl; it reports to this Controller
		// through its observable and is left out of activeControllers.
		mNetworkCtrl = new NetworkController(this, context, mSettingsCtrl.getEvents(), mAccountsCtrl.getEvents());
		mNetworkCtrl.getObservable().attachObserver(this);

		mPresenceController = new PresenceController(this);
		activeControllers.add(mPresenceController);
                


		if (!useNewContactController)
		{
			mContactsCtrl = new ContactsController(this);
		}
		else
		{
			// Whichever contacts variant is chosen, it is registered and exposed the same way.
			mContactsCtrl = new ContactsController_new(this);
		}

		activeControllers.add(mContactsCtrl);

		mPhoneController = new PhoneController(this, context);
		activeControllers.add(mPhoneController);

		// Takes network, billing and account events, so all three must already exist; provisioning
		// on the next step takes the license events in turn.
		mLicenseCtrl = new LicenseController(context, mSettingsCtrl.getEvents(), mNetworkCtrl, mBillingCtrl, mAccountsCtrl.getEvents());
		activeControllers.add(mLicenseCtrl);

		mProvisioningCtrl = new ProvisioningCtrl(this, mSettingsCtrl.getEvents(), mAccountsCtrl.getEvents(), mLicenseCtrl.getEvents());
		activeControllers.add(mProvisioningCtrl);

		// Feature flags are read only here, so changing one later neither creates nor removes a
		// controller until a new Controller is built.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersSmsSync)){
			mSmsSyncCtrl = new SmsSyncController(this);
			activeControllers.add(mSmsSyncCtrl);
		}
		
		mBuddyCtrl = new BuddyController(this);
		activeControllers.add(mBuddyCtrl);
		
		mImCtrl = new ImController(this);
		activeControllers.add(mImCtrl);

		if (mSettingsCtrl.getEvents().isFeatureAvailable(ESetting.FeatureVideo)) {
			mVideoCtrl = new VideoController(this);
			activeControllers.add(mVideoCtrl);
		}
		
		// BroadWorks Specific Controllers
		if (mSettingsCtrl.getEvents().broadWorksEnabled()){
			// The three BroadWorks controllers share one condition, so their getters are either
			// all set or all null.
			mBWContactCtrl = new BWContactController(this, context);
			mBWServiceMgtCtrl = new BWServiceMgtController(this, context);
			mBroadWorksCommLogCtrl = new BroadWorksCommLogController(this, context);
			
			activeControllers.add(mBWContactCtrl);
			activeControllers.add(mBWServiceMgtCtrl);
			activeControllers.add(mBroadWorksCommLogCtrl);
		}
		
		// GENBAND specific controller
		if (mSettingsCtrl.getEvents().genbandEnabled()){
			mGenbandContactCtrl =  new GenbandContactsCtrlNew(this, context);
			activeControllers.add(mGenbandContactCtrl);
		}
		
		// LDAP controller
		mLdapContactCtrl = new LdapContactController(this);
		activeControllers.add(mLdapContactCtrl);
		
		// Comm Log controller
		mLocalCommLogCtrl = new LocalCommLogController(this);
		activeControllers.add(mLocalCommLogCtrl);

		mDialogCtrl = new DialogController(this);
		activeControllers.add(mDialogCtrl);
		
		mImageCtrl = new ImageController(this);
		activeControllers.add(mImageCtrl);
		
		// Created when either flag is set, so turning on remote debug alone also brings in call
		// management.
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersCallManagement) || mSettingsCtrl.getEvents().getBool(ESetting.FeatureRemoteDebug)) {
			mCallManagementCtrl = new CallManagementController(this);
			activeControllers.add(mCallManagementCtrl);
		}
		
		if(mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersE911Address)){
			mE911AddressCtrl = new E911AddressManagementController(this);
			activeControllers.add(mE911AddressCtrl);
		}
		
		mAnalyticsCtrl = new AnalyticsController(this);
		activeControllers.add(mAnalyticsCtrl);
	
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRogersNabSync)){
			mNabSyncCtrl = new NabSyncController(this);
			activeControllers.add(mNabSyncCtrl);
		}
		
		mFacebookCtrl = new FacebookController(this);
		mFacebookContactCtrl = new FacebookContactController(this);
		activeControllers.add(mFacebookCtrl);
		activeControllers.add(mFacebookContactCtrl);
		
		mCastCtrl = new CastCtrl(this);
		activeControllers.add(mCastCtrl);

		if (mSettingsCtrl.getEvents().getBool(ESetting.FeaturePush)){
			// Not added to activeControllers; see shutDown for its separate teardown.
			mPushCtrl = new PushController(this);
		}
		
		mContactDiscoveryCtrl = new ContactDiscoveryController(this);
		activeControllers.add(mContactDiscoveryCtrl);
		
		if (mSettingsCtrl.getEvents().getBool(ESetting.FeatureRemoteDebug)){
			mRemoteDebugCtrl = new RemoteDebugController(this, context);
			activeControllers.add(mRemoteDebugCtrl);
		}
		
		// The four IMAP sync controllers are unconditional and, being added last, are the last
		// ones shut down by the loop in shutDown.
		mIMAPSyncCtrl = new IMAPSyncController(this);
    	activeControllers.add(mIMAPSyncCtrl);
    	
    	mCallLogIMAPSyncCtrl = new CallLogIMAPSyncController(this);
    	activeControllers.add(mCallLogIMAPSyncCtrl);
    	
    	mImIMAPSyncCtrl = new ImIMAPSyncController(this);
    	activeControllers.add(mImIMAPSyncCtrl);
    	
    	mContactIMAPSyncCtrl = new ContactIMAPSyncController(this);
    	activeControllers.add(mContactIMAPSyncCtrl);

		
		// Logging
		LogUtils.logGeneralInfo();
		// Reads the connectivity controller from the network events, so this logging has to come
		// after the network controller exists.
		LogUtils.logNetworkInfo(mNetworkCtrl.getEvents().getConnectivityCtrl());

		// Audio input source fix, after update need to set proper source again
		mShuttingDown = false;

		// Runs only while AudioSourceFixApplied is false and sets it to true below, so later
		// constructions skip the block. Traced: on API 10 or above, a model starting with
		// "GT-I9100" or "MEDIAPAD", or an Amazon device, gets 1 and every other device gets 7;
		// below API 10 the value is always 1.
		if (!mSettingsCtrl.getEvents().getBool(ESetting.AudioSourceFixApplied)) {
			final int api = Build.VERSION.SDK_INT;
			int source = 1;
			if (api >= 10) {
				// Upper-casing the model makes the prefix test ignore case, so "mediapad m5"
				// matches as well as "MEDIAPAD M5".
				if ((Utils.getDeviceModel().toUpperCase().startsWith("GT-I9100"))) {
					source = 1;
				} else if ( Utils.getDevice().getManufacturer() == Device.EManufacturer.Amazon) {
					source = 1;
				} else if (Utils.getDeviceModel().toUpperCase().startsWith("MEDIAPAD")) {
					source = 1;
				} else
					source = 7;
			} else {
				source = 1;
			}
			mSettingsCtrl.getEvents().set(ESetting.AudioSource, source);
			mSettingsCtrl.getEvents().set(ESetting.AudioSourceFixApplied, true);
			// Logs the value read back from settings, which shows what was actually stored.
			Log.d("Controller", "Audio input source fix, new value = " + mSettingsCtrl.getEvents().getInt(ESetting.AudioSource));
		}

		if(mSettingsCtrl.getEvents().getBool(ESetting.FeatureSimplifiedClientLog)) {
			// Extra log destination is added only when FeatureSimplifiedClientLog is set.
			Log.addDestination(4);
		}

		// Recording tempfiles deletion
		if (mSettingsCtrl.getEvents().callRecordingEnabled()) {
            // Temporary recording files are removed at every construction while call recording is
            // enabled.
            RecordingUtils.deleteTempFiles();

            // Check if there are records, if not, clean all recordings
            if (mLocalCommLogCtrl.getEvents().getListSize() == 0) {
                // Reached only when the local comm log reports zero entries; all recordings are
                // then deleted as well.
                RecordingUtils.deleteAllRecordings(false);
            }
        }

		// The generator is created only here; after shutDown releases it, playDTMF no longer plays
		// tones on this instance.
		createToneGenerator();
		
		if(mSettingsCtrl.getEvents().getBool(ESetting.FeatureLicenseTracking)
				&& !mSettingsCtrl.getEvents().getBool(ESetting.FeatureProvisioning)){
			// License tracking runs only when tracking is on and provisioning is off.
			LicenseTracking.trackLicense(mSettingsCtrl.getEvents(), mAccountsCtrl.getEvents());
		}

		// Coloring is set up last, after every controller exists, from the context's resources and
		// the settings events; ColoringFactory then receives this Controller.
		ColoringHelper.init( mContext.getResources(), getSettingsCtrl().getEvents() );
		ColoringFactory.create( mContext, this );
	}

	/**
	 * Keeps an existing generator if there is one. A RuntimeException from the ToneGenerator
	 * constructor is logged and leaves the field null, and playDTMF then logs and skips tones
	 * instead of failing.
	 */
	private void createToneGenerator() {
		synchronized (mToneGeneratorLock) {
			if ( mToneGenerator == null ) {
				try {
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
				} catch (RuntimeException e) {
					Log.w("Controller", "Exception caught while creating local tone generator: " + e);
					mToneGenerator = null;
				}
			}
		}
	}
	
	public void callIntercepted(String number) {
		// Dials the given number through the phone controller's events, with an empty string as
		// the second argument.
		IPhoneCtrlEvents phoneCtrl = getPhoneCtrl().getEvents();
		phoneCtrl.call(number, "");		
	}

	void fireControllerShutdown() {
		// The outer reference is kept in a local because inside the anonymous action this would
		// mean the action; each observer receives onRCShuttingDown with this Controller.
		final Controller controller = this;
		notifyObserver(new INotificationAction<IControllerObserver>() {
			@Override
			public void execute(IControllerObserver aObserver) {
				aObserver.onRCShuttingDown(controller);
			}
		});
	}

	// ========================================================================
	// Implementation [IObserver]
	// ========================================================================

	@Override
	public void onAccountChangedDeletedOrAdded(Account acc) {
	}

	/**
	 * Like the other account callbacks, this takes no action here even though the constructor
	 * registers for them.
	 */
	@Override
	public void onPrimaryAccountChanged(Account acc) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
	}

	@Override
	public void onAccountStatusChanged(Account acc, EAccountStatus newStatus, int code, String msg) {
	}

	@Override
	public void onDataConnected(EConnType type){
		// Copies the network controller's connection type into the shared context, so holders of
		// mSMContext see the current type.
		mSMContext.setConnectionType(type);
	}
	
	@Override
	public void onDataDisconnected(){
		// A disconnect is recorded as EConnType.None rather than null.
		mSMContext.setConnectionType(EConnType.None);
	}
	
	@Override	
	public void onVpnConnectionFailed(int reason_code, String message) {
	}

	/**
	 * Shutdown notices from other controllers are ignored here.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
	}

	@Override
	public void onConnectionLost(String oldConType){
    	
    }
	
    // ========================================================================
    // Public
    // ========================================================================
	
	/**
	 * Use this call to override audio streams volume handling
	 * if streamType is equal to AudioManager.STREAM_RING and level is set
	 * call utility that will modify DTMF stream volume proportionally to input parameter
	 * function call will return the new DTMF stream volume or -1 if streamType != AudioManager.STREAM_RING
	 * @param streamType
	 * @param value
	 * @return -1 if stream not allowed
	 */
	public int handleVolumeChange(int streamType, int value) {
		// Stays -1 for every stream other than STREAM_RING, and in that case the DTMF volume is
		// left unchanged.
		int curVol = -1;
		if (streamType == AudioManager.STREAM_RING) {
			AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int alertStreamMax = amanager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
			int ringStreamMax = amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// The multiply is done before the division, so the DTMF volume scales in proportion to
			// the ring level. For example, a DTMF max of 15 and a ring max of 7 turn ring level 5
			// into 75/7 = 10.
			int newVol = (alertStreamMax * value) / ringStreamMax;
			// Only the DTMF stream is set; the ring stream itself is not changed here, and flags 0
			// ask for no volume UI or sound.
			amanager.setStreamVolume(AudioManager.STREAM_DTMF, newVol, 0);
			curVol = newVol;
		}
		return curVol;
	}
	
	@Override
	public void playDTMF(int tone) {
		// Passes -1, which playDTMF replaces with the 30 ms default length.
		playDTMF(tone, -1);
	}
	
	public void playDTMF(int tone, int length) {
		// Plays only when keypad tones are enabled in settings and the ringer mode is normal, so
		// silent or vibrate mode suppresses every tone.
		if (!getSettingsCtrl().getEvents().getBool(ESetting.PlayKeypadTone)) {
			return;
		}
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}

		// Any length below 1, such as the -1 from the one-argument overload, becomes 30 ms.
		if (length < 1) {
			length = 30;
		}
		// Removing the pending stop first keeps a fast key press from being cut short: a second
		// key pressed 10 ms into a 30 ms tone moves the stop to 30 ms after that second press.
		mToneHandle.removeCallbacks(mStopToneTask);
		// The stop is posted before the null check below, so it is scheduled even when there is no
		// generator; the stop task then sees null and does nothing.
		mToneHandle.postDelayed(mStopToneTask, length);
		
		synchronized (mToneGeneratorLock) {
	    	if (mToneGenerator == null) {
	    		Log.w("Controller", "playTone: mToneGenerator == null, tone: "+tone);
	    		return;
	    	}
	
	    	// startTone without a duration plays until mStopToneTask calls stopTone.
	    	mToneGenerator.startTone(tone);
		}
	}

    /**
     * Immediate stop of all controllers
     */
    @Override
    public void shutDown() throws Throwable
    {	
    	Log.d("Controller","shutdown()");
    	// On a repeated call stop() runs first, detaching observers, shutting down network and
    	// settings and notifying observers, and the full shutdown then runs again.
    	if (mShuttingDown) {
    		Log.e("Controller", "second controller shutdown - bad");
    		stop();
    	}
    	
    	mShuttingDown = true;
    	// Accounts are unregistered before any controller in the list is shut down.
    	mAccountsCtrl.getEvents().unregisterAllAccounts();

		// Walks the list in creation order, Bluetooth first and the IMAP sync controllers last;
		// settings, network and push are not in the list.
		for(RCtrlBase controller : activeControllers){
			controller.shutDown();
		}

		// Released under the lock so a pending stop task cannot call stopTone on a released
		// generator; setting the field to null turns later playDTMF and stop-task runs into
		// no-ops.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}

		if (mPushCtrl != null) {
			// Push is shut down last because it was never added to activeControllers.
			mPushCtrl.shutDown();
		}
    }

	/**
	 * Detaches this Controller from the accounts and network observables before shutting down
	 * network and settings, so neither sends callbacks during teardown; this Controller's own
	 * observers are notified last. Controllers in activeControllers are not touched here.
	 */
	public void stop() throws Throwable {
		
		mAccountsCtrl.getObservable().detachObserver(this);

		mNetworkCtrl.getObservable().detachObserver(this);
		mNetworkCtrl.shutDown();
		mSettingsCtrl.shutDown();

		fireControllerShutdown();
	}

	@Override
	public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
		return mAccountsCtrl;
	}

	@Override
	public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl() {
		return mNetworkCtrl;
	}

	@Override
	public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
		return mSettingsCtrl;
	}

	@Override
	public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl() {
		return mBluetoothCtrl;
	}
	
	@Override
	public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
		return mLicenseCtrl;
	}

	@Override
	public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
		return mPresenceController;
	}

	@Override
	public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
		return mBillingCtrl;
	}

	@Override
	public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
		// Returns whichever contacts variant the constructor chose.
		return mContactsCtrl;
	}

	@Override
	public IController getEvents() {
		// Controller implements IController itself, so its events object is this instance.
		return this;
	}

	@Override
	public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
		return mPhoneController;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	public IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> getLifeTimeObservable() {
		return mRcctor;
	}

	@Override
	public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {

		return mProvisioningCtrl;
	}

	@Override
	public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
		// Null when FeatureRogersSmsSync was off at construction.
		return mSmsSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
		return mBuddyCtrl;
	}

	@Override
	public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
		return mImCtrl;
	}

	@Override
	public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
		// Null unless the settings reported FeatureVideo as available at construction.
		return mVideoCtrl;
	}
	
	@Override
	public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
		// Null unless BroadWorks was enabled at construction; the comm log and service management
		// getters follow the same rule.
		return mBWContactCtrl;
	}
	
	@Override
	public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
		return mBWServiceMgtCtrl;
	}
	
	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
		return mBroadWorksCommLogCtrl;
	}
	
	@Override
	public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
		// Null unless Genband was enabled at construction.
		return mGenbandContactCtrl;
	}
	
	@Override
	public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
		return mLdapContactCtrl;
	}
	
	@Override
	public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl() {
		return mLocalCommLogCtrl;
	}

	@Override
	public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
		return mDialogCtrl;
	}

	@Override
	public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl() {
		return mImageCtrl;
	}
	
	@Override
	public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
		// Null unless FeatureRogersCallManagement or FeatureRemoteDebug was set at construction.
		return mCallManagementCtrl;
	}
	
	@Override
	public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
		// Null unless FeatureRogersE911Address was set at construction.
		return mE911AddressCtrl;	
	}
	
	@Override
	public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl() {
		return mAnalyticsCtrl;
	}
	
	@Override
	public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl() {
		// Null unless FeatureRogersNabSync was set at construction.
		return mNabSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> getFacebookCtrl() {
		return mFacebookCtrl;
	}
	
	@Override
	public IRealCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents> getFacebookContactCtrl() {
		return mFacebookContactCtrl;
	}
	
	@Override
	public IRealCtrlBase<ICastCtrlObserver, ICastCtrlActions> getCastCtrl() {
		return mCastCtrl;
	}

	@Override
	public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
		// Null unless FeaturePush was set at construction.
		return mPushCtrl;
	}
	
	@Override
	public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
		return mContactDiscoveryCtrl;
	}

	@Override
	public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
		// Null unless FeatureRemoteDebug was set at construction.
		return mRemoteDebugCtrl;
	}
	
	public IRealCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> getIMAPSyncCtrl() {
		// Always set, since the IMAP sync controllers are created unconditionally.
		return mIMAPSyncCtrl;
	}
	
	public IRealCtrlBase<IImIMAPSyncCtrlObserver, IImIMAPSyncCtrlActions> getImIMAPSyncCtrl() {
		return mImIMAPSyncCtrl;
	}
}
