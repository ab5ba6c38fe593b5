/*
 * Measures elapsed time in seconds, as doubles taken from System.nanoTime, adds the time to its
 * total when stop is called, and formats durations for the debug log.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

public class Stopwatch {
	private double mElapsedTime;
	private boolean mPaused;
	private double mStartTime;

	/**
	 * Create a started stopwatch.
	 *
	 */
	public Stopwatch() {
		start();
	}

	private static double getTimer() {
		return System.nanoTime() / 1e9;
	}

	/**
	 * Return a formatted string describing a time duration.
	 */
	public static String humanTimeStr(double elapsedTime) {
		// Below one second the value is shown in the largest sub-unit it fits, plus a rate; for
		// example, 0.0005 gives 500 microsec and 2000 times/sec. From one second up it shows four
		// significant digits, so 12.3456 gives "12.35 sec".
		String str = null;

		if (elapsedTime < 1) {
			String units = "millisec";
			double multiplier = 1e3;
			if (elapsedTime < 0.001) {
				units = "microsec";
				multiplier = 1e6;
			}
			if (elapsedTime < 1e-6) {
				units = "nanosec";
				multiplier = 1e9;
			}
			double timesPerSecond = 1 / elapsedTime;
			str = String.format("%.9f sec (%d %s) (%s times/sec)", elapsedTime, Math.round(elapsedTime * multiplier), units,
					Utils.getFormattedNum((long)timesPerSecond));
		} else {
			str = String.format("%.4G sec", elapsedTime);
		}

		return str;
	}

	public String elapsedHuman() {
		return humanTimeStr(mElapsedTime);
	}

	public void logElapsed(String description) {
		String elapsedStr = elapsedHuman();
		if (TextUtils.isEmpty(description)) {
			Log.d("Stopwatch", "Elapsed time: " + elapsedStr);
		} else {
			Log.d("Stopwatch", "Elapsed time [" + description + "]: " + elapsedStr);
		}
	}

	public boolean paused() {
		return mPaused;
	}

	public void start() {
		mElapsedTime = 0;
		mPaused = false;
		mStartTime = getTimer();
	}

	public boolean started() {
		return mStartTime != 0;
	}

	/**
	 * Adds the time since start, then zeroes the start time so started() is false and a second
	 * stop adds nothing; the elapsed value only includes what stop has added.
	 */
	public void stop() {
		if (started()) {
			if (!paused()) {
				mElapsedTime += getTimer() - mStartTime;
			}
			mPaused = false;
			mStartTime = 0;
		}
	}

	public void stop(String description) {
		stop();
		logElapsed(description);
	}
}
