/*
 * Boot receiver that starts BriaVoipService after ACTION_BOOT_COMPLETED when the
 * "OtherSettings_AutoStartOnBoot" preference is true. GoodDynamics builds first launch
 * GDAuthActivity and wait for a local "GDAuthIntent" broadcast; the receiver for that broadcast
 * starts the service and unregisters itself. Other builds start the service at once. Any other
 * intent, or a boot with the setting off, is only logged.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.mdm.GDAuthActivity;

public class BriaServiceManager extends BroadcastReceiver {

	/**
	 * Static, but it is reread from preferences on each onReceive and stays at its last value if
	 * the preferences are unavailable.
	 */
	private static boolean bAutoStartOnBoot=false;
	private SharedPreferences mSharedPreferences;

	private BroadcastReceiver mGDReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			startService();

			//Now that we've handled this intent, unregister
			LocalBroadcastManager.getInstance( context ).unregisterReceiver( this);
		}
	};

	private void startService() {
		Intent serviceIntent = new Intent(Utils.getContext(), BriaVoipService.class);
		// Tags the start intent with this receiver instance as its source.
		serviceIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaServiceManager intSrcThis=" +this);
		Utils.getContext().startService(serviceIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (mSharedPreferences!=null) {
			// The setting is stored as a string; any value other than "true", in any letter case,
			// parses to false.
			bAutoStartOnBoot = Boolean.parseBoolean(mSharedPreferences.getString("OtherSettings_AutoStartOnBoot", "false"));
		}
		Log.d("BriaServiceManager", "onReceive() AutoStartOnBoot = " + bAutoStartOnBoot);
		if (bAutoStartOnBoot && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			// Start the Service
			UtilsController.init(context,true);
			LocalString.setContext(context);

			if (Utils.isGoodDynamicsBuild()){ //GD Authorization necessary

				Intent gdIntent = new Intent(context, GDAuthActivity.class);
				// NEW_TASK is required when starting an activity from a non-activity context.
				gdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity( gdIntent);

				//Wait until the GD app tells us it's OK to start the Bria service
				LocalBroadcastManager.getInstance( context).registerReceiver(mGDReceiver, new IntentFilter("GDAuthIntent"));
			}
			else
				startService();
		}
		else
			Log.e("BriaServiceManager", "onReceive() Received unexpected intent: " + intent.toString());
	}
}
