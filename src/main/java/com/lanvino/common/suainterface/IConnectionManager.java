package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Follows the device's data connections and tells its listeners about the active one.
 */
public interface IConnectionManager {

    void addListener(IConnectionManagerListener listener);

    void removeListener(IConnectionManagerListener listener);

    EConnType getOtherConType();

    void resetConType();

    void start();

    void stop();
}
