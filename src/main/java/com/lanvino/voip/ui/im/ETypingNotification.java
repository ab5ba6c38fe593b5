package com.lanvino.voip.ui.im;

/**
 * Typing notification events of a conversation.
 */
public enum ETypingNotification {
	SendTyping,
	StopTyping,
	StillTyping,
	ClearTyping
}
