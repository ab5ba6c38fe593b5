// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd;

import java.util.Map;

/**
 * Told about the secure container's state by GDAndroid.
 */
public interface GDStateListener {
    void onAuthorized();

    void onLocked();

    void onWiped();

    void onUpdateConfig(Map<String, Object> config);

    void onUpdatePolicy(Map<String, Object> policy);

    void onUpdateServices();
}
