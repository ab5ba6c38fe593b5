/*
 * Receives push broadcasts and hands each one to GcmIntentService under a wake lock.
 */
package com.lanvino.voip.controller.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvino.common.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("GcmBroadcastReceiver", "GCM received intent: " + intent.getExtras().toString());
		// Starts BriaVoipService first if no instance exists yet, so the controllers can be built
		// for the push work.
		if (BriaVoipService.Instance() == null) {
			Intent startServiceIntent = new Intent(context, BriaVoipService.class);
			startServiceIntent.putExtra("EXTRA_INTENT_SOURCE", "GcmBroadcastReceiver intSrcThis=" + this);
			context.startService(startServiceIntent);
		}
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success to the broadcast sender after the intent has been redirected.
        setResultCode(Activity.RESULT_OK);	
	}

}
