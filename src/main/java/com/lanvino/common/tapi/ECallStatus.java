package com.lanvino.common.tapi;

/**
 * State of the device's cellular call, as the telephony manager reports it.
 */
public enum ECallStatus {
	EStatusIdle,
	EStatusOffHook,
	EStatusRinging
}
