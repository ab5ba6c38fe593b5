package com.lanvino.voip.ui.im.chips;

/**
 * Run to show the contact of a chip: its contact id (-1 for none) and destination.
 */
public interface OnShowContactRunnable extends Runnable {
	void run(long contactId, String selectedText);
}
