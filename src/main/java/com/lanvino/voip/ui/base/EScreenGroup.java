package com.lanvino.voip.ui.base;

/**
 * The tab group a screen belongs to; each group keeps its own back stack.
 */
public enum EScreenGroup {
	Phone,
	Contact,
	CallLog,
	Im,
	Settings
}
