package com.lanvino.voip.host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * As on a phone, a service the app runs is listed by ActivityManager.getRunningServices (in this
 * process) from its creation to its end; Robolectric lists none. Part of the host
 * (robolectric.properties), for the start and every test.
 */
@Implements(Service.class)
public class ShadowRunningService extends ShadowService {
	@RealObject
	private Service mService;

	@Implementation
	protected void onCreate() {
		List<RunningServiceInfo> running = running();
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = new ComponentName(mService, mService.getClass());
		info.pid = Process.myPid();
		info.process = mService.getPackageName();
		info.started = true;
		running.add(info);
		shadowOf(activityManager()).setServices(running);
	}

	@Implementation
	@Override
	protected void onDestroy() {
		List<RunningServiceInfo> running = running();
		for (RunningServiceInfo info : new ArrayList<RunningServiceInfo>(running))
			if (info.service.equals(new ComponentName(mService, mService.getClass())))
				running.remove(info);
		shadowOf(activityManager()).setServices(running);
		super.onDestroy();
	}

	private ActivityManager activityManager() {
		return (ActivityManager) mService.getSystemService(Context.ACTIVITY_SERVICE);
	}

	private List<RunningServiceInfo> running() {
		return new ArrayList<RunningServiceInfo>(activityManager().getRunningServices(Integer.MAX_VALUE));
	}
}
