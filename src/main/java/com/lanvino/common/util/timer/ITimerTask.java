package com.lanvino.common.util.timer;

/**
 * Called back by TimeoutTask when its time runs out.
 */
public interface ITimerTask {
	void onTimeout();
}
