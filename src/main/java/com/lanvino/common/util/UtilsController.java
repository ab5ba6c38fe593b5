package com.lanvino.common.util;

import android.content.Context;

public class UtilsController {

	public static synchronized void init(Context appContext, boolean isDebug) {
		// Read before Utils.init, which would make it true. File logging is set up only on the
		// first init, and synchronized keeps concurrent calls from both doing it.
		boolean shouldInitLog = !Utils.isInitialized();
		Utils.init(appContext, isDebug);
		
		if (shouldInitLog) {
			Log.setFileName(Utils.getProjectName()+".log");
			// Log to file (2) and, as before, to the Android log (1)
			Log.setDestination(3);
		}

		
		Log.d("UtilsController", "init() called, appContext = " + appContext);
	}
}
