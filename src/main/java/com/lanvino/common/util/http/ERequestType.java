package com.lanvino.common.util.http;

/**
 * What a queued request's response is parsed into.
 */
public enum ERequestType {
	String
}
