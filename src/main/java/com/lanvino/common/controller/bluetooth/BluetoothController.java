/*
 * Tracks whether a Bluetooth headset is connected and whether SCO audio is requested and up, and
 * moves call audio to or from Bluetooth SCO through AudioManager. Requests arrive through
 * acquireBluetooth and releaseBluetooth. Headset and SCO link state come in from outside through
 * setBluetoothDeviceConnected and setBTScoAudioConnected, and the constructor also reads the
 * initial headset state once from the headset profile proxy. Acquiring sets mSCORequested and
 * starts SCO on the main thread; releasing clears it and starts a background thread that stops SCO
 * again each second until SCO audio reports down or a new request arrives. An active native call
 * blocks both operations, and switching off the UseBluetooth setting forces a release.
 */
package com.lanvino.common.controller.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.util.List;
import java.util.Set;

/**
 * Serves as its own events interface, since getEvents returns this, and as a settings observer, so
 * one instance holds all Bluetooth state.
 */
public class BluetoothController extends RCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> implements IBluetoothCtrlActions, ISettingsObserver
{
    /**
     * Set by the one-time profile query and by setBluetoothDeviceConnected, and combined with the
     * UseBluetooth setting in isBluetoothEnabledAndConnected.
     */
    private boolean mIsBTDeviceConnected = false;
    /**
     * Reported SCO link state; the release thread keeps looping while this stays true.
     */
    private boolean mIsScoAudioConnected= false;
    /**
     * True between an accepted acquire and the next release; it also ends the release loop and is
     * checked again inside the queued acquire runnable.
     */
    private boolean mSCORequested = false;
    
    /**
     * Static, so every instance shares it; getAudioManager fills it lazily, init replaces it with
     * the sound manager's instance, and shutDown clears it.
     */
    private static AudioManager mAudioManager = null;
    
    /**
     * Current release retry thread; interrupting it makes its sleep throw, and run then returns.
     */
    private Thread mReleaseBTThread = null; 
    
    private IController mController;
    private SoundManager mSoundManager; 
    
    private BluetoothAdapter mAdapter;

    @SuppressLint("NewApi")
	public BluetoothController(IController aConroller)
    {
    	mController = aConroller;

    	// Registers on both the settings observable and the MediaSettings group events;
    	// onSettingsChanged reacts to the UseBluetooth switch.
    	mController.getSettingsCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getEvents().attachObserver(this, new ESettingGroup[]{ESettingGroup.MediaSettings});
    	
    	mAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	// getProfileProxy needs API level 11, so on older devices, or with no adapter,
    	// mIsBTDeviceConnected stays false until setBluetoothDeviceConnected is called.
    	if (mAdapter != null && Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) // Proxy is API level >= 11
    	{
    	    Log.d(BluetoothController.class.getSimpleName(), "Obtain initial BT state");
    	    
        	BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener()
        	{
				@Override
				public void onServiceDisconnected(int profile)
				{
                    Log.d(BluetoothController.class.getSimpleName(), "Obtain initial BT state 2");
				}				
				// Runs asynchronously after the constructor returns; any connected headset marks
				// the device connected without notifying observers, and the proxy is closed
				// because it serves only this one query.
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
                    Log.d(BluetoothController.class.getSimpleName(), "Obtain initial BT state 1");
				    
				    if (proxy != null) {
		                List<BluetoothDevice> lst = proxy.getConnectedDevices();

		                Log.d(BluetoothController.class.getSimpleName(), "C'ed devices - " + lst.size());

		                if (lst.size() > 0)
		                {
		                    for (BluetoothDevice d: lst)
		                    {
		                        Log.d(BluetoothController.class.getSimpleName(), "headset address = " + d);
		                        
                                Log.d(BluetoothController.class.getSimpleName(), "headset state = " + d.getBondState());
		                        Log.d(BluetoothController.class.getSimpleName(), "headset state = " + d.getName());
		                        
		                        Log.d(BluetoothController.class.getSimpleName(), "headset connect state = " + proxy.getConnectionState(d));
		                    }
		                    
		                    mIsBTDeviceConnected = true;
		                }

		                mAdapter.closeProfileProxy(profile, proxy);				    
				    }
				}
        	};
        	
        	// Asks for the HEADSET profile; the answer arrives through the listener above.
        	mAdapter.getProfileProxy(Utils.getContext(), listener, BluetoothProfile.HEADSET);
    	}
    }

    /**
     * notifyObserver applies this action to the attached observers.
     */
    private void fireOnBluetoothStateChanged(final boolean aIsNowConnected)
    {
        notifyObserver(new INotificationAction<IBluetoothCtrlObserver>()
        {
            public void execute(IBluetoothCtrlObserver aObserver)
            {
                aObserver.onBluetoothStateChanged(aIsNowConnected);
            }
        });
    }

    /**
     * Looks up the system audio service only when no manager is held, as before init or after
     * shutDown.
     */
    private AudioManager getAudioManager()
    {
        if (mAudioManager == null)
        	mAudioManager = (AudioManager)Utils.getContext().getSystemService(Context.AUDIO_SERVICE);

        return mAudioManager;
    }
    
    /**
     * Turns SCO off at once, then hands retries to a new thread that replaces any earlier one, so
     * the caller is not blocked.
     */
    private void releaseBTUntilDone()
    {
        getAudioManager().setBluetoothScoOn(false);
        getAudioManager().stopBluetoothSco();
        
        // Make sure BT is really turned off
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // Retries each second while SCO audio is still reported up and no new request has
                // come; setBTScoAudioConnected(false) or acquireBluetooth ends the wait early by
                // interrupting the sleep.
                while (mIsScoAudioConnected && !mSCORequested)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(Exception e)
                    {
                        return;
                    }
                    
                    Log.d(BluetoothController.class.getSimpleName(), "Retry stopBluetoothSco");
                    getAudioManager().setBluetoothScoOn(false);
                    getAudioManager().stopBluetoothSco();
                }
                
                Log.d(BluetoothController.class.getSimpleName(), "Done - " + mIsScoAudioConnected + " " + mSCORequested);                
            }
        };
        
        // Interrupting the old thread before the new one starts keeps a single retry loop running.
        if (mReleaseBTThread != null)
        {
            try
            {
                mReleaseBTThread.interrupt();
            }
            catch(Exception e) {}    
        }
        
        mReleaseBTThread = new Thread(r);
        mReleaseBTThread.start();
    }
    
    @Override
    public void acquireBluetooth(boolean aEnabled)
    {
        Log.d(BluetoothController.class.getSimpleName(), "Acquire BT: " + aEnabled + " " + getAudioManager().isBluetoothScoOn() + " " + mSCORequested + " " + mIsScoAudioConnected);
        
        // A ringing or active native call owns the audio route, so the request is dropped and
        // mSCORequested is left as it was.
        if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() 
                || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
        {
            Log.d(BluetoothController.class.getSimpleName(), "Native call first");
            return;
        }
        
        // Set before posting, so a release that runs before the queued runnable clears it and the
        // runnable then does nothing.
        mSCORequested = true;
        
        // Stop retry thread
        if (mReleaseBTThread != null)
        {
            try
            {
                mReleaseBTThread.interrupt();
            }
            catch(Exception e) {}    
        }
        
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run()
            {
                // Checked again on the main thread because the native call state and the request
                // flag may have changed since acquireBluetooth returned.
                if (mSCORequested)
                {
                    if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() 
                            || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
                    {
                        Log.d(BluetoothController.class.getSimpleName(), "Native call first 1");
                        mSCORequested = false;
                        return;
                    }
                    
                    // setBTScoAudioConnected also switches routing on when the link comes up while
                    // SCO is still requested.
                    getAudioManager().startBluetoothSco();        
                    getAudioManager().setBluetoothScoOn(true);                    
                }
            }
        });
        
        Log.d(BluetoothController.class.getSimpleName(), "Exit acquire");
    }

    @Override
    public boolean getBTScoAudioConnected()
    {
        return mIsScoAudioConnected;
    }

    @Override
    public IBluetoothCtrlActions getEvents()
    {
        return this;
    }

    @Override
    public void init(Context aContext)
    {
        mSoundManager = SipStackManager.getInstance().getSoundMgr(); 
        mAudioManager = mSoundManager.getAudioManager();
    }

    @Override
    public boolean isBTScoAudioRequested()
    {
        return mSCORequested;
    }
    
    @Override
    public boolean isBluetoothEnabledAndConnected()
    {
        // Both the stored headset state and the setting must be true; a connected headset with
        // UseBluetooth off returns false.
        boolean btEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth);
        Log.d(BluetoothController.class.getSimpleName(), "Check: - " + mIsBTDeviceConnected + " " + btEnabled);
        
        return mIsBTDeviceConnected && btEnabled;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aController)
    {
    }
    
    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings)
    {
        // Acts only when UseBluetooth is among the changed settings and now reads false; turning
        // it on does nothing here.
        if (aChangedSettings.contains(ESetting.UseBluetooth) && !mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth))
        {
            Log.i(BluetoothController.class.getSimpleName(), "releaseBluetooth 1");

            // Releases SCO, drops Bluetooth routing in the sound manager, then asks the phone
            // controller to reset its audio output.
            releaseBluetooth(false);
            mSoundManager.unsetAudioForCallWithBluetooth();
            mController.getPhoneCtrl().getEvents().resetPhoneAudioOutput();
        }
    }
    
    @Override
    public void releaseBluetooth(boolean aEnabled)
    {
        // Only an active native call blocks release; a ringing one does not, unlike in
        // acquireBluetooth.
        boolean native_call = mController.getPhoneCtrl().getEvents().isNativeCallInProgress();
        
        Log.d(BluetoothController.class.getSimpleName(), "Release BT: " + aEnabled + " " + getAudioManager().isBluetoothScoOn() + " " + mSCORequested + " " + mIsScoAudioConnected + " " + native_call);
        
        if (native_call)
        {
            Log.d(BluetoothController.class.getSimpleName(), "Native call in progress");
            return;
        }
        
        // A release without an accepted acquire is ignored, which also makes a second release do
        // nothing.
        if (!mSCORequested)
        {
            Log.d(BluetoothController.class.getSimpleName(), "Didn't request");
            return;
        }
        
        mSCORequested = false;
        releaseBTUntilDone();
        
        Log.d(BluetoothController.class.getSimpleName(), "Exit release");
    }
    
    @Override
    public void setBTScoAudioConnected(boolean aIsConnected)
    {
        // Stored first so the release loop sees the new state at its next check.
        mIsScoAudioConnected = aIsConnected;

        // SCO is down, so the release retries have reached their goal and the thread is stopped.
        if (!aIsConnected && mReleaseBTThread != null)
        {
            try
            {
                mReleaseBTThread.interrupt();
            }
            catch(Exception e) {}    
        }
        
        // When the link comes up while SCO is still requested, routing is switched on again.
        if (mIsScoAudioConnected && mSCORequested)
            getAudioManager().setBluetoothScoOn(true);       
    }
    
    @Override
    public void setBluetoothDeviceConnected(final boolean isConnected)
    {
        // Observers hear only of real changes; reporting the same state again stays silent.
        boolean oldState = mIsBTDeviceConnected;
        mIsBTDeviceConnected = isConnected;
        
        if (oldState != isConnected)
        {
            Threading.executeOnMainThread(new Runnable() {
    
                @Override
                public void run()
                {
                    // Reads the field when the runnable runs, so if several changes are queued
                    // each notification carries the latest state.
                    fireOnBluetoothStateChanged(mIsBTDeviceConnected);
                }
            });
        }
    }

    @Override
    public void shutDown() throws Throwable
    {
        // Drops the audio manager; a later getAudioManager call fetches the system service again.
        mAudioManager = null;
    }
}
