/*
 * Callback interface for network state changes, with EConnType naming the kinds of connection
 * reported to observers.
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Utils;

public interface INetworkCtrlObserver extends IRealCtrlObserver {
	/**
	 * Display names come from Utils.getResourceString once, when the enum class is initialized;
	 * Initial and None carry an empty name.
	 */
	public enum EConnType {
		Initial	    (""),
		None	    (""),
		CellHighSpeed(Utils.getResourceString("tCellHighSpeed")),
		CellLowSpeed(Utils.getResourceString("tCellLowSpeed")),
		CellUnknown (Utils.getResourceString("tCellUnknownSpeed")),
		Wifi		(Utils.getResourceString("tWiFi"));
		private String mName;

		EConnType(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	void onDataConnected(EConnType connType);

	void onDataDisconnected();

	void onConnectionLost(String oldConType);
}
