// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;

/**
 * The provisioning screen's frame: a scroll view kept in step with a position picker, under a top
 * gradient.
 */
public class ProvisionActivity extends FrameLayout {

    final ScrollView scrollView;
    final NumberPicker positionSource;
    int lastPosition;
    int scrollRatio = 1;
    int scrollOffset;
    private int mTopGradientHeight;
    private boolean mConfirmed;

    public ProvisionActivity(Context context) {
        super(context);
        scrollView = new ScrollView(context);
        positionSource = new NumberPicker(context);
        addView(scrollView);
    }

    /**
     * The scroll position of a picker value: its rows below the top gradient.
     */
    int computePosition(int value) {
        return value + mTopGradientHeight / Math.max(1, scrollRatio);
    }

    void setTopGradientHeight(int height) {
        mTopGradientHeight = height;
    }

    void onDialogConfirmed() {
        mConfirmed = true;
    }
}
