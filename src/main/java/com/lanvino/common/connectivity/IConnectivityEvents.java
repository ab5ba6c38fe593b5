package com.lanvino.common.connectivity;

import android.telephony.SignalStrength;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;

/**
 * What the connectivity controller tells about the current data connection.
 */
public interface IConnectivityEvents {

	/**
	 * Generation or technology of a cellular data connection; eNone when it is not known.
	 */
	public enum ECellType {
		eNone, e2G, e2_5G, e3G, e3_5G, e3_75G, e4G, eCdma, e1RxTT, eEvDo0, eEvDoA
	}

	/**
	 * @return the cell type of the last cellular connection seen by getConnectionType()
	 */
	ECellType getCellModeType();

	/**
	 * @return eWiFi or eCell for a connected network, null when none is connected
	 */
	EDataConType getConnectionType();

	/**
	 * @return the last signal strength reported, or null
	 */
	SignalStrength getSignalStrength();
}
