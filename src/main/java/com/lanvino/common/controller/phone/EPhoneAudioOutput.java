package com.lanvino.common.controller.phone;

/**
 * Where call audio is played.
 */
public enum EPhoneAudioOutput {
	eHandsetEarpiece,
	eSpeakerPhone,
	eWiredHeadset,
	eBluetooth
}
