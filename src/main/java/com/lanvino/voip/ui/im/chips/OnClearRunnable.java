package com.lanvino.voip.ui.im.chips;

/**
 * Run after the recipients editor was cleared.
 */
public interface OnClearRunnable extends Runnable {
}
