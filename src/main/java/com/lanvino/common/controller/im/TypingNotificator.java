package com.lanvino.common.controller.im;

import android.os.Handler;

/**
 * Throttles and times the typing events sent for one conversation. The Handler binds to the Looper
 * of the thread that constructs this object, so all runnables run on that thread and the fields
 * need no locking.
 */
public class TypingNotificator {
	private Handler mHandler;
	private ITypingNotificator mCallback;
	private boolean mUserStillTyping = false;
	private boolean mSendTypingNotification = true;
	
	private final int TYPING_NOTIFICATION_TIMEOUT = 5000; // 5 seconds
	private final int LAST_TYPING_TIMEOUT = 15000; // 15 seconds. used to set "last-active" state. active --> inactive
	private final int STILL_TYPING_TIMEOUT = 20000; // 20 seconds	
	private final int CLIENT_STOPED_TYPING_TIMEOUT = 30000; // 30 seconds	

	private Runnable mTimerNotifyTyping = new Runnable() {
		@Override
		public void run() {
			// once the timeout elapsed we can notify again
			mSendTypingNotification = true;
		}
	};
	
	private final Runnable mTimerLastType = new Runnable() {
		public void run() {
			// we should stop sending ("active" state messages till the next typing notification
			mUserStillTyping = false;
			stopStillTyping();
			// we consider user as finished typing already. Notify send this to the remote side
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.StopTyping);
		}
	};
	
	private final Runnable mTimerStillTyping = new Runnable() {
		@Override
		public void run() {
			if (mUserStillTyping) {
				// continue notifying remote side that user is still typing.
				mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.StillTyping);				
			}
		}
	};
	/**
	 * Fires only if resetClientStopedTyping is not called again within 30 s of its last call.
	 */
	private final Runnable mUserStopedTyping = new Runnable() {
		
		@Override
		public void run() {
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.ClearTyping);
		}
	};
	public TypingNotificator(ITypingNotificator callback) {
		mCallback = callback;
		mHandler = new Handler();
	}
	
	private void resetLastTyping() {
		// Only the first keystroke of a burst schedules StillTyping, so later keystrokes don't
		// push it back. It fires once, 20 s after the burst began, and only if no 15 s pause ended
		// the burst first.
		if (!mUserStillTyping) {
			mHandler.removeCallbacks(mTimerStillTyping);
			mHandler.postDelayed(mTimerStillTyping, STILL_TYPING_TIMEOUT);			
		}
		mUserStillTyping = true;
		mHandler.removeCallbacks(mTimerLastType);
		// Each keystroke restarts the 15 s StopTyping timer. Keystrokes at 0 s and 10 s give
		// StopTyping at 25 s, which also cancels the StillTyping timer first set for 20 s.
		mHandler.postDelayed(mTimerLastType, LAST_TYPING_TIMEOUT);
	}
	
	private void stopStillTyping() {
		mHandler.removeCallbacks(mTimerNotifyTyping);
		mHandler.removeCallbacks(mTimerStillTyping);		
	}
	
	/**
	 * Sets new timeout to clear the remote side typing content
	 *  when client stopped sending any activity back
	 */
	public void resetClientStopedTyping() {
		mHandler.removeCallbacks(mUserStopedTyping);
		mHandler.postDelayed(mUserStopedTyping, CLIENT_STOPED_TYPING_TIMEOUT);
	}
	
	public void sendTypingNotification() {
		// At most one SendTyping per 5 s window. Keystrokes at 0, 2 and 6 s send at 0 s and 6 s
		// only.
		if (mSendTypingNotification) {
			mCallback.onNotifyEvent(ITypingNotificator.ETypingNotification.SendTyping);
			mSendTypingNotification = false;
			// we should reset this parameter after particular period of time.
			mHandler.postDelayed(mTimerNotifyTyping, TYPING_NOTIFICATION_TIMEOUT);
		}
		resetLastTyping();
	}
	
	public void stopClientStopedTyping() {
		mHandler.removeCallbacks(mUserStopedTyping);
	}
	
	/**
	 * This method should be called once user finally typed/sent message
	 */
	public void stopLastTyping() {
		mUserStillTyping = false;
		// Re-enable at once so the next keystroke sends SendTyping without waiting out the 5 s
		// window. stopStillTyping cancels the pending re-enable.
		mSendTypingNotification = true;
		mHandler.removeCallbacks(mTimerLastType);
		stopStillTyping();		
	}
}
