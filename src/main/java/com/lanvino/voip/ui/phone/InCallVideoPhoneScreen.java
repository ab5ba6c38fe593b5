/*
 * Runs the in-call video screen for a single active call. onStart picks the one call that is
 * confirmed or connecting, not held and not in a conference, then fills in the caller details,
 * picks the audio route, rebuilds the camera preview and starts a one-second ticker. Video state
 * changes reach updateVideoData through OnCallVideoStateChanged. updateVideoData recreates the
 * player view when the render size changes and switches between the remote picture and the waiting
 * message. Slide animations move the top and centre control panels in and out, and their end
 * callbacks attach or detach the click listeners. The preview state, together with the call's
 * capture auto-start flag, decides whether video transmit is resumed or paused when the preview
 * surface appears.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.video.player.PlayerGLSurfaceView;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.ToggleImageButton;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;

/**
 * Screen shown while a video call is up. The constructor registers it as a phone observer and a
 * bluetooth observer, and onDestroy detaches both. It is its own click and animation listener, so
 * one onClick and one pair of animation callbacks handle every button and every slide.
 */
public class InCallVideoPhoneScreen extends PhoneBaseScreen implements View.OnClickListener, 
    Animation.AnimationListener, IBluetoothCtrlObserver {

    private static final String     LOG_TAG                      = "InCallVideoPhoneScreen";

    /**
     * The single call this screen shows. onStart sets it only when exactly one call passes the
     * eligibility filter. The ticker, the click handlers and the preview surface callbacks all
     * read it, so they assume onStart has already set it.
     */
    private CallData                mVideoCall;
    /**
     * First call in the call list at the last onStart. The transfer button uses it together with
     * mVideoCall2.
     */
    private CallData                mVideoCall1;
    /**
     * Second call in the call list. onStart assigns it only when the list holds exactly two calls
     * and transfer is not hidden; otherwise it keeps whatever value it had before.
     */
    private CallData                mVideoCall2;
    /**
     * Clone of the last video data handled by updateVideoData, used to spot changes in state,
     * render size and receiving flag. onStop sets it to null, so the next update treats every
     * field as new.
     */
    private CallData.VideoData      mVideoData;
    /**
     * Account that owns mVideoCall. Its AutoSpeakerOn setting decides the default speaker route
     * when the call has no stored speakerphone mode.
     */
    private Account                 mAccount;
    
    /**
     * Created on demand by showDTMFKeypad and set to null when the keypad is flipped away, so a
     * non-null value means the keypad handler is live.
     */
    private DtmfPanelHandler        mDtmfPanelHandler;
    
    /**
     * User preference for the centre call-control panel, flipped by the "more" button. Auto-hide
     * slides that panel out only when this is true, and the drawer button's checked state mirrors
     * it.
     */
    private boolean                 mCallControlsShouldBeVisible = true;
    /**
     * Whether the top controls count as shown. The ticker counts down to auto-hide only while this
     * is true, and toggleAllControls uses it to choose hide or show.
     */
    private boolean                 mTopControlsVisible          = false;
    /**
     * Set when auto-hide has slid the centre panel out. showAllControls slides the panel back in
     * only when this is set, so a panel the user closed stays closed.
     */
    private boolean                 mCallControlsAreOffScreen    = false;
    /**
     * Seconds left before the controls auto-hide. Each tick counts it down. Clicks, menu
     * selections and shows reset it to 5, so controls hide about five seconds after the last
     * interaction.
     */
    private int                     mHideAllControlsInSec        = 5;
    
    /**
     * Allows onStop to schedule the "local video not sent" toast once. onStart sets it true and so
     * do actions that leave for another phone view; onStop clears it after its first check.
     */
    private boolean                 mShowVideoNotSentWarningOnLeave = true;

    private RelativeLayout            mVideoContainerLayout;
    private ToggleImageButton       mTibToggleVideo;
    private ImageView                 mIbAddCall;
    private ImageView                 mIbSwapCalls;
    private ImageView                 mIbSwitchCam;
    private ImageView                 mIvContactDetailsChevron;    
    private ToggleImageButton       mTibMore;
    private ImageView                 mTransferVideoCall;
    private View                    mBottomContainer;
    private LinearLayout             mTopControls;
    private LinearLayout             mRecordingLayout;
    
    protected View                   mCenterPanelWrapper;
    protected View                   mDtmfKeypadPanel;
    protected View                   mCallControlPanel;

    private TextView                 mTvDisplayName_IncallVideo;
    private TextView                 mTvCallState_IncallVideo;
    private TextView                 mTvExtension_IncallVideo;
    private TextView                 mTvTime_IncallVideo;
    private TextView                 mTvCodec_IncallVideo;
    private ImageView                 mIvPicture_IncallVideo;
    private ImageView                 mIvRecordingIndicator_IncallVideo;
    private ImageView                 mIvMicVuMeter_IncallVideo;
    private ImageView                 mIvSpeakVuMeter_IncallVideo;
    private TextView                 mTvWaitingForRemoteVideo;
    private TextView                 mTvVideoIsNotSent;
    private ToggleImageButton       mTibSpeakerphone_IncallVideo;
    private ImageView                 mDeviceOutput;
    private ToggleImageButton       mTibMute_IncallVideo;
    private ToggleImageButton       mTibHoldCall_IncallVideo;
    
    private LinearLayout             mPoorNetworkQualityInidicator;

    private OrientationEventListener mOrientationEventListener;
    
    private Animation                mAnimationCallControlIn;
    private Animation                mAnimationCallControlOut;
    private Animation                mAnimationTopControlsIn;
    private Animation                mAnimationTopControlsOut;
    
    private PopupWindow              mPopupDeviceChooser;
    private TextView                 mOutputBT;
    private TextView                 mOutputSpeakerPhone;
    private TextView                 mOutputEarpiece;
    private TextView                 mOutputWiredHeadset;
    private LinearLayout             mBluetoothLayout;
    private ImageView                 mBTSystemSettings;
    
    private IBluetoothCtrlActions    mBluetoothCtrl;
    
    /**
     * True only when this screen itself switched audio to the speakerphone. onStop then restores
     * the previous output. Manual speaker choices clear it so the user's choice is not undone.
     */
    protected boolean                mSpeakerphoneAutoEnabledByVideoScreen;
    private SoundManager             mSoundManager;
    
    /**
     * True when the display's unrotated orientation is landscape. updateOrientation uses it to
     * pick which of its two angle-to-orientation tables to apply.
     */
    private boolean                  mNaturalOrientationLS = false;
    
    /**
     * Size given to the player view in addPlayerView, which takes the screen layout size or falls
     * back to the display size.
     */
    private ViewGroup.LayoutParams   mPlayerLayoutParams;
    /**
     * Fills the preview box, so the preview surface always takes the box's full computed size.
     */
    private ViewGroup.LayoutParams   mPreviewLayoutParams;
    
    private PlayerGLSurfaceView      mGlView;
    private PreviewSurface           mPreview;
    private ProgressBar              mProgressBar;
    private ViewGroup                mPreviewBox;
    /**
     * Bottom margin of the preview box from the layout. hideAllControls(false) sets the margin to
     * 0, and showAllControls(false) puts this value back.
     */
    private int                      mPreviewBoxBottomMargin;

    /**
     * Starts as null so the constructor's first setPreviewUiState(Stopped) counts as a change and
     * actually repaints the toggle, spinner and message.
     */
    private EPreviewUiState          mPreviewUiState                 = null;
    
    /**
     * Bound to the looper of the thread that builds the screen. It carries the ticker and the
     * delayed tasks, and onStop and onPhoneUIShutdown clear everything posted to it.
     */
    private Handler                  mHandler                        = new Handler();
    /**
     * The per-second ticker. Each run calls onTimer and then reposts itself until the handler is
     * cleared.
     */
    private Runnable                 mRunnable;
    private static final int         mTickingTimerPeriod             = 1000;
    
    /**
     * One-shot flag for one device model. surfaceCreated sets it while remote video is being
     * received, and the next tick consumes it to rebuild the player view one second later.
     */
    private boolean                  mS4HaxFixRecreatePlayerSurface  = false;
    
    /**
     * Pending delayed toast, held statically so that it outlives the screen's stop. The next
     * onStart of any instance cancels it.
     */
    static ShowDelayedToast          smShowDelayedToast              = null;
    
    ISettingsUiCtrlActions           mSettingsUiCtrl;
    IAccountsUiCtrlActions           mAccountsUiCtrl;

    /**
     * Recording indicator image that the ticker blinks. onStart points it at the in-call video
     * indicator and seeds its tag before the ticker first runs.
     */
    private ImageView                 mCurrIvRecordingIndicator;
    
    /**
     * Binds the views from the base layout and wires click listeners, observers, orientation
     * sensing, the preview, the slide animations and the audio output popup. The order matters:
     * addPreview must come before setPreviewUiState, because that call touches the spinner that
     * addPreview creates.
     */
    public InCallVideoPhoneScreen(MainActivity aContext) {
        super(aContext);

        mSettingsUiCtrl = aContext.getUIController().getSettingsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = aContext.getUIController().getAccountsUICBase().getUICtrlEvents();
        
        mVideoContainerLayout           = (RelativeLayout) getScreenLayout().findViewById(R.id.rlVideoContainer_IncallVideo);
        mTibToggleVideo                 = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibToggleVideo_IncallVideo);
        mIbAddCall                      = (ImageView) getScreenLayout().findViewById(R.id.ibAddCall_IncallVideo);
        mIbSwapCalls                    = (ImageView) getScreenLayout().findViewById(R.id.ibSwap_IncallVideo);
        mIbSwitchCam                    = (ImageView) getScreenLayout().findViewById(R.id.ibSwitchCam_IncallVideo);
        mIvContactDetailsChevron        = (ImageView) getScreenLayout().findViewById(R.id.ivContactDetailsChevron);
        mTibMore                        = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMore_IncallVideo);
        mTransferVideoCall              = (ImageView) getScreenLayout().findViewById(R.id.ibTransferCall_Video);    
        mBottomContainer                = getScreenLayout().findViewById(R.id.llBottomContainer_InCallVideo);
        mTopControls                    = (LinearLayout) getScreenLayout().findViewById(R.id.llTopControls_IncallVideo);
        // Recording indicator.
        mRecordingLayout                = (LinearLayout) getScreenLayout().findViewById(R.id.recordingLayout_IncallVideo);
        
        mCenterPanelWrapper             = getScreenLayout().findViewById(R.id.video_centerPanelWrapper);
        mDtmfKeypadPanel                = getScreenLayout().findViewById(R.id.dtmfKeypadLayout);
        mCallControlPanel               = getScreenLayout().findViewById(R.id.video_callControlLayout);
        
        mIvContactDetailsChevron.setOnClickListener(this);
        
        // Initial listener set. Several of these ids also belong to the top, centre and bottom
        // groups that the animation end callbacks later remove and restore.
        int arr1[] = 
            { 
                R.id.tibToggleVideo_IncallVideo,
                R.id.ibHangupCall_IncallVideo,
                R.id.ibHangupCall_IncallVideo_Bottom,
                R.id.ibBackToCall_IncallVideo,
                R.id.ibSwitchCam_IncallVideo,
                R.id.tibMore_IncallVideo,
                R.id.rlVideoContainer_IncallVideo,
                R.id.ibTransferCall_Video
            };
        for(int id : arr1){
            getScreenLayout().findViewById(id).setOnClickListener(this);
        }
        
        int arr2[] =
            { 
                R.id.ibSwap_IncallVideo,
                R.id.ibAddCall_IncallVideo,
                R.id.tibHoldCall_IncallVideo,
                R.id.tibMute_IncallVideo,                 
                R.id.ibDtmfKeypad_IncallVideo,
                R.id.tibSpeakerphone_IncallVideo,
                R.id.ibIncallDeviceOutput_IncallVideo
            };
        
        for(int i : arr2){
            getScreenLayout().findViewById(i).setOnClickListener(this);
        }
        
        // INVISIBLE rather than GONE, so the hold button's slot keeps its space in the row.
        if( mSettingsUiCtrl.getBool(ESetting.FeatureHideHoldCallButton)){
            getScreenLayout().findViewById(R.id.tibHoldCall_IncallVideo).setVisibility(View.INVISIBLE);
        }
        
        // Hides the button's parent container rather than the button, so any surrounding label or
        // frame disappears with it.
        if( mSettingsUiCtrl.getBool(ESetting.FeatureHideAddCallButton)){
            ((View) getScreenLayout().findViewById(R.id.ibAddCall_IncallVideo).getParent()).setVisibility(View.INVISIBLE);
        }

        mTvDisplayName_IncallVideo      = (TextView) getScreenLayout().findViewById(R.id.tvDisplayName_IncallVideo);
        mTvCallState_IncallVideo        = (TextView) getScreenLayout().findViewById(R.id.tvCallState_IncallVideo);
        mTvExtension_IncallVideo        = (TextView) getScreenLayout().findViewById(R.id.tvExtension_IncallVideo);
        mTvTime_IncallVideo             = (TextView) getScreenLayout().findViewById(R.id.tvTime_IncallVideo);
        mTvCodec_IncallVideo            = (TextView) getScreenLayout().findViewById(R.id.tvCodec_IncallVideo);
        mIvPicture_IncallVideo          = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_IncallVideo);
        mIvRecordingIndicator_IncallVideo  = (ImageView) getScreenLayout().findViewById(R.id.ivRecordingState_IncallVideo);
        mIvMicVuMeter_IncallVideo       = (ImageView) getScreenLayout().findViewById(R.id.ivMicVuMeter_IncallVideo);
        mIvSpeakVuMeter_IncallVideo     = (ImageView) getScreenLayout().findViewById(R.id.ivSpeakVuMeter_IncallVideo);
        // The microphone and speaker level meters start hidden, and nothing in this class shows
        // them again.
        mIvMicVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
        mIvSpeakVuMeter_IncallVideo.setVisibility(View.INVISIBLE);
        mTvWaitingForRemoteVideo        = (TextView) getScreenLayout().findViewById(R.id.tvMessagesWaitingForRemoteVideo_IncallVideo);
        mTvVideoIsNotSent               = (TextView) getScreenLayout().findViewById(R.id.tvMessagesVideoNotSent_IncallVideo);        
        mTibSpeakerphone_IncallVideo    = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibSpeakerphone_IncallVideo);
        mDeviceOutput                   = (ImageView) getScreenLayout().findViewById(R.id.ibIncallDeviceOutput_IncallVideo);
        mTibMute_IncallVideo            = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibMute_IncallVideo);
        mTibHoldCall_IncallVideo        = (ToggleImageButton) getScreenLayout().findViewById(R.id.tibHoldCall_IncallVideo);
        mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
        
        mPoorNetworkQualityInidicator   = (LinearLayout) getScreenLayout().findViewById(R.id.llPoorNetworkIndicator_IncallVideo);
        
        // Registers for phone events such as video state, poor network and mute changes.
        // onOptionsItemSelected may detach it, and onStart attaches it again.
        aContext.getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        aContext.getUIController().getBluetoothCtrl().getObservable().attachObserver(this);
        
        // Each sensor angle goes to updateOrientation, which acts only once video data exists. The
        // listener is enabled in onStart and disabled in onStop.
        mOrientationEventListener = new OrientationEventListener(aContext, SensorManager.SENSOR_DELAY_NORMAL) {            
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation(orientation);
            }
        };
                
        int deviceWidth = Utils.getDevice().getScreen().getScreenWidthInPixels();
        int deviceHeight = Utils.getDevice().getScreen().getScreenHeightInPixels();
        int orientation = getMainActivity().getWindowManager().getDefaultDisplay().getRotation();
                
        // A tall reported size while the display is turned a quarter turn, or a wide size at 0 or
        // 180 degrees, means the unrotated orientation is landscape. For example, 1920 wide by
        // 1080 high at ROTATION_0 sets the flag.
        if ( (deviceHeight > deviceWidth) && ( orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270 ) ){

            mNaturalOrientationLS = true;
        }else if ( (deviceHeight < deviceWidth) && ( orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180 ) ){

            mNaturalOrientationLS = true;
        }else{
            mNaturalOrientationLS = false;
        }
        
        // Builds the preview box and its spinner before the preview state is first applied,
        // because updatePreviewUiState changes the spinner's visibility.
        addPreview();
        
        setPreviewUiState( EPreviewUiState.Stopped );
        
        // Each animation reports back to this screen, where onAnimationStart and onAnimationEnd
        // switch panel visibility and attach or detach the matching listeners.
        mAnimationCallControlIn          = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_in_left);
        mAnimationCallControlIn.setAnimationListener(this);
        mAnimationCallControlOut         = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_out_left);
        mAnimationCallControlOut.setAnimationListener(this);
        mAnimationTopControlsIn          = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_in_top);
        mAnimationTopControlsIn.setAnimationListener(this);
        mAnimationTopControlsOut         = AnimationUtils.loadAnimation(getMainActivity(), R.anim.slide_out_top);
        mAnimationTopControlsOut.setAnimationListener(this);
        
        LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Popup listing the audio routes. The last constructor argument makes it focusable, and
        // the non-null background drawable lets outside touches dismiss it on older platform
        // releases.
        View view = inflater.inflate(R.layout.incall_output_device_picker, null, false);
        mPopupDeviceChooser = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupDeviceChooser.setOutsideTouchable(true);
        mPopupDeviceChooser.setTouchable(true);
        mPopupDeviceChooser.setFocusable(true);
        mPopupDeviceChooser.setBackgroundDrawable(new BitmapDrawable());

        // Each route row and the bluetooth settings icon route their clicks to onClick, which sets
        // the output, updates the icon and dismisses the popup.
        mOutputBT           = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth);
        mOutputSpeakerPhone = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_speakerphone); 
        mOutputEarpiece     = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_earpiece);        
        mOutputWiredHeadset = (TextView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_wired);        
        mBluetoothLayout    = (LinearLayout) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bluetooth_layout);        
        mBTSystemSettings   = (ImageView) mPopupDeviceChooser.getContentView().findViewById(R.id.incall_output_bt_settings);        
        mBTSystemSettings.setOnClickListener(this);

        mOutputBT.setOnClickListener(this);
        mOutputSpeakerPhone.setOnClickListener(this);
        mOutputEarpiece.setOnClickListener(this);
        mOutputWiredHeadset.setOnClickListener(this);

        // Bluetooth controller queried for whether a headset is enabled and connected, which
        // decides between the single speaker toggle and the route picker.
        mBluetoothCtrl = aContext.getUIController().getBluetoothCtrl().getEvents();
        
        mSoundManager = SipStackManager.getInstance().getSoundMgr();
    }

    @Override
    public EScreen getScreen() {
        return EScreen.InCallVideoPhoneScreen;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.phone_incall_video_2;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Phone;
    }
    
    /**
     * Registers view-to-colour-setting pairs with the base class. Each mapping names a view id and
     * up to two colour settings.
     */
    @Override
    protected void mapColoringViews(){
        addColorViewMapping( R.id.llActionBar_IncallVideo,                         null, ESetting.ColorCallBackground );
        
        addColorViewMapping( R.id.tibMore_IncallVideo,                             null, ESetting.ColorBrandDefault );
        
        addColorViewMapping( R.id.ibTransferCall_Video,                  ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibSwap_IncallVideo,                    ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.tibToggleVideo_IncallVideo,                      null, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibSwitchCam_IncallVideo,               ESetting.ColorCallText, ESetting.ColorBrandDefault );
        
        addColorViewMapping( R.id.llCallData1_IncallVideo,                         null, ESetting.ColorCallBackground );
        addColorViewMapping( R.id.tvDisplayName_IncallVideo,             ESetting.ColorCallText, null );
        addColorViewMapping( R.id.tvCallState_IncallVideo,               ESetting.ColorCallText, null );
        addColorViewMapping( R.id.tvTime_IncallVideo,                      ESetting.ColorCallText, null );
        addColorViewMapping( R.id.tvExtension_IncallVideo,               ESetting.ColorCallText, null );
        addColorViewMapping( R.id.ivContactDetailsChevron,                 ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.recordingLayout_IncallVideo,                     null, ESetting.ColorSelection );
        addColorViewMapping( R.id.tvRecordingState_IncallVideo,          ESetting.ColorCallText, null );
        
        // Indicators
        addColorViewMapping( R.id.llPoorNetworkIndicator_IncallVideo               , null                    , ESetting.ColorSelection);
        // Same background setting as its container, but colored in inverse mode so the warning
        // text stays readable on the selection colour.
        addColorViewMapping( R.id.tvNetworkIssue_IncallVideo                       , null                    , ESetting.ColorSelection, ColoringHelper.EColoringMode.Inverse);

        addColorViewMapping( R.id.llMessages_IncallVideo,                          null, ESetting.ColorCallBackground );
        addColorViewMapping( R.id.tvMessagesVideoNotSent_IncallVideo,    ESetting.ColorCallText, null );
        addColorViewMapping( R.id.tvMessagesWaitingForRemoteVideo_IncallVideo,    ESetting.ColorCallText, null );

        addColorViewMapping( R.id.video_callControlLayout,                         null, ESetting.ColorCallBackground );
        
        addColorViewMapping( R.id.tvCodec_IncallVideo,                   ESetting.ColorCallText, null );
        
        addColorViewMapping( R.id.tibMute_IncallVideo,                             null, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibDtmfKeypad_IncallVideo,              ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.tibSpeakerphone_IncallVideo,                     null, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.tibHoldCall_IncallVideo,                         null, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibIncallDeviceOutput_IncallVideo,     ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibAddCall_IncallVideo,                 ESetting.ColorCallText, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.ibHangupCall_IncallVideo,                        null, ESetting.ColorBrandDefault );

        // The DTMF keypad is a whole view group, so the helper colors it separately from the
        // single-view mappings.
        if ( mDtmfKeypadPanel != null ){
            ColoringHelper.colorDtmf( (ViewGroup) mDtmfKeypadPanel );
        }
    }
    
    /**
     * Cancels the pending "video not sent" toast, if any, and clears the static slot so it cannot
     * fire after the user returns to this screen.
     */
    private void _cancelShowingToast() {
        if (smShowDelayedToast != null) {
            smShowDelayedToast.cancelDelayedToast();
            smShowDelayedToast = null;
        }
    }

    /**
     * Refreshes the elapsed time and runs the auto-hide countdown. The countdown only moves while
     * the top controls are shown and the remote video view is visible. Example: five ticks after
     * the last click, the count goes 5 to 0 and hideAllControls(true) slides the panels out. Needs
     * mVideoCall set, which holds because the ticker is only started after onStart has chosen the
     * call.
     */
    private void _onEachSecond() {
        long now = SystemClock.uptimeMillis();
        String strTime = getFormattedCallTime(mVideoCall.getCallTimer(), now);
        mTvTime_IncallVideo.setText(strTime);
        
        if (mTopControlsVisible && mGlView != null && mGlView.getVisibility() == View.VISIBLE) {
            mHideAllControlsInSec--;
            if (mHideAllControlsInSec <= 0) {
                hideAllControls(true);
            }
        }
        
        // Samsung Galaxy S4 workaround: recreate the player surface after a short delay.
        if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyS4 && mS4HaxFixRecreatePlayerSurface) {
            // Cleared first so the rebuild is scheduled once per surfaceCreated, not on every
            // tick.
            mS4HaxFixRecreatePlayerSurface = false;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mVideoData != null) {
                        // Argument order is height then width, matching setFrameSize(frameH,
                        // frameW, ...). The video data is the saved clone, so the rebuild uses the
                        // last known render size.
                        setFrameSize(mVideoData.getRenderHeight(), mVideoData.getRenderWidth(), 
                                mVideoData.getLocalOrientation(), mVideoData.getRemoteRotation());
                    }
                }
                
            }, 1000);
        }
    }
    
    /**
     * Flips the centre area from the call controls to the keypad when the keypad is GONE. If the
     * control panel is already GONE, the flip is reversed. The handler gets the display name view,
     * and hideDtmfIfNecessary later restores that view's earlier text from it.
     */
    protected void showDTMFKeypad(){
        // Show dtmf panel if necessary.
        if( mDtmfKeypadPanel.getVisibility() == View.GONE ){
            DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            if( mCallControlPanel.getVisibility() == View.GONE ){
                anim.reverse();
            }
            
            TextView displayTv = mTvDisplayName_IncallVideo;
            if (mDtmfPanelHandler == null) {
                mDtmfPanelHandler = new DtmfPanelHandler(getMainActivity(), mDtmfKeypadPanel, displayTv);
            }
            
            mCenterPanelWrapper.startAnimation(anim);
            
            // Hide preview box.
            mPreviewBox.setVisibility(View.GONE);
            
            mBottomContainer.setVisibility(View.VISIBLE);
        }
        
        // Saved even if the keypad was already open, so restoreDTMFState reopens it on the next
        // onStart.
        saveDTMFState(true);
    }
    
    /**
     * Treats a GONE control panel as "keypad showing". In that case it flips back, restores the
     * name text, drops the handler, shows the preview and saves the closed state. Returns true
     * only when it closed the keypad; the back key uses that to decide between closing the keypad
     * and leaving video.
     */
    private boolean hideDtmfIfNecessary()
    {
        boolean wasVisible = false;
        if( mCallControlPanel.getVisibility() == View.GONE ){            
            DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            anim.reverse();
            mCenterPanelWrapper.startAnimation(anim);

            if( mTvDisplayName_IncallVideo != null && mDtmfPanelHandler != null ){
                mTvDisplayName_IncallVideo.setText(mDtmfPanelHandler.getOldEntryViewText());
            }

            mDtmfPanelHandler = null;
            
            // Show preview box.
            mPreviewBox.setVisibility(View.VISIBLE);
            
            mBottomContainer.setVisibility(View.GONE);
            
            wasVisible = true;
            saveDTMFState(false);
        }
        
        return wasVisible;
    }
    
    /**
     * Runs once per second from the ticker: first the recording indicator blink, then the call
     * time and the auto-hide countdown.
     */
    private void onTimer() {
        _updateRecordingIndicator(mCurrIvRecordingIndicator);        
        _onEachSecond();
    }
    
    /**
     * Kept in the static slot so a later onStart can cancel it before it shows.
     */
    private void _showDelayedToast(String aMessage) {
        smShowDelayedToast = new ShowDelayedToast(getMainActivity().getUIController().getContext());
        smShowDelayedToast.showDelayedToast(aMessage);
    }
        
    /**
     * Blinks the indicator by flipping the image recorded in its Boolean tag. While recording is
     * active and not paused, each tick swaps on and off. After recording stops, a tick that finds
     * the tag on flips it off once more, and the next tick hides the layout. The tag must already
     * hold a Boolean, which onStart seeds.
     */
    private void _updateRecordingIndicator(ImageView status) {
        if (mRecordingLayout != null) {
            boolean shouldBeVisible = getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl().isCallRecordingPaused();
            boolean isVisible = (Boolean) status.getTag();
            if (!shouldBeVisible && !isVisible) {
                mRecordingLayout.setVisibility(View.GONE);
            } else {
                mRecordingLayout.setVisibility(View.VISIBLE);

                isVisible = !isVisible;
                _updateRecordingIndicator(status, isVisible);
            }
        }
    }

    /**
     * Sets the on or off image and records that state in the tag, which the one-argument overload
     * reads on the next tick.
     */
    private void _updateRecordingIndicator(final ImageView status, boolean aIsVisible) {
        status.setImageResource(aIsVisible ? R.drawable.rec_indicator_on
                : R.drawable.rec_indicator_off);
        status.setTag((Boolean) aIsVisible);
    }
    /**
     * Sizes the player to the screen layout. Before the first layout pass that size is 0, so the
     * display size is used instead. The preview box is raised above the new player. The remote
     * view or the placeholder picture is shown according to the receiving flag. Relies on mGlView
     * already holding glView, as setFrameSize arranges.
     */
    private void addPlayerView(ViewGroup container, final PlayerGLSurfaceView glView) {
        
        int width = getScreenLayout().getWidth();
        int height = getScreenLayout().getHeight();

        if ( width <= 0 || height <= 0 ){
            width = getMainActivity().getWindowManager().getDefaultDisplay().getWidth();
            height = getMainActivity().getWindowManager().getDefaultDisplay().getHeight();
        }
        mPlayerLayoutParams = new ViewGroup.LayoutParams(width, height);

        container.addView(glView, mPlayerLayoutParams);
        mPreviewBox.bringToFront();

        boolean isReceiving = mVideoCall.getVideoData().getReceivingVideo();
        if (isReceiving) {

            mGlView.setVisibility(View.VISIBLE);
            mIvPicture_IncallVideo.setVisibility(View.GONE);
            mTvWaitingForRemoteVideo.setVisibility(View.GONE);
        } else {

            mGlView.setVisibility(View.GONE);
            mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
            mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the preview box from scratch: existing children are removed and a new preview
     * surface is added. Width is one fifth of the display height and height is width times 1.2222.
     * Example: a display height of 1920 gives a width of 384 and a height of 469.
     */
    private void addPreview() {

        mPreviewBox = (RelativeLayout) getScreenLayout().findViewById(R.id.llPreviewBoxContainer_IncallVideo);

        mPreviewBox.removeAllViews();
        
        mPreview = new PreviewSurface(getMainActivity());

        int previewW = getMainActivity().getWindowManager().getDefaultDisplay().getHeight() / 5;
        // One device model gets 28 extra pixels of preview width.
        if (Utils.getDevice().getModel() == Device.EModel.SonyXperiaLT30P){
            previewW += 28;
        }
        int previewH = (int) ( previewW * 1.2222 );

        mPreviewBox.bringToFront();
        mPreviewBox.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
        params.height = previewH;
        params.width = previewW;
        
        // Only a positive margin is kept, so a 0 margin left by hideAllControls(false) is never
        // captured as the value to restore.
        if( params.bottomMargin > 0 ){
            mPreviewBoxBottomMargin = params.bottomMargin;
        }

        mPreviewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        
        mProgressBar = new ProgressBar(getMainActivity());
        // Centres a 40 by 40 spinner with margins. With the 384 by 469 box: left (384-40)/2=172
        // and top (469-40)/2=214. It stays hidden until the preview state is Pending.
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(40, 40);
        mPreviewBox.addView(mProgressBar, lp3);
        int progWidth = (mPreviewBox.getLayoutParams().width - mProgressBar.getLayoutParams().width) / 2;
        int progHeight = (mPreviewBox.getLayoutParams().height - mProgressBar.getLayoutParams().height) / 2;
        (( ViewGroup.MarginLayoutParams ) mProgressBar.getLayoutParams()).leftMargin = progWidth;
        (( ViewGroup.MarginLayoutParams ) mProgressBar.getLayoutParams()).topMargin = progHeight;

        mProgressBar.requestLayout();
        mProgressBar.setVisibility(View.GONE);
        
        // Both the player and the preview are SurfaceViews. The media-overlay Z order makes the
        // preview surface draw above the player's surface.
        mPreview.setZOrderMediaOverlay(true); 
        
        mPreviewBox.addView(mPreview, mPreviewLayoutParams);
        mPreview.setVisibility(View.VISIBLE);
    }
    
    /**
     * Rounds to the nearest second by adding 500 ms before dividing. Example: 3725400 ms becomes
     * 3725 s, which is at least 3600, so the hour format gets 1, 2 and 5. Under an hour, 125 s
     * gives 2 minutes and 5 seconds.
     */
    private String getFormattedCallTime(long aCallStartTime, long aNow){
        String time = "";
        long minute = 0;
        long second = 0;
        long hour = 0;
        long totalSeconds = (aNow - aCallStartTime + 500) / 1000;

        if (totalSeconds < 3600) {
            minute = totalSeconds / 60;
            second = totalSeconds % 60;
            time = LocalString.getStr(R.string.minutesAndSeconds, minute, second);
        } else {
            hour = totalSeconds / 3600;
            minute = totalSeconds / 60 % 60;
            second = totalSeconds % 60;
            time = LocalString.getStr(R.string.hoursMinutesAndSeconds, hour, minute, second);
        }
        
        return time;
    }
    
    /**
     * Hides controls only while remote video is visible. Otherwise it resets the countdown and
     * shows everything instead. The animated path slides the top out if shown and the centre out
     * only if the user wants it. The direct path sets both to GONE and drops the preview's bottom
     * margin to 0. Only the animated path reaches onAnimationEnd, which also removes the click
     * listeners.
     */
    private void hideAllControls(boolean shouldAnimate){
        if (mGlView != null && mGlView.getVisibility() == View.VISIBLE) {
            if (shouldAnimate) {
                if (mTopControlsVisible) {                    
                    mTopControls.startAnimation(mAnimationTopControlsOut);
                }
                if (mCallControlsShouldBeVisible) {
                    mCenterPanelWrapper.startAnimation(mAnimationCallControlOut);
                    // Marks that auto-hide, not the user, moved the panel, so showAllControls
                    // knows to slide it back.
                    mCallControlsAreOffScreen = true;
                } else {
                    mCallControlsAreOffScreen = false;
                }
            } else {
                mTopControls.bringToFront();
                mCenterPanelWrapper.bringToFront();
                mTopControls.setVisibility(View.GONE);
                mCenterPanelWrapper.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
                params.bottomMargin = 0;                
            }
            mTopControlsVisible = false;
            updateDrawerButtonState();
        } else {
            mHideAllControlsInSec = 5;
            showAllControls(shouldAnimate);
        }        
    }
    
    /**
     * The drawer button shows checked while the user wants the centre controls visible.
     */
    private void updateDrawerButtonState(){
        // Update state of drawer button.
        mTibMore.setChecked(mCallControlsShouldBeVisible);
    }
    
    /**
     * Only starts the slide. Visibility and listener changes follow in onAnimationStart and
     * onAnimationEnd.
     */
    private void showCallControls(boolean shouldVisible){
        if( shouldVisible ){
            mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
        }else{
            mCenterPanelWrapper.startAnimation(mAnimationCallControlOut);
        }
    }
    
    /**
     * No effect while no keypad handler exists.
     */
    private void setDtmfListenersEnabled(boolean shouldEnable){
        if (mDtmfPanelHandler != null) {
            if(shouldEnable){
                mDtmfPanelHandler.enableClickListeners();
            }else{
                mDtmfPanelHandler.disableClickListeners();
            }
        }
    }
    
    /**
     * The bottom, centre and top groups below must list the same ids in their set and remove
     * versions. Otherwise a button stays inert, or stays clickable, after a slide.
     */
    private void setBottomButtonsListeners(){
        int arr[] =
        { 
            R.id.ibHangupCall_IncallVideo_Bottom,
            R.id.ibBackToCall_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(this);
        }        
    }
    
    private void setCenterButtonsListeners(){        
        int arr[] =  
        { 
            R.id.tibHoldCall_IncallVideo,
            R.id.ibAddCall_IncallVideo,
            R.id.ibHangupCall_IncallVideo,
            R.id.ibDtmfKeypad_IncallVideo,
            R.id.tibMute_IncallVideo,                 
            R.id.tibSpeakerphone_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(this);
        }   
    }
    
    /**
     * The top group includes the "more" button, so it ignores taps from the end of a top slide-out
     * until the next slide-in ends.
     */
    private void setTopButtonsListeners(){        
        int arr[] =  
        { 
            R.id.ibSwap_IncallVideo,
            R.id.tibToggleVideo_IncallVideo,
            R.id.ibSwitchCam_IncallVideo,
            R.id.ibTransferCall_Video,
            R.id.tibMore_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(this);
        }   
    }
    
    private void removeBottomButtonsListeners(){
        int arr[] = { 
            R.id.ibHangupCall_IncallVideo_Bottom,
            R.id.ibBackToCall_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(null);
        }  
    }

    private void removeCenterButtonsListeners(){
        int arr[] = 
        { 
            R.id.tibHoldCall_IncallVideo,
            R.id.ibAddCall_IncallVideo,
            R.id.ibHangupCall_IncallVideo,
            R.id.ibDtmfKeypad_IncallVideo,
            R.id.tibMute_IncallVideo,                 
            R.id.tibSpeakerphone_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(null);
        }  
    }

    private void removeTopButtonsListeners(){                
        int arr[] =
        { 
            R.id.ibSwap_IncallVideo,
            R.id.tibToggleVideo_IncallVideo,
            R.id.ibSwitchCam_IncallVideo,
            R.id.ibTransferCall_Video,
            R.id.tibMore_IncallVideo
        };
        
        for (int i : arr) {
            getScreenLayout().findViewById(i).setOnClickListener(null);
        }  
    }    
    
    /**
     * Animated: slides the top controls in if hidden, and slides the centre panel in only when the
     * user wants it and auto-hide had moved it off screen. Direct: makes both visible and restores
     * the preview's saved bottom margin. The flag is set at once here, and onAnimationEnd sets it
     * again when a slide-in finishes.
     */
    private void showAllControls(boolean shouldAnimate){
        if(shouldAnimate){
            if (!mTopControlsVisible) {
                mTopControls.startAnimation(mAnimationTopControlsIn);
            }
            if( mCallControlsShouldBeVisible ){
                if( mCallControlsAreOffScreen ){
                    mCenterPanelWrapper.startAnimation(mAnimationCallControlIn);
                    mCallControlsAreOffScreen = false;
                }
            }
        }else{
            mTopControls.bringToFront();
            mCenterPanelWrapper.bringToFront();
            mTopControls.setVisibility(View.VISIBLE);
            mCenterPanelWrapper.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewBox.getLayoutParams();
            params.bottomMargin = mPreviewBoxBottomMargin;
        }
        mTopControlsVisible = true;
        updateDrawerButtonState();
    }
    
    /**
     * Detaches the player's frame buffer before dropping the view and shows the contact picture as
     * a placeholder until a new player is added.
     */
    private void removePlayerView() {
        if (mGlView != null) {
            mVideoContainerLayout.removeView(mGlView);
            mGlView.setVideoFrameBuffer(null);
            mGlView = null;
            mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Always replaces the player with a new one sized to the frame, using the rendering mode from
     * settings. The cast frame buffer is attached only when the cast feature and its enabled
     * setting are both on.
     */
    private void setFrameSize(int frameH, int frameW, CallData.EOrientation localOrientation, 
            CallData.ERotation remoteRotation){
        
        Log.d(LOG_TAG,"setFrameSize("+frameH+", "+frameW+")");

        removePlayerView();
        
        mGlView = new PlayerGLSurfaceView(getMainActivity(), frameW, frameH, (EVideoRenderingMode)mSettingsUiCtrl.getEnum(ESetting.VideoRenderingMode, EVideoRenderingMode.class));
        if (mSettingsUiCtrl.getBool(ESetting.FeatureChromecast) && mSettingsUiCtrl.getBool(ESetting.ChromecastEnabled)) {
            mGlView.setVideoFrameBuffer(getMainActivity().getUIController().getCastUICBase().getUICtrlEvents().getVideoFrameBuffer());
        }
        mGlView.setLocalOrientation(localOrientation);
        mGlView.setRemoteRotation(remoteRotation);
        
        addPlayerView(mVideoContainerLayout, mGlView);

        updateDrawerButtonState();
    }
    
    /**
     * Repaints only on a real change, so setting the same state twice does nothing.
     */
    private void setPreviewUiState(EPreviewUiState pvState) {
        if (pvState != mPreviewUiState) {
            mPreviewUiState = pvState;
            updatePreviewUiState();
        }
    }
    
    /**
     * Stopped: toggle enabled and unchecked, "not sent" notice shown. Pending: spinner shown and
     * toggle disabled. Started: toggle checked and notice hidden.
     */
    private void updatePreviewUiState() {
        if (mPreviewUiState == EPreviewUiState.Stopped) {
            mProgressBar.setVisibility(View.GONE);
            mTibToggleVideo.setEnabled(true);
            mTibToggleVideo.setChecked(false);
            mTvVideoIsNotSent.setVisibility(View.VISIBLE);
        } else if (mPreviewUiState == EPreviewUiState.Pending) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTibToggleVideo.setEnabled(false);
            mTibToggleVideo.setChecked(false);
            mTvVideoIsNotSent.setVisibility(View.GONE);
        } else if (mPreviewUiState == EPreviewUiState.Started) {
            mProgressBar.setVisibility(View.GONE);
            mTibToggleVideo.setEnabled(true);
            mTibToggleVideo.setChecked(true);
            mTvVideoIsNotSent.setVisibility(View.GONE);
        }
    }
    
    /**
     * Diffs new video data against the last clone. When the video state changes, the preview state
     * is reset from the capture auto-start flag, with null meaning Stopped. When video is Started
     * and this is the first data, a VideoStarted event or a new render size, the player is
     * rebuilt; for example 640x480 turning into 1280x720 rebuilds it. A change in the receiving
     * flag swaps between the player and the waiting notice.
     */
    public void updateVideoData(CallData callData) {

        CallData.VideoData videoData = callData.getVideoData();
        if ((mVideoData == null || mVideoData.getState() != videoData.getState())) {
            setPreviewUiState(mVideoCall.getVideoData().getCaptureAutoStart() != null && 
                    mVideoCall.getVideoData().getCaptureAutoStart() ? EPreviewUiState.Started : EPreviewUiState.Stopped);
        }

        // With mVideoData null, every condition after the state check is true. So after onStart or
        // onStop, the player is rebuilt as soon as the state is Started.
        if (videoData.getState() == CallData.EVideoState.Started
                && (mVideoData == null || videoData.getLastEvent() == CallData.EVideoEvent.VideoStarted || 
                mVideoData.getRenderWidth() != videoData.getRenderWidth() ||
                mVideoData.getRenderHeight() != videoData.getRenderHeight())) {    
            
            if (mVideoData != null) {
                Log.d(LOG_TAG, "123123: " + mVideoData.getRenderWidth()
                        + "!=" + videoData.getRenderWidth() + "   "
                        + mVideoData.getRenderHeight()
                        + "!=" + videoData.getRenderHeight() + "    mVideoData:" 
                        + mVideoData);
            }
            
            setFrameSize(videoData.getRenderHeight(), videoData.getRenderWidth(),videoData.getLocalOrientation(),videoData.getRemoteRotation() );
        }

        if (mVideoData == null|| mVideoData.getReceivingVideo() != videoData.getReceivingVideo()) {            

            if (callData.getVideoData().getReceivingVideo()){
                if (mGlView != null){
                    mGlView.setVisibility(View.VISIBLE);
                }
                showCallControls(mCallControlsShouldBeVisible);
                mIvPicture_IncallVideo.setVisibility(View.GONE);
                mTvWaitingForRemoteVideo.setVisibility(View.GONE);
                mTibMore.setVisibility(View.VISIBLE);
            }else{
                if (mGlView != null){
                    mGlView.setVisibility(View.GONE);
                }                
                // Without remote video there is nothing to reveal by hiding, so the countdown is
                // reset, both panels slide in and the "more" button is hidden.
                mHideAllControlsInSec = 5;
                showCallControls(true);
                showAllControls(true);
                mIvPicture_IncallVideo.setVisibility(View.VISIBLE);
                mTvWaitingForRemoteVideo.setVisibility(View.VISIBLE);
                mTibMore.setVisibility(View.GONE);
            }
        }        

        // Every update ends with the controls shown without animation, whatever the branches above
        // did.
        showAllControls(false);
        // Stores a clone so that later changes to the call's own video data cannot alter the next
        // comparison.
        mVideoData = videoData.clone();
    }
    
    /**
     * Camera preview surface. Its holder callbacks tie the screen-bright wake lock, the camera
     * recorder's holder and the pausing or resuming of video transmit to the surface's lifetime.
     */
    public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public PreviewSurface(Context context) {
            super(context);
            Log.d("PreviewSurface", "PreviewSurface");
            initialize();
        }

        private void initialize()
        {    
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push-buffer type is what camera preview needs on old platform releases; later
            // releases set it automatically.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            Log.d("PreviewSurface", "initialize");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Log.d("PreviewSurface", "Surface changed, format "+format+", size "+width+"x"+height);
        }

        /**
         * If the preview state is Started, it sets the device orientation and resumes transmit;
         * that needs mVideoData, which updateVideoData sets in onStart. If transmit is already
         * running, a true auto-start flag only marks the preview Started, otherwise transmit is
         * paused. With no running transmit, transmit is paused. The recorder then gets the new
         * holder.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            getPhoneUICtrl().changeWakeLockToBright(true);
            
            Log.d("PreviewSurface", "surfaceCreated");
            
            if (mPreviewUiState == EPreviewUiState.Started){

                VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
                getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());
            } else if (getVideoUICtrl() != null 
                    && mVideoCall != null && getVideoUICtrl().isVideoTransmitStarted(mVideoCall.getCallId())) {

                if (mVideoCall.getVideoData().getCaptureAutoStart() != null && mVideoCall.getVideoData().getCaptureAutoStart()) {
                    setPreviewUiState(EPreviewUiState.Started);
                }
                else {
                    getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
                }
            }
            else if (getVideoUICtrl() != null && mVideoCall != null) {
                getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
            }
            
            CameraRecorder.setHolder(holder);

            showAllControls(false);
            updateDrawerButtonState();
            
            // Arms the one-shot player rebuild that the next tick schedules, for that device model
            // when remote video is being received.
            if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyS4 && mVideoData != null && mVideoData.getReceivingVideo()) {
                mS4HaxFixRecreatePlayerSurface = true;
            }
        }

        /**
         * Pauses transmit unless the call has disconnected, releases the bright wake lock and
         * takes the holder away from the recorder, so nothing draws into a dead surface.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("PreviewSurface", "surfaceDestroyed");
            getPhoneUICtrl().changeWakeLockToBright(false);
            
            if (mVideoCall != null && ( mVideoCall.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED)) {
                getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
            }
            
            CameraRecorder.setHolder(null);
        }
    }
    
    /**
     * Shows or hides the poor network banner; called with false on each onStart to clear a stale
     * warning.
     */
    public void setPoorNetworkQuality(boolean poorQual) {
        Log.d(LOG_TAG, "setPoorNetworkQuality - poorQual: " + poorQual);
        
        if (mPoorNetworkQualityInidicator != null) {
            mPoorNetworkQualityInidicator.setVisibility(poorQual ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the keypad flag stored under PhoneBaseScreen's id, not this screen's id. When the flag
     * is true, showDTMFKeypad is posted to the handler so it runs after onStart finishes, and true
     * is returned. Missing state or a false or absent flag returns false.
     */
    protected boolean restoreDTMFState(){
        
        boolean restored = false;
        
        ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
        ScreenStateStorage.ScreenState retrievedState = getMainActivity().getUIController().restoreScreenState(key);
        
        if( retrievedState != null ){           
            Boolean showDTMF = (Boolean) retrievedState.getData("DTMFKeypadShowing");
            
            if (showDTMF != null && showDTMF) {
                mHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        showDTMFKeypad();                        
                    }});
                
                restored = true;
            }else{
                restored = false;
            }   
        
            getMainActivity().getUIController().saveScreenState(key, retrievedState);
        }else{
            restored = false;
        }
        
        return restored;
    }

    /**
     * Merges the flag into whatever state is already stored under PhoneBaseScreen's id, so other
     * data saved there is kept.
     */
    protected void saveDTMFState(boolean isShowing){
        
        ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
        ScreenStateStorage.ScreenState retrievedState = getMainActivity().getUIController().restoreScreenState(key);
        if( retrievedState == null ){
            retrievedState = new ScreenStateStorage.ScreenState();
        }
        
        retrievedState.setData("DTMFKeypadShowing", isShowing);
    
        getMainActivity().getUIController().saveScreenState(key, retrievedState);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }


    /**
     * Handles the overflow menu. Remove video detaches the phone observer, leaves the video UI and
     * removes video from the call. It also clears auto-start, so transmit stays paused if video
     * returns.
     */
    @Override
    protected boolean onOptionsItemSelected(MenuItem amiSelected) {
        super.onOptionsItemSelected(amiSelected);

        boolean bRet = true;
        mHideAllControlsInSec = 5;
        // Handle item selection.
        if (amiSelected.getItemId() == R.id.miRemoveVideo) {

            // After this detach the screen gets no more phone callbacks (video state, poor
            // network, mute) until onStart attaches it again.
            getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);

            getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();

            getVideoUICtrl().removeVideo(mVideoCall.getCallId());

            mVideoCall.getVideoData().setCaptureAutoStart(false);
            bRet = true;
        }
        else if (amiSelected.getItemId() == R.id.miMergeCallsVideo) {
            // Needs at least two calls, which onPrepareOptionsMenu ensures before adding this
            // item. Video is removed from both calls, held calls are resumed and the two are
            // conferenced. Two 500 ms sleeps block the calling thread for about a second between
            // the steps.
            ArrayList<CallData> callsCopy = getPhoneUICtrl().getCallListCopy();
            getVideoUICtrl().removeVideo(callsCopy.get(0).getCallId());
            getVideoUICtrl().removeVideo(callsCopy.get(1).getCallId());
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG,e.toString());
            }
            if (callsCopy.get(0).getOnHold())
                getPhoneUICtrl().resume(callsCopy.get(0).getCallId());
            if (callsCopy.get(1).getOnHold())
                getPhoneUICtrl().resume(callsCopy.get(1).getCallId());
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            getPhoneUICtrl().conference(callsCopy.get(0).getCallId(), callsCopy.get(1).getCallId());
            bRet = true;
        }
        else if (amiSelected.getItemId() == R.id.miTurnOffRecording) {
            Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn off recording"
                    + ", callID: " + mVideoCall.getCallId());
            // A call id of -1 is treated as invalid. After starting a recording, the state is
            // checked again, a toast appears if it did not start, and the indicator is refreshed
            // either way.
            if (mVideoCall.getCallId() == -1) {
                Log.e(LOG_TAG, "Unexpected case - invalid callID");
                bRet = false;
            } else if (!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId())) {
                Log.e(LOG_TAG, "Unexpected case - recording is already off");
                bRet = false;
            } else {
                getPhoneUICtrl().stopCallRecording(mVideoCall.getCallId());
                 _updateRecordingIndicator(mCurrIvRecordingIndicator);
                bRet = true;
            }
        }
        else if (amiSelected.getItemId() == R.id.miTurnOnRecording) {
            Log.d(LOG_TAG, "onOptionsItemSelectedEx() Turn on recording"
                    + ", callID: " + mVideoCall.getCallId());
            if (mVideoCall.getCallId() == -1) {
                Log.e(LOG_TAG, "Unexpected case - invalid callID");
                bRet = false;
            } else if (getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId())) {
                Log.e(LOG_TAG, "Unexpected case - recording is already on");
                bRet = false;
            } else {
                getPhoneUICtrl().startCallRecording(mVideoCall.getCallId());
                if (!getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId()) ) {
                    CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.msgCouldNotStartRecording), Toast.LENGTH_LONG).show();
                }
                 _updateRecordingIndicator(mCurrIvRecordingIndicator);
                bRet = true;
            }
        }
        else if (amiSelected.getItemId() == R.id.miShowStatistics) {
            new CallStatisticsDialog(getMainActivity()).show();
            bRet = true;
        }
        else {
            bRet = false;
        }
        return bRet;
    }

    /*
     * Prepare menu to be shown
     */
    @Override
    protected boolean onPrepareOptionsMenu(Menu aMenu) {
        // Adds items to the menu passed in. Conference needs more than one call. Recording on or
        // off appears only when recording is enabled and the call is held neither locally nor
        // remotely, and exactly one of the two is offered, based on the current recording.
        // Statistics needs its GUI key set to Enabled.
        super.onPrepareOptionsMenu(aMenu);
        Log.d (LOG_TAG, "onPrepareOptionsMenuEx()");

        aMenu.add(Menu.NONE, R.id.miRemoveVideo, Menu.NONE, LocalString.getStr(R.string.tRemoveVideo)).setIcon(R.drawable.menu_camera);

        if (getPhoneUICtrl().getCallListCopy().size() > 1) {
            aMenu.add(Menu.NONE, R.id.miMergeCallsVideo, Menu.NONE, LocalString.getStr(R.string.tConference)).setIcon(R.drawable.menu_conference);
        }

        ISettingsUiCtrlActions stgEv = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        
        if (stgEv.callRecordingEnabled()) {
            
            if (mVideoCall != null && !mVideoCall.getOnHold() && !mVideoCall.getRemoteHold()) {

                if (getPhoneUICtrl().isCallRecordingActive(mVideoCall.getCallId())) {
                    aMenu.add(Menu.NONE, R.id.miTurnOffRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOffRecording)).setIcon(R.drawable.menu_rec);
                }
                else {
                    aMenu.add(Menu.NONE, R.id.miTurnOnRecording, Menu.NONE, LocalString.getStr(R.string.tTurnOnRecording)).setIcon(R.drawable.menu_rec);
                }
            }
        }

        EGuiVisibility vis = stgEv.getGuiVisibility(stgEv.getGuiKeyMap()
                .getGuiKeyByName("CallStatisticsSystemMenu"));
        if (vis != null && vis == EGuiVisibility.Enabled) {
            aMenu.add(Menu.NONE, R.id.miShowStatistics, 0, LocalString.getStr(R.string.tCallStatistics)).setIcon(R.drawable.icon_statistics);
        }
        return true;
    }

    /**
     * Detaches both observers attached in the constructor before the base teardown.
     */
    @Override
    protected void onDestroy() {
        getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getBluetoothCtrl().getObservable().detachObserver(this);
        
        super.onDestroy();
    }
    
    /**
     * Keypad visibility is kept through saveDTMFState and restoreDTMFState, not through these
     * hooks.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState retrievedState) { 
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState restoredState) {

    }

    @Override
    protected void onStart() {

        // Cancels any pending toast from the last stop and re-arms the warning before the base
        // start runs.
        _cancelShowingToast();
        mShowVideoNotSentWarningOnLeave = true;
        
        super.onStart();
        Log.i(LOG_TAG, "onStart");
        
        // Re-attaches the phone observer in case it was detached while video was removed; an
        // observer already attached is not added twice.
        getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        
        ArrayList<CallData> callsCopy = getPhoneUICtrl().getCallListCopy();
        boolean transferHidden = false;

        // When that feature flag is on, transfer is hidden only if the primary account is
        // registered and either disables transfer or has the transfer GUI key Hidden. An
        // unregistered account leaves transfer shown. Without the flag, only the GUI key decides.
        if (mSettingsUiCtrl.genbandEnabled()) {
            Account account = mAccountsUiCtrl.getPrimaryAccount();

            if (account != null && account.getAccountStatus().equals(EAccountStatus.Registered)) {
                if (account.getBool(EAccSetting.GenbandAccDisableCallTransfer) || mSettingsUiCtrl.getGuiVisibility(
                        mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden) {
                    transferHidden = true;
                }
            }
        } else if (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"))
                == EGuiVisibility.Hidden) {
            transferHidden = true;
        }
        
        // decide if transfer needed or not
        if(callsCopy.size() == 1 || callsCopy.size() > 0 && transferHidden){
            
            mVideoCall1 = callsCopy.get(0);

            ((View) mTransferVideoCall.getParent()).setVisibility(View.GONE);
        }else if(callsCopy.size() == 2){
            
            mVideoCall1 = callsCopy.get(0);
            mVideoCall2 = callsCopy.get(1);
            
            ((View) mTransferVideoCall.getParent()).setVisibility(View.VISIBLE);
        }

        // Drops each call that is not confirmed or connecting, or is held locally, remotely or for
        // video, or is in a conference. The --i re-checks the slot the next element shifted into.
        // Example: held then active gives a removal at 0, i goes back to 0 and the active call is
        // kept, leaving size 1.
        for(int i = 0; i < callsCopy.size(); i++){

            CallData cd = callsCopy.get(i);
            if( (cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED || cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONNECTING) && 
                    cd.getOnHold() == false &&
                    cd.getRemoteHold() == false &&
                    cd.getVideoRemoteHold() == false &&
                    cd.getInConference() == false){
                // Do nothing, call is ok.
            }else{
                callsCopy.remove(i);
                --i;
            }
        }
        
        // Video is shown only when exactly one call is eligible. Zero or several eligible calls
        // leave the video UI through removeVideoInCall.
        if (callsCopy.size() == 1) {

            mVideoCall = callsCopy.get(0);

            addPreview();
            
            setPoorNetworkQuality(false);
            getPhoneUICtrl().setPoorNetworkIndicatorFlag(false);

            // Recording.
            mCurrIvRecordingIndicator = mIvRecordingIndicator_IncallVideo;
            // Seeds the indicator's Boolean tag before the ticker reads it.
            _updateRecordingIndicator(mCurrIvRecordingIndicator, (getPhoneUICtrl().isCallRecordingActive() && !getPhoneUICtrl()
                .isCallRecordingPaused()));

            // Display name.
            String name = mVideoCall.getRemoteUser();
            
            String displayName = mVideoCall.getRemoteDisplayName();
            String serviceName = mVideoCall.getContactMethod();

            String displayNameStr = "";
            String numberStr = "";

            // With no display name, the remote user becomes the name line and the number line is
            // blank. Otherwise the display name is the name and the remote user is the number. The
            // equality checks below use this to tell the two cases apart.
            if (TextUtils.isEmpty(displayName)) {
                displayNameStr = name;
                numberStr = "";
            } else {
                numberStr = name;
                displayNameStr = displayName;
            }
            
            // The branded branches differ only in how the number is formatted. The generic branch
            // formats with the phone controller and adds the contact method in brackets. Example:
            // name Ann, number 1001 and method Mobile give "Ann" and the formatted 1001 followed
            // by " (Mobile)".
            if (Utils.isMetaswitch()) {                                
                String formattedNumber = Validator.getMetaswitchFormattedNumber(name);
                if (displayNameStr.equals(name)) {                    
                    mTvDisplayName_IncallVideo.setText(formattedNumber);
                    mTvExtension_IncallVideo.setText("");
                }else {                    
                    mTvDisplayName_IncallVideo.setText(displayNameStr);
                    mTvExtension_IncallVideo.setText(formattedNumber);
                }
            }else if (Utils.isPhytter()) {                
                if (displayNameStr.equals(name)) {
                    mTvDisplayName_IncallVideo.setText(displayNameStr);
                    mTvExtension_IncallVideo.setText("");
                }else {
                    mTvDisplayName_IncallVideo.setText(displayNameStr);
                    mTvExtension_IncallVideo.setText(numberStr);
                }
            }
            // Generic version.
            else {
                if (displayNameStr.equals(name)) {
                    mTvDisplayName_IncallVideo.setText(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(
                            displayNameStr, true));
                    mTvExtension_IncallVideo.setText("");
                }
                else {
                    mTvDisplayName_IncallVideo.setText(displayNameStr);
                    
                    String str = getMainActivity().getUIController().getPhoneUICBase()
                            .getUICtrlEvents().getFormattedNumber(numberStr, true)+ (TextUtils.isEmpty(serviceName) ? "" : " (" + serviceName + ")");
                    
                    mTvExtension_IncallVideo.setText(str);
                }
            }

            // Codec.
            String codec = mVideoCall.getMediaCodec();            
            // The encrypted label is used when the call is marked encrypted. The codec line can be
            // hidden entirely by the HideAudioCodec setting.
            if( mVideoCall.getIsEncrypted() ){
                String text = LocalString.getStr( R.string.tEncryptedCodec, codec );
                mTvCodec_IncallVideo.setText(text);
            } else {
                String text = LocalString.getStr( R.string.tCodec, codec );                
                mTvCodec_IncallVideo.setText(text);
            }
            
            if( mSettingsUiCtrl.getBool(ESetting.HideAudioCodec)){
                mTvCodec_IncallVideo.setVisibility(View.GONE);
            }

            // Picture.
            mIvPicture_IncallVideo.setImageResource(R.drawable.company_avatar);

            ISettingsUiCtrlActions uiCtrlEvents = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            if (uiCtrlEvents.getBool(ESetting.ContactImage)) {
                Bitmap photoBmp = mVideoCall.getPhoto();

                if ((mVideoCall.getRemotePhotoId() != null) && photoBmp != null) {
                    mIvPicture_IncallVideo.setImageBitmap(photoBmp);
                } else {
                    if (mVideoCall != null && mVideoCall.getCallInfo() != null && 
                            !mVideoCall.getCallInfo().equals("") 
                            && uiCtrlEvents.genbandEnabled()) {
                        if (mVideoCall.getRemotePhoto() == null) {
                            GenbandUtils.loadPhotoBitmapOnDifferentThread(mIvPicture_IncallVideo, mVideoCall);
                        } else {
                            mIvPicture_IncallVideo.setImageBitmap(mVideoCall.getRemotePhoto());
                        }
                    }
                }
            }

            // Call state.
            String callStateStr;
            // Remote hold takes priority: it shows "held by other party" whether or not the call
            // is also held locally. Local hold alone shows "on hold", and neither shows "in call".
            if( mVideoCall.getOnHold() ){
                if( mVideoCall.getRemoteHold() ){
                    callStateStr = LocalString.getStr( R.string.tOnHoldbyOtherParty );
                }else{
                    callStateStr = LocalString.getStr( R.string.tOnHold );
                }                
            }else{
                if( mVideoCall.getRemoteHold() ){
                    callStateStr = LocalString.getStr( R.string.tOnHoldbyOtherParty );
                }else{
                    callStateStr = LocalString.getStr( R.string.tInCall );
                }            
            }
            mTvCallState_IncallVideo.setText(callStateStr);
            
            // Selected account
            mAccount = mAccountsUiCtrl.getAccount(mVideoCall.getAccountNickname());

            boolean videoSupported = mAccountsUiCtrl.isVideoEnabled(mAccount);

            // An account without video enabled sends the UI back out of video, and the rest of the
            // setup is skipped.
            if (!videoSupported) {
                Log.e(LOG_TAG, "showScreen() - Video is not enabled!");
                getPhoneUICtrl().removeVideoInCall();
            } else {
                
                boolean isBtOn = mBluetoothCtrl.isBluetoothEnabledAndConnected();
                boolean isWiredHeadsetOn = getPhoneUICtrl().isWiredHeadsetOn();
                // Applies only while audio goes to the earpiece. A stored per-call speaker mode
                // wins; when none is stored, the account's AutoSpeakerOn decides. Example: no
                // stored mode and AutoSpeakerOn true switch to the speaker and set the auto flag,
                // so onStop can undo it.
                if( getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eHandsetEarpiece ){
                    if( (mVideoCall.getVideoData().getSpeakerphoneMode() == null && mAccount.getBool(EAccSetting.AutoSpeakerOn)) ||                   
                        (mVideoCall.getVideoData().getSpeakerphoneMode() != null && mVideoCall.getVideoData().getSpeakerphoneMode().booleanValue()) ){

                        getPhoneUICtrl().setPhoneAudioOutput( EPhoneAudioOutput.eSpeakerPhone );
                        mSpeakerphoneAutoEnabledByVideoScreen = true;
                    }else{
                        getPhoneUICtrl().setPhoneAudioOutput( EPhoneAudioOutput.eHandsetEarpiece );
                        mSpeakerphoneAutoEnabledByVideoScreen = false;
                    }
                }

                // mVideoData is null here after onStop, so the update treats everything as new and
                // rebuilds the player if video is Started.
                updateVideoData(mVideoCall);
                

                
                CallData callData = mVideoCall;
                IContactsUICtrlEvents contactsEvents = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
                int contactID = contactsEvents.getContactIDByNumber(callData.getRemoteUser());

                // The contact-details chevron appears only when the remote user maps to a stored
                // contact id of 0 or more.
                if (contactID > -1) {            
                    mIvContactDetailsChevron.setVisibility(View.VISIBLE);                    
                }
                else {   
                    mIvContactDetailsChevron.setVisibility(View.GONE);                    
                }
                
                showAllControls(false);
                mHideAllControlsInSec = 5;

                // Correct toggle buttons states.
                if( (isBtOn || isWiredHeadsetOn) == false ){
                    boolean spOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
                    mTibSpeakerphone_IncallVideo.setChecked(spOn);
                }
                
                boolean isMuted = getPhoneUICtrl().isMicrophoneMuted();
                mTibMute_IncallVideo.setChecked(isMuted);
                
                mTibHoldCall_IncallVideo.setChecked(mVideoCall.getOnHold());

                // With more than one call in the list, swap replaces add-call.
                if( getPhoneUICtrl().getCallListCopy().size() > 1 ){
                    mIbSwapCalls.setVisibility(View.VISIBLE);
                    ((View) mIbAddCall.getParent()).setVisibility(View.GONE);
                }else{
                    mIbSwapCalls.setVisibility(View.GONE);
                    ((View) mIbAddCall.getParent()).setVisibility(View.VISIBLE);
                }
                
                // Disabled, not hidden, when the camera cannot be switched. onClick still checks
                // support before switching.
                mIbSwitchCam.setEnabled(VideoManager.getInstance().isSwapVideoCameraSupported());

                if (mOrientationEventListener.canDetectOrientation()) {
                    mOrientationEventListener.enable();
                }
                else {
                    Log.e(LOG_TAG, "CANNOT DETECT ORIENTATION!");
                }

                addPreview();

                // showAllControls above set mTopControlsVisible, so this normally reaches
                // hideAllControls(false). That hides at once when remote video is visible and
                // otherwise resets the countdown and shows the controls.
                if( mTopControlsVisible == false ){
                    showAllControls(false);
                    mHideAllControlsInSec = 5;
                }else{
                    hideAllControls(false);
                }

                // Hides the navigation screen while video is up; onStop shows it again.
                NavigationScreen navigScr = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
                navigScr.hideNavigationScreen();
                
                // Each run ticks and then reposts itself every 1000 ms until onStop or
                // onPhoneUIShutdown clears the handler.
                mRunnable = new Runnable() {

                    @Override
                    public void run() {

                        InCallVideoPhoneScreen.this.onTimer();
                        mHandler.postDelayed(this, mTickingTimerPeriod);
                    }
                };

                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, mTickingTimerPeriod);

                // Chooses between the single speaker toggle and the route picker for the current
                // output.
                updateAudioOutputButton();
                
                // Apply fonts.
                Utils.applyFontsToAllChildViews(getScreenLayout(), false);
                
                Utils.applyFontToTextView(mTvDisplayName_IncallVideo, true);
                Utils.applyFontToTextView(mTvCallState_IncallVideo, true);
                
                // When no saved keypad state is restored and the call is not to the voicemail
                // name, an open keypad is closed. For voicemail the keypad is left as it was.
                if( !restoreDTMFState() && !TextUtils.equals(mVideoCall.getContactDisplayName(), LocalString.getStr(R.string.tVoiceMail)) ){
                    if( hideDtmfIfNecessary()){
                        Log.d(LOG_TAG, "DTMF was visible, now hidden");
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "showScreen() - No active calls on which we can show video screen!");
            getPhoneUICtrl().removeVideoInCall();
        }
    }

    /**
     * Stops the ticker and orientation sensing, and dismisses the route popup. Schedules the
     * "local video not sent" toast at most once per start, when a confirmed, unheld call had video
     * Started and the preview Started. Forces the preview to Stopped, restores the earlier audio
     * route only if this screen chose the speaker, clears mVideoData and shows navigation again.
     */
    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        
        mHandler.removeCallbacksAndMessages(null);
        mOrientationEventListener.disable();
        mPopupDeviceChooser.dismiss();

       if (mRecordingLayout != null){
           mRecordingLayout.setVisibility(View.GONE);
        }
        
        if (mShowVideoNotSentWarningOnLeave) {
            if ( 
                    mVideoCall != null && 
                    mVideoCall.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && 
                    mVideoCall.getOnHold() == false &&
                    mVideoCall.getRemoteHold() == false &&
                    mVideoData != null &&
                    mVideoData.getState() == CallData.EVideoState.Started &&
                    mPreviewUiState != null &&
                    mPreviewUiState == EPreviewUiState.Started
            ){
           
                _showDelayedToast(LocalString.getStr(R.string.tLocalVideoNotSent));
            }
            mShowVideoNotSentWarningOnLeave = false;
        }
        setPreviewUiState(EPreviewUiState.Stopped);
        if (getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone && mSpeakerphoneAutoEnabledByVideoScreen) {            
            getPhoneUICtrl().setPhoneAudioOutput(getPhoneUICtrl().getPreviousPhoneAudioOutput());
        }
        mVideoData = null;
        
        NavigationScreen navigScr = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        navigScr.showNavigationScreen();
        
        super.onStop();
    }

    /**
     * Back first closes an open keypad. Otherwise it re-arms the warning and leaves video. Back is
     * always consumed; other keys go to the base screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if( hideDtmfIfNecessary() == false ){
                mShowVideoNotSentWarningOnLeave = true;
                getPhoneUICtrl().removeVideoInCall();
            }
        }else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aIRealCtrl) {
    
    }

    /**
     * Ignores calls other than the one shown. Updates only while the phone UI state is in-call
     * video, so events arriving after leaving video do not rebuild views.
     */
    @Override
    public void OnCallVideoStateChanged(CallData aCall) {

        super.OnCallVideoStateChanged(aCall);

        Log.d(LOG_TAG, "OnCallVideoStateChanged - getReceivingVideo: "
                + aCall.getVideoData().getReceivingVideo());

        if (mVideoCall ==  null || aCall.getCallId() != mVideoCall.getCallId()) {
            return;
        }

        if (getPhoneUICtrl().getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eInCallVideo) {
            updateVideoData(aCall);
        }
    }

    /**
     * Clears the ticker and any delayed player rebuild when the phone UI shuts down.
     */
    @Override
    public void onPhoneUIShutdown() {
        super.onPhoneUIShutdown();

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Every click resets the auto-hide countdown. The handlers below read mVideoCall, so they
     * assume onStart chose a call.
     */
    @Override
    public void onClick(View v) {

        mHideAllControlsInSec = 5;
        
        if( v.getId() == R.id.ibHangupCall_IncallVideo || v.getId() == R.id.ibHangupCall_IncallVideo_Bottom ) {
            
            Log.i(LOG_TAG, "Hangup video call");
            int errCode = getPhoneUICtrl().hangup(mVideoCall.getCallId());

            if (errCode == 0) {
                getStatusBarUICtrl().sendNewErrorMsg(LocalString.getStr(R.string.tPhoneTabCallError),
                    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
            }
        }
        else if( v.getId() == R.id.tibToggleVideo_IncallVideo ){
            // Stopped to Started sets auto-start, so later updates and surfaceCreated keep the
            // preview Started; it sets orientation and resumes transmit. Started to Stopped clears
            // auto-start and pauses transmit. Pending ignores the tap.
            if (mPreviewUiState == EPreviewUiState.Stopped){

                Log.i(LOG_TAG, "Toggle video, stop->start");
                setPreviewUiState(EPreviewUiState.Started);
                mVideoCall.getVideoData().setCaptureAutoStart(true);
                VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), mVideoData.getLocalOrientation());
                getVideoUICtrl().resumeVideoTransmit(mVideoCall.getCallId());

            } else if (mPreviewUiState == EPreviewUiState.Started){

                Log.i(LOG_TAG, "Toggle video, start->stop");
                setPreviewUiState(EPreviewUiState.Stopped);
                mVideoCall.getVideoData().setCaptureAutoStart(false);
                getVideoUICtrl().pauseVideoTransmit(mVideoCall.getCallId());
            } else {
                Log.e(LOG_TAG, "Toggle video, preview in pending state");
            }
        }
        else if( v.getId() == R.id.ibSwitchCam_IncallVideo ){

            if (VideoManager.getInstance().isSwapVideoCameraSupported()) {

                boolean isOk = VideoManager.getInstance().swapVideoCamera(mVideoCall.getCallId());
                
                // A failed camera switch shows an error and takes the call out of video entirely.
                if (isOk == false) {
                    CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tCameraError), Toast.LENGTH_LONG).show();
                    if (mVideoCall != null) getVideoUICtrl().removeVideo(mVideoCall.getCallId());
                    getPhoneUICtrl().removeVideoInCall();
                }
            }
            else {
                CustomToast.makeCustText(getMainActivity(), getMainActivity().getResources().getString(R.string.tSorryNoAvailableCamera), Toast.LENGTH_SHORT).show();
            }
        }
        else if( v.getId() == R.id.tibMore_IncallVideo ){
            // Flips only the user preference. The slide then follows that preference, and the
            // drawer button mirrors it.
            mCallControlsShouldBeVisible = !mCallControlsShouldBeVisible;
            
            showCallControls(mCallControlsShouldBeVisible);            
            updateDrawerButtonState();
        }
        else if( v.getId() == R.id.tibHoldCall_IncallVideo ){
            // Resuming keeps the video screen. Holding first leaves the video UI and then holds
            // the call.
            if (mVideoCall.getOnHold()) {
                getPhoneUICtrl().resume(mVideoCall.getCallId());
            } else {
                getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().removeVideoInCall();
                getPhoneUICtrl().hold(mVideoCall.getCallId());
            }
        }
        else if (v.getId() == R.id.tibSpeakerphone_IncallVideo) {

            // The toggle is the only route control when no headset is connected. The new speaker
            // state is stored per call for onStart to reapply, and the auto flag is cleared so
            // onStop keeps the user's choice.
            mDeviceOutput.setVisibility(View.GONE);
            mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
            boolean isSpEnabled = getPhoneUICtrl().toggleSpeakerphone();            
            mSpeakerphoneAutoEnabledByVideoScreen = false;
            mTibSpeakerphone_IncallVideo.setChecked(isSpEnabled);
            mVideoCall.getVideoData().setSpeakerphoneMode(isSpEnabled);
            
        }else if(v.getId() == R.id.tibMute_IncallVideo)  {
            // Flips the current mute state; onMicrophoneMuteStateChanged updates the button when
            // the controller reports the change.
            boolean isMicEnabled = getPhoneUICtrl().isMicrophoneMuted();
            getPhoneUICtrl().setMicrophoneMute(!isMicEnabled);                
        }else if(v.getId() == R.id.ibAddCall_IncallVideo)  {
            // Add-call and keypad re-arm the leave warning, because both can lead away from this
            // view.
            mShowVideoNotSentWarningOnLeave = true;
            getPhoneUICtrl().showAddInCall();   
        }else if(v.getId() == R.id.ibSwap_IncallVideo)  {
            getPhoneUICtrl().swap();
        }else if (v.getId() == R.id.ibDtmfKeypad_IncallVideo){
            mShowVideoNotSentWarningOnLeave = true;
            showDTMFKeypad();
        }
        else if (v.getId() == R.id.rlVideoContainer_IncallVideo) {
            // Tapping the video toggles the controls only while remote video is shown, that is,
            // while the waiting notice is not visible.
            if (mTvWaitingForRemoteVideo.getVisibility() != View.VISIBLE) {
                toggleAllControls(true);                
            }
        }
        else if (v.getId() == R.id.ibTransferCall_Video) {

            getStatusBarUICtrl().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferingCall),
                    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);

            // Passes the held call first. Example: if call 1 is held, the arguments are (call 1,
            // call 2); otherwise (call 2, call 1). The button is visible only after onStart has
            // set both calls.
            getPhoneUICtrl().transferReplace(mVideoCall1.getOnHold() ? mVideoCall1.getCallId() : mVideoCall2.getCallId(),mVideoCall1.getOnHold() ? mVideoCall2.getCallId() : mVideoCall1.getCallId());

        }else if(v.getId() == R.id.ibIncallDeviceOutput_IncallVideo)  
        {
            // Refreshes the colours and the bluetooth row before the popup opens in the centre of
            // the screen.
            updateAudioOutputButton();
            mPopupDeviceChooser.showAtLocation(mDeviceOutput, Gravity.CENTER, 0, 0);
        }else if (v.getId() == R.id.incall_output_bluetooth)
        {
            getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
            mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
            mPopupDeviceChooser.dismiss();
        }else if (v.getId() == R.id.incall_output_speakerphone)
        {
            getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
            mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
            mPopupDeviceChooser.dismiss();

            // Choosing the speaker here is a user choice, so onStop will not switch it back.
            mSpeakerphoneAutoEnabledByVideoScreen = false;
        }else if (v.getId() == R.id.incall_output_earpiece)
        {
            getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
            mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
            mPopupDeviceChooser.dismiss();
        }else if (v.getId() == R.id.incall_output_wired)
        {
            getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
            mDeviceOutput.setImageResource(R.drawable.icon_wired_headset_spinner);
            mPopupDeviceChooser.dismiss();
        }else if (v.getId() == R.id.incall_output_bt_settings) {

            getMainActivity().startActivity (new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }
        else if (v.getId() == R.id.ibBackToCall_IncallVideo){
            
            // Reuses the back-key path, which never reads the event, so passing null is fine
            // there.
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
        else if (v.getId() == R.id.ivContactDetailsChevron) {
            
            Log.d(LOG_TAG, "onClick(), chevron clicked");
            // Opens the contact details for the remote user when a contact id exists. With the
            // social feature on, its data is merged into the contact first. Nothing happens when
            // the contact or the call is missing.
            IContactsUICtrlEvents uiContact =  getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
            ISettingsUiCtrlActions uiSettings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            CallData callData = mVideoCall;
            FacebookContactDataObject dataObject = null;
            
            if (callData != null) {
                int contactID = uiContact.getContactIDByNumber(callData.getRemoteUser());
                if (contactID > -1) {
                    if (uiSettings.getBool(ESetting.FeatureFacebook)) {
                        dataObject = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFacebookDataByContactId(contactID);
                    }

                   ContactFullInfo contact = uiContact.getFullContactData(contactID);
                   if (contact != null) {                              
                                                                    
                       if (dataObject != null) {

                           contact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
                           contact.setFacebookLink(dataObject.getLink());
                           contact.setFacebookUid(dataObject.getId());
                       }

                       uiContact.setContactForScreens(contact);
                       getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
                    }
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "onClick(), error: unexpected button pressed !");
        }
    }

    /**
     * Hides the controls when the top ones count as shown, otherwise shows them.
     */
    private void toggleAllControls(boolean shouldAnimate) {
        if( mTopControlsVisible ){            
            hideAllControls(shouldAnimate);
        }else{
            showAllControls(shouldAnimate);
        }
    }

    /**
     * Both panels are raised above the player and preview first. Slide-ins make their panel
     * visible at the start so it is seen moving in. Slide-outs keep it visible until the end.
     */
    @Override
    public void onAnimationStart(Animation animation) {

        mTopControls.bringToFront();
        mCenterPanelWrapper.bringToFront();
        
        if( animation == mAnimationCallControlIn ){
            Log.d(LOG_TAG, "Animation In Started");   
            mCenterPanelWrapper.setVisibility(View.VISIBLE);
        }else if( animation == mAnimationTopControlsIn ){
            Log.d(LOG_TAG, "Animation In Started");  
            mTopControls.setVisibility(View.VISIBLE);
        }else if( animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut){
            Log.d(LOG_TAG, "Animation Out Started");
        }
        
    }

    /**
     * Listeners are attached only after a slide-in completes and removed after a slide-out
     * completes, so taps on panels that are moving or off screen do nothing. The centre panel's
     * slide also enables or disables the keypad's listeners.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        mTopControls.bringToFront();
        mCenterPanelWrapper.bringToFront();
        
        if( animation == mAnimationCallControlIn ){
            Log.d(LOG_TAG, "Animation In End");
            setCenterButtonsListeners();
            setDtmfListenersEnabled(true);
            setBottomButtonsListeners();
        }else if( animation == mAnimationTopControlsIn ){
            Log.d(LOG_TAG, "Animation In End");
            mTopControlsVisible = true;
            setTopButtonsListeners();
        }else if( animation == mAnimationCallControlOut ){
            Log.d(LOG_TAG, "Animation Out End");
            mCenterPanelWrapper.setVisibility(View.GONE);
            removeCenterButtonsListeners();
            setDtmfListenersEnabled(false);
            removeBottomButtonsListeners();
        }else if( animation == mAnimationTopControlsOut ){
            Log.d(LOG_TAG, "Animation Out End");
            mTopControls.setVisibility(View.GONE);
            mTopControlsVisible = false;
            removeTopButtonsListeners();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if( animation == mAnimationCallControlIn || animation == mAnimationTopControlsIn ){
            Log.d(LOG_TAG, "Animation In Repeat");
        }else if( animation == mAnimationCallControlOut || animation == mAnimationTopControlsOut){
            Log.d(LOG_TAG, "Animation Out Repeat");
        }
    }

    /**
     * The local name says enabled, but the value is the muted state, so the button is checked
     * while muted.
     */
    @Override
    public void onMicrophoneMuteStateChanged() {
        
        boolean isMicEnabled = getPhoneUICtrl().isMicrophoneMuted();
        mTibMute_IncallVideo.setChecked(isMicEnabled);
    }

    /**
     * Re-colours the popup and then picks the control. The picker is used only with a bluetooth
     * headset connected, and its icon shows the current route. Without one, the single speaker
     * toggle is shown. Example: speaker output without bluetooth shows the toggle checked. A
     * bluetooth output with no headset hides the bluetooth row and shows the toggle.
     */
    private void updateAudioOutputButton() {
        ArrayList<ColoringData> coloringViews = new ArrayList<ColoringData>();
        coloringViews.add(new ColoringData(-1, null, ESetting.ColorPhoneNumberBackground, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_bluetooth, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_speakerphone, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_earpiece, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_wired, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_bt_settings, ESetting.ColorPhoneNumberText, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_divider_above_speakerphone, ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_divider_above_earpiece,     ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.incall_output_divider_above_wired,        ESetting.ColorPhoneNumberText, null, ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews((ViewGroup) mPopupDeviceChooser.getContentView(), coloringViews);
        boolean isBtConnected = mBluetoothCtrl.isBluetoothEnabledAndConnected();
        mTibSpeakerphone_IncallVideo.setVisibility(View.GONE);
        mDeviceOutput.setVisibility(View.VISIBLE);
        switch( getPhoneUICtrl().getPhoneAudioOutput() ){
            case eBluetooth:
                if( isBtConnected ){
                    mBluetoothLayout.setVisibility(View.VISIBLE);
                    mDeviceOutput.setImageResource(R.drawable.icon_bluetooth_spinner);
                }else{
                    mBluetoothLayout.setVisibility(View.GONE);
                    mDeviceOutput.setVisibility(View.GONE);
                    mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
                }
                break;
                
            case eWiredHeadset:
            case eHandsetEarpiece:
                if( isBtConnected ){
                    mDeviceOutput.setImageResource(R.drawable.icon_handset_earpiece_spinner);
                }else{
                    mDeviceOutput.setVisibility(View.GONE);
                    mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
                    mTibSpeakerphone_IncallVideo.setChecked(false);
                }
                break; 
                
            case eSpeakerPhone:
                if( isBtConnected ){
                    mDeviceOutput.setImageResource(R.drawable.icon_speaker_spinner);
                }else{
                    mDeviceOutput.setVisibility(View.GONE);
                    mTibSpeakerphone_IncallVideo.setVisibility(View.VISIBLE);
                    mTibSpeakerphone_IncallVideo.setChecked(true);
                }
                break;
                
            default:                
                break;     
        }
    }

    /**
     * If the headset disconnects while audio is routed to bluetooth, audio falls back to the
     * earpiece; then the button is refreshed.
     */
    @Override
    public void onBluetoothStateChanged(boolean isBtEnabled) {        
        boolean isBtConnected = mBluetoothCtrl.isBluetoothEnabledAndConnected();
        
        if( !isBtConnected && getPhoneUICtrl().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth ){
            getPhoneUICtrl().setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);            
        }
        
        updateAudioOutputButton();
    }
    
    @Override
    public void onPoorNetworkQuality(boolean poorQuality) {
        super.onPoorNetworkQuality(poorQuality);
        
        setPoorNetworkQuality(poorQuality);
    }    
    
    /**
     * Maps the sensor angle to one of four orientations through 90-degree sectors centred on 0,
     * 90, 180 and 270. Example: angle 90 gives LandscapeRight when the display is naturally
     * portrait and Portariat when it is naturally landscape. An unknown angle of -1 matches no
     * range and keeps the current orientation.
     */
    private void updateOrientation(int aOrientationAngle){
    
        if ( mVideoData != null ){
    
            CallData.EOrientation orientation = mVideoData.getLocalOrientation();
            
            if ( mNaturalOrientationLS ){
    
                if ( ( aOrientationAngle >= 315 && aOrientationAngle <= 360 ) || 
                        ( aOrientationAngle >= 0 && aOrientationAngle <= 45 )  ){
                    orientation = CallData.EOrientation.LandscapeLeft;
                }else if ( aOrientationAngle > 45 && aOrientationAngle <= 135 ){
                    orientation = CallData.EOrientation.Portariat;
                }else if ( aOrientationAngle > 135 && aOrientationAngle <= 225 ){
                    orientation = CallData.EOrientation.LandscapeRight;
                }else if ( aOrientationAngle > 225 && aOrientationAngle < 315 ){
                    orientation = CallData.EOrientation.PortariatRreverse;
                }
            }else{
                if ( ( aOrientationAngle >= 315 && aOrientationAngle <= 360 ) || 
                ( aOrientationAngle >= 0 && aOrientationAngle <= 45 )  ){
                    orientation = CallData.EOrientation.Portariat;
                }else if ( aOrientationAngle > 45 && aOrientationAngle <= 135 ){
                    orientation = CallData.EOrientation.LandscapeRight;
                }else if ( aOrientationAngle > 135 && aOrientationAngle <= 225 ){
                    orientation = CallData.EOrientation.PortariatRreverse;
                }else if ( aOrientationAngle > 225 && aOrientationAngle < 315 ){
                    orientation = CallData.EOrientation.LandscapeLeft;
                }
            }
            
            // Acts only on a change. The new orientation is stored in the saved clone, pushed to
            // the video manager and passed to the player.
            if ( orientation != mVideoData.getLocalOrientation() ){
                
                mVideoData.setLocalOrientation( orientation );

                // The recorder's holder is detached while the device orientation changes and
                // reattached afterwards, so the camera has no surface during the switch.
                SurfaceHolder holder = CameraRecorder.getHolder();                
                if ( holder != null ){
                    CameraRecorder.setHolder( null );
                }

                VideoManager.getInstance().setDeviceOrientation(mVideoCall.getCallId(), orientation);
                
                if ( mGlView != null ){
                    mGlView.setLocalOrientation(orientation);
                }
                
                if ( holder != null ){
                    CameraRecorder.setHolder( holder );
                }
            }
        }
    }
    
    /**
     * Preview states painted by updatePreviewUiState. Only Stopped lets the toggle start transmit,
     * and Pending disables the toggle.
     */
    enum EPreviewUiState{
        Stopped, 
        Pending,
        Started
    }
    
}
