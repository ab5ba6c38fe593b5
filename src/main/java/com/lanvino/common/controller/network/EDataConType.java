package com.lanvino.common.controller.network;

/**
 * Kind of data connection the connectivity controller reports.
 */
public enum EDataConType {
	eCell,
	eWiFi
}
