/*
 * Keeps a Handler on the application's main looper and the main thread's id, so other code can
 * post work to the main thread or test whether it is running there. Initialize must run before the
 * other methods, which use the fields it sets.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;

public class Threading {
	
	private static Context sContext;
	private static Handler sMaintThreadHandler;
	private static String LOG_TAG = "Threading";
	private static long sMainThreadId;
	
	public static void Initialize(Context appContext) {
		sContext = appContext;
		sMaintThreadHandler = new Handler(sContext.getMainLooper());
		sMainThreadId = sMaintThreadHandler.getLooper().getThread().getId(); 
	}	
	
	public static void executeOnMainThread(Runnable proc) {
		sMaintThreadHandler.post(proc);
	}
	
	public static void executeOnMainThreadDelayed(Runnable proc, int msDelay) {
		sMaintThreadHandler.postDelayed(proc, msDelay);
	}
	
	public static boolean isOnMainThread() {
		return (Thread.currentThread().getId() == sMainThreadId); 
	}
}
