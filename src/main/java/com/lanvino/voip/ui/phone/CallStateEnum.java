package com.lanvino.voip.ui.phone;

/**
 * What the call statistics dialog is showing.
 */
enum CallStateEnum {
	unknown,
	inCall,
	callEnded,
	noCalls
}
