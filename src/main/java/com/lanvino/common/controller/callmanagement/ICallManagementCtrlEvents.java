package com.lanvino.common.controller.callmanagement;

import android.telephony.SignalStrength;

import java.util.List;

/**
 * Calls of the call management controller: its items, the active forwarding rule, the blocked
 * numbers page and the cell signal strength.
 */
public interface ICallManagementCtrlEvents {

	List<CallManagementItem> getItems();

	boolean hasActiveRule();

	void requestActiveRule();

	void webViewFinishedLoading(String title, String url);

	void refreshBlockedNumberWebView();

	SignalStrength getSignalStrength();
}
