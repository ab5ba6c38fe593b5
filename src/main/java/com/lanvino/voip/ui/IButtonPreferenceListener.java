package com.lanvino.voip.ui;

/**
 * Told when a button preference is clicked, with that preference's key.
 */
public interface IButtonPreferenceListener {
	void onButtonPreferenceClick(String key);
}
