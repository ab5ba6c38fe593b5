// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.ClientAuthDelegationListener;
import com.solmetro.gt.icc.ConnectionListener;
import com.solmetro.gt.sidechannel.impl.SideChannel;

import java.util.Map;

/**
 * Sends a request to the application component over the side channel; when it cannot be
 * delivered the waiting listener is told.
 */
final class SendRequestTask implements Runnable {

    private final String mPackageName;
    private final String mClassName;
    private final String mType;
    private final String mRequestId;
    private final boolean mConnect;
    private final boolean mAuthorize;
    private final Map<String, Object> mData;
    private final SideChannel mSideChannel;
    private final ConnectionListener mConnectionListener;
    private final ClientAuthDelegationListener mAuthListener;

    SendRequestTask(String packageName, String className, String type, String requestId, boolean connect, boolean authorize,
            Map<String, Object> data, SideChannel sideChannel, ConnectionListener connectionListener,
            ClientAuthDelegationListener authListener) {
        mPackageName = packageName;
        mClassName = className;
        mType = type;
        mRequestId = requestId;
        mConnect = connect;
        mAuthorize = authorize;
        mData = data;
        mSideChannel = sideChannel;
        mConnectionListener = connectionListener;
        mAuthListener = authListener;
    }

    @Override
    public void run() {
        if (mSideChannel.send(mClassName, mPackageName, mRequestId, "sc2", "1", mType, mData)) {
            return;
        }
        if (mAuthorize && !mConnect && mAuthListener != null) {
            mAuthListener.onAuthKeyReceived(null, mClassName, false);
        } else if (mConnectionListener != null) {
            mConnectionListener.onConnectionError(mClassName, 404, "no application answers " + mClassName, mRequestId);
        }
    }
}
