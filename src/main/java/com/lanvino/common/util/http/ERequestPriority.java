package com.lanvino.common.util.http;

/**
 * How urgent a queued request is, from lowest to highest.
 */
public enum ERequestPriority {
	Background, UIBackground, UIPrefetch, UIForeground
}
