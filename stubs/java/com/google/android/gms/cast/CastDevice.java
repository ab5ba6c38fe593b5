// Plain stand-in for Google Play services cast (not served by any registry): no cast devices here, called members only.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * A cast receiver device, as carried in a media route's extras.
 */
public final class CastDevice {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String mDeviceId;

    private CastDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Null when the bundle holds no cast device.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_CAST_DEVICE) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_CAST_DEVICE));
    }

    @Override
    public String toString() {
        return "CastDevice{" + mDeviceId + "}";
    }
}
