/*
 * Decides whether a number typed in the native dialer goes out as a native call or is taken over
 * by the app. A new outgoing call is handled only if it has a number and lacks the app's marker
 * extra. Emergency numbers are left alone, and the number is reported to the phone UI. With an
 * enabled primary account, the force flag or the intercept setting then chooses between starting
 * the service to place the call and opening a screen that asks the user. Both take-over paths
 * clear the result data, which cancels the native call; every other path leaves the number
 * unchanged.
 */
package com.lanvino.voip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class CallInterceptBroadcastReceiver extends BroadcastReceiver {
 
	private static final String LOG_TAG = CallInterceptBroadcastReceiver.class.getCanonicalName();
	/**
	 * One-shot exception for Ask mode. If this is set to 5551234, dialing 5551234 goes native once
	 * and the field is reset, so the next dial of it is asked about again. It is static, so all
	 * receiver instances share it.
	 */
	public static String mIgnoreNumber = ""; 
    
	private IUIController mUic = null;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IPhoneUIEvents mPhoneUICtrl;
 
    // default constructor must be present for the Broadcast Receivers
    public CallInterceptBroadcastReceiver() {
	}

    /**
     * Without a UI controller all three fields stay null; emergency filtering then defaults to on,
     * and after that check the call only gets logged.
     */
    public CallInterceptBroadcastReceiver(IUIController uic) {
		if (uic != null) {
			mUic = uic;
			mSettingsUICtrl = uic.getSettingsUICBase().getUICtrlEvents();
			mPhoneUICtrl = uic.getPhoneUICBase().getUICtrlEvents();
		} else
			Log.e(LOG_TAG, "Invalid reference to UIController! (uictrl = null)");
	}
    
    private String getStringInfo(Intent intent, String dialed, boolean extraBool) {
    	return "Intent action: " + intent.getAction() + " | Dialed number: " + dialed + 
				" | Fired from Bria: " + extraBool;
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(LOG_TAG, "onReceive() action = " + intent.getAction());
        String dialed = getResultData();
        // The same key is set on the service and activity intents built below; when it is true the
        // broadcast is only logged.
        boolean fromBria = intent.getExtras().getBoolean("ExtrasBroadcastKey");
        
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) &&
        	dialed != null && !fromBria
			) {
        
            List<String> emNumbersList = null;
            boolean emNumbersFiltering;
            if (mSettingsUICtrl != null){
            	emNumbersList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
            	emNumbersFiltering = mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering);
            } else {
            	// Without settings, filtering stays on and the emergency check gets a null list.
            	emNumbersFiltering = true;
            }
            
            // emergency numbers are left to the native dialer
			if (emNumbersFiltering && Validator.isEmergencyNumber(emNumbersList, dialed)){
				return;
			}


            if (mPhoneUICtrl != null)
            	mPhoneUICtrl.onNativeDialedNumber(dialed);
            
        	Log.d(LOG_TAG, "ACTION_NEW_OUTGOING_CALL data = " + dialed);
            
			if (mUic != null) {				
				Account account = mUic.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				if (account != null && account.isEnabled()) {
					String currentCallInterceptStatus = mUic.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.CallIntercept);
					
					boolean forceIntercept = mUic.getContactsUICBase().getUICtrlEvents().getForceIntercept();
					Log.d(LOG_TAG, "Forced intercept flag is: " + (forceIntercept ? "TRUE" : "FALSE"));
											
					// The force flag wins over the setting; an intercept setting other than Always
					// or Ask lets the call go out natively.
					if (forceIntercept || currentCallInterceptStatus.equals(EInterceptType.Always.name())) {
						Log.i(LOG_TAG, "Intercepting and starting service");
						Intent in = new Intent(context, BriaVoipService.class);
						in.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
						in.putExtra("number", dialed);
						in.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#1 intSrcThis=" + this);
						in.putExtra("ExtrasBroadcastKey", true);
						context.startService(in);
						// A null result cancels the native outgoing call, so only the service
						// places it.
						setResultData(null);
						return;
					}
					else if (currentCallInterceptStatus.equals(EInterceptType.Ask.name())) {
						// the native call placed by "No" on the question goes through, once
						if (dialed.equals(mIgnoreNumber)) {
							mIgnoreNumber = "";
							return;
						}
						Log.i(LOG_TAG, "Ask to intercept");
						Intent in = new Intent(context, CallSelectActivity.class);
						in.setAction("com.lanvino.voip.action.CALL_ASK");
						in.putExtra("number", dialed);
						// Starting an activity from a receiver's context requires a new task.
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + "#2 intSrcThis=" + this);
						in.putExtra("ExtrasBroadcastKey", true);
						context.startActivity(in);
						setResultData(null);
						return;
					}						
					
				} else {
					Log.e(LOG_TAG, "Primary account is not enabled");
				}
			} else {
				Log.e(LOG_TAG, "Missing reference to UIController! (mUic = null)");
			}
			
        } else {
            Log.w(LOG_TAG, "Not processed! " + getStringInfo(intent, dialed, fromBria));
        }
    }
}
