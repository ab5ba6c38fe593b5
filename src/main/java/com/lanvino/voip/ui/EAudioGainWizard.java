package com.lanvino.voip.ui;

/**
 * Which page of the audio gain wizard to show: before or after the gain was set.
 */
public enum EAudioGainWizard {
	BEFORE_SETTING,
	AFTER_SETTING
}
