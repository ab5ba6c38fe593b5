package com.lanvino.common.connectivity;

import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

/**
 * Observer of the connectivity controller's data connection and phone service state.
 */
public interface IConnectivityCtrlObserver {

	public enum EDataConType {
		eWiFi, eCell, eVPN
	}

	public enum EServiceState {
		eAvailable, eEmergency, eLost, ePowOff
	}

	/**
	 * @param simultaneous true when the cell network carries data and voice at once
	 */
	void onCellModeChanged(boolean simultaneous);

	/**
	 * @param cellType     the cell type, eNone for WiFi
	 * @param simultaneous true when data and voice work at once
	 */
	void onDataConnected(EDataConType conType, ECellType cellType, boolean simultaneous);

	void onDataDisconnected_();

	void onDataSuspended(boolean suspended);

	void onServiceStatusChanged(EServiceState state);
}
