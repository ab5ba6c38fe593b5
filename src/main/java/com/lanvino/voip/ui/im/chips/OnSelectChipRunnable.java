package com.lanvino.voip.ui.im.chips;

/**
 * Run after a recipient suggestion was turned into a chip.
 */
public interface OnSelectChipRunnable extends Runnable {
}
