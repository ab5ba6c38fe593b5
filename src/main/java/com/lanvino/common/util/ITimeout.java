package com.lanvino.common.util;

/**
 * Called back by TimeoutHandler when a timeout it was given runs out.
 */
public interface ITimeout {
	void onTimeout(Object param);
}
