// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.sidechannel.impl.SideChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a message received over the side channel (see SideChannel.send for its extras) to the
 * manager.
 */
final class IncomingIntentTask implements Runnable {

    private final Intent mIntent;
    private final IccManager mManager;
    private final ComponentName mCaller;
    private final SideChannel mSideChannel;

    IncomingIntentTask(Intent intent, IccManager manager, ComponentName caller, SideChannel sideChannel) {
        mIntent = intent;
        mManager = manager;
        mCaller = caller;
        mSideChannel = sideChannel;
    }

    @Override
    public void run() {
        Uri data = mIntent.getData();
        String scheme = data != null ? data.getScheme() : null;
        String uri = (scheme != null && scheme.endsWith(".sc2")) ? scheme.substring(0, scheme.length() - 4) : scheme;
        Map<String, Object> values = new HashMap<String, Object>();
        Bundle bundle = mIntent.getBundleExtra("data");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                values.put(key, bundle.get(key));
            }
        }
        mManager.onSideChannelData(uri, mIntent.getStringExtra("application"), mIntent.getStringExtra("requestId"),
                mIntent.getStringExtra("version"), mIntent.getStringExtra("type"), values);
    }
}
