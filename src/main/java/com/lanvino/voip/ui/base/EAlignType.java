package com.lanvino.voip.ui.base;

/**
 * How an overlay screen is aligned to the control it belongs to.
 */
public enum EAlignType {
}
