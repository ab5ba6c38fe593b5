/*
 * Bridges the app's settings and billing state to the shared VideoManager and exposes per-call
 * video operations. The constructor turns video off when no camera exists or on one device model,
 * and subscribes to video settings, billing and VideoManager events. It then pushes slow-device,
 * quality level, enable and landscape values into VideoManager and picks the capture size. Later
 * setting or purchase changes re-push just the affected values, and disabling video tears down
 * video on every live call. shutDown detaches the observers and destroys the VideoManager
 * singleton, so the per-call methods must not be used afterwards.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.IVideoStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.video.recorder.CameraRecorder;

import java.util.Set;

public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IBillingCtrlObserver,
		ISettingsObserver, IVideoCtrlEvents, IVideoStateObserver {
	/**
	 * <p>
	 * The <code>Log</code> tag for logging within this class.
	 * </p>
	 */
	private final String LOG_TAG = "VideoController";

	private IController mController;

	private ISettingsCtrlActions mSettingsCtrl;
	
    /**
     * Cached singleton used by the per-call methods; shutDown sets it to null, after which those
     * methods throw NullPointerException.
     */
    private VideoManager mVideoManager;
	
	public VideoController (IController aController){
		Log.d(LOG_TAG, "VideoController()");
		
		mController = aController;

        // Must be fetched first: the camera check, observer registration and every settings getter
        // below read through this reference.
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        
        // Turn off video if there is no camera
		if (CameraRecorder.getNumberOfCameras() < 1)
			mSettingsCtrl.set(ESetting.VideoEnabled, false);
		
		mSettingsCtrl.attachObserver(this, new ESettingGroup[] {ESettingGroup.VideoSettings} );
		mController.getBillingCtrl().getObservable().attachObserver(this);
		// Video is always disabled on this device model
		if (Utils.getDeviceModel().equals("GT-S7560M")){
			mSettingsCtrl.set(ESetting.VideoEnabled, false);
		}

		Log.d(LOG_TAG, "Video Enabled : " + (mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) 
				&& mSettingsCtrl.getBool(ESetting.VideoEnabled)));
		
		mVideoManager = VideoManager.getInstance();
		mVideoManager.attachObserver(this);
		
		// Slow mode is set unless the CPU is both very fast and NEON-capable, so a fast CPU
		// without NEON still counts as slow.
		VideoManager.getInstance().setSlowDevice(!Utils.isVeryFastCPU() || !Utils.isNeonSupportedCPU());
		// These pushes run after the camera and device-model overrides above, so VideoManager
		// starts with the overridden enable flag.
		VideoManager.getInstance().setPreferedVideoLevel(getVideoLevelFromSettings());
		VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());
		VideoManager.getInstance().setSendLandscape(getVideoSendLandscapeFromSettings());
		
		createRecorderNativeObjects();
	}
	
	@Override
	public void shutDown() throws Throwable {
		Log.d(LOG_TAG, "shutdown()");
		mController.getBillingCtrl().getObservable().detachObserver(this);
	    // Detaches while the instance is still reachable, before the singleton is destroyed and
	    // the reference dropped.
	    mVideoManager.detachObserver(this);
	    VideoManager.destroy();
	    mVideoManager=null;
	    mSettingsCtrl.detachObserver(this);
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}
	
	private void createRecorderNativeObjects() {
		
        CameraRecorder.setCameraRecorderClassReference(); 
		
		CameraRecorder.setUseFrontCameraByDefault(mSettingsCtrl.getBool(ESetting.DefaultCameraFront));		
		
		// A level of 5 gives 176x144, while levels 0 and 12 both give 352x288; the front-camera
		// flag goes in as 1 or 0 in both trailing arguments.
		final boolean useFront = mSettingsCtrl.getBool(ESetting.DefaultCameraFront);
		// Low quality levels (other than 0) use QCIF, the rest CIF
		if (getVideoLevelFromSettings() <= 11 && getVideoLevelFromSettings() != 0){
            mVideoManager.setVideoOptions(176, 144, 15, 1, useFront ? 1 : 0, useFront ? 1 : 0);		            
            
        } else {
            mVideoManager.setVideoOptions(352, 288, 15, 1, useFront ? 1 : 0, useFront ? 1 : 0);
        }  	        	
	}

	
	@Override
	public boolean addVideo(int callId) {
		return mVideoManager.activateVideo(callId);
	}

	/**
	 * Removes video from a single call
	 */
	@Override
	public boolean removeVideo(int callId) {
		return mVideoManager.deActivateVideo(callId);
	}

	@Override
	public boolean pauseVideoTransmit(int callId) {
		return mVideoManager.pauseVideoTransmit(callId);
	}

	@Override
	public boolean resumeVideoTransmit(int callId) {
		return mVideoManager.resumeVideoTransmit(callId);
	}

	@Override
	public boolean isVideoTransmitStarted(int callId) {
		return mVideoManager.isVideoTransmitStarted(callId);
	}

	@Override
	public void onBillingNotificationPending() {
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem anItem,	boolean isPurchased) {
		// Only the video purchase re-pushes the enable flag, which combines the app feature with
		// the user setting; any exception is logged and dropped.
		try
		{
			Log.v(LOG_TAG, "onItemPurchasedStateChange");
			if(anItem == EBillingItem.VideoFeature){
				Log.v(LOG_TAG, "Video");
				VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());
			}
		}
		catch (Exception e)
		{
			Log.v(LOG_TAG, "e: "+e);
		}
	}

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // The branches are independent. A change set holding several of these settings applies
        // each of them.
        if (changedSettings.contains(ESetting.VideoQualityLevel)){
            VideoManager.getInstance().setPreferedVideoLevel(getVideoLevelFromSettings());
        }
        if (changedSettings.contains(ESetting.VideoEnabled) || changedSettings.contains(ESetting.FeatureVideo) ){
        	VideoManager.getInstance().setVideoEnable(getVideoEnableFromSettings());
        	// Call teardown checks VideoEnabled alone, so a change to FeatureVideo with
        	// VideoEnabled still true updates VideoManager but leaves calls untouched.
        	if(!mSettingsCtrl.getBool(ESetting.VideoEnabled)){
		        // Walks a copy of the call list: calls whose video is Started have it removed, and
		        // every call, started or not, is then marked Stopped.
		        for (CallData callData : mController.getPhoneCtrl().getEvents().getCallListCopy()) 
		        {
		        	if(callData.getVideoData().getState() == CallData.EVideoState.Started){
		        		removeVideo(callData.getCallId());
		        	}
		        	callData.getVideoData().setState(CallData.EVideoState.Stopped);
		        }
        	}
        }
        if (changedSettings.contains(ESetting.SendLandscape)){
        	VideoManager.getInstance().setSendLandscape(getVideoSendLandscapeFromSettings());
        }
    }
    
    public boolean getVideoEnableFromSettings(){
    	return mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) 
				&& mSettingsCtrl.getBool(ESetting.VideoEnabled); 
    }

    public int getVideoLevelFromSettings(){
    	// A null from getEnum falls back to Automatic, so callers always receive an int level.
    	EVideoQualityLevel level = (EVideoQualityLevel)mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
    	if(level == null)
    	{
    		level = EVideoQualityLevel.Automatic;
        }
    	return level.getIntValue();
    }

    public boolean getVideoSendLandscapeFromSettings(){
    	return mSettingsCtrl.getBool(ESetting.SendLandscape) ; 
    }

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
		Log.d(LOG_TAG, "onRCShuttingDown");
	}


}
