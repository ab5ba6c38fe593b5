// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.sidechannel.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.scheme.SchemeTarget;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Exchanges messages with other applications through their custom "<name>.sc2" URL scheme:
 * resolve finds the activity answering it, send starts that activity with the message.
 */
public class SideChannel {

    private final Context mContext;

    public SideChannel(Context context) {
        mContext = context;
    }

    public SchemeTarget resolve(String target) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target + ".sc2://"));
        List<ResolveInfo> matches = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (matches == null || matches.isEmpty() || matches.get(0).activityInfo == null) {
            return new SchemeTarget(null, null);
        }
        return new SchemeTarget(matches.get(0).activityInfo.packageName, matches.get(0).activityInfo.name);
    }

    /**
     * Sends one message: scheme and version name the protocol, type the message kind, data its
     * values. False when no application answers the target.
     */
    public boolean send(String target, String application, String requestId, String scheme, String version, String type,
            Map<String, Object> data) {
        SchemeTarget resolved = resolve(target);
        if (!resolved.isResolved()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target + "." + scheme + "://"));
        intent.setComponent(new ComponentName(resolved.getPackageName(), resolved.getClassName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("application", application);
        extras.putString("requestId", requestId);
        extras.putString("version", version);
        extras.putString("type", type);
        Bundle values = new Bundle();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof Serializable) {
                values.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
        }
        extras.putBundle("data", values);
        intent.putExtras(extras);
        mContext.startActivity(intent);
        return true;
    }
}
