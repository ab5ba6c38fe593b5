package com.lanvino.voip.ui.im;

/**
 * Told which canned message was picked.
 */
public interface ICannedIMChooseCallback {
	void onCannedIMChoosen(String message);
}
