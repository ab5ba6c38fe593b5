/*
 * Base class for phone screens that connects a screen to the phone, status bar, accounts and (when
 * present) video UI controllers, and drives the proximity sensor. The constructor fetches the
 * controllers' event interfaces. onCreate attaches this screen as an observer and onDestroy
 * detaches it, so controller callbacks arrive only between the two. activateProximitySensor
 * registers the sensor and a Timer. onSensorChanged darkens the screen as soon as the phone is
 * near, and when it is far it schedules a TimeoutTask whose onTimeout lifts the overlay after 500
 * ms if the phone is still far. deactivateProximitySensor undoes the registration, the fullscreen
 * flags and the overlay.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.ui.ApplicationRater;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.solmetro.gd.R;

import java.util.Timer;

public abstract class PhoneBaseScreen extends BaseScreen implements
        SensorEventListener, ITimerTask, IAccountsUiCtrlObserver,
        IPhoneUIObserver, IVideoUICtrlObserver {
    private final static String LOG_TAG = "PhoneScreen";
    protected EditText mEditText;
	// Delay (ms) before the screen is re-enabled after the proximity sensor reports "far".
    private static final int smDisplayDelay = 500;
    /**
     * Wall-clock time in ms when the pending re-enable task was scheduled. 0 means no task is
     * pending; onTimeout compares it with the current time.
     */
    private long mTimerSet = 0;
    
    /**
     * Static, so one lock value is shared by every phone screen instance rather than kept per
     * screen.
     */
    private static boolean mProximitySensorLock = false;
  
    // Sensor movement 
    private SensorManager mSensorManager;
	private Sensor mProximitySens;
	// Timer used to re-enable the screen with a delay after the sensor leaves the `Near` state.
	private Timer mProximityTimer;
	/**
	 * Pending re-enable task. Non-null means a far reading has already started the timer, so later
	 * far readings don't reschedule it.
	 */
	private TimeoutTask mProximityTask;
	/**
	 * Last distance reported by the sensor, read by isPhoneClose.
	 */
	private float mCurrentDistance;
	
	
    protected ImageView mEditTextClearButton;

    private IPhoneUIEvents mPhoneUICtrl;
    private IStBarUICtrlEvents mStatusBarUICtrl;
    private IAccountsUiCtrlActions mAccountsUiCtrl;
    private IVideoUICtrlEvents mVideoUICtrl;    
    
    /**
     * Keeps the clear button and font size of the number field in step with its text. This relies
     * on the subclass having set mEditText and mEditTextClearButton before any text changes.
     */
    protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher(){
    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {};
    	
    	@Override
    	public void afterTextChanged(Editable s) {
    		
    		if(getMainActivity() == null)
    			return;
    		
    		// Visibility uses the raw length, so a field holding only spaces still shows the clear
    		// button, while the size below uses the trimmed length.
    		if(s.toString().length() > 0)
    			mEditTextClearButton.setVisibility(ImageView.VISIBLE);
    		else
    			mEditTextClearButton.setVisibility(ImageView.GONE);
    		
    		int length = s.toString().trim().length();
    		int textSize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
    		int textSizeSmaller = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
    		int textSizeSmallest = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
    		// Three size steps by trimmed length: 0 to 7 characters normal, 8 to 13 smaller, 14 or
    		// more smallest. For example, a 10-digit number gets textSizePhoneBoxSmaller.
    		if(8 <= length && length < 14)
    		{
    			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmaller);
    		}
    		else if(14 <= length)
    		{
    			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmallest);
    		}
    		else
    		{
    			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    		}
    	}
    };
    
    public PhoneBaseScreen(MainActivity mainActivity)
    {
        super(mainActivity);
        
        // Controller interfaces are fetched once here. The phone, status bar and accounts bases
        // are used without a check; the video base may be null, and then mVideoUICtrl stays null.
        mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        mStatusBarUICtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
        mAccountsUiCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();

        if(getMainActivity().getUIController().getVideoUICBase() != null)
        	mVideoUICtrl = getMainActivity().getUIController().getVideoUICBase().getUICtrlEvents();
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        
        // These registrations are paired with the detachObserver calls in onDestroy, so
        // controllers stop calling back once the screen is destroyed.
        getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);

        IUIBaseType.VideoInterface videoUICBase = getMainActivity().getUIController().getVideoUICBase();
        if (videoUICBase != null)
        	videoUICBase.getObservable().attachObserver(this);
    }

    @Override
    protected void onDestroy()
    {
    	
    	getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
    	getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);

    	if (getMainActivity().getUIController().getVideoUICBase() != null)
        	getMainActivity().getUIController().getVideoUICBase().getObservable().detachObserver(this);

    	super.onDestroy();
    }

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] args) {
		
		// On idle, the saved state under the PhoneBaseScreen key is loaded, or created if none
		// exists, and DTMFKeypadShowing is stored as false. Any later restore of that key
		// therefore reads the keypad as hidden.
		if(IPhoneUIEvents.EPhoneUIState.eIdle == state)
		{
			ScreenStateStorage.ScreenKey sk = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
			ScreenStateStorage.ScreenState ss = getMainActivity().getUIController().restoreScreenState(sk);
			if(ss == null)
				ss = new ScreenStateStorage.ScreenState();
			
			ss.setData("DTMFKeypadShowing", false);
			getMainActivity().getUIController().saveScreenState(sk, ss);
		}
	}
	
	@Override
	public void OnCallDataUpdated(CallData callData) {
	}
	
	public void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState state, VideoData videoData) {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		
	}

	@Override
	public void onSetPhoneNumber(String number) {
		
	}
	
	@Override
	public void onSetAddCallPhoneNumber(String phoneNumber) {
		
	}
	
	@Override		
	public void onNoAudioFix(CallData micFix,
			INetworkCtrlObserver.EConnType connType) {
		
	}
	
	// Remote side rejected the video: drop it and notify the user
	@Override
	public void OnCallVideoStateChanged(CallData callData){
		
		// Acts only when the last video event is VideoStopped and the video is flagged as
		// rejected; every other video change returns here.
		if(!(callData.getVideoData().getLastEvent() == CallData.EVideoEvent.VideoStopped && callData.getVideoData().getRejected()) )
			return;
		
		mVideoUICtrl.removeVideo(callData.getCallId());
		// Turning auto start off stops capture from starting again automatically for this call
		// after the video has been removed.
		callData.getVideoData().setCaptureAutoStart(false);
		
		CustomToast.makeCustText(
				getMainActivity(),
				getMainActivity().getResources().getString(R.string.tVideoNotAvailable),
				Toast.LENGTH_LONG).show();		
	}


	@Override
	public void onPoorNetworkQuality(boolean fromJni) {
	}

	@Override
	public void onGoodQualityProven() {
		ApplicationRater.showRateDialog(getMainActivity(), getMainActivity().getUIController(), true);
	}

	// 'tuning' data
	@Override
	public void onPktLossInfo(int packetLoss) {
	}

	@Override
	public void onPhoneUIShutdown() {
	}
	
	@Override
	public void onNativeCallTerminated(){
		getMainActivity().dismissGrabCallPrompt();
	}

	@Override
	public void onPrimaryAccountChanged(Account newPrimaryAccount) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}

	public IPhoneUIEvents getPhoneUICtrl() {
		return mPhoneUICtrl;
	}
	
	protected IAccountsUiCtrlActions getAccountsController() {
		return mAccountsUiCtrl;
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
		
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newStatus, int code, String text) {
		// Every account status change re-shows the grab-call prompt, whatever the new status is.
		getMainActivity().displayGrabCallPrompt();
	}

	public IStBarUICtrlEvents getStatusBarUICtrl() {
		return mStatusBarUICtrl;
	}

	public IVideoUICtrlEvents getVideoUICtrl() {
		return mVideoUICtrl;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
    {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Start listening proximity sensor 
	 */
	public void activateProximitySensor() {
		// On an emulator the method returns before any sensor work, and the sensor fields keep
		// whatever values they had.
		if (Utils.isEmulator()) {
			Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
			return;
		}
		Log.i(LOG_TAG, "activateProximitySensor()");

		PackageManager packageManager = Utils.getContext().getPackageManager();	
		// check if device has proximity sensor
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			// Field names are reused across calls; each failure branch below sets both sensor
			// fields to null, so deactivateProximitySensor and onSensorChanged treat the sensor as
			// absent.
			mSensorManager = (SensorManager)getMainActivity().getSystemService(Context.SENSOR_SERVICE);
			// get proximity sensor.
			mProximitySens = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if(mProximitySens != null){
				// The timer and fullscreen mode are set up only after registration succeeds, so
				// re-enable tasks can be scheduled only while the listener is active.
				if(mSensorManager.registerListener(this, mProximitySens, SensorManager.SENSOR_DELAY_UI))
				{
					Log.d(LOG_TAG, "Proximity Sensor found and registered");
					mProximityTimer = new Timer();
					Window mainWindow = getMainActivity().getWindow();
					// switch the window to fullscreen to hide the status bar
					mainWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					mainWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				}
				else{
					Log.w(LOG_TAG, "Can't get Proximity Sensor!");
					mProximitySens = null;
					mSensorManager = null;
				}
			}
			else{
				Log.w(LOG_TAG, "Can't get Proximity Sensor!");
				mProximitySens = null;
				mSensorManager = null;
			}
		} else {
			Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
			mProximitySens = null;
			mSensorManager = null;
		}
	}
	
	/**
	 * Disable proximity sensor and clear screen behavior flags
	 */
	public void deactivateProximitySensor() {
		
		{
			Log.i(LOG_TAG, "deactivateProximitySensor()");
			// Only a registered sensor is unregistered, but the window flags, the overlay and the
			// timer are reset on every call, even without a prior activation.
			if (mProximitySens != null) {
				mSensorManager.unregisterListener(this, mProximitySens);
				mProximitySens = null;
				mSensorManager = null;
				Log.d(LOG_TAG, "Proximity Sensor unregistered");
			}
			Window mainWindow = getMainActivity().getWindow();
			// Leave fullscreen to show the status bar again
			mainWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mainWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// remove the dark overlay shown while the phone is close
			getMainActivity().darkenWholeScreen(false);
			if (mProximityTimer != null) {
				// Cancelling the Timer also drops any pending re-enable task. Nulling the task
				// lets the next activation start from a clean state.
				mProximityTimer.cancel();
				mProximityTimer = null;
				mProximityTask = null;
			}
		}
	}

	/** Sensor Listener **/
	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(LOG_TAG, "onSensorChanged started");
		// Events that arrive while no sensor is held are only logged.
		if (mProximitySens == null)
			Log.e(LOG_TAG, "Received sensor event when not registered");
		else{
			mCurrentDistance = event.values[0];
			Log.i(LOG_TAG, "Sensor Value: " + mCurrentDistance);
			Log.i(LOG_TAG, "sensor maxRange: " + mProximitySens.getMaximumRange());

			if (getMainActivity() == null) {
				Log.e(LOG_TAG,
						"getMainActivity is null during call of onSensorChanged!");
			} else {
				// A far reading starts a single delayed re-enable, and only while the overlay is
				// on. A near reading darkens the screen at once and cancels any pending re-enable,
				// so a far spell shorter than 500 ms never lights the screen.
				if (!isPhoneClose()) {
					if (getMainActivity().isWholeScreenDarkened()) {
						// Verify the first call of the event to avoid multi
						// cases of System Time for events
						if (mProximityTask == null) {
							// The recorded time lets onTimeout ignore a run that comes before the
							// full delay has passed.
							mTimerSet = System.currentTimeMillis();
							Log.i(LOG_TAG, "Timer for Proximity started");
							mProximityTask = new TimeoutTask(this);
							mProximityTimer.schedule(mProximityTask, smDisplayDelay);

						} else {
							Log.i(LOG_TAG,
									"Second call to enable screen, ignore");
						}
					} else {
						Log.i(LOG_TAG, "Timer for Proximity not started");
					}

				} else {
					getMainActivity().darkenWholeScreen(true);

					// Cancel here timer from ProximityOFF

					if (mProximityTask != null) {
						// Cancelling here keeps the screen dark when the reading flips from far
						// back to near within the delay. For example, far at t=0 then near at
						// t=300 ms cancels the task due at t=500.
						mProximityTask.cancel();
						mProximityTask = null;
					}
					Log.d(LOG_TAG, "Proximity - screen disabled");
				}
				Log.d(LOG_TAG, "onSensorChanged done");
			}
		}
	}

	// proximity
	public boolean isPhoneClose() {

		// Near means under 1.0, or at most 5.0 and below the sensor's maximum range. With a max
		// range of 5.0, a reading of 3.0 is near and 5.0 is far. With a max range of 8.0, 5.0 is
		// near and 6.0 is far. The range is read from mProximitySens, so the sensor must be held.
		if (mCurrentDistance < 1.0
				|| ((mCurrentDistance <= 5.0) &&
				    mCurrentDistance < mProximitySens.getMaximumRange())) {
			// device-specific workaround: a reading of exactly 5.0 is treated as far
			if (Utils.getDeviceModel().contains("LG-P769") &&
				mCurrentDistance == 5.0) {
					return false;
			}
			if (Utils.getDeviceModel().contains("SM-G800F") &&
				mCurrentDistance == 5.0) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onTimeout() {
		// called after the delay: re-enable the screen if the phone is still far
		Log.d(LOG_TAG, "onTimeout()");
		long currTime = System.currentTimeMillis();
		// The task, the schedule time and the elapsed time must all agree. A task cleared by
		// onSensorChanged, or a run before 500 ms, does nothing.
		if(mProximityTask != null && mTimerSet > 0 && (currTime - mTimerSet) >= smDisplayDelay){
			Log.i(LOG_TAG, "Timer for Proximity done");
			if (mProximityTimer != null) {
				mProximityTask.cancel();
				mProximityTask = null;
				mTimerSet = 0;
			}
			// Distance is checked again because the phone may have come close while the timer was
			// running.
			if (!isPhoneClose() && getMainActivity().isWholeScreenDarkened()) {
					Log.d(LOG_TAG, "Proximity - screen enabled");
					getMainActivity().darkenWholeScreen(false);
			} else {
				Log.i(LOG_TAG, "Proximity is Close again");
			}
		}
	}
	
	protected boolean getProximitySensorLock() {
		return mProximitySensorLock;
	}
	
	/**
	 * This writes the static field, so the new value is seen by every PhoneBaseScreen instance.
	 */
	protected void setProximitySensorLock(boolean state) {
		mProximitySensorLock = state;
	}
	
    @Override
    protected void onStart()
    {
    	super.onStart();
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    }
	
	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {		
	}
	@Override	
	public void onNewCommLog(ICommLog log) {		
	}
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState eServiceState) {		
	}
	@Override	
	public void onWiredHeadsetStateChanged(boolean plugged) {
		
	}
	
	/**
	 * Refresh UI according to specified connection type.
	 * 
	 * @param connType Current connection type
	 */
	public void refreshForDataConnection(INetworkCtrlObserver.EConnType connType) {
	}
}
