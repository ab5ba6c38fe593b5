/*
 * Handles three billing broadcast actions and passes each to BriaVoipService as an explicit
 * startService intent. PURCHASE_STATE_CHANGED carries the signed data and signature. IN_APP_NOTIFY
 * is renamed to GET_PURCHASE_INFORMATION and carries only the notification id. RESPONSE_CODE
 * carries the request id and the response-code index. Each outgoing intent also gets an
 * EXTRA_INTENT_SOURCE string naming the path taken and this receiver instance. Any other action is
 * only logged.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.google.GoogleBillingConsts;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * GoogleBillingReceiver receives In-App Billing broadcasts and forwards them to BriaVoipService.
 */
public class GoogleBillingReceiver extends BroadcastReceiver 
{
	private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
		Log.d("GoogleBillingReceiver", "checkResponseCode() calling startService, package: " + context.getPackageName() + ", class: " + BriaVoipService.class.getName());
		
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		// setClass makes the intent explicit, so it goes straight to BriaVoipService while still
		// carrying the billing action string.
		intent.setClass(context, BriaVoipService.class);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCodeIndex);
		// The #1, #2 or #3 tag, together with this receiver's toString, tells which forwarding
		// path produced the intent.
		intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#3 intSrcThis=" + this);
		context.startService(intent);		
	}
	
	private void notify(Context context, String notifyId) {
		Log.d("GoogleBillingReceiver", "notify() calling startService, package: " + context.getPackageName() + ", class: " + BriaVoipService.class.getName());

		// The incoming IN_APP_NOTIFY action is not reused; the service receives this action name
		// with only the notification id.
		Intent intent = new Intent("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION");
		intent.setClass(context, BriaVoipService.class);
		intent.putExtra("notification_id", notifyId);
		intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#2 intSrcThis=" + this);
		context.startService(intent);		
		
	}
	
	private void purchaseStateChanged(Context context, String signedData, String signature) {
		Log.d("GoogleBillingReceiver", "purchaseStateChanged() calling startService, package: " + context.getPackageName() + ", class: " + BriaVoipService.class.getName());
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.setClass(context, BriaVoipService.class);
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", signature);
		intent.putExtra("EXTRA_INTENT_SOURCE", "GoogleBillingReceiver#1 intSrcThis=" + this);
		context.startService(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("GoogleBillingReceiver", "onReceive() package: " + context.getPackageName() + ", action: " + action);
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// getStringExtra returns null for a missing extra, and such nulls are forwarded
			// unchecked.
			purchaseStateChanged(context, 
	                intent.getStringExtra("inapp_signed_data"), 
	                intent.getStringExtra("inapp_signature"));
	    } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
	        String notifyId = intent.getStringExtra("notification_id");
	        Log.d("GoogleBillingReceiver", "onReceive() notifyId: " + notifyId);
	        notify(context, notifyId);
	    } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
	        // A missing request id becomes -1 and a missing response code becomes the ordinal of
	        // RESULT_ERROR, so an incomplete broadcast is still forwarded, as an error.
	        long requestId = intent.getLongExtra("request_id", -1L);
	        int responseCodeIndex = intent.getIntExtra("response_code", GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
	        checkResponseCode(context, requestId, responseCodeIndex);
	    } else {
	    	Log.w("GoogleBillingReceiver", "onReceive() unexpected action: " + action);
	    }
	}
}
