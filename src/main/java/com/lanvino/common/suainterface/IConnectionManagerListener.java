package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Listener of the connection manager's active data connection.
 */
public interface IConnectionManagerListener {

    void dataConnected(EConnType connType);

    void dataDisconnected();
}
