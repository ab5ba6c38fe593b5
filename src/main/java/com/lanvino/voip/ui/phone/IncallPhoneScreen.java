/*
 * Runs the shared in-call screen for three layouts: a single call, a call with a second call on
 * hold, and a two-party conference. The constructor attaches this screen to the phone,
 * social-network and Bluetooth observables and looks up the views used for the DTMF flip. onStart
 * copies the call list into mCall1 and mCall2, builds the output-device popup and starts a
 * fixed-rate timer. On each tick, onTimeout refreshes the call times, the recording indicator and
 * the vu-meters. onClick turns view ids into phone-controller actions such as hangup, hold, swap,
 * conference, split, transfer and output selection. Whether the DTMF keypad is showing is kept in
 * a screen state keyed by PhoneBaseScreen, so it survives a layout change.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The helpers null-check every per-layout variant of a view (the _Incall, _IncallAndHold and
 * _InConference fields), so a concrete screen only has to assign the views its own layout
 * contains.
 */
public abstract class IncallPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, IBluetoothCtrlObserver, ITimerTask, IFacebookUiCtrlObserver {

	protected final static String LOG_TAG = "IncallPhoneScreen";
	
	/**
	 * Picks which view set _onEachSecond and updateSpeakerBtn write to. Both methods switch on
	 * this value, and a switch on a null enum throws NullPointerException, so it must be set
	 * before the first timer tick.
	 */
	protected EIncallLayout mCurrentIncallLayout;
	/**
	 * Ticks at this period or longer run only the per-tick refresh in onTimeout. At exactly 500
	 * ms, _onEachSecond runs twice per second.
	 */
	private static final int sTickingTimerDefaultPeriod = 500;
	/**
	 * A value of 0 means the ticker is not configured: onTimeout then returns after its
	 * audio-output check. onStart sets it to the default, and onDestroy sets it back to 0.
	 */
	protected int mTickingTimerPeriod = 0;
	/**
	 * Counts ticks within one default period, and is used only when mTickingTimerPeriod is shorter
	 * than the default. It is reset in onStart so that the first tick is a refresh tick.
	 */
	protected int mTickingCounter = 0;
	/**
	 * Posts showDTMFKeypad from restoreDTMFState. onStop removes every pending post, so a restore
	 * queued just before the screen stops never runs.
	 */
	private Handler mHandler = new Handler();
	
    /**
     * Snapshot taken in onStart. mCall1 is entry 0 and mCall2 is entry 1, or null when only one
     * call exists.
     */
    protected ArrayList<CallData> mCalls;
    protected CallData mCall1;
    protected CallData mCall2;	
	
	// id of call, which is currently active on screen (ignored in inConference layout)
	protected int mActiveCallId = -1;
	/**
	 * Set on every onPrepareOptionsMenu to the call whose recording the menu can toggle, and read
	 * back in onOptionsItemSelected. -1 means no call qualified.
	 */
	protected int mRecordingCallId = -1;
	
	protected TextView mTvTime_Incall, mTvDisplayName_Incall;
	protected ImageView mIvContactImage;
	protected ImageView mCurrIvMicVuMeter, mCurrIvSpeakVuMeter, mCurrIvRecordingIndicator;
    protected TextView mTvTime1_InConference, mTvTime2_InConference;
    protected TextView mTvTime1_IncallAndHold, mTvTime2_IncallAndHold;
	/**
	 * Indexed directly by the segment count from _getNumberOfSegmentsForDbValue, which ranges from
	 * 0 to 11, so each array needs at least 12 drawables.
	 */
	protected TypedArray  mMicVuMeterDrawables, mSpeakVuMeterDrawables;
	protected TextView mTvDisplayName1_InConference, mTvDisplayName2_InConference;
	protected TextView mTvDisplayName1_IncallAndHold, mTvDisplayName2_IncallAndHold;
    protected TextView mTvCodec1_InConference, mTvCodec2_InConference;
	protected TextView mTvCodec1_IncallAndHold, mTvCodec2_IncallAndHold;
    protected TextView mTvExtension1_InConference, mTvExtension2_InConference;
	protected TextView mTvExtension1_IncallAndHold, mTvExtension2_IncallAndHold;
	protected TextView mTvCallState1_InConference, mTvCallState2_InConference;
	protected TextView mTvCallState1_IncallAndHold, mTvCallState2_IncallAndHold;
	protected TextView mTvCallMediaEncypted1_InConference, mTvCallMediaEncypted2_InConference;
	protected TextView mTvPktLoss_Incall;
	protected TextView mTvCodec_Incall, mTvExtension_Incall;
    protected TextView mTvCallState_Incall, mTvCallMediaEncrypted_Incall;
    /**
     * Created in onStart only when at least one call exists. populateDeviceChooser and the output
     * buttons in onClick rely on it being non-null.
     */
    private PopupWindow mPopupDeviceChooser;

    protected View mBottomContainer_IncallAndHold, mBottomContainer_InConference;
	protected ImageButton mIbBackToCall_InCall;
	/**
	 * Queried for isBluetoothEnabledAndConnected, which decides the speaker toggle versus output
	 * spinner visibility and the Bluetooth item in the popup.
	 */
	protected IBluetoothCtrlActions mBluetoothCtrl;

	// Facebook friend IDs
	protected String mFacebookFriend1Id;
	protected String mFacebookFriend2Id;
	
	// Views showing the icon of the current incall output device
	protected ImageView mDeviceOutput, mDeviceOutput_InCallAndHold, mDeviceOutput_InConference;
	/**
	 * Entries of the output-device popup, looked up from its content view in onStart. Each one
	 * routes its clicks back to onClick.
	 */
	private TextView mOutputSpeakerPhone, mOutputBT, mOutputEarpiece;
	private ImageView mBTSystemSettings;
	private LinearLayout mBluetoothLayout;
	
	// poor network quality indicators
	protected LinearLayout mPoorNetworkQualityInidicator_Incall, 
	                       mPoorNetworkQualityInidicator_InConference, 
	                       mPoorNetworkQualityInidicator_InallAndHold;
	
	// Variables for keeping previous volume level
	protected int mPrevVolumeLevel = -1;
    /**
     * Incremented on every onTimeout. checkAudioOutput runs only on even counts, which is once per
     * second at the 500 ms period.
     */
    int mTimeoutCounter = 0;
	
	// Ticking functionality for updating time, vu-meters, etc
	// Timertask handles timer functionality asynchronously in own thread
	protected Timer mTickingTimer = new Timer();
	/**
	 * Adapts this screen to the Timer as an ITimerTask. java.util.Timer refuses to schedule a task
	 * that was already scheduled or cancelled, which is why onStop replaces it with a fresh
	 * instance before the next onStart.
	 */
	protected TimeoutTask mTickingTask = new TimeoutTask(this);

	// buttons that have different IDs per layout but act the same way
	protected ToggleImageButton mTibSpeakerphone_Incall, 
                                mTibSpeakerphone_IncallAndHold, 
                                mTibSpeakerphone_InConference;
	
    protected ToggleImageButton mTibHoldCall_Incall, 
                                mTibHoldCall_IncallAndHold, 
                                mTibHoldCall_InConference;
    
    protected ToggleImageButton mTibMute_Incall, 
                                mTibMute_IncallAndHold, 
                                mTibMute_InConference;

	// views used for the DTMF flip
	protected View mCallControlPanel, mDtmfKeypadPanel, mCenterPanelWrapper;
	/**
	 * Created lazily by showDTMFKeypad and set to null by hideDtmfIfNecessary, after its saved
	 * display-name text has been written back.
	 */
	private DtmfPanelHandler mDtmfPanelHandler;
    /**
     * Field initializers run after super(act) returns and before the constructor body, so
     * getMainActivity() must already work once the superclass constructor is done.
     */
    ISettingsUiCtrlActions mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();

    /**
     * The semi-transparent info bar of the concrete screen type, chosen in the constructor.
     * _updateRecordingIndicator shows it while the recording indicator blinks, and onStop hides
     * it.
     */
    protected ViewGroup mBrandedCallInfoBar;
    protected ImageView mIvContactDetailsChevron;
    protected ImageView mIvContactDetailsChevron1_InConference, mIvContactDetailsChevron2_InConference;
    protected ImageView mIvContactDetailsChevron1_InCallAndHold, mIvContactDetailsChevron2_InCallAndHold;
	
    // video buttons
    protected View mIbVideo_Incall, mIbVideo_IncallAndHold;
    
    // inCall layout
    protected LinearLayout mLlActionBar_Incall;
    protected ImageView mIbAddCall_Incall;
    
    // vu-meters and recording indicators
    protected ImageView mIvSpeakVuMeter_InConference, mIvRecordingIndicator_InConference, mIvMicVuMeter_InConference;
    protected ImageView mIvSpeakVuMeter_Incall, mIvMicVuMeter_Incall, mIvRecordingIndicator_Incall;
    protected ImageView mIvSpeakVuMeter_IncallAndHold, mIvMicVuMeter_IncallAndHold, mIvRecordingIndicator_IncallAndHold;
    
    protected ImageView mIvPicture1_InConference, mIvPicture2_InConference;
    protected ImageView mIvPicture1_IncallAndHold, mIvPicture2_IncallAndHold;
	
    protected SoundManager mSoundManager;
    /**
     * Read once at construction, so a later change to the separator setting is not seen by this
     * screen instance.
     */
    protected String  mDefaultNumberSeparator;
    
	
	/**
	 * Loads the vu-meter drawable arrays, registers as an observer (balanced by detachObserver in
	 * onDestroy), caches the Bluetooth controller and sound manager, and resolves the
	 * layout-specific views.
	 */
	public IncallPhoneScreen(MainActivity act) {
		super(act);
		
		mMicVuMeterDrawables = act.getResources().obtainTypedArray(R.array.arrayMicVuMeterDrawables);
		mSpeakVuMeterDrawables = act.getResources().obtainTypedArray(R.array.arraySpeakVuMeterDrawables);

		// All three observer registrations must be undone in onDestroy; otherwise the controllers
		// would keep calling and referencing a destroyed screen.
		act.getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		act.getUIController().getFacebookUICBase().getObservable().attachObserver(this);
		act.getUIController().getBluetoothCtrl().getObservable().attachObserver(this);
		mBluetoothCtrl = act.getUIController().getBluetoothCtrl().getEvents();
		
		mSoundManager = SipStackManager.getInstance().getSoundMgr();
		
        mDefaultNumberSeparator = act.getUIController().getSettingsUICBase().getUICtrlEvents()
                .getStr(ESetting.PhoneNumberSeperator);
		
        // Only the three concrete in-call screens have an info bar. Any other subtype gets null,
        // and _updateRecordingIndicator then does nothing.
        if(this instanceof InCall){
            mBrandedCallInfoBar =  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea_Incall);
        }else if(this instanceof InConference){
            mBrandedCallInfoBar =  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_InConference);
        }else if(this instanceof InCallAndHold){
            mBrandedCallInfoBar =  (ViewGroup) getScreenLayout().findViewById(R.id.llColoredSemiTransparentArea1_IncallAndHold);
        }else{
            mBrandedCallInfoBar = null;
        }
        
		// Must run after getScreenLayout() is usable, since it resolves the panels by id.
		assignValuesForDtmfFlip();
	} 

	/**
	 * Maps a level in dB to a meter segment count from 0 to 11. Exactly -96 counts as silence and
	 * gives 0; any other value below -60 gives 1; each higher threshold adds one. For example, -30
	 * is not below -36 but is below -24, so it gives 4. -10 gives 7, and 0 or above gives 11.
	 */
	private static int _getNumberOfSegmentsForDbValue(int dbValue)
	{
	  return dbValue == -96 ? 0 : dbValue < -60 ?  1 : dbValue < -48 ? 2  : dbValue < -36 ? 3  : dbValue < -24 ? 4 : dbValue < -18 ? 5 : 
	    dbValue < -12 ? 6 : dbValue< -9 ?  7 : dbValue < -6 ? 8 : dbValue < -3 ? 9 : dbValue < 0 ? 10  : 11 ;
	}

	/**
	 * Samples the current microphone level from the phone controller, converted to meter segments.
	 */
	private int _getScaledMicSignalValue() {
	  return _getNumberOfSegmentsForDbValue(getPhoneUICtrl().getCurrentMicrophoneLevelDb());
	}
	
	/**
	 * Same conversion as the microphone meter, applied to the playback level.
	 */
	private int _getScaledSpeakerSignalValue() {
      return _getNumberOfSegmentsForDbValue(getPhoneUICtrl().getCurrentSpeakerLevelDb());
	}	
	
	/**
	 * Per-refresh work: it writes the formatted call times into the current layout, refreshes the
	 * speakerphone toggle and runs the volume tracking below. It does nothing when no call was
	 * picked up in onStart.
	 */
	private void _onEachSecond() {
		if (mCall1 == null) {
			return;
		}
		// Both call times are measured against this uptime value, so getCallTimer() values are
		// read on the same clock.
		long currTime = SystemClock.uptimeMillis();
		String time = getFormattedCallTime(mCall1.getCallTimer(), currTime);
		switch(mCurrentIncallLayout) {
		case eIncall:
		    
			mTvTime_Incall.setText(time);
			break;		
		case eInConference:
		case eIncallAndHold:
			if (mCall2 == null) {
				Log.e("UI", "it is not expected that mCall2==null !!!");
			}
			// A second call that has already disconnected is moved to idle from this refresh, one
			// tick after the state change is seen.
			if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
				getPhoneUICtrl().idle(mCall2.getCallId());
			}
			String time2 = getFormattedCallTime(mCall2.getCallTimer(), currTime);
			if (mCurrentIncallLayout == EIncallLayout.eInConference) {
				mTvTime1_InConference.setText(time);
				mTvTime2_InConference.setText(time2);
			} else if (mActiveCallId == mCall1.getCallId()) {
				mTvTime1_IncallAndHold.setText(time);
				mTvTime2_IncallAndHold.setText(time2);
			} else {
				// Otherwise mCall2 is on top. Its time is shown only once it is confirmed or on
				// hold; in any other state, for example while still ringing, the top time is
				// blank. mCall1 then goes to the bottom row.
				if (mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
						|| mCall2.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
					mTvTime1_IncallAndHold.setText(time2);
				} else {
					mTvTime1_IncallAndHold.setText("");
				}
				mTvTime2_IncallAndHold.setText(time);
			}
			break;
		default:
			break;
		}
		
		// refresh the speakerphone toggle state
		updateSpeakerBtn();
		
		// Adjust volume once per second while in call for Samsung Android <= 2.2 phones
		if (Utils.isSamsung() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// Only on devices matched by Utils.isSamsung() with API level 8 or lower, the stream
			// volume is compared on each refresh and the change is passed on to the phone
			// controller.
			AudioManager audioMgr = (AudioManager) getMainActivity().getSystemService(Context.AUDIO_SERVICE);
			SoundManager soundMgr = SipStackManager.getInstance().getSoundMgr();
			// Falls back to the voice-call stream when no sound manager is available.
			int stream = soundMgr!=null ? soundMgr.getPlaybackStream() : AudioManager.STREAM_VOICE_CALL;
			int currentVolume = audioMgr.getStreamVolume(stream);
			// -1 marks that no level has been stored yet: the first pass only records it. After
			// that, a rise from 5 to 6 calls changeVolume(2.0f), a fall calls changeVolume(0.4f),
			// and the new level is stored in either case.
			if (mPrevVolumeLevel==-1) {
				// the first second in call intended to store volume level
				Log.d(LOG_TAG, "Samsung first second in call");
				mPrevVolumeLevel = currentVolume;
			} else {
				// compare volume levels with the previous second
				if (currentVolume > mPrevVolumeLevel) {
					Log.d(LOG_TAG, "Samsung in call volume increased");
					getPhoneUICtrl().changeVolume(2.0f);
				} else if (currentVolume < mPrevVolumeLevel) {
					Log.d(LOG_TAG, "Samsung in call volume decreased");
					getPhoneUICtrl().changeVolume(0.4f);
				}
				mPrevVolumeLevel = currentVolume;
			}
		}
	}

	/**
	 * The keypad counts as showing when the call-control panel is GONE. In that case the flip
	 * animation runs in reverse, the number view gets back its pre-DTMF text, and the state is
	 * saved as hidden. Returns true only if it hid the keypad, which onKeyDown uses to decide what
	 * Back does.
	 */
	private boolean hideDtmfIfNecessary() {
		boolean res = false;
		if (mCallControlPanel.getVisibility() == View.GONE) {
		    DtmfFlipAnimation animation = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
		    animation.reverse();
		    mCenterPanelWrapper.startAnimation(animation);

			// Resetting DTMF panel handler (any current entries)
			// Displaying number (remote user) in text view (DTMF disappear)
			TextView tvPhoneNumber = mTvDisplayName_Incall;
			// The view is picked in the same order as in showDTMFKeypad (single call, then
			// conference, then hold), so the text goes back into the view the handler was built
			// with.
			if (tvPhoneNumber == null) {
				tvPhoneNumber = mTvDisplayName1_InConference;
			}
			if (tvPhoneNumber == null) {
				tvPhoneNumber = mTvDisplayName1_IncallAndHold;
			}
			if (tvPhoneNumber != null && mDtmfPanelHandler!=null) {
				tvPhoneNumber.setText(mDtmfPanelHandler.getOldEntryViewText());
			}
			// Dropping the handler makes the next showDTMFKeypad build a new one, which captures
			// the current display-name text afresh.
			mDtmfPanelHandler = null;
	
            // Hides the controls that only accompany the keypad, in whichever layout has them.
            if(mIbBackToCall_InCall != null) mIbBackToCall_InCall.setVisibility(View.GONE);
		    if(mBottomContainer_IncallAndHold != null) mBottomContainer_IncallAndHold.setVisibility(View.GONE);
		    if(mBottomContainer_InConference != null) mBottomContainer_InConference.setVisibility(View.GONE);
		    // remember DTMF state for the other orientation
		    saveDTMFState(false);

		    res = true;
		}
		return res;
	}
	
	/**
	 * On huge screens the speaker toggle has an effect only when a headset or Bluetooth output is
	 * in use. Otherwise the speaker stays forced on, see verifySpeakerPhoneOnAtHugeScreen.
	 */
	private boolean isButtonClickableAtHugeScreen() {
		return !Utils.isHugeScreenSize() || getPhoneUICtrl().isHeadsetPlugged() || getPhoneUICtrl().isAudioOutBT();
	}

	/**
	 * Colors the output device popup and hides the speakerphone toggle when a Bluetooth device
	 * or a wired headset is connected.
	 */
	private void populateDeviceChooser() {
		// Each entry pairs a popup view id with a text color setting and a selection color
		// setting. Divider entries take only the text color.
		ArrayList<ColoringData> data = new ArrayList<ColoringData>();
		
		data.add(new ColoringData(-1, null, ESetting.ColorPhoneNumberBackground, ColoringHelper.EColoringMode.Simple, true));
		data.add(new ColoringData(R.id.incall_output_bluetooth, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_speakerphone, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_earpiece, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_wired, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_bt_settings, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        
        data.add(new ColoringData(R.id.incall_output_divider_above_speakerphone, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_divider_above_earpiece, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        data.add(new ColoringData(R.id.incall_output_divider_above_wired, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));

        // Colors the popup content, so mPopupDeviceChooser must already have been created in
        // onStart.
        ColoringHelper.colorViews((ViewGroup)mPopupDeviceChooser.getContentView(), data);
        
        // if a Bluetooth device or a wired headset is connected,
        // the speakerphone toggle is not needed
        boolean isBtConnected = mBluetoothCtrl.isBluetoothEnabledAndConnected();
        boolean hasWiredHeadset = getPhoneUICtrl().isWiredHeadsetOn();
        if (isBtConnected || hasWiredHeadset) {
            setupSpeakerPhoneTogglerVisibility(View.GONE);
            
            if (isBtConnected) {
                mBluetoothLayout.setVisibility(View.VISIBLE);
            } else {
                mBluetoothLayout.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * Puts the same output icon on every layout variant that exists, then recolors the screen.
	 */
	private void setupDeviceOutputSpinner(int iconResId) {
		if (mDeviceOutput != null) {
		    mDeviceOutput.setImageResource(iconResId);
		}
		if (mDeviceOutput_InCallAndHold != null) {
			mDeviceOutput_InCallAndHold.setImageResource(iconResId);
		}
		if (mDeviceOutput_InConference != null) {
			mDeviceOutput_InConference.setImageResource(iconResId);
		}
		recolorScreen();
	}

	
	/** Sets visibility for the speakerphone toggles.
	 * The output device spinners get the opposite visibility, the Bluetooth item follows the Bluetooth connection state.
	 * @param visibility - visibility of the speakerphone toggles
	 */
	private void setupSpeakerPhoneTogglerVisibility(int visibility) {
		// Any exception is caught and logged at debug level, so some of the visibilities may
		// already have been applied when one occurs.
		try {
			// The spinner visibility is the opposite of the toggle's: GONE or INVISIBLE for the
			// toggle gives a VISIBLE spinner, and VISIBLE gives a GONE spinner.
			int deviceSpinnerVisibility = (visibility!=View.VISIBLE)?View.VISIBLE:View.GONE; // spinner is visible when we hide speaker toggler
			if (mTibSpeakerphone_Incall != null) {
				mTibSpeakerphone_Incall.setVisibility(visibility);
			}
			if (mTibSpeakerphone_IncallAndHold != null) {
				mTibSpeakerphone_IncallAndHold.setVisibility(visibility);
			}
			if (mTibSpeakerphone_InConference != null) {
				mTibSpeakerphone_InConference.setVisibility(visibility);
			}
			if (mBluetoothLayout != null) {
				// Bluetooth menu item is visible only if BT is enabled and connected
				mBluetoothLayout.setVisibility((!mBluetoothCtrl.isBluetoothEnabledAndConnected())?View.GONE:View.VISIBLE); 
			}
			if (mDeviceOutput != null) {
			    mDeviceOutput.setVisibility(deviceSpinnerVisibility);
			}
			if (mDeviceOutput_InCallAndHold != null) {
				mDeviceOutput_InCallAndHold.setVisibility(deviceSpinnerVisibility);
			}
			if (mDeviceOutput_InConference != null) {
				mDeviceOutput_InConference.setVisibility(deviceSpinnerVisibility);
			}
		} catch (Exception exceptionCauseContentDeterminedAtRuntime) {
			Log.d(LOG_TAG, "Something bad happened.");
		}
	}
	
	/**
	 * Mirrors the sound manager's speakerphone state onto the toggle of the current layout only.
	 * On a huge screen with no Bluetooth and no headset, it shows the toggle as on regardless of
	 * that state.
	 */
	private void updateSpeakerBtn()
	{
		boolean bOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
		
		if (Utils.isHugeScreenSize() && !getPhoneUICtrl().isAudioOutBT() && !getPhoneUICtrl().isHeadsetPlugged()) {
			bOn = true; // when headset is not plugged, then speaker phone is on for Huge screen
		}
		switch (mCurrentIncallLayout) {
		case eIncall:
		    
			mTibSpeakerphone_Incall.setChecked(bOn);
			break;
		case eInConference:
		    
			mTibSpeakerphone_InConference.setChecked(bOn);
			break;
		case eIncallAndHold:
			mTibSpeakerphone_IncallAndHold.setChecked(bOn);
			break;
		}
	}
	
	/**
	 * Unlike updateSpeakerBtn, this sets a given state on every toggle variant that exists.
	 */
	private void updateSpeakerButton(boolean on)
	{
		if (mTibSpeakerphone_Incall != null) {
			mTibSpeakerphone_Incall.setChecked(on);
		}
		if (mTibSpeakerphone_IncallAndHold != null) {
		    mTibSpeakerphone_IncallAndHold.setChecked(on);
		}
		if (mTibSpeakerphone_InConference != null) {
			mTibSpeakerphone_InConference.setChecked(on);
		}
	}
	/**
	 * Refreshes the single-call header from the updated call data: photo, display name, and
	 * extension with contact method. The other layouts ignore the update here.
	 */
	@Override
	public void OnCallDataUpdated(CallData callData) {
	    
		super.OnCallDataUpdated(callData);
		
		if (mCurrentIncallLayout == EIncallLayout.eIncall) {
		    
			
			// The photo is replaced only when the call has a remote photo id and the ContactImage
			// setting is on; otherwise the previous image stays.
			if ((callData.getRemotePhotoId() != null)&&(mSettingsUiCtrl.getBool(ESetting.ContactImage))) {
				mIvContactImage.setImageBitmap(callData.getPhoto());
			}

			// Counts the other contacts that share the number. With 3 matches, iNumOfSameContacts
			// is 2, and the name becomes "Name(+2 <extra contacts text>)".
			int iNumOfSameContacts = -1;
			if (callData!=null) {
				iNumOfSameContacts = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getNumberOfContactsByPhoneNumber(callData.getRemoteUser())-1;
			}
			if (iNumOfSameContacts > 0 ) {
				mTvDisplayName_Incall.setText(callData.getRemoteDisplayName()+"(+"+ iNumOfSameContacts +" "+LocalString.getStr(R.string.tInCallExtraContacts)+")");
			} else {
				mTvDisplayName_Incall.setText(callData.getRemoteDisplayName());
			}


			String sExt = callData.getRemoteUser();
			// Appends the contact method in parentheses when there is one. For example, user 1234
			// with method work gives "1234 (work)", and an empty method leaves "1234".
			if (TextUtils.isEmpty(callData.getContactMethod())) {
				sExt = sExt + "";
			} else {
				sExt = sExt + " ("+callData.getContactMethod()+")";
			}

            mTvExtension_Incall.setText(sExt);
		}
	}

	/**
	 * Blinks the indicator by flipping its state on each call, with the state kept in the view
	 * tag. The bar stays visible while recording is active and not paused, or while the indicator
	 * is still on, so a stopped recording ends on the off image before the bar hides on the next
	 * call. The tag must already hold a Boolean; unboxing a null tag throws.
	 */
	protected void _updateRecordingIndicator(ImageView imageView) {
		
		if (mBrandedCallInfoBar != null) {
			boolean isRecordingOutOfAllowedState = false;
			isRecordingOutOfAllowedState = (getPhoneUICtrl().isCallRecordingActive() && 
											!getPhoneUICtrl().isCallRecordingPaused());
			boolean isIndicatorOn = ((Boolean)imageView.getTag()).booleanValue();
	
			if (isRecordingOutOfAllowedState || isIndicatorOn) {
				mBrandedCallInfoBar.setVisibility(View.VISIBLE);
				_updateRecordingIndicator(imageView, !isIndicatorOn);
			} else {
				if (mBrandedCallInfoBar != null) {
					mBrandedCallInfoBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The tag is the only record of the blink state that the one-argument overload reads back.
	 */
	protected void _updateRecordingIndicator(ImageView imageView, boolean show) {
		imageView.setImageResource(show?R.drawable.rec_indicator_on:R.drawable.rec_indicator_off);
		imageView.setTag(Boolean.valueOf(show));
	}
	
	/**
	 * Takes the first call-control panel and center wrapper found, trying the single-call,
	 * conference and hold ids in that order, since only the current layout contains one of them.
	 */
	protected void assignValuesForDtmfFlip() {
		mCallControlPanel = getScreenLayout().findViewById(R.id.incall_callControlLayout);
		if (mCallControlPanel == null) {
			mCallControlPanel = getScreenLayout().findViewById(R.id.inConference_callControlLayout);
		}
		if (mCallControlPanel == null) {
			mCallControlPanel = getScreenLayout().findViewById(R.id.incallAndHold_callControlLayout);
		}
		mDtmfKeypadPanel = getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
		mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incall_centerPanelWrapper);
		if (mCenterPanelWrapper == null) {
		    mCenterPanelWrapper = getScreenLayout().findViewById(R.id.inConference_centerPanelWrapper);
		}
		if (mCenterPanelWrapper == null) {
		    mCenterPanelWrapper = getScreenLayout().findViewById(R.id.incallAndHold_centerPanelWrapper);
		}
	}
	
	
	/**
	 * Rounds the elapsed time to the nearest second by adding 500 ms. For example, 65,400 ms gives
	 * 65 s, shown as 1 min 5 s. 3,725,600 ms gives 3726 s, which uses the hours format: 1 h, 62 %
	 * 60 = 2 min, 6 s.
	 */
	protected String getFormattedCallTime(long startedAt, long endsAt) {
		long endsAtSeconds = (endsAt - startedAt + 500)/1000;

		if (endsAtSeconds < 3600) {
			return LocalString.getStr(R.string.minutesAndSeconds, endsAtSeconds/60, endsAtSeconds%60);
		} else {
			return LocalString.getStr(R.string.hoursMinutesAndSeconds, endsAtSeconds/3600, (endsAtSeconds/60)%60, endsAtSeconds%60);
		}
		
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}
	
	/**
	 * Adds the DTMF keypad, when the layout has one, to the base coloring.
	 */
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		if (mDtmfKeypadPanel != null) {
			ColoringHelper.colorDtmf((ViewGroup) mDtmfKeypadPanel);
		}
	}

	/**
	 * Reads the connection state from the controller instead of the argument. If Bluetooth was the
	 * output and is no longer connected, it falls back to the earpiece, then redraws the toggles
	 * and the spinner icon from the resulting output.
	 */
	@Override
	public void onBluetoothStateChanged(boolean btIsOn) {
		// fall back to the earpiece when Bluetooth output is lost, then redraw device spinner
		if ((!mBluetoothCtrl.isBluetoothEnabledAndConnected()) && (getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth)) {
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		updateAudioOutputButton();
	}
	
	/**
	 * Single dispatcher for every button of the three layouts and the output popup, matched by
	 * view id. Several branches read mCall1 or mCall2 without a null check, so they expect the
	 * calls set up in onStart.
	 */
	@Override
	public void onClick(View view) {
	
		
		if (view.getId() == R.id.ibHangupCall_Incall) {
		    
			// A result of 0 means failure. With no mCall1 it also stays 0, so the error message is
			// shown.
			int res = 0;
			
			if (mCall1 != null)
			    
			    res = getPhoneUICtrl().hangup(mCall1.getCallId());
			
			if (res == 0) {
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} else if (view.getId() == R.id.tibHoldCall_Incall) {
		    
			// Toggles hold on the only call, based on its local hold flag.
			if (mCall1.getOnHold()) {
			    
				getPhoneUICtrl().resume(mCall1.getCallId());
			} else {
			    
				getPhoneUICtrl().hold(mCall1.getCallId());
			}			
		} else if (view.getId() == R.id.ibVideo_Incall) {
		    
			// Adds video to the call, marks capture to start on its own, then switches to the
			// video screen.
			getVideoUICtrl().addVideo(mCall1.getCallId());
			mCall1.getVideoData().setCaptureAutoStart(true);
			getPhoneUICtrl().showVideoInCall();
		} else if (view.getId() == R.id.tibSpeakerphone_Incall) {
			
			// Ignored on a huge screen without a headset or Bluetooth, where the speaker is kept
			// on.
			if (!isButtonClickableAtHugeScreen()) {
				return;
			}
			// The toggle shows the state returned by the controller, not just the flipped checkbox
			// state.
			boolean bOn = getPhoneUICtrl().toggleSpeakerphone();
			mTibSpeakerphone_Incall.setChecked(bOn);
		} else if (view.getId() == R.id.tibMute_Incall) {
			
			// Flips the mute state, then syncs every mute toggle through
			// onMicrophoneMuteStateChanged.
			boolean bIsOn = getPhoneUICtrl().isMicrophoneMuted();     
			getPhoneUICtrl().setMicrophoneMute(!bIsOn);
			onMicrophoneMuteStateChanged();
		} else if (view.getId() == R.id.ibAddCall_Incall) {
			
			getPhoneUICtrl().showAddInCall();
		} else if (view.getId() == R.id.ibDtmfKeypad_Incall) {

		    showDTMFKeypad();
		} else if (view.getId() == R.id.ibBackToCall_Incall) {
			
			hideDtmfIfNecessary();
		} else if (view.getId() == R.id.tibMute_IncallAndHold) {
			
			boolean bIsOn = getPhoneUICtrl().isMicrophoneMuted();     
			getPhoneUICtrl().setMicrophoneMute(!bIsOn);
			onMicrophoneMuteStateChanged();
		} else if (view.getId() == R.id.tibSpeakerphone_IncallAndHold) {
			
			if (!isButtonClickableAtHugeScreen()) {
				return;
			}
			boolean bOn = getPhoneUICtrl().toggleSpeakerphone();
			mTibSpeakerphone_IncallAndHold.setChecked(bOn);
		} else if (view.getId() == R.id.ibHangupCall_IncallAndHold || 
		        view.getId() == R.id.ibHangupCall_IncallAndHoldBottom) {
		    
			// Closes the keypad first, so its text is restored before the call list changes.
			hideDtmfIfNecessary();
		    int res = 0;

            // Ends whichever call is not held. If mCall2 exists and is not on hold, it is hung up;
            // if mCall2 is held or absent, mCall1 is.
            if (mCall2 !=null && !mCall2.getOnHold())
            {           
                // hang up the active second call, otherwise the first one
                res = getPhoneUICtrl().hangup(mCall2.getCallId());
            }
            else
            if (mCall1 != null)
            {
                res = getPhoneUICtrl().hangup(mCall1.getCallId());
            }
			if (res == 0) {
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} else if (view.getId() == R.id.ibConference_IncallAndHold) {
		    // resume both calls, then join them into a conference
		    
			if(mCall1 != null && mCall1.getOnHold()) {
			    
				getPhoneUICtrl().resume(mCall1.getCallId());
			}
			if(mCall2 != null && mCall2.getOnHold()) {
			    
				getPhoneUICtrl().resume(mCall2.getCallId());
			}

			if(mCall1 != null && mCall2 != null) {
			    
				getPhoneUICtrl().conference(mCall1.getCallId(), mCall2.getCallId());
			} else {
                Log.e(LOG_TAG, "InCallPhoneScreen2::onClick() - " + (mCall1 == null ? "mCall1 is null" : "mCall2 is null"));
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabConferenceNotAllowed), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			} 
		} else if (view.getId() == R.id.ibTransferCall_IncallAndHold) {
			// Shows the transferring status before the request is sent.
			getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			// The held call is passed first and the other call second. If mCall1 is on hold, this
			// is (call1, call2); otherwise (call2, call1).
			getPhoneUICtrl().transferReplace(mCall1.getOnHold() ? mCall1.getCallId() : mCall2.getCallId(), mCall1.getOnHold() ? mCall2.getCallId() : mCall1.getCallId());
		} else if (view.getId() == R.id.ibSwap_IncallAndHold || view.getId() == R.id.ivContactImage2_IncallAndHold) {
			hideDtmfIfNecessary();
			// Also triggered by tapping the second contact image. If the call matching
			// mActiveCallId is on hold, the other call is resumed; otherwise the controller's
			// swap() exchanges the two.
			CallData callToResume = (mCall1.getCallId() == mActiveCallId) ? mCall1 : mCall2;
            CallData callToHold = (mCall1.getCallId() == mActiveCallId) ? mCall2 : mCall1;
			if (callToResume.getOnHold()) { 
				
				getPhoneUICtrl().resume(callToHold.getCallId());
			} else {
			    
				getPhoneUICtrl().swap();
			}
		} else if (view.getId() == R.id.ibDtmfKeypad_IncallAndHold) {
		    
			showDTMFKeypad();
		} else if (view.getId() == R.id.tibHoldCall_IncallAndHold) {
		    
			// Toggles hold on the call matching mActiveCallId, falling back to mCall2 when mCall1
			// does not match.
			CallData activeCallData = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
			if (activeCallData.getOnHold()) {
				getPhoneUICtrl().resume(activeCallData.getCallId());
			} else {
			    
				getPhoneUICtrl().hold(activeCallData.getCallId());
			}
		} else if (view.getId() == R.id.ibVideo_IncallAndHold) {
		    
			// Adds video to the call matching mActiveCallId.
			CallData activeCallData = mCall1.getCallId() == mActiveCallId ? mCall1 : mCall2;
		    getVideoUICtrl().addVideo(activeCallData.getCallId());
		    activeCallData.getVideoData().setCaptureAutoStart(true);
		    getPhoneUICtrl().showVideoInCall();
		} else if (view.getId() == R.id.ibHangupAllCalls_InConference ||
		        view.getId() == R.id.ibHangupCall_InConference_Bottom) {
		    
			// hangupAll reports failure by returning false.
			if (!getPhoneUICtrl().hangupAll()) {
				getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			}
		} else if (view.getId() == R.id.ibSplit_InConference) {
		    
			try {
			    
				// After splitting, the calls' pre-conference hold state is restored. If mCall2 was
				// held before the conference, it is held again and mCall1 resumed; otherwise the
				// reverse. Any exception is only logged.
				getPhoneUICtrl().splitConference(mCall1.getCallId(), mCall2.getCallId());
				
				if (mCall2.getPreConfHold()) {
				    
					getPhoneUICtrl().hold(mCall2.getCallId());
					getPhoneUICtrl().resume(mCall1.getCallId());
				} else {
				    
					getPhoneUICtrl().hold(mCall1.getCallId());
					getPhoneUICtrl().resume(mCall2.getCallId());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "splitConference exception - " + e);
			}
		} else if (view.getId() == R.id.tibMute_InConference) {
		    
			boolean bIsOn = getPhoneUICtrl().isMicrophoneMuted();     
			getPhoneUICtrl().setMicrophoneMute(!bIsOn);
			onMicrophoneMuteStateChanged();
		} else if (view.getId() == R.id.tibHoldCall_InConference) {
		    
			// hold or resume both conference calls together
			if (mCall1.getOnHold()) {
			    
	           // Both calls follow mCall1's hold flag, so the conference is held or resumed as
	           // one.
	           getPhoneUICtrl().resume(mCall1.getCallId());
	           getPhoneUICtrl().resume(mCall2.getCallId());
			} else {
			    
                getPhoneUICtrl().hold(mCall1.getCallId());
                getPhoneUICtrl().hold(mCall2.getCallId());
			}
		} else if (view.getId() == R.id.tibSpeakerphone_InConference) {

			if (!isButtonClickableAtHugeScreen()) {
				return;
			}
			boolean bOn = getPhoneUICtrl().toggleSpeakerphone();
			mTibSpeakerphone_InConference.setChecked(bOn);
		} else if (view.getId() == R.id.ibDtmfKeypad_InConference) {

		    showDTMFKeypad();
		} else if (view.getId() == R.id.ivContactDetailsChevron || 
				   view.getId() == R.id.ivContactDetailsChevron1_InConference || 
				   view.getId() == R.id.ivContactDetailsChevron2_InConference || 
				   view.getId() == R.id.ivContactDetailsChevron1_IncallAndHold || 
				   view.getId() == R.id.ivContactDetailsChevron2_IncallAndHold) 
		{
			// Opens contact details for the call next to the tapped chevron, using the local
			// contact if one matches and the secondary contact controller otherwise.
			Log.d(LOG_TAG, "onClick(), chevron clicked");
			
			CallData selectedCall=null;
			
			IContactsUICtrlEvents lobjContactsUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
			ISettingsUiCtrlActions lobjSettingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();

			if (view.getId() == R.id.ivContactDetailsChevron) {
				// The single-call chevron prefers mCall2 when a second call exists.
				selectedCall = (mCall2 != null)?mCall2:mCall1;
			} else if (view.getId() == R.id.ivContactDetailsChevron1_InConference) {
			    selectedCall = mCall1;
			} else if (view.getId() == R.id.ivContactDetailsChevron2_InConference) {
			    selectedCall = mCall2;
			} else if (view.getId() == R.id.ivContactDetailsChevron1_IncallAndHold) {
		        // Chevron 1 shows the call in the top slot (mActiveCallId), and chevron 2 the other.
		        selectedCall = (mCall1.getCallId() == mActiveCallId) ? mCall1 : mCall2;
			} else if (view.getId() == R.id.ivContactDetailsChevron2_IncallAndHold) {
			    // Chevron 2 shows the call that is not in the top slot.
			    selectedCall = (mCall1.getCallId() == mActiveCallId) ? mCall2 : mCall1;
			}
			
			if (selectedCall !=null){
					
    			// if we have to display Genband friend, we need to take in mind that his properties differ from Device Contact
				int iContactID = lobjContactsUICtrl.getContactIDByNumber(selectedCall.getRemoteUser());

    			GenbandContactDataObject lobjGenbandFriend = null; 
    
    			// Only without a local match, and only when that feature setting is on, the
    			// secondary controller is searched by number within the call's account, then by
    			// number with domain. The first result is used.
    			if ((iContactID < 0)&&(mSettingsUiCtrl.genbandEnabled())) {
    				IGenbandContactUICtrlEvents lobj = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
    				List<GenbandContactDataObject> vgbco = lobj.getContactByNumber(selectedCall.getRemoteUser(), selectedCall.getAccountNickname());
    				if(vgbco.isEmpty()){
    					vgbco = lobj.getContactByNumber(selectedCall.getRemoteUserWithDomain(), selectedCall.getAccountNickname());
    				}
    				if (!vgbco.isEmpty()) lobjGenbandFriend = vgbco.get(0);
    			}
    
    			boolean bGenbandFriendDetected = lobjGenbandFriend != null;
    			
    			if ((iContactID > -1) || bGenbandFriendDetected) {
    				FacebookContactDataObject fbObj = null;
    				// Social-network data is looked up only when that feature is on. It uses
    				// iContactID, which is negative when only the secondary controller matched.
    				if (lobjSettingsUICtrl.getBool(ESetting.FeatureFacebook)) {
    					fbObj = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFacebookDataByContactId(iContactID);
    				}
    				
    				ContactFullInfo lobjContactInfo = lobjContactsUICtrl.getFullContactData(iContactID);
    				
    				// Without local full data, the secondary controller's entry is converted into
    				// a ContactFullInfo.
    				if ((lobjContactInfo == null)&&(mSettingsUiCtrl.genbandEnabled())) {
    					if (bGenbandFriendDetected) lobjContactInfo = GenbandContactDataConversion.getFriendsContactFullInfo(lobjGenbandFriend);
    				}
    				if (lobjContactInfo != null) {
    					
    					// Marks the contact as merged with the social-network profile and stores
    					// its link and id.
    					if(fbObj!=null){
    						lobjContactInfo.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
    						lobjContactInfo.setFacebookLink(fbObj.getLink());
    						lobjContactInfo.setFacebookUid(fbObj.getId());
    					}
    					// The details screen reads the contact set here, so it must be set before
    					// showScreen.
    					lobjContactsUICtrl.setContactForScreens(lobjContactInfo);

    					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
    				}
    			}
			} 
		} else if (view.getId() == R.id.ibIncallDeviceOutput) {
			// Re-colored and re-evaluated on every open. The popup is centered on screen; the
			// anchor view only supplies the window to attach to.
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0);
		} else if (view.getId() == R.id.ibIncallDeviceOutput_IncallAndHold) {
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput_InCallAndHold, Gravity.CENTER, 0, 0);
		} else if (view.getId() == R.id.ibIncallDeviceOutput_InConference) {
			populateDeviceChooser();
			mPopupDeviceChooser.showAtLocation(mDeviceOutput_InConference, Gravity.CENTER, 0, 0);
		} else if (view.getId() == R.id.incall_output_bluetooth) {
			// Each output item sets the output, updates the spinner icon on all layouts, and
			// closes the popup.
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (view.getId() == R.id.incall_output_speakerphone) {
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (view.getId() == R.id.incall_output_earpiece) {
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (view.getId() == R.id.incall_output_wired) {
			getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			setupDeviceOutputSpinner(R.drawable.icon_wired_headset_spinner);
			mPopupDeviceChooser.dismiss();
		} else if (view.getId() == R.id.incall_output_bt_settings) {
			// Opens the system Bluetooth settings and leaves the popup open.
			Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			getMainActivity().startActivity(bluetoothIntent);
		} else if (view.getId() == R.id.ibBackToCall_Incall) {
			
			hideDtmfIfNecessary();
		} else {
			Log.d(LOG_TAG, "onClick(), unknown button?");
		}
	
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();		
	}

	/**
	 * Detaches from all three observables and stops the ticker. Timer.cancel() ends the timer
	 * thread, and a cancelled Timer cannot schedule again, so ticking cannot resume on this
	 * instance.
	 */
	@Override
	protected void onDestroy(){
		Log.d(LOG_TAG, "InCallPhoneScreen - onDestroyUI()");
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getBluetoothCtrl().getObservable().detachObserver(this);
		// stop ticking
		mTickingTimer.cancel();
		mTickingTimer = null;
		mTickingTask = null;
		mTickingTimerPeriod = 0;
		mTickingCounter = 0;
		super.onDestroy();
	}

	public void onFacebookCurrentUserChanged(GraphUser user) {
		
	}

	/**
	 * Once a friend's picture is available, it is shown for mFacebookFriend1Id, the friend of the
	 * call picked in onStart. This happens only when logged in, when a bitmap exists, and when the
	 * ContactImage setting is on.
	 */
	@Override
	public void onFacebookFriendPictureChanged() {
 
		IFacebookUiCtrlEvents mFacebookUICtrl = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
		if (mFacebookUICtrl.isLoggedIn() && (mFacebookFriend1Id != null)) {
           Bitmap lobjBitmap = mFacebookUICtrl.getFriendProfilePicture(mFacebookFriend1Id);
           if(lobjBitmap != null) {
               if (mSettingsUiCtrl.getBool(ESetting.ContactImage) &&
                   mIvContactImage != null) {
                   mIvContactImage.setImageBitmap(lobjBitmap);
               }
           }
		}
	}
	
	

	@Override
	public void onFacebookFriendStatusChanged() {
		
	}

	@Override
	public void onFacebookLoginStateChanged() {
		
	}
	
	/**
	 * Back is always consumed here. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;		
		switch(keyCode){
	         
	        case KeyEvent.KEYCODE_BACK:
	        	// When DTMF is visible, the back button only hides it;
	        	// otherwise it leads to the screen shown before the call, or to the CommLog screen
	        	if (!hideDtmfIfNecessary()) {
	        		// Returns to the screen saved before the call and clears it, so it is used
	        		// once. Without one, the call log opens.
	        		if (getMainActivity().getBaseScreenBeforeCall() != null) {
	        			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, getMainActivity().getBaseScreenBeforeCall().getScreen());
	        			getMainActivity().setBaseScreenBeforeCall(null);
	        		} else {
	        			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
	        		}
	        	}
	            eventConsumed = true;
	            break;
		}
		eventConsumed = eventConsumed ? true : super.onKeyDown(keyCode, event);
		return eventConsumed;
	}
	
	
	/**
	 * Reads the mute state from the controller and mirrors it onto every mute toggle that exists.
	 */
	@Override
	public void onMicrophoneMuteStateChanged() {
		boolean muted = getPhoneUICtrl().isMicrophoneMuted();
		
		if (mTibMute_Incall != null) {
            mTibMute_Incall.setChecked(muted);
        }
		if (mTibMute_IncallAndHold != null) {
            mTibMute_IncallAndHold.setChecked(muted);
        }
        if (mTibMute_InConference != null) {
            mTibMute_InConference.setChecked(muted);
        }
	}

	// Implements onOptionsItemSelected function
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		// The superclass is called, but the result returned reflects only the recording and
		// statistics items handled here.
		boolean eventConsumed = false;		
		super.onOptionsItemSelected(item);
	
		if(item.getItemId() == R.id.miTurnOffRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording, callID: " + mRecordingCallId);
			// The id comes from the last onPrepareOptionsMenu, so both items act on the call
			// chosen when the menu was built.
			if(mRecordingCallId == -1)
			{
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			}
			else if(! getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
			{
				Log.e(LOG_TAG, "Unexpected case - recording is already off");
			}
			else
			{
				getPhoneUICtrl().stopCallRecording(mRecordingCallId);
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				eventConsumed = true;
			}
		}
		else if(item.getItemId() == R.id.miTurnOnRecording)
		{
			Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording, callID: " + mRecordingCallId);
			if(mRecordingCallId == -1)
			{
				Log.e(LOG_TAG, "Unexpected case - invalid callID");
			}
			else if(getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
			{
				Log.e(LOG_TAG, "Unexpected case - recording is already on");
			}
			else
			{
				// The state is checked again after starting, and a toast is shown if recording did
				// not actually begin.
				getPhoneUICtrl().startCallRecording(mRecordingCallId);
				if(! getPhoneUICtrl().isCallRecordingActive(mRecordingCallId))
				{
					CustomToast.makeCustText(getMainActivity(), R.string.msgCouldNotStartRecording, Toast.LENGTH_LONG).show();
				}
				_updateRecordingIndicator(mCurrIvRecordingIndicator);
				eventConsumed = true;
			}
		}
		else if (item.getItemId() == R.id.miShowStatistics)
		{
            // The statistics dialog is shown through the dialog controller, not directly.
            CallStatisticsDialog statisticsDialog = new CallStatisticsDialog(getMainActivity());
            
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(statisticsDialog);
            eventConsumed = true;
        }

		return eventConsumed;
	}
	
	// Implements onPhoneStatusChanged function
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newPhoneState, Object[] Args) {
		
		// Chooses a hold label for each call, preferring local hold over remote hold, and writes
		// it to the current layout. With neither kind of hold, the label is left unchanged rather
		// than cleared.
		super.onPhoneStatusChanged(newPhoneState, Args);
		
		int strIdCall1 = -1;
	    if (mCall1 != null) {
	    	if (mCall1.getOnHold()) {
	    		strIdCall1 = R.string.tOnHold; 
	    	} else if (mCall1.getRemoteHold()) {
	    		strIdCall1 = R.string.tOnHoldbyOtherParty; 
	    	}
	    }
	    
	    int strIdCall2 = -1;
	    if (mCall2 != null) {
            if (mCall2.getOnHold()) {
                strIdCall2 = R.string.tOnHold; 
            } else if (mCall2.getRemoteHold()) {
                strIdCall2 = R.string.tOnHoldbyOtherParty; 
            }
        }
		
		// The single-call screen shows only mCall1's label.
		if ((this instanceof InCall) && (strIdCall1 != -1) && (mTvCallState_Incall != null)) {
			mTvCallState_Incall.setText(LocalString.getStr(strIdCall1));
		} else if (this instanceof InConference) {
			if (strIdCall1 != -1) {
				if (mTvCallState1_InConference != null) {
					mTvCallState1_InConference.setText(LocalString.getStr(strIdCall1));
				}
			}
			if (strIdCall2 != -1) {
				if (mTvCallState2_InConference != null) {
					mTvCallState2_InConference.setText(LocalString.getStr(strIdCall2));
				}
			}
		} else if (this instanceof InCallAndHold){
		    if (strIdCall1 != -1) {
                if (mTvCallState1_IncallAndHold != null) {
                    mTvCallState1_IncallAndHold.setText(LocalString.getStr(strIdCall1));
                }
            }
            if (strIdCall2 != -1) {
                if (mTvCallState2_IncallAndHold != null) {
                    mTvCallState2_IncallAndHold.setText(LocalString.getStr(strIdCall2));
                }
            }
		}
	}

	@Override
	public void onPktLossInfo(int pktLossValue) {
		
		// Passes the loss value on to updatePacketLossInfo, after the superclass.
		super.onPktLossInfo(pktLossValue);
		updatePacketLossInfo(pktLossValue);
	}
	
	@Override
	public void onPoorNetworkQuality(boolean isQualityPoor) {
		
		// Passes the quality flag on to setPoorNetworkQuality, after the superclass.
		super.onPoorNetworkQuality(isQualityPoor);
		setPoorNetworkQuality(isQualityPoor);
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// When recording is enabled, it picks one recordable call. With two calls, mCall1 counts
		// if it is in a conference, else mCall2 if it is in a conference, else the call matching
		// mActiveCallId; the chosen call must be neither locally nor remotely held. With one call,
		// mCall1 is checked the same way. Always returns true.
		super.onPrepareOptionsMenu(menu);
		Log.d(LOG_TAG, "onPrepareOptionsMenu()");

        ISettingsUiCtrlActions lobjSettingCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            
	    if (lobjSettingCtrl.callRecordingEnabled())
	    {
	  		 // Recomputed on every menu preparation, so a stale id is never reused.
	  		 mRecordingCallId = -1;
	  		 
	  		if (mCall2 != null) {
			    
	  		    // A conference mCall1 that is held leaves the id at -1, even when mCall2 would
	  		    // qualify, because the else-if branches are then skipped.
	  		    if(mCall1.getInConference()) {
	  		        if(mCall1.getOnHold() == false) {
	  		        	if( ! mCall1.getRemoteHold()) {
	  		        		mRecordingCallId = mCall1.getCallId();
	  		        	}
	  		        }
	  		    }
	  		    else if(mCall2.getInConference()) {
	  			    
	  			    if(mCall2.getOnHold() == false) {
	  			    	if( ! mCall2.getRemoteHold()) {
	  		        		mRecordingCallId = mCall2.getCallId();
	  		        	}
	  			    }
	  		    } else if(mCall1.getCallId() == mActiveCallId) {
	  			    
	  			    if (mCall1.getOnHold() == false) {
	  			    	if( ! mCall1.getRemoteHold()) {
	  		        		mRecordingCallId = mActiveCallId;
	  		        	}
	  			    }
	  		    } else if(mCall2.getCallId() == mActiveCallId) {
	  			    
	  			    if (mCall2.getOnHold() == false) {
	  			    	if( ! mCall2.getRemoteHold()) {
	  		        		mRecordingCallId = mActiveCallId;
	  		        	}
	  			    }
	  		    }
			} else {
	  			
				if(mCall1 != null) {
					
					if (mCall1.getOnHold() == false) {
						if( ! mCall1.getRemoteHold()) {
	  		        		mRecordingCallId = mCall1.getCallId();
	  		        	}
					}
				}
			}
	  		
	  		boolean bCallRecording = false; 
	  		
	  		boolean bRecordingEnabled = false;
	  		
	  		// Without a candidate, both flags stay false and no recording item is added. Otherwise
	  		// exactly one of Turn off or Turn on appears.
	  		if (mRecordingCallId != -1) {
			    
	  			bCallRecording = getPhoneUICtrl().isCallRecordingActive(mRecordingCallId);
	  			bRecordingEnabled = !bCallRecording;
	  		} 
	  		
            if (bCallRecording)
            {
                menu.add(Menu.NONE, R.id.miTurnOffRecording, 
                         Menu.NONE, 
                         LocalString.getStr(R.string.tTurnOffRecording))
                         .setIcon(R.drawable.menu_rec);
            }
            else
                if (bRecordingEnabled)
            { 
                menu.add(Menu.NONE, R.id.miTurnOnRecording,
                         Menu.NONE, 
                         LocalString.getStr(R.string.tTurnOnRecording))
                         .setIcon(R.drawable.menu_rec);
            }
	    }
        
        // The statistics item appears only when the branding key is found and marked Enabled; an
        // unknown key gives null and no item.
        EGuiVisibility lenumKeyState = lobjSettingCtrl.getGuiVisibility(
                lobjSettingCtrl.getGuiKeyMap().getGuiKeyByName("CallStatisticsSystemMenu"));
        
        if(lenumKeyState != null && lenumKeyState == EGuiVisibility.Enabled)
        {
            menu.add(Menu.NONE, R.id.miShowStatistics, 
                     Menu.NONE, 
                     LocalString.getStr(R.string.tCallStatistics))
                     .setIcon(R.drawable.icon_statistics);
        }		
		
		
		// Returning true lets the menu show even when no item was added here.
		return true;	
	}
	
	// Implements onRCShuttingDown function
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> sender) {
		
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		
	}	

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		
	}	

	@Override
	protected void onStart() {
		super.onStart();
		
		// verify poor network quality state initially
		setPoorNetworkQuality(false);
		// Clears the poor-network indicator and the controller flag at the start of every showing.
		getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);
		ISettingsUiCtrlActions lobjSettingCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		if (lobjSettingCtrl.getBool(ESetting.FeatureAudioMeters) && lobjSettingCtrl.getBool(ESetting.ShowAudioMeters)) {
		}
		// run timer
		mTickingTimerPeriod = sTickingTimerDefaultPeriod;
			
		// The transfer button exists only in the hold layout. When the feature is on, its
		// visibility follows the primary account's disable-transfer setting, and it is hidden when
		// no primary account is found.
		View transferCallBtn = getScreenLayout().findViewById(R.id.ibTransferCall_IncallAndHold);
		if (lobjSettingCtrl.genbandEnabled() && (transferCallBtn != null)) {
			IAccountsUiCtrlActions lobjAccountCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
			if (lobjAccountCtrl != null && lobjAccountCtrl.getPrimaryAccount() != null) {
				boolean enableCallTransfer = !lobjAccountCtrl.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
				if (enableCallTransfer) {
					transferCallBtn.setVisibility(View.VISIBLE);
					transferCallBtn.setOnClickListener(this);
				} else {
					transferCallBtn.setOnClickListener(null);
					transferCallBtn.setVisibility(View.GONE);
				}
			} else {
				Log.e(LOG_TAG, "Can not get valid primary account!");
				transferCallBtn.setOnClickListener(null);
				transferCallBtn.setVisibility(View.GONE);
			}
		}
		EGuiVisibility lenumKeyState = lobjSettingCtrl.getGuiVisibility(
		        lobjSettingCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
		// A Hidden branding key overrides the account setting and hides the button even when
		// transfer is enabled.
		if (lenumKeyState != null && lenumKeyState == EGuiVisibility.Hidden && transferCallBtn != null) {
			transferCallBtn.setOnClickListener(null);
			transferCallBtn.setVisibility(View.GONE);
		}
		// Resetting the counter makes the first tick a full refresh when the period is shorter
		// than the default.
		mTickingCounter = 0;
		Log.d(LOG_TAG, "Scheduling timer at fixed rate: " + mTickingTimerPeriod + " ms");
		// A delay of 0 runs the first tick immediately. This fails if mTickingTask was already
		// scheduled, which is why onStop replaces it.
		mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, mTickingTimerPeriod);

		// set proximity sensor
		if (!getProximitySensorLock()) {
			// The lock flag keeps the sensor from being activated twice; onStop releases it.
			activateProximitySensor();
			setProximitySensorLock(true);
		}
		
        // With no calls it only logs and skips the rest, so no popup is built and mCall1 and
        // mCall2 keep their previous values.
        mCalls = getPhoneUICtrl().getCallListCopy();
        
		if (mCalls.size() == 0) {
		    
			Log.e(LOG_TAG, "IncallPhoneScreen::showScreen() - number of calls is zero");
		} else {
		    mCall1 = mCalls.get(0);
		    
		    if (mCalls.size() > 1) {
		    	mCall2 = mCalls.get(1);
		    } else {
		    	mCall2 = null;
		    } 
		    
		    // The friend id used for the picture comes from the second call when there is one.
		    CallData selectedData = mCall2 == null ? mCall1 : mCall2;
		    
		    mFacebookFriend1Id = selectedData.getRemoteUserFacebookUid();
			if (mCurrentIncallLayout == EIncallLayout.eIncall) {
				
				ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
				
				// Packet-loss text exists only in the single-call layout, and its visibility
				// follows the ShowPacketLoss setting.
				if (settingsCtrl.getBool(ESetting.ShowPacketLoss)) {
					mTvPktLoss_Incall.setVisibility(View.VISIBLE);
				} else {
					mTvPktLoss_Incall.setVisibility(View.GONE);
				}
			}
			
            // Video buttons are resolved per layout; the conference layout has none.
            if (mCurrentIncallLayout == EIncallLayout.eIncall) {
                updateVideoBtnVisibilityInCall();                            
            } else if (mCurrentIncallLayout == EIncallLayout.eIncallAndHold) {
                updateVideoBtnVisibilityInCallAndHold();
            }
			// popup for choosing the audio output device
			View popupView = ((LayoutInflater)getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.incall_output_device_picker, null, false);
			// The popup is focusable and touchable outside, and a background drawable is set, so a
			// tap outside it dismisses it.
			mPopupDeviceChooser = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupDeviceChooser.setOutsideTouchable(true);
			mPopupDeviceChooser.setTouchable(true);
			mPopupDeviceChooser.setFocusable(true);
			mPopupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());
			// The Bluetooth, speaker and earpiece items and the settings icon send their clicks to
			// onClick.
			mOutputBT = ((TextView)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth));
			mOutputSpeakerPhone = ((TextView)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone));
			mOutputEarpiece = ((TextView)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece));
			mBluetoothLayout = ((LinearLayout)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout));
			mBTSystemSettings = ((ImageView)mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings));
			mBTSystemSettings.setOnClickListener(this);
			
			mOutputBT.setOnClickListener(this);
			mOutputSpeakerPhone.setOnClickListener(this);
			mOutputEarpiece.setOnClickListener(this);
			
			// initialize icon in the button that opens popup		
			updateAudioOutputButton();
			
			// In case DTMF enabling had been saved before, it should be restored.
			if (!restoreDTMFState()) {
				// If no saved DTMF state brought the keypad back, any visible keypad is closed,
				// except when the first call's contact is the voicemail entry.
				if (!TextUtils.equals(mCall1.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail))) {
					boolean bRes = hideDtmfIfNecessary();
					if (bRes) {
						Log.d(LOG_TAG, "DTMF was visible, now hidden");
					}
				}
			}
			
			((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
		
	}

    /**
     * Undoes onStart: cancels pending posts, closes the popup and info bar, stops ticking,
     * releases the proximity sensor and shows navigation again.
     */
    @Override
    protected void onStop() {

        super.onStop();        
        // Removes any showDTMFKeypad still queued by restoreDTMFState.
        mHandler.removeCallbacksAndMessages(null);
        if (mPopupDeviceChooser != null)  {
            mPopupDeviceChooser.dismiss();
        }
        if (mBrandedCallInfoBar != null) {
            mBrandedCallInfoBar.setVisibility(View.GONE);
        }
        
        // Cancels this task only; the Timer itself stays alive, and the fresh task can be
        // scheduled by the next onStart.
        mTickingTask.cancel();
        mTickingTask = new TimeoutTask(this);
        
        // stop proximity sensor
        if (getProximitySensorLock()) {
            deactivateProximitySensor();
            setProximitySensorLock(false);
        }
        
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        
    }

	/**
	 * On each tick it checks the audio output every second tick, then runs the per-second refresh
	 * and the vu-meter refresh depending on the period. At 500 ms only the refresh block runs, so
	 * the meters are not redrawn. At 100 ms the meters update on every tick, and the refresh runs
	 * on ticks 0, 5, 10 and so on, which is every 500 ms.
	 */
	@Override
	public void onTimeout() {
		super.onTimeout();

        // At the default 500 ms period, this runs once per second.
        if(mTimeoutCounter % 2 == 0) getPhoneUICtrl().checkAudioOutput();

        mTimeoutCounter++;

		if (mTickingTimerPeriod == 0) {
			// this shouldn't happen ever
			Log.e(LOG_TAG,"onTimeout() timer period = 0, exiting");
			return;
		}
		
        boolean refresh1Int = true;
        boolean refresh100msInt = false;
		if (mTickingTimerPeriod >= sTickingTimerDefaultPeriod) {
			// Higher or equal than default, then only the per-second refresh runs
			refresh1Int = true;
			refresh100msInt = false;
		} else {
			// vu-meters on every tick, per-second refresh once per default period
			refresh100msInt = true;
			refresh1Int = (mTickingCounter == 0);
			// Integer division: a period of 150 gives a limit of 3, so the refresh runs every 450
			// ms.
			int sTickingCounterLimit = sTickingTimerDefaultPeriod/mTickingTimerPeriod;
			mTickingCounter++;
			if (mTickingCounter >= sTickingCounterLimit) {
				mTickingCounter = 0;	
			}
		}
		
		if (refresh1Int) {
			_onEachSecond();
			_updateRecordingIndicator(mCurrIvRecordingIndicator);
		}
		
		
		if (refresh100msInt) {
		
			int currentMicLevel = _getScaledMicSignalValue();  // get current level
			// The segment count indexes straight into the drawable array.
			Drawable micDrawable = mMicVuMeterDrawables.getDrawable(currentMicLevel); // calculate drawable
			mCurrIvMicVuMeter.setImageDrawable(micDrawable); // display drawable
			// get current level
			int currentSpeakerLevel = _getScaledSpeakerSignalValue();
			Drawable speakerDrawable = mSpeakVuMeterDrawables.getDrawable(currentSpeakerLevel);
			mCurrIvSpeakVuMeter.setImageDrawable(speakerDrawable);
			
		}
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean isPlugged) {
	}
	


	 /** If DTMF enabled, then we enable it again if the user sees Phone Screen again. If Facebook or smth else appears causing Phone Screen to appear again, then we keep DTMF enabled 
	  * @return True is DTMF was restored, otherwise false. Calling function may decide to disable DTMF.
     */
    protected boolean restoreDTMFState() {
     	// Reads the shared DTMF flag, and when it is true posts showDTMFKeypad to the handler, so
     	// it runs after the current message instead of during onStart. Returns true only in that
     	// case.
     	boolean res = false;
    	ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
    	ScreenStateStorage.ScreenState screenState = getMainActivity().getUIController().restoreScreenState(screenKey);
    	if (screenState != null) {
    		// No DTMF is the default
    		Boolean isDTMFEnabled = (Boolean)screenState.getData("DTMFKeypadShowing");
    		if (isDTMFEnabled != null && isDTMFEnabled) {
    			// DTMF should be enabled; the keypad is shown from the handler queue
    		    mHandler.post(new Runnable() {
                    public void run() {
                        showDTMFKeypad();                                                           
                    }
    		    });    		    
    			res = true;
    		}
    		// The restored state is written back under the same key, so it is still there on the
    		// next restore.
    		getMainActivity().getUIController().saveScreenState(screenKey, screenState);
    	}
    	return res;
    };

    // DTMF enabled or disabled state is saved in a common screen state shared between landscape and portrait mode
    protected void saveDTMFState(boolean isDTMFEnabled) {
    	// Shared key: the flag written here is read by whichever in-call layout starts next, for
    	// example after a rotation.
    	ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
    	ScreenStateStorage.ScreenState screenState = getMainActivity().getUIController().restoreScreenState(screenKey);
    	if (screenState == null) {
    		screenState = new ScreenStateStorage.ScreenState();
    	}
    	screenState.setData("DTMFKeypadShowing", isDTMFEnabled);
		getMainActivity().getUIController().saveScreenState(screenKey, screenState);
    }
	
    /**
     * Shows or hides the warning in each layout that has one.
     */
    public void setPoorNetworkQuality(boolean isQualityPoor) {
    	if (mPoorNetworkQualityInidicator_Incall != null) {
    		mPoorNetworkQualityInidicator_Incall.setVisibility(isQualityPoor?View.VISIBLE:View.GONE);
    	}
       	if (mPoorNetworkQualityInidicator_InConference != null) {
    		mPoorNetworkQualityInidicator_InConference.setVisibility(isQualityPoor?View.VISIBLE:View.GONE);
    	}
       	if (mPoorNetworkQualityInidicator_InallAndHold != null) {
    		mPoorNetworkQualityInidicator_InallAndHold.setVisibility(isQualityPoor?View.VISIBLE:View.GONE);
    	}
    };

	/**
	 * Flips to the keypad only when it is GONE. If the control panel is already GONE, the
	 * animation runs reversed. The handler is kept when one exists. The state is saved as showing
	 * even when the keypad was already visible.
	 */
	protected void showDTMFKeypad() {
		if (mDtmfKeypadPanel.getVisibility() == View.GONE) {

			// With flip
			DtmfFlipAnimation animation = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			if (mCallControlPanel.getVisibility() == View.GONE) {
				animation.reverse(); 
			}
			TextView tvPhoneNumber = mTvDisplayName_Incall;
			if (tvPhoneNumber == null) {
				tvPhoneNumber = mTvDisplayName1_InConference;
			}
			if (tvPhoneNumber == null) {
				tvPhoneNumber = mTvDisplayName1_IncallAndHold;
			}
			if (mDtmfPanelHandler == null) {
				mDtmfPanelHandler = new DtmfPanelHandler(getMainActivity(), mDtmfKeypadPanel, tvPhoneNumber);
			}
			mCenterPanelWrapper.startAnimation(animation);

			if(mIbBackToCall_InCall != null) mIbBackToCall_InCall.setVisibility(View.VISIBLE);
		    if(mBottomContainer_IncallAndHold != null) mBottomContainer_IncallAndHold.setVisibility(View.VISIBLE);
		    if(mBottomContainer_InConference != null) mBottomContainer_InConference.setVisibility(View.VISIBLE);
		}
		// remember DTMF state for the other orientation
		saveDTMFState(true);
	}

	/**
	 * Redraws the output controls from the current output. Bluetooth hides the toggles and shows
	 * the Bluetooth icon. Speaker or earpiece shows the speaker toggle, checked or unchecked,
	 * unless Bluetooth is connected; then the toggles are hidden and the matching spinner icon is
	 * shown. Every other output, wired included, takes the earpiece branch.
	 */
	protected void updateAudioOutputButton() {
		boolean isBtConnected = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		
		switch (getPhoneUICtrl().getPhoneAudioOutput()) {
		case eBluetooth:
			setupSpeakerPhoneTogglerVisibility(View.GONE);
			// select Bluetooth device
			setupDeviceOutputSpinner(R.drawable.icon_bluetooth_spinner);
			break;
		case eSpeakerPhone:
			if (isBtConnected) {
				setupSpeakerPhoneTogglerVisibility(View.GONE);  // the speakerphone toggle is shown only when BT is not connected
				setupDeviceOutputSpinner(R.drawable.icon_speaker_spinner);
			} else {
				setupSpeakerPhoneTogglerVisibility(View.VISIBLE);
				updateSpeakerButton(true);
			}
            break;
		default:
		    // select handset earpiece
			if (isBtConnected) {
				setupSpeakerPhoneTogglerVisibility(View.GONE);
				setupDeviceOutputSpinner(R.drawable.icon_handset_earpiece_spinner);
			} else {
				setupSpeakerPhoneTogglerVisibility(View.VISIBLE);
				updateSpeakerButton(false);
			}
		}
	}

	public void updatePacketLossInfo(int packetLoss) {
		// Shows the value as a percentage, for example 3 becomes "3%". The single-call text view
		// must exist.
		mTvPktLoss_Incall.setText(packetLoss+"%");
	}
	
	/**
	 * Video and its action bar are shown only when mCall1's account exists and has video enabled.
	 */
	protected void updateVideoBtnVisibilityInCall() {
        IAccountsUiCtrlActions obj = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
        String accountNickname = mCall1.getAccountNickname();
        Account a = obj.getAccount(accountNickname);
        if (a != null && obj.isVideoEnabled(a)) {
        	mIbVideo_Incall.setVisibility(View.VISIBLE);
        	mLlActionBar_Incall.setVisibility(View.VISIBLE);
        } else {
        	mIbVideo_Incall.setVisibility(View.GONE);
			mLlActionBar_Incall.setVisibility(View.GONE);
        }
	}
	
    protected void updateVideoBtnVisibilityInCallAndHold() {
        // Uses the call that is not held: mCall2 when mCall1 is on hold, otherwise mCall1.
        CallData callData = (mCall1.getOnHold()) ? mCall2 : mCall1;
        IAccountsUiCtrlActions obj = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
        if (obj.isVideoEnabled(obj.getAccount(callData.getAccountNickname()))) {
            mIbVideo_IncallAndHold.setVisibility(View.VISIBLE);
        } else { 
            mIbVideo_IncallAndHold.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Forces the speaker on for huge screens without Bluetooth or a headset, matching the checked
	 * state that updateSpeakerBtn shows.
	 */
	protected void verifySpeakerPhoneOnAtHugeScreen() {
		if (Utils.isHugeScreenSize() && !getPhoneUICtrl().isAudioOutBT() && !getPhoneUICtrl().isHeadsetPlugged()) {
			// on huge screens without headset or BT, force the speakerphone on
			Log.d(LOG_TAG, "forced turn on speakerphone on huge screen");
			SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(true);
		}
	}
	
	
	/**
	 * The three in-call layouts that mCurrentIncallLayout switches between.
	 */
	enum EIncallLayout {
        eIncall,
	    eIncallAndHold,
	    eInConference
	}   
}
