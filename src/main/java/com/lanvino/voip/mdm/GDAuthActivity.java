/*
 * Hosts the GDAndroid authorization flow. onCreate brands the library's built-in UI and then hands
 * this activity to activityInit, after which the library reports its state through the
 * GDStateListener callbacks. On authorization, the activity announces it to the rest of the app as
 * a local "GDAuthIntent" broadcast and closes itself. A wipe clears app data through MdmUtils,
 * while the lock, config, policy and services callbacks only log.
 */
package com.lanvino.voip.mdm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.util.Map;

public class GDAuthActivity extends Activity implements GDStateListener {

    @Override
    public void onAuthorized() {

        Log.d("GDAuthActivity", "GDAuthActivity.onAuthorized() called.");

        // The broadcast carries no extras, so receivers registered for this action on the same
        // LocalBroadcastManager learn only that authorization happened; finish() then takes this
        // screen off the back stack.
        Intent intent = new Intent("GDAuthIntent");
        LocalBroadcastManager.getInstance(GDAuthActivity.this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("GDAuthActivity", "GDAuthActivity.onCreate() called.");

        super.onCreate(savedInstanceState);

        // Configure the built-in UI with the brand logo and the top bar colour
        Drawable brandLogo = Utils.getResources().getDrawable(R.drawable.brand_logo);
        // One drawable serves as both the large and the small logo.
        Drawable smallLogo = brandLogo;

        // An opaque yellow, packed as 0xFFFFCC00.
        final int topBarColor = Color.rgb(255, 204, 0);

        // The branding is configured before activityInit hands this activity to the library.
        GDAndroid.getInstance().configureUI(brandLogo, smallLogo, topBarColor);
        GDAndroid.getInstance().activityInit(this);
    }

    @Override
    public void onLocked() {

        Log.d("GDAuthActivity", "GDAuthActivity.onLocked() called.");
    }

    @Override
    public void onUpdateConfig(Map<String, Object> gdApplicationConfig) {

        Log.d("GDAuthActivity", "GDAuthActivity.onUpdateConfig() called. Paramater: " + gdApplicationConfig);
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> gdApplicationPolicy) {

        Log.d("GDAuthActivity", "GDAuthActivity.onUpdatePolicy() called. Parameter: " + gdApplicationPolicy);
    }

    @Override
    public void onUpdateServices() {

        Log.d("GDAuthActivity", "GDAuthActivity.onUpdateServices() called.");
    }

    @Override
    public void onWiped() {

        Log.d("GDAuthActivity", "GDAuthActivity.onWiped() called.");

        MdmUtils.wipeAllData();

        // This line only confirms that wipeAllData returned, not what it removed.
        Log.d("GDAuthActivity", "GDAuthActivity.onWiped() finished. The data wipe method has been executed.");
    }
}
