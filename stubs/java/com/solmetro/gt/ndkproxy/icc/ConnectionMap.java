// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import java.util.HashMap;
import java.util.Map;

/**
 * The open connections, by URI or application name.
 */
final class ConnectionMap {

    private static ConnectionMap sInstance;

    private final Map<String, IccConnection> mConnections = new HashMap<String, IccConnection>();

    private ConnectionMap() {
    }

    static synchronized ConnectionMap getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionMap();
        }
        return sInstance;
    }

    synchronized Object get(String key) {
        return mConnections.get(key);
    }

    synchronized void put(String key, IccConnection connection) {
        mConnections.put(key, connection);
    }

    /**
     * Removes the connection of the URI together with every other key mapped to it.
     */
    synchronized IccConnection removeConnection(String key) {
        IccConnection connection = mConnections.remove(key);
        if (connection != null) {
            mConnections.values().removeIf(c -> c == connection);
        }
        return connection;
    }
}
