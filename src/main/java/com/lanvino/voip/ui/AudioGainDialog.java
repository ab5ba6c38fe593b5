/*
 * Lets the user set a transmit gain from 0 to 10 for three capture devices (built-in microphone,
 * wired headset and Bluetooth) while a live level meter runs on the selected one. Each device owns
 * one VerticalSeekBar. Its primary progress is the gain, sent to CallManager.setTxLevel when the
 * bar reports a change. Its secondary progress is the live transmit level, polled every 50 ms for
 * the active device only. onStart loads the saved gains and starts the audio test and the polling,
 * and onStop tears both down; headset and Bluetooth events enable or disable bars and move the
 * test to the device that appeared, or back to the microphone.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ICallManager.AudioCaptureDevice;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.VerticalSeekBar.OnSeekBarChangeListener;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.Map;

public class AudioGainDialog extends Dialog implements OnClickListener, IBluetoothCtrlObserver, 
												OnSeekBarChangeListener, IPhoneUIObserver {
	private final static String THIS_FILE = "AudioGainDialog";
	
	private IController mController;
	private IUIController mUIController;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IPhoneUIEvents mPhoneUiCtrl;
	private IBluetoothCtrlActions mBluetoothCtrl;
	
	private CallManager mCallManager;
	private Context mContext;
	
	/**
	 * Maps each of the three capture devices to its bar. The constructor fills it once, and the
	 * other methods reach bars only through it, which is also how onProgressChanged finds the
	 * device for a bar.
	 */
	private HashMap<AudioCaptureDevice, VerticalSeekBar> mAllSeekBars;
	/**
	 * Device whose audio test is running and whose bar carries the live meter; it starts as MIC.
	 * stopAudioTest is always passed this field, so it must still name the old device when a test
	 * is stopped.
	 */
	private AudioCaptureDevice mActiveAudio;
	private VerticalSeekBar mVSBMain, mVSBHeadphones, mVSBBluetooth;
	private ImageView mivMain, mivHeadphones, mivBluetooth;
	private Handler mSeekBarUpdateHandler;
	/**
	 * Self-rescheduling poll: each run updates the meter and posts itself again, so one call keeps
	 * it going until onStop removes the callbacks.
	 */
	private final Runnable mSeekBarUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			startActiveSeekBarProgressUpdateProcess();			
		}
	};
	
	/**
	 * When true, stopping this dialog opens the wizard's after-setting step.
	 */
	private boolean mCalledFromWizard = false;
	
	// constructor
	public AudioGainDialog(Context ctx) {
		this(ctx, false);
	}
	
	/**
	 * Registers this dialog with the phone UI and Bluetooth observables already at construction,
	 * so headset and Bluetooth events arrive from then on; both are detached again in onStop.
	 */
	public AudioGainDialog(Context ctx, boolean calledFromWizard) {
		super(ctx, android.R.style.Theme_NoTitleBar_Fullscreen);
		
		Log.d(THIS_FILE, "AudioGainDialog called from wizard " + calledFromWizard);
		
		mUIController = BriaVoipService.Instance().GetUIController();
		mController = BriaVoipService.Instance().GetController();
		
		mPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		mBluetoothCtrl = mController.getBluetoothCtrl().getEvents();
		
		mUIController.getPhoneUICBase().getObservable().attachObserver(this);
		mController.getBluetoothCtrl().getObservable().attachObserver(this);

		// Window features must be requested before setContentView adds content, otherwise the
		// platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.audio_gain);

		mContext = ctx;
		mCalledFromWizard = calledFromWizard;
		
		mCallManager = CallManager.getInstance();
		mSettingsUiCtrl = BriaVoipService.Instance().GetUIController().getSettingsUICBase().getUICtrlEvents();
		mSeekBarUpdateHandler = new Handler();
		
		TextView tv = (TextView) findViewById(R.id.audio_gain_title);
		// The title is uppercased at runtime from whatever text the layout supplies.
		tv.setText(tv.getText().toString().toUpperCase());
		
		mVSBMain = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_device);
		mVSBHeadphones = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_headphones);
		mVSBBluetooth = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_bluetooth);
		
		mAllSeekBars = new HashMap<AudioCaptureDevice, VerticalSeekBar>();
		mAllSeekBars.put(AudioCaptureDevice.MIC, mVSBMain);
		mAllSeekBars.put(AudioCaptureDevice.HEADSET, mVSBHeadphones);
		mAllSeekBars.put(AudioCaptureDevice.BLUETOOTH, mVSBBluetooth);
		
		// Now init all seekbars and set listener. 
		for (VerticalSeekBar oneSeekBar : mAllSeekBars.values()) {
			oneSeekBar.setMax(10);
			oneSeekBar.setProgress(1);
			oneSeekBar.setOnSeekBarChangeListener(this);
		}
		
		final Button btnSet = (Button) findViewById(R.id.audio_gain_btn_set);
		final Button btnResetAll = (Button) findViewById(R.id.audio_gain_btn_resetall);
		btnSet.setOnClickListener(this);
		btnResetAll.setOnClickListener(this);
		
		mivMain = (ImageView) findViewById(R.id.audio_gain_image_device);
		mivHeadphones = (ImageView) findViewById(R.id.audio_gain_image_headphones);
		mivBluetooth = (ImageView) findViewById(R.id.audio_gain_image_bluetooth);
		
		mivMain.setOnClickListener(this);
		mivHeadphones.setOnClickListener(this);
		mivBluetooth.setOnClickListener(this);
		
		// MIC is active first, so onStart starts the test and the meter on the microphone bar.
		mActiveAudio = AudioCaptureDevice.MIC;
	}
	
	/**
	 * The headset bar and icon are enabled only while a headset is plugged, and the Bluetooth ones
	 * only while Bluetooth is enabled and connected; a disabled view delivers no clicks, so an
	 * absent device cannot be picked by its icon. The microphone bar is never disabled here.
	 */
	private void checkConnectedDevices() {
		boolean headsetPlugged = mPhoneUiCtrl.isHeadsetPlugged();
		mVSBHeadphones.setEnabled(headsetPlugged);
		mivHeadphones.setEnabled(headsetPlugged);
		
		boolean btConnected = mBluetoothCtrl.isBluetoothEnabledAndConnected();
		mVSBBluetooth.setEnabled(btConnected);
		mivBluetooth.setEnabled(btConnected);
	}
	
	/**
	 * Loads all three bars from the stored settings, discarding unsaved moves; used by onStart and
	 * by the reset-all button.
	 */
	private void resetValues() {
		int fromSettingsMainValue = mSettingsUiCtrl.getInt(ESetting.AudioGainMain);
		int fromSettingsHeadphoneValue = mSettingsUiCtrl.getInt(ESetting.AudioGainHeadphone);
		int fromSettingsBluetoothValue = mSettingsUiCtrl.getInt(ESetting.AudioGainBluetooth);
		
		mAllSeekBars.get(AudioCaptureDevice.MIC).setProgress(fromSettingsMainValue);
		mAllSeekBars.get(AudioCaptureDevice.HEADSET).setProgress(fromSettingsHeadphoneValue);
		mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).setProgress(fromSettingsBluetoothValue);
	}
	
	/**
	 * Stores the three gains and the AudioGainSet flag, then pushes the bar value for every
	 * AudioCaptureDevice constant to the call manager, so the gains are applied without any
	 * further bar movement.
	 */
	private void saveValues() {
		mSettingsUiCtrl.set(ESetting.AudioGainMain, mAllSeekBars.get(AudioCaptureDevice.MIC).getProgress());
		mSettingsUiCtrl.set(ESetting.AudioGainHeadphone, mAllSeekBars.get(AudioCaptureDevice.HEADSET).getProgress());
		mSettingsUiCtrl.set(ESetting.AudioGainBluetooth, mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).getProgress());
		mSettingsUiCtrl.set(ESetting.AudioGainSet, Boolean.TRUE);
		
		for (AudioCaptureDevice oneAudio : AudioCaptureDevice.values()) {
			mCallManager.setTxLevel(oneAudio, mAllSeekBars.get(oneAudio).getProgress());
		}
	}
	
	// sets new active audio device and visualizes current selection
	private void setActiveAudio(AudioCaptureDevice newAudio) {
		// Re-selecting the current device returns before any drawable is loaded or thumb swapped,
		// so repeated clicks leave the bars untouched.
		if (newAudio == mActiveAudio) return;
		
		// Fresh drawables are loaded on each switch; the selected thumb marks which bar is the
		// active device.
		Drawable notActiveThumb = mContext.getResources().getDrawable(R.drawable.seekbar_thumb);
		Drawable activeThumb = mContext.getResources().getDrawable(R.drawable.seekbar_thumb_selected);
		
		// replace thumb of old active device
		VerticalSeekBar oldSeekBar = mAllSeekBars.get(mActiveAudio);
		oldSeekBar.setThumb(notActiveThumb);
		int oldProgress = oldSeekBar.getProgress();
		
		// set new active audio
		mActiveAudio = newAudio;
		
		VerticalSeekBar newActiveSeekBar = mAllSeekBars.get(newAudio);
		newActiveSeekBar.setThumb(activeThumb);
		int currentProgress = newActiveSeekBar.getProgress();
		
		// trick to really set the progress
		oldSeekBar.setProgress(oldProgress == 0 ? 10 : 0);
		newActiveSeekBar.setProgress(currentProgress == 0 ? 10 : 0);
		
		oldSeekBar.setProgress(oldProgress);
		newActiveSeekBar.setProgress(currentProgress);
		
		// Clears the old bar's meter, because polling from now on writes only to the new active
		// bar.
		oldSeekBar.setSecondaryProgress(0);
	}
	
	/**
	 * mActiveAudio is read on every run, so after a switch the next tick already feeds the new
	 * bar; the 50 ms delay gives about 20 meter updates per second.
	 */
	private void startActiveSeekBarProgressUpdateProcess() {
		VerticalSeekBar activeSeekBar = mAllSeekBars.get(mActiveAudio);
		activeSeekBar.setSecondaryProgress(mCallManager.getCurrentTxLevel(mActiveAudio));
		// repeat polling every 50ms
		mSeekBarUpdateHandler.postDelayed(mSeekBarUpdateRunnable, 50);
	}

	@Override
	public void OnCallDataUpdated(CallData call) {
		// don't need to use it
		
	}

	@Override
	public void OnCallVideoStateChanged(CallData call) {
		// we don't need to use it
	}

	
	// triggered by Bluetooth is broadcast received
	@Override
	public void onBluetoothStateChanged(boolean isConnected) {
		Log.d(THIS_FILE, "onBluetoothStateChanged: " + isConnected);
		// Enabled states are refreshed before switching, so the bar about to be selected already
		// reflects the new connection.
		checkConnectedDevices();
		
		// The stop goes to the device still stored in mActiveAudio, before setActiveAudio replaces
		// it; the test is restarted even if the device did not change.
		mCallManager.stopAudioTest(mActiveAudio);
		if (isConnected) {
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
		} else {
			// always fall back to the main device
			setActiveAudio(AudioCaptureDevice.MIC);
		}
		mCallManager.startAudioTest(mActiveAudio);

	}
	
	// triggered by onClick on the buttons and on the device image views, which select the audio
	@Override
	public void onClick(View v) {
		// Set persists and applies the gains without closing the dialog, and reset-all reloads the
		// stored ones. Each device icon stops the current test, selects its device and starts a
		// test there.
		switch (v.getId()) {
		case R.id.audio_gain_btn_set:
			saveValues();
			break;
			
		case R.id.audio_gain_btn_resetall:
			resetValues();
			break;
			
		case R.id.audio_gain_image_device:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.MIC);
			mCallManager.startAudioTest(mActiveAudio);			
			break;
			
		case R.id.audio_gain_image_headphones:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.HEADSET);
			mCallManager.startAudioTest(mActiveAudio);			
			break;
			
		case R.id.audio_gain_image_bluetooth:
			mCallManager.stopAudioTest(mActiveAudio);
			setActiveAudio(AudioCaptureDevice.BLUETOOTH);
			mCallManager.startAudioTest(mActiveAudio);
			break;
		}

	}
	
	@Override
	public void onDataConnectionStatusChanged(EConnType aConnType) {
		
	}

	@Override
	public void onGoodQualityProven() {
		
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
		
	}

	@Override
	public void onNativeCallTerminated() {
		
		
	}

	@Override
	public void onNewCommLog(ICommLog c) {
		
	}

	@Override
	public void onNoAudioFix(CallData aCall, EConnType aConnType) {
		
	}

	@Override
	public void onPhoneStatusChanged(EPhoneUIState aNewState, Object[] aParams) {
		
	}

	@Override
	public void onPhoneUIShutdown() {
		
	}

	@Override
	public void onPktLossInfo(int fractionalLostPercent) {
		
	}

	@Override
	public void onPoorNetworkQuality(boolean aVal) {
		
	}

	// triggered by seek bar progress change
	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
		// The level goes to the device that owns the changed bar.
		for (Map.Entry<AudioCaptureDevice, VerticalSeekBar> oneEntry : mAllSeekBars.entrySet()) {
			// Matches the bar by reference against the three entries; a bar that is not in the map
			// sets no level.
			if (oneEntry.getValue() == seekBar) mCallManager.setTxLevel(oneEntry.getKey(), progress);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrlBase) {

		
	}

	@Override
	public void onServiceStatusChanged(EServiceState state) {
		
	}

	@Override
	public void onSetAddCallPhoneNumber(String aPhoneNumber) {
		
	}

	@Override
	public void onSetPhoneNumber(String aPhoneNumber) {
			
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Order matters: the bars get the saved gains first, then the test starts on the active
		// device, then the meter polling, then the enabled states are set.
		resetValues();
		mCallManager.startAudioTest(mActiveAudio);
		
		startActiveSeekBarProgressUpdateProcess();
		checkConnectedDevices();
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		
	}

	@Override
	protected void onStop() {
		// Mirrors the attach calls in the constructor, so no more device events reach this dialog
		// after it stops.
		mUIController.getPhoneUICBase().getObservable().detachObserver(this);
		mController.getBluetoothCtrl().getObservable().detachObserver(this);
		
		mCallManager.stopAudioTest(mActiveAudio);
		// Removing the pending callback ends the 50 ms polling loop before the handler is dropped.
		mSeekBarUpdateHandler.removeCallbacks(mSeekBarUpdateRunnable);
		mSeekBarUpdateHandler = null;
		   
		// A dialog launched by the wizard opens the after-setting step on every stop, whether or
		// not the gains were saved.
		if (mCalledFromWizard) {
			// finish and start next part of the wizard dialog
			AudioGainWizardDialog ad = new AudioGainWizardDialog(mContext, EAudioGainWizard.AFTER_SETTING);
			ad.show();
		}
		// The platform's onStop runs last, after the test, the polling and the observers are torn
		// down.
		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		
	}

	// triggered by Headphones Broadcast received
	@Override
	public void onWiredHeadsetStateChanged(boolean isPlugged) {
		Log.d(THIS_FILE, "onWiredHeadsetStateChanged: " + isPlugged);
		// Same pattern as the Bluetooth event: refresh enabled states, stop the old test, then
		// move to HEADSET on plug or back to MIC on unplug and restart the test.
		checkConnectedDevices();
		
		mCallManager.stopAudioTest(mActiveAudio);
		if (isPlugged) {
			setActiveAudio(AudioCaptureDevice.HEADSET);
		} else {
			// always fall back to the main device
			setActiveAudio(AudioCaptureDevice.MIC);
		}
		mCallManager.startAudioTest(mActiveAudio);
	}
}
