/*
 * Timer task that, when the Timer fires, posts the ITimerTask's onTimeout to the main thread
 * through Threading.executeOnMainThread, instead of running it on the Timer thread. Any Throwable
 * from onTimeout is logged by its message and swallowed, so the callback never propagates an
 * exception.
 */
package com.lanvino.common.util.timer;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	protected ITimerTask _mTimerTask;

	public TimeoutTask(ITimerTask timerTask) {
		this._mTimerTask = timerTask;
	}

	public void run() {
		Threading.executeOnMainThread(new Runnable() {
			public void run() {
				try {
					_mTimerTask.onTimeout();
				} catch (Throwable e) {
					Log.e("TimeoutTask", "Timer exception: " + e.getMessage());
				}
			}
		});
	}
}
