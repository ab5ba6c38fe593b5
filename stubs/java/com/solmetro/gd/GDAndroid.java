// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the MDM library. There is no MDM service here: an activity handed to
 * activityInit is authorized at once, and told so on the main thread when it is a GDStateListener.
 */
public final class GDAndroid {

    private static GDAndroid sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Drawable mLogo;
    private Drawable mSmallLogo;
    private int mTopBarColor;

    private GDAndroid() {
    }

    public static synchronized GDAndroid getInstance() {
        if (sInstance == null) {
            sInstance = new GDAndroid();
        }
        return sInstance;
    }

    /**
     * Brands the library's own screens.
     */
    public void configureUI(Drawable logo, Drawable smallLogo, int topBarColor) {
        mLogo = logo;
        mSmallLogo = smallLogo;
        mTopBarColor = topBarColor;
    }

    public void activityInit(final Activity activity) {
        if (activity instanceof GDStateListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((GDStateListener) activity).onAuthorized();
                }
            });
        }
    }
}
