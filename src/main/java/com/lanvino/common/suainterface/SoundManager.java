/*
 * Drives Android audio routing for VoIP calls and incoming-call ringing, and reports each change
 * of active stream to the phone controller. initAudioForCall saves the speakerphone state, then
 * sets the audio mode, output route, solo stream and audio focus; restoreAudioForCall undoes this.
 * initAudioForRingtone and restoreAudioAfterRingtone form a second pair for the ringing phase.
 * While the controller reports a native call in progress or ringing, device settings are left
 * alone. releaseAudioDeviceForNative and restoreAudioDeviceAfterNative hand the native audio
 * device away and back, polling on a Handler. Shared boolean flags keep init and restore
 * idempotent, and static tri-state fields cache device capability probes.
 */
package com.lanvino.common.suainterface;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device.EManufacturer;
import com.lanvino.common.util.device.Device.EModel;

import java.lang.reflect.Method;

public class SoundManager implements AudioManager.OnAudioFocusChangeListener
{
	static {
		// Runs once when the class is loaded, so this call happens before any static or instance
		// method here can reach the SipMain_swig or CallManager_swig native calls.
		Utils.loadCPLibraries();
	}

	private AudioManager mAudioManager;
	/**
	 * Speakerphone state captured before call or ringtone audio changed it; it only has meaning
	 * while mAudioStateSaved is true.
	 */
	private boolean mSpeakerSave = false;
	/**
	 * Set at the end of initAudioForCall and cleared by restoreAudioForCall, so repeated init
	 * calls do nothing; checkAudioOutput also requires it, and while it is set
	 * restoreAudioAfterRingtone leaves the speaker alone.
	 */
	private boolean mCallAudioInited = false;
	/**
	 * Once true, saveAudioState and initAudioForRingtone keep the existing mSpeakerSave, so the
	 * first captured value wins until a restore clears it.
	 */
	private boolean mAudioStateSaved = false;
	/**
	 * Makes Bluetooth call-audio setup and teardown idempotent, so the indicator beep and the
	 * stream notification happen once per transition.
	 */
	private boolean mAudioForCallWithBluetoothInited = false;
	/**
	 * True between initAudioForRingtone and restoreAudioAfterRingtone; checkAudioOutput does
	 * nothing while it is set.
	 */
	private boolean ringtoneAudioInited = false;
	private IController mController;
	private IBluetoothCtrlActions mBluetoothCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private ComponentName mMediaButtonReceiver;
	/**
	 * CallManager microphone mute state saved by releaseAudioDeviceForNative; the
	 * restoreAudioDevice runnable reapplies it once, and only while mInternalMicStateSaved is
	 * true.
	 */
	private boolean mInternalMicState = false;
	private boolean mInternalMicStateSaved = false;
	/**
	 * Created with the no-argument constructor, so it is bound to the constructing thread's
	 * Looper, and restoreAudioDevice runs on that thread.
	 */
	private Handler mHandler;
	/**
	 * Number of 100 ms polls made by restoreAudioDevice; the cap of 100 bounds the wait to about
	 * 10 seconds.
	 */
	private int mWaitCounter = 0;
	
	/**
	 * Capability caches shared by all instances: -1 means not probed yet, 0 means unavailable or
	 * the probe failed, and 1 means available.
	 */
	private static int mIsAudioEffectAvailable = -1;
	private static int mIsAcousticEchoCancelerAvailable = -1;
	private static int mIsAutomaticGainControlAvailable = -1;
	private static int mIsNoiseSuppressorAvailable = -1;
	private static int mIsLowLatencyFeatureAvailable = -1;

	public SoundManager(ISettingsCtrlActions settingsCtrl, IController controller) 
	{
		Log.i("SoundManager", "SoundManager constructor on " + android.os.Build.MODEL);

		this.mController = controller;
		this.mSettingsCtrl = settingsCtrl;
		mHandler = new Handler();
		

		// mBluetoothCtrl, mAudioManager and mMediaButtonReceiver are assigned only when both the
		// controller and the context are present; otherwise they stay null.
		if(mController == null)
		{
			Log.e("SoundManager", "Unexpected case: controller==null");
		}
		else
		{
			// The Bluetooth events object is cached here, although some methods fetch it again
			// from the controller.
			mBluetoothCtrl = mController.getBluetoothCtrl().getEvents();
			

			if(Utils.getContext() == null)
			{
				Log.e("SoundManager", "Unexpected case: context==null");
			}
			else
			{
				mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
				// The same component is registered in requestAudioFocus and unregistered in
				// releaseAudioFocus.
				mMediaButtonReceiver = new ComponentName(Utils.getPackageName(), MediaButtonReceiver.class.getName());
			}
		}
	}
	
	/* Gets current devices low latency buffer size*/
	public static int getLowLatencyBufferSize() {
		int buffSize = 0;
		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager am = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
			String framesPerBuffer;
			try{
				Class<?>[] argTypes = new Class[] {String.class};
				Object[] arglist = new Object[] {new String(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)};
				// getProperty is looked up by reflection, so its absence ends up in the catch
				// block and the result is 0.
				Method mInvode = am.getClass().getMethod("getProperty", argTypes);
				framesPerBuffer = (String) mInvode.invoke(am,arglist);
				buffSize = Integer.parseInt(framesPerBuffer);
			}
			catch(Exception e) 
			{
				Log.e("SoundManager", "Error getting low latency buffer size", e);
			 	buffSize = 0;
			}
		}
		return buffSize;
	}
	
	/* Gets current devices low latency sample rate*/
	public static int getLowLatencySampleRate() {
		int sampleRate = 0;
		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager am = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
			String nativeSampleRate;
			try{
				Class<?>[] argTypes = new Class[] {String.class};
				Object[] arglist = new Object[] {new String(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)};
				Method mInvode = am.getClass().getMethod("getProperty", argTypes);
				nativeSampleRate = (String) mInvode.invoke(am,arglist);
				sampleRate = Integer.parseInt(nativeSampleRate);
			} 
			catch(Exception e) 
			{
				Log.e("SoundManager", "Error getting low latency sample rate", e);
				sampleRate = 0;
			}
		}
		return sampleRate;
	}

	/**
	 * Bluetooth takes precedence over the manufacturer checks: SCO when Bluetooth is enabled and
	 * connected, then VOICE_CALL on Amazon, SYSTEM on ZTE, and RING otherwise.
	 */
	private int getRingtoneStream()
	{	
		int res = AudioManager.STREAM_RING;

		if (mController.getBluetoothCtrl().getEvents().isBluetoothEnabledAndConnected())
		{
			res = AudioManager.STREAM_BLUETOOTH_SCO; 
		}
		else if (Utils.getDevice().getManufacturer() == EManufacturer.Amazon) 
		{
			res = AudioManager.STREAM_VOICE_CALL;
		}
		else if (Utils.getDevice().getManufacturer() == EManufacturer.ZTE) 
		{
			res = AudioManager.STREAM_SYSTEM;
		}
		
		return res;
	}

	private void initAudioForCallWithBluetooth()
	{
		Log.i("SoundManager", "initAudioForCallWithBluetooth - " + mAudioForCallWithBluetoothInited);
		// The flag is set before the beep and the notification, and is only cleared by
		// unsetAudioForCallWithBluetooth.
		if (!mAudioForCallWithBluetoothInited)
		{
			mAudioForCallWithBluetoothInited = true;
			startBTCallToneIndicator();
			mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.STREAM_BLUETOOTH_SCO);
		}
	}
	
	public static boolean isAcousticEchoCancelerAvailable()
	{
		if (mIsAcousticEchoCancelerAvailable == -1)
		{
			// The cache is set to 0 before probing, so any exception from reflection or invoke
			// leaves 0 and the probe is never retried.
			mIsAcousticEchoCancelerAvailable = 0;
			try 
			{
				// Reflection lets a missing class simply yield false; the result is cached, so
				// later changes in availability are not seen.
				Class<?> cls = Class.forName("android.media.audiofx.AcousticEchoCanceler");
				Method checkAcousticEchoCanceler = cls.getMethod("isAvailable");
				mIsAcousticEchoCancelerAvailable = (Boolean) checkAcousticEchoCanceler.invoke(null) ? 1 : 0;
				Log.v("SoundManager", "AcousticEchoCanceler is supported by device? " + mIsAcousticEchoCancelerAvailable);
			} catch (Exception e) {
				Log.v("SoundManager", "AcousticEchoCanceler does not supported by device.");
			}
		}
		return mIsAcousticEchoCancelerAvailable == 1 ? true : false;
	}
	
	public static boolean isAudioEffectAvailable()
	{
		if (mIsAudioEffectAvailable == -1)
		{
			mIsAudioEffectAvailable = 0;
			try 
			{
				// Only checks that the class loads; unlike the other probes, it calls no
				// isAvailable method.
				Class.forName("android.media.audiofx.AudioEffect");
				mIsAudioEffectAvailable = 1;
				Log.v("SoundManager", "AudioEffect is supported by device? " + mIsAudioEffectAvailable);
			} catch (Exception e) {
				Log.v("SoundManager", "AudioEffect does not supported by device.");
			}
		}
		return mIsAudioEffectAvailable == 1 ? true : false;
	}
	
	public static boolean isAutomaticGainControlAvailable()
	{
		if (mIsAutomaticGainControlAvailable == -1)
		{
			mIsAutomaticGainControlAvailable = 0;
			try 
			{
				Class<?> cls = Class.forName("android.media.audiofx.AutomaticGainControl");
				Method checkAutomaticGainControl = cls.getMethod("isAvailable");
				mIsAutomaticGainControlAvailable = (Boolean) checkAutomaticGainControl.invoke(null) ? 1 : 0;
				Log.v("SoundManager", "AutomaticGainControl is supported by device? " + mIsAutomaticGainControlAvailable);
			} catch (Exception e) {
				Log.v("SoundManager", "AutomaticGainControl does not supported by device.");
			}
		}
		return mIsAutomaticGainControlAvailable == 1 ? true : false;
	}
	
	public static boolean isLowLatencyFeatureAvailable()
	{
		if (mIsLowLatencyFeatureAvailable == -1)
		{
			mIsLowLatencyFeatureAvailable = 0;
			// Based on the package manager's low-latency audio feature flag, probed once and
			// cached.
			if (Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
				mIsLowLatencyFeatureAvailable = 1;
			Log.v("SoundManager", "LowLatency is available? " + mIsLowLatencyFeatureAvailable);
		}
		return mIsLowLatencyFeatureAvailable == 1 ? true : false;
	}
	
	public static boolean isNoiseSuppressorAvailable()
	{
		if (mIsNoiseSuppressorAvailable == -1)
		{
			mIsNoiseSuppressorAvailable = 0;
			try 
			{
				Class<?> cls = Class.forName("android.media.audiofx.NoiseSuppressor");
				Method checkNoiseSuppressor = cls.getMethod("isAvailable");
				mIsNoiseSuppressorAvailable = (Boolean) checkNoiseSuppressor.invoke(null) ? 1 : 0;
				Log.v("SoundManager", "NoiseSuppressor is supported by device? " + mIsNoiseSuppressorAvailable);
			} catch (Exception e) {
				Log.v("SoundManager", "NoiseSuppressor does not supported by device.");
			}
		}
		return mIsNoiseSuppressorAvailable == 1 ? true : false;
	}

	/**
	 * Captures the speaker state only once. During a native call or ring it saves nothing and
	 * leaves mAudioStateSaved false, so a later call can still capture the state.
	 */
	private void saveAudioState()
	{
		Log.d("SoundManager", "saveAudioState - " + mAudioStateSaved);
		if (!mAudioStateSaved) 
		{
			boolean skipSaving = false;
			
			if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
					mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) {
				Log.v("SoundManager", "Native call in progress. Not saving speakerphone state.");
				skipSaving = true;
			} 
			if (!skipSaving) {
				mSpeakerSave = mAudioManager.isSpeakerphoneOn();
				mAudioStateSaved = true;
			}
		}
	}
	
	/**
	 * Device-specific speaker-off sequence: the native device is switched off, the code waits 400
	 * ms, turns the speaker off, re-enables the device and re-requests focus. The mute state read
	 * first is then reapplied.
	 */
	private void setSpeakerphoneOffSamsungGT5510()
	{	
		IPhoneCtrlEvents phoneUiCtrl = null;
		boolean oldIsMicrophoneMuted = false;
		
		if(mController != null)
		{
			phoneUiCtrl = mController.getPhoneCtrl().getEvents();

			if(phoneUiCtrl != null)
			{
				oldIsMicrophoneMuted = phoneUiCtrl.isMicrophoneMuted();
			}
			else
			{
				Log.e("SoundManager", "Unexpected case: phoneUiCtrl == null");
			}
		}
		else
		{
			Log.e("SoundManager", "Unexpected case: mController == null");			
		}

		setNoDevice();
		
		try
		{
			// Blocks the calling thread for 400 ms; an interruption is swallowed.
			Thread.sleep(400);
		}
		catch (InterruptedException e) { }					
		
		mAudioManager.setSpeakerphoneOn(false);
		setDevice();
		requestAudioFocus();
		
		if(phoneUiCtrl != null)
		{
			phoneUiCtrl.setMicrophoneMute(oldIsMicrophoneMuted);
		}
	}

	/**
	 * Turning the speaker on also records eSpeakerPhone as the phone output, while turning it off
	 * leaves the recorded output unchanged. notifyNative decides whether SipMain_swig is informed.
	 */
	private void setSpeakerphoneOn(boolean speakerphoneOn, boolean notifyNative)
	{
		Log.d("SoundManager", "Speakerphone " + (speakerphoneOn ? "On" : "Off"));
		Log.printlnSimplified(6, "Sound", "Speakerphone " + (speakerphoneOn ? "On" : "Off"));
		
		if(Utils.isSamsungGT5510() && !speakerphoneOn)
		{
			setSpeakerphoneOffSamsungGT5510();
		}
		else	
		{
			mAudioManager.setSpeakerphoneOn(speakerphoneOn);
		}
		
		if (speakerphoneOn)
		{
			mController.getPhoneCtrl().getEvents().setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
		}
		
		if (notifyNative)
		{
			SipMain_swig.NotifySpeakerphoneOn(speakerphoneOn);
		}
	}

	private void startBTCallToneIndicator()
	{
		// Plays the indicator tone only when bluetooth is connected (or the bluetooth controller is unknown)
		if(mBluetoothCtrl == null || mBluetoothCtrl.isBluetoothEnabledAndConnected())
		{
			ToneGenerator tonegen  = null;
			try {
				// Uses the voice-call stream at half the maximum volume. The tone is stopped right
				// after it starts, and the generator is released.
				tonegen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
			}
			catch (RuntimeException e)
			{
				Log.w("SoundManager", "Initializing ToneGenerator, exception : " + e);
			}

			if (tonegen != null)
			{
				tonegen.startTone(ToneGenerator.TONE_PROP_BEEP);
				tonegen.stopTone();
				tonegen.release();
			}
		}
	}

	public int getAECMode()
	{
		return mSettingsCtrl.getInt(ESetting.AECMode);
	}

	public int getAudioApiType()
	{
		return mSettingsCtrl.getInt(ESetting.AudioApiType);
	}

	public AudioManager getAudioManager()
	{
		return mAudioManager;
	}

	public int getAudioSource()
	{
		return mSettingsCtrl.getInt(ESetting.AudioSource);
	}

	/**
	 * Chooses the stream used for solo, focus and volume. The archos brand gets MUSIC, connected
	 * Bluetooth gets SCO, and otherwise the playback-stream setting of the SoundManager held by
	 * SipStackManager applies, or VOICE_CALL if there is none.
	 */
	public int getInCallStream()
	{
		if (android.os.Build.BRAND.equalsIgnoreCase("archos"))
		{
			Log.i("SoundManager", "ICS1: " + AudioManager.STREAM_MUSIC);
			return AudioManager.STREAM_MUSIC;
		}
		if (mBluetoothCtrl.isBluetoothEnabledAndConnected())
		{
			Log.i("SoundManager", "ICS2: " + AudioManager.STREAM_BLUETOOTH_SCO);
			return AudioManager.STREAM_BLUETOOTH_SCO;
		} else
		{
			SoundManager sndMgr = SipStackManager.getInstance().getSoundMgr();
			int res = AudioManager.STREAM_VOICE_CALL;
			if (sndMgr != null)
			{
				res = sndMgr.getPlaybackStream();
			}
			Log.i("SoundManager", "ICS3: " + res);
			return res;
		}
	}

	/**
	 * Multipliers apply cumulatively: ×2 for a Samsung GT-I9100 or an HtcOne, then ×8 with a wired
	 * headset or ÷8 without one on Nexus 4/5 at API 19 or lower. A setting of 1.0 on a Nexus 5
	 * without a headset gives 0.125.
	 */
	public float getMicrophoneGain()
	{
		float gain = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);
		if (Utils.isSamsung()) {
			if (Utils.getDeviceModel().toUpperCase().equals("GT-I9100")) {
				gain *= 2.0;
			}
		} else {
			if (Utils.getDevice().getModel() == EModel.HtcOne) {
				gain *= 2.0;
			}
		}
		if( (Utils.getDevice().getModel() == EModel.GoogleNexus4 || Utils.getDevice().getModel() == EModel.GoogleNexus5) && Utils.getApiLevel() <= Build.VERSION_CODES.KITKAT ) {
			if ( isWiredHeadsetOn()) 
				gain *= 8.0;
			else 
				gain /= 8.0;
		}
		return gain;
	}
	
	public int getPlaybackStream() 
	{
		int res = AudioManager.STREAM_VOICE_CALL;
		// Maps setting values 0–5 to streams, so 3 gives MUSIC; any other value keeps VOICE_CALL.
		switch(mSettingsCtrl.getInt(ESetting.PlaybackStream)) 
		{
			case 0: 
				res = AudioManager.STREAM_VOICE_CALL;
				break;
			case 1: 
				res = AudioManager.STREAM_SYSTEM;
				break;
			case 2: 
				res = AudioManager.STREAM_RING;
				break;
			case 3:
				res = AudioManager.STREAM_MUSIC;
				break;
			case 4: 
				res = AudioManager.STREAM_ALARM;
				break;
			case 5: 
				res = AudioManager.STREAM_NOTIFICATION;
				break;
		}

		return res;
	}

	/**
	 * HtcOne ×2, Nexus 4 ×4, Galaxy S1 ×8 only with a wired headset. A setting of 1.0 on a Nexus 4
	 * returns 4.0.
	 */
	public float getSpeakerGain()
	{
		float gain = mSettingsCtrl.getFloat(ESetting.SpeakerGain);
		 if (Utils.getDevice().getModel() == EModel.HtcOne) {
			 gain *= 2.0;
		 }
		 if( Utils.getDevice().getModel() == EModel.GoogleNexus4) {
			 gain *= 4.0;
		 }
		 if( Utils.getDevice().getModel() == EModel.SamsungGlaxyS1 ) {
			 if (isWiredHeadsetOn()) gain *= 8.0;
		 }
		 return gain;
	}

	/**
	 * Synchronized with restoreAudioForCall. Bluetooth is released first when it is not connected.
	 * The stream notification, the focus request and the flag happen even during a native call;
	 * only the device configuration is skipped.
	 */
	public synchronized void initAudioForCall()
	{
		Log.d("SoundManager", "initAudioForCall 1 - " + mCallAudioInited); 
		if (!mCallAudioInited)
		{
			if (!mBluetoothCtrl.isBluetoothEnabledAndConnected())
			{
				Log.i("SoundManager", "releaseBluetooth 5");
				mBluetoothCtrl.releaseBluetooth(false);
				mAudioForCallWithBluetoothInited = false;
			}

			if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
					mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) 
			{
				Log.v("SoundManager", "Native call is in progress. Not setting audio device configuration.");
			} 
			else 
			{
				// Must come before setAudioMode and setAudioOutput, because those change the
				// speaker and the saved value would otherwise not be the state before the call.
				saveAudioState();
				setAudioModeForCall();
				setAudioOutput();
				mAudioManager.setMicrophoneMute(false);	
				mAudioManager.setStreamSolo(getInCallStream(), true);
			}

			mController.getPhoneCtrl().getEvents().onAudioStreamChanged(getInCallStream());
			requestAudioFocus();
			mCallAudioInited = true;
			Log.d("SoundManager", "initAudioForCall 2 - " + mCallAudioInited);
		}
	}
	
	/**
	 * Returns the chosen ringtone stream. Saves the speaker state if it is not yet saved, forcing
	 * false during a native call, then soloes the ring stream and requests focus.
	 */
	public int initAudioForRingtone()
	{
		ringtoneAudioInited = true;
		int streamType = getRingtoneStream();
		if (!mAudioStateSaved) 
		{
			if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
			    mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) {
				mSpeakerSave = false;
			} else {
				mSpeakerSave = mAudioManager.isSpeakerphoneOn();
			}
			mAudioStateSaved = true;
		}
		// The speaker is forced on unless a wired headset is present or ringing goes over
		// Bluetooth SCO.
		if (!isWiredHeadsetOn() && AudioManager.STREAM_BLUETOOTH_SCO != streamType) {
			mAudioManager.setSpeakerphoneOn(true);
		}
		// When calls already exist, the in-call stream is un-soloed so the ring stream can be
		// soloed instead; tablet apps skip the solo.
		if (mController.getPhoneCtrl().getEvents().getCallCount() > 0) 
		{
			mAudioManager.setStreamSolo(getInCallStream(), false);
		}
		
		if (Utils.isTabletApp() == false) 
		{
			mAudioManager.setStreamSolo(streamType, true);
		}
		requestAudioFocus();
		
		mController.getPhoneCtrl().getEvents().onAudioStreamChanged(streamType);
		if (Utils.getDevice().getManufacturer() == EManufacturer.Amazon) 
		{
			// Amazon only: in normal ringer mode the ring volume is raised to its maximum.
			int currentRingerMode = mAudioManager.getRingerMode();
			switch (currentRingerMode) 
			{
			case AudioManager.RINGER_MODE_NORMAL:					
				int ringVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolumeMax, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
				break;
			}
		}
		return streamType;
	}

	public boolean isAutoGainControlEnabled()
	{
		return mSettingsCtrl.getBool(ESetting.AutoGainControl);
	}
	
	public boolean isEchoCancelationEnabled()
	{
		boolean isEchoCancellationEnabled = mSettingsCtrl.getBool(ESetting.EchoCancellation);
		// Echo cancellation counts as enabled only when the setting is on and the AEC mode equals
		// 1.
		return isEchoCancellationEnabled && getAECMode()==1;
	}
	
	public boolean isLowLatencyControlEnabled()
	{
		boolean isLowLatencyControlSet = mSettingsCtrl.getBool(ESetting.LowLatencyControl);
		// Requires both the user setting and the device's low-latency feature.
		return isLowLatencyControlSet && isLowLatencyFeatureAvailable();
	}
	
	public boolean isNoiseReductionEnabled()
	{
		return mSettingsCtrl.getBool(ESetting.NoiseReduction);
	}

	public boolean isSpeakerphoneOn()
	{
		return mAudioManager.isSpeakerphoneOn();
	}

	public boolean isWiredHeadsetOn()
	{
		return (mController.getPhoneCtrl().getEvents()).isWiredHeadsetOn();
	}

	public void muteVolume()
	{
	}

	/**
	 * With no calls, any focus change gives up focus and the media button receiver; with one or
	 * more calls it is only logged.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		Log.w("SoundManager", "onAudioFocusChange " + focusChange);
		if(mController.getPhoneCtrl().getEvents().getCallCount() < 1) {
			releaseAudioFocus();
		}
	}
	
	/**
	 * Prepares to hand the device to native audio: it resets the retry counter, cancels a pending
	 * restore, saves the CallManager mute state and un-soloes the in-call stream.
	 */
	public void releaseAudioDeviceForNative() 
	{
		mWaitCounter = 0;
		mHandler.removeCallbacks(restoreAudioDevice);
		CallManager mgr = CallManager.getInstance();
		if (null != mgr) 
		{
			mInternalMicState = mgr.isMicrophoneMuted();
			mInternalMicStateSaved = true;
		}

		if (mController.getPhoneCtrl().getEvents().getCallCount() > 0) 
		{
			mAudioManager.setStreamSolo(getInCallStream(), false);
		}
	}

	public void releaseAudioFocus() 
	{
		Log.v("SoundManager", "Releasing Audio Focus");
		mAudioManager.abandonAudioFocus(this);
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
	}

	/**
	 * Above API 18 it uses exclusive transient focus, otherwise plain transient focus, both on the
	 * stream from getInCallStream.
	 */
	@SuppressLint("InlinedApi")
	public void requestAudioFocus()
	{
		Log.v("SoundManager", "requestAudioFocus - " + getInCallStream());
		
		// this requests the audio focus to pause the music
        int result = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	result = mAudioManager.requestAudioFocus(SoundManager.this, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else 
        {	
        	result = mAudioManager.requestAudioFocus(SoundManager.this, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // The media button receiver is registered even when the request fails.
        if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        	Log.w("SoundManager", "Was not granted audio focus");
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
	}

	/**
	 * Does nothing unless ringtone audio was initialised. A call in CONFIRMED or ON_HOLD state
	 * counts as active. For a registration event, only the ring stream's solo and the flag are
	 * cleared.
	 */
	public void restoreAudioAfterRingtone(boolean isRegistrationEvent) 
	{
		if (ringtoneAudioInited) 
		{
			int streamType = getRingtoneStream();
			mAudioManager.setStreamSolo(streamType, false);
			boolean isNativeCall = false;
			for(CallData call : mController.getPhoneCtrl().getEvents().getCallListCopy())
			{
				if (call.getCallState() == ECallStates.STATE_CONFIRMED || call.getCallState() == ECallStates.STATE_ON_HOLD)  
				{
					isNativeCall = true;
					break;
				}
			}
			
			if (!isRegistrationEvent) {
				// Without an active call, focus is released and the saved speaker state is
				// reapplied, unless a native call is active or call audio has already been set up.
				// The saved state is then cleared.
				if (!isNativeCall) 
				{
					releaseAudioFocus();
					mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);
					boolean skipChanging = false;
					if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
							mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) {
						skipChanging = true;
					}
					if (mCallAudioInited) {
						skipChanging = true;
					}
					if (!skipChanging) {
						setSpeakerphoneOn(mSpeakerSave);
					}
					mSpeakerSave = false;
					mAudioStateSaved = false;
				} 
				else 
				{
					// With an active call, the call mode, output and in-call solo are reapplied,
					// because the ringtone changed them.
					setAudioModeForCall();
					setAudioOutput();
					mAudioManager.setStreamSolo(getInCallStream(), true);
				}
			}
			ringtoneAudioInited = false;
		}
	}

	/**
	 * Polls every 100 ms while the mode is IN_CALL or RINGTONE, for fewer than 100 polls. If the
	 * call list empties, it releases the device and stops. After the mode changes, or after 100
	 * polls (about 10 s), it re-acquires the device, restores the mute state and resumes calls
	 * held by a native call.
	 */
	Runnable restoreAudioDevice = new Runnable() 
	{
		@Override
		public void run() 
		{
			if ((AudioManager.MODE_IN_CALL == mAudioManager.getMode() || AudioManager.MODE_RINGTONE == mAudioManager.getMode()) && mWaitCounter < 100) 
			{
				if (mController.getPhoneCtrl().getEvents().getCallListCopy().size() == 0) 
				{
					Log.v("SoundManager", "Calls cleared. Done1");
					SoundManager sndMgr = SipStackManager.getInstance().getSoundMgr();
					sndMgr.setNoDevice();
				} 
				else 
				{
					mWaitCounter++;
					Log.v("SoundManager", "Native phone not finished audio device clean up. Waiting 100ms...");
					mHandler.postDelayed(restoreAudioDevice, 100);
				}
			} 
			else 
			{
				if( mController.getPhoneCtrl().getEvents().getCallListCopy().size() == 0) 
				{
					Log.v("SoundManager", "Calls cleared. Done2");
					SoundManager sndMgr = SipStackManager.getInstance().getSoundMgr();
					sndMgr.setNoDevice();
				} 
				else 
				{
					Log.v("SoundManager", "Native phone released audio device. Restoring audio for call");
					if (Utils.getDevice().getModel() == EModel.GoogleNexus5) 
					{
						SoundManager sndMgr = SipStackManager.getInstance().getSoundMgr();
						sndMgr.setNoDevice();
						try {
							// Nexus 5 only: the device is released and the Handler thread is
							// blocked for one second before the device is set again.
							Thread.sleep(1000);
						} catch (Exception e) { }
					}
					
					SoundManager sndMgr = SipStackManager.getInstance().getSoundMgr();
					sndMgr.setDevice();
					if (mInternalMicStateSaved) 
					{
						CallManager mgr = CallManager.getInstance();
						if (null != mgr) 
						{
							mgr.setMicrophoneMute(mInternalMicState);
							mInternalMicStateSaved = false;
						}
					}
					
					for(CallData call : mController.getPhoneCtrl().getEvents().getCallListCopy()) 
					{
						// Only calls flagged as force-held are resumed, and each flag is cleared
						// before the resume.
						if (call.getForcedHoldByNativeCall()) 
						{
							call.setForcedHoldByNativeCall(false);	
							mController.getPhoneCtrl().getEvents().resume(call.getCallId());
						}
					}
				}
			}
		}
	};
	
	/**
	 * Cancels an earlier queued run so only one poll chain exists, then posts so the work runs on
	 * the Handler's thread.
	 */
	public void restoreAudioDeviceAfterNative() 
	{
		mWaitCounter = 0;
		mHandler.removeCallbacks(restoreAudioDevice);
		mHandler.post(restoreAudioDevice);
	}

	/**
	 * Undoes initAudioForCall: Bluetooth call audio is torn down first, then outside native calls
	 * the mode goes to NORMAL and the speaker returns to its saved state, or off. Android and
	 * native mic mute are always cleared.
	 */
	public synchronized void restoreAudioForCall()
	{
		Log.d("SoundManager", "restoreAudioForCall 1");
		if (mBluetoothCtrl.isBluetoothEnabledAndConnected()) 
		{
			Log.d("SoundManager", "Unset audio in call for BT");
			unsetAudioForCallWithBluetooth();
		}
		Log.d("SoundManager", "Unset audio in call");
		
		if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
		    mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) 
		{
			// Native call in progress: leave the audio device configuration as it is
		} 
		else 
		{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			if (mAudioStateSaved) 
			{
				setSpeakerphoneOn(mSpeakerSave);
			}
			else
			{
				setSpeakerphoneOn(false);
			}
		}
		mAudioManager.setMicrophoneMute(false);
		if (CallManager_swig.isMicMute())
		{
			CallManager_swig.setMicMute(false);
		}
		mAudioManager.setStreamSolo(getInCallStream(), false);
		mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);
		
		// Clearing both flags lets the next call save state and initialise again.
		mAudioStateSaved = false;
		mCallAudioInited = false;
		releaseAudioFocus();
		Log.d("SoundManager", "restoreAudioForCall 2");
	}

	/**
	 * Skipped during a native call. A tablet app routed to Bluetooth gets NORMAL. At API 10 or
	 * lower, IN_CALL and then NORMAL are set back to back. Newer APIs get IN_COMMUNICATION unless
	 * the mode is already IN_CALL.
	 */
	public void setAudioModeForCall()
	{
		Log.d("SoundManager", "Set mode audio in call - " + mAudioManager.getMode());
		if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() ||
		    mController.getPhoneCtrl().getEvents().isNativeCallRinging() ) 
		{
			 Log.v("SoundManager", "Native call is in progress. Not setting audio mode.");
		} 
		else 
		{
			if ((Utils.isTabletApp()) && mController.getPhoneCtrl().getEvents().getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) 
			{
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
			else 
			{
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
				else
				{
					if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL)
					{
						mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
					else
					{
						Log.v("SoundManager", "Audio mode was MODE_IN_CALL, not changing mode.");
					}
					
				}
				Log.d("SoundManager", "After - " + mAudioManager.getMode());
			}
		}
	}

	public void setAudioOutput()
	{
		if(mController != null)
		{
			IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
			EPhoneAudioOutput phoneAudioOutput = phoneCtrlEvents.getPhoneAudioOutput();
			// For any non-Bluetooth output, Bluetooth call audio is torn down and Bluetooth
			// released before the new route is applied.
			if (phoneAudioOutput != EPhoneAudioOutput.eBluetooth)
			{
				if (mAudioForCallWithBluetoothInited)
				{
					unsetAudioForCallWithBluetooth();
				}

				Log.i("SoundManager", "releaseBluetooth 6");
				mBluetoothCtrl.releaseBluetooth(false);
			}

			switch (phoneCtrlEvents.getPhoneAudioOutput())
			{
			case eSpeakerPhone:
				Log.i("SoundManager", "case: eSpeakerPhone");
				setSpeakerphoneOn(true);
				break;
			case eBluetooth:
				Log.i("SoundManager", "case: eBluetooth");
				IBluetoothCtrlActions bluetoothCtrlEvents = mController.getBluetoothCtrl().getEvents();
				// Bluetooth is acquired only when it is connected; otherwise this case changes
				// nothing.
				if (null != bluetoothCtrlEvents && bluetoothCtrlEvents.isBluetoothEnabledAndConnected())
				{
					mBluetoothCtrl.acquireBluetooth(false);
					initAudioForCallWithBluetooth();
				}
				break;
			case eWiredHeadset:
			case eHandsetEarpiece:
				Log.i("SoundManager", "case: Other");
				setSpeakerphoneOn(false);
				break;
			default:
				break;
			}
		}
	}

	public void setAudioSource(int audioSourceType)
	{
		mSettingsCtrl.set(ESetting.AudioSource, audioSourceType);
	}

	/**
	 * setDevice and setNoDevice give the native audio device back or take it away; the restore
	 * runnable and the GT5510 sequence pair them.
	 */
	public void setDevice()
	{
		CallManager_swig.setDevice();
	}

	public void setNoDevice()
	{
		CallManager_swig.setNoDevice();
	}
	
	public void setNullDevice()
	{
		Log.v("SoundManager", "setNullDevice");

		CallManager_swig.setNullDevice();
	}

	/**
	 * Public entry points: this one also notifies the native side, while setSpeakerphoneOnJavaOnly
	 * only changes Android state.
	 */
	public void setSpeakerphoneOn(boolean speakerphone)
	{
		setSpeakerphoneOn(speakerphone, true);
	}

	public void setSpeakerphoneOnJavaOnly(boolean speakerphone)
	{
		setSpeakerphoneOn(speakerphone, false);
	}

	public void unsetAudioForCallWithBluetooth()
	{
		Log.i("SoundManager", "unsetAudioForCallWithBluetooth");
		if (mAudioForCallWithBluetoothInited)
		{
			mAudioForCallWithBluetoothInited = false;
			// The same indicator beep as on setup marks the teardown, and the stream reverts to
			// the default.
			startBTCallToneIndicator();
			mController.getPhoneCtrl().getEvents().onAudioStreamChanged(AudioManager.USE_DEFAULT_STREAM_TYPE);
		}
	}
	
	/**
	 * Pushes a recomputed microphone gain, including the current headset adjustment, only on Nexus
	 * 4/5 at API 19 or lower.
	 */
	public void adjustMicrophoneGain() {
		if( (Utils.getDevice().getModel() == EModel.GoogleNexus4 || Utils.getDevice().getModel() == EModel.GoogleNexus5) && Utils.getApiLevel() <= Build.VERSION_CODES.KITKAT ) {
			float gain = getMicrophoneGain();
			SipMain_swig.setMicrophoneGain(gain);
		}
	}
	
	public void adjustSpeakerGain() {
		// Pushes the speaker gain, including the headset multiplier, only on Galaxy S1.
		if( Utils.getDevice().getModel() == EModel.SamsungGlaxyS1 ) {
			float gain = getSpeakerGain();
			SipMain_swig.setSpeakerGain(gain);
		}
	}

	/**
	 * Reapplies the chosen output only during VoIP call audio outside ringing and native calls.
	 * For Bluetooth it acquires SCO only when audio was requested but is not connected.
	 */
	public void checkAudioOutput()
	{
		IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
		
		if (!phoneCtrlEvents.isNativeCallInProgress() && !phoneCtrlEvents.isNativeCallRinging() ) 
		{
			if (mCallAudioInited && !ringtoneAudioInited)
			{
				switch (phoneCtrlEvents.getPhoneAudioOutput())
				{
				case eSpeakerPhone:
					SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(true);
					break;
				case eWiredHeadset:
				case eHandsetEarpiece:
					SipStackManager.getInstance().getSoundMgr().setSpeakerphoneOn(false);
					break;
				case eBluetooth:
					if (mBluetoothCtrl.isBTScoAudioRequested() == true && mBluetoothCtrl.getBTScoAudioConnected() == false)
					{
						mBluetoothCtrl.acquireBluetooth(true);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public void increaseVolume()
	{
		// Steps the in-call stream volume one unit, showing the system volume UI.
		mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE,	AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
	}
	
	public void decreaseVolume()
	{
		mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER,	AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
	}

	/**
	 * Toggles the mute state rather than setting it; it does nothing when no CallManager exists
	 * and otherwise notifies the phone controller.
	 */
	public void muteMicrophone()
	{
		CallManager mgr = CallManager.getInstance();
		
		if (null != mgr)
		{
			mgr.toggleMicrophoneMute();
			mController.getPhoneCtrl().getEvents().onMicrophoneMuteChanged();
		}
	}
}
