package com.lanvino.common.util.http;

/**
 * The HTTP operations the program performs.
 */
public enum EHttpOperationType {
	EHttpGet, EHttpPost, EHttpPost4Simplified, EHttpPut, EHttpHead, EHttpMakeDir
}
