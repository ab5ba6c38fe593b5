package com.lanvino.common.controller.network;

/**
 * State of the cellular voice service.
 */
public enum EServiceState {
	eAvailable,
	eEmergency,
	eLost,
	ePowOff
}
