/*
 * Runs one-shot timeouts for each object through BriaTimerWrapper and delivers each one to an
 * ITimeout.
 */
package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.suainterface.BriaTimerWrapper;

public class TimeoutHandler implements Handler.Callback
{
	private final String TIMER_CATEGORY = "timeouthdlr";
	private ITimeout mTimeoutHandler;
	private Handler mHandler;
	
	/**
	 * The Handler binds to the looper of the constructing thread, so onTimeout runs on that
	 * thread.
	 */
	public TimeoutHandler(ITimeout timeoutHandler) {
		mTimeoutHandler = timeoutHandler;
		mHandler = new Handler(this);
	}
	
	/**
	 * Timers are keyed by category, message code 555 and the object's string form, with "0" for
	 * null.
	 */
	private void cancelTimer(Object obj) {
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, 
				555, 
				obj == null ? "0" : obj.toString(), 
				mHandler, 555, obj);
	}

	private void startTimer(long ms, Object obj) {
		Message msg = mHandler.obtainMessage(555, obj);
		BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, 
				555, 
				obj == null ? "0" : obj.toString(), 
				mHandler, msg, ms);
	}

	public void cancelAllTimers() {
		BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, 
				555, 
				null,
				mHandler, 555, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		mTimeoutHandler.onTimeout(msg.obj);
		return true;
	}

	/**
	 * Cancels under the same key before scheduling, so a restart with an equal object does not
	 * leave the earlier timer pending.
	 */
	public void restartTimer(Object obj, long ms) {
		cancelTimer(obj);
		startTimer(ms, obj);	
	}
}
