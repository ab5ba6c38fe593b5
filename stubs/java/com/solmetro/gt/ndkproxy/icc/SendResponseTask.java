// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.sidechannel.impl.SideChannel;

import java.util.Map;

/**
 * Sends a response to the application component over the side channel.
 */
final class SendResponseTask implements Runnable {

    private final String mPackageName;
    private final String mClassName;
    private final String mType;
    private final Map<String, Object> mData;
    private final SideChannel mSideChannel;

    SendResponseTask(String packageName, String className, String type, Map<String, Object> data, SideChannel sideChannel) {
        mPackageName = packageName;
        mClassName = className;
        mType = type;
        mData = data;
        mSideChannel = sideChannel;
    }

    @Override
    public void run() {
        mSideChannel.send(mClassName, mPackageName, null, "sc2", "1", mType, mData);
    }
}
