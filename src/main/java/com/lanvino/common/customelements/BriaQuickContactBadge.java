/*
 * QuickContactBadge whose click first notifies an optional listener, then sets CallIntercept to
 * Always through an injected settings controller, and only then runs the platform quick-contact
 * action. The CallIntercept value found before the first switch is kept in a static field shared
 * by all badges, so later clicks on any badge keep that earliest value. setSettingsController must
 * be called before a click; without it the setting is left as it is and a warning is logged.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;

/*
 * Customized QuickContactBadge which stores the initial CallIntercept value
 * and switches call intercepting to "always" when the badge is clicked.
 */
public class BriaQuickContactBadge extends QuickContactBadge {
    
    private final String LOG = BriaQuickContactBadge.class.getSimpleName();
    
    private ISettingsCtrlActions mSettings;
    
    private BadgeClickListener mBadgeClickListener;
    
    /**
     * Static, so all badge instances share one saved value; it stays null until the first click
     * made with settings available.
     */
    public static EInterceptType mInitialValue = null;

    public BriaQuickContactBadge(Context context) {
        this(context, null);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        if (mBadgeClickListener != null) {
            mBadgeClickListener.onBadgeClick(v);
        }
        turnIntercepting(true);
        super.onClick(v);
    }
    
    public void setBadgeClickListener(BadgeClickListener aListener) {
        mBadgeClickListener = aListener;
    }
    
    public void setSettingsController(ISettingsCtrlActions aSettings) {
        mSettings = aSettings;
    }
    
    public void turnIntercepting(boolean aShouldIntercept) {
        if (null == mSettings) {
            Log.w(LOG, "Settings is unavailable.");
            return;
        }
        // Read only while still null, so later clicks cannot overwrite the saved value with the
        // Always that was set here.
        if (null == mInitialValue) {
            mInitialValue = (EInterceptType) mSettings.getEnum(ESetting.CallIntercept, EInterceptType.class);
        }
        mSettings.set(ESetting.CallIntercept, EInterceptType.Always);
    }
    
    public interface BadgeClickListener {
        public void onBadgeClick(View view);
    }

}
