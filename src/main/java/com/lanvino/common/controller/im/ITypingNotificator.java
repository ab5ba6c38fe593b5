package com.lanvino.common.controller.im;

/**
 * Receives the typing events that TypingNotificator times.
 */
public interface ITypingNotificator {

	enum ETypingNotification {
		SendTyping,
		StillTyping,
		StopTyping,
		ClearTyping
	}

	void onNotifyEvent(ETypingNotification notification);
}
