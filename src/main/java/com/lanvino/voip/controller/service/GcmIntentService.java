/*
 * Handles push messages on the IntentService worker thread. For a data message it fetches the
 * controllers from the running BriaVoipService and posts the real work to the main thread. That
 * work may log in through provisioning and enable accounts while a push timer runs. Each intent
 * ends by releasing the wake lock that GcmBroadcastReceiver took.
 */
package com.lanvino.voip.controller.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{

	/**
	 * These three fields are assigned on the worker thread and then read by the Runnable on the
	 * main thread.
	 */
	private IPushCtrlActions mPushController;
	private IController mController;
	private ISettingsCtrlActions mSettingsController;
	
	public GcmIntentService()
	{
		super("GcmIntentService");
	}	

    private void logMessage(String message)
    {
		Log.i("BriaGcmIntentService", "GCM message - " + message);    	
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        final Bundle extras = intent.getExtras();
        
        // The message type decides the branch: send errors and server deletions are only logged.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // Get message type maps to one of:
        // send_error, deleted_messages, or gcm
        String messageType = gcm.getMessageType(intent);
        
        // An intent without extras skips all handling but still releases the wake lock below.
        if (!extras.isEmpty())
        {  
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
               logMessage("Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                logMessage("Deleted messages on server: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {

            	// Process intent on main thread
        		BriaVoipService briaVoipService = BriaVoipService.Instance();
        		// If the service has no instance yet, the message is only logged and no controller
        		// is touched.
        		if (briaVoipService != null)
        		{
        			mController = briaVoipService.GetController();
            		mPushController = mController.getPushCtrl().getEvents();
            		mSettingsController = mController.getSettingsCtrl().getEvents();
            		
            		// Posting to the main looper moves the controller calls off this worker
            		// thread. They run later, after the wake lock below has been released.
            		Handler h = new Handler(Looper.getMainLooper());
            		h.post(new Runnable()
                    {
                        public void run()
                        {
                    		// Push login is attempted only when provisioning is enabled, the
                    		// provisioning state is LoggedOut and the PushRegistered setting is
                    		// true.
                    		if (mSettingsController.getBool(ESetting.FeatureProvisioning))
                    		{
                    			if (mController.getProvisioningCtrl().getEvents().getLoginState() == EProvisioningLoginState.LoggedOut &&
                        		        mSettingsController.getBool(ESetting.PushRegistered))
                    			{
                    				// Log in through push provisioning
                    				(mController.getProvisioningCtrl().getEvents()).logInPush();                    				
                    			}
                    		}
                    		
                    		// Accounts are enabled only when both FeaturePush and PushRegistered
                    		// are true.
                    		if (mSettingsController.getBool(ESetting.FeaturePush))
                    		{
                                if (mSettingsController.getBool (ESetting.PushRegistered))
                                {	
                                	// What type of event was this
                        			if (extras.containsKey("Call"))
                        			{
                                        // A "Call" key passes "Call" to enableAccounts; any other
                                        // payload passes null. Both branches then start the same
                                        // 40000 ms timer.
                                        mPushController.enableAccounts("Call");
                                        
                                        // Keep the push timer running for 40 seconds in order
                                        // to allow REGISTER to finish (if we are not already registered)
                                        mPushController.startPushTimer(40000);                                    	
                        			}
                        			else
                        			{
                                        mPushController.enableAccounts(null);
                                        
                                        // Keep the push timer running for 40 seconds in order
                                        // to allow REGISTER to finish (if we are not already registered)
                                        mPushController.startPushTimer(40000);                        			
                        			}
                                }
                    		}                            
                        }
                    });
        		}          	
                // The full extras are logged whether or not the service was available.
                logMessage("Contents: " + extras.toString());
                
            }
        }
        
        // Release the wake lock that GcmBroadcastReceiver put in place
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        
    }
}
