/*
 * Relays some system broadcasts and the app's outgoing call action to BriaVoipService by starting
 * it with the same intent.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.List;

public class SystemIntentsReceiver extends BroadcastReceiver
{


    /**
     * Lists all running services (Integer.MAX_VALUE as the limit) and matches both the class name
     * and this process's pid, so only a service in this process counts. Any exception is logged
     * and reported as not running.
     */
    private boolean isBriaServiceRunning (Context context, String servClassName)
    {
        boolean running = false;
        try
        {
            int myPid = android.os.Process.myPid();
            ActivityManager man = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = man.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : services)
            {
                if (myPid == info.pid
                    && (servClassName.equals(info.service.getClassName())))
                {
                    running = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("SystemIntentsReceiver", "Exception", e);
        }
        return running;
    }
    
    @Override
    public void onReceive (Context context, Intent intent)
    {
        String action = intent.getAction();
        // Built from the package name, the same way onStartCommand builds it, so both sides
        // compare the same action string.
        String actionCall = context.getPackageName() + ".action.CALL";
        
        // Volume, ringer and shutdown broadcasts are forwarded only to a service already running,
        // so they never start it.
        if (action.equals("android.media.VOLUME_CHANGED_ACTION") ||
        		action.equals("android.media.RINGER_MODE_CHANGED") ||
        		action.equals(Intent.ACTION_SHUTDOWN))
        {
            Log.d("SystemIntentsReceiver", "onReceive() matched action: " + action);

            String servClassName = BriaVoipService.class.getName();

            // If the Bria service is running, we forward the action
            if (isBriaServiceRunning(context, servClassName))
            {
                Log.d("SystemIntentsReceiver",
                    "onReceive() calling startService, package: " + context.getPackageName() + ", class: "
                        + servClassName);

                // The received intent is retargeted explicitly at the service, keeping its action
                // and extras for the matching branches in onStartCommand.
                intent.setClass(context, BriaVoipService.class);
                intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#1 intSrcThis=" + this);
                context.startService(intent);
            }
        }
        else if (action.equals(actionCall))
        {
        	// Outgoing call intent is redirected to BriaVoipService
        	Log.d("SystemIntentsReceiver", "onReceive() matched action: " + action);

            String servClassName = BriaVoipService.class.getName();
            
            Log.d("SystemIntentsReceiver",
                    "onReceive() calling startService, package: " + context.getPackageName() + ", class: " + servClassName);

            // The call action is forwarded unconditionally, starting the service if needed;
            // onStartCommand then passes it on to MainActivity.
            intent.setClass(context, BriaVoipService.class);
            intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#2 intSrcThis=" + this);
            context.startService(intent);
        }
    }
}
