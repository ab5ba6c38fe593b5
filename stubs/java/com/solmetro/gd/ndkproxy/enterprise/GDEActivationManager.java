// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.enterprise;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed applications that can activate this one, grouped by enterprise; there are none
 * here.
 */
public final class GDEActivationManager {

    private static GDEActivationManager sInstance;

    private GDEActivationManager() {
    }

    public static synchronized GDEActivationManager getInstance() {
        if (sInstance == null) {
            sInstance = new GDEActivationManager();
        }
        return sInstance;
    }

    public List<List<Application>> getApplicationGroups(Context context) {
        return new ArrayList<List<Application>>();
    }

    /**
     * One application able to activate this one.
     */
    public static final class Application {
        private final String mEnterpriseName;

        Application(String enterpriseName) {
            mEnterpriseName = enterpriseName;
        }

        public String getEnterpriseName() {
            return mEnterpriseName;
        }
    }
}
