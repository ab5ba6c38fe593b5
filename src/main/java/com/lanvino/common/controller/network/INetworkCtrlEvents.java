package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Queries of the network controller: the current data connection, the connectivity controller,
 * the cell service and the local address.
 */
public interface INetworkCtrlEvents {

	EConnType getConnectionStatus();

	IConnectivityController getConnectivityCtrl();

	boolean isCellServiceReady();

	String getLocalIPAddress();
}
