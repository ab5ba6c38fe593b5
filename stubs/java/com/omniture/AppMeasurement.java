// Plain stand-in for the Omniture measurement library (not served by any registry): reports are only logged, called members only.
package com.omniture;

import android.content.Context;
import android.util.Log;

/**
 * Holds the variables of the next report; track and trackLink report them. Nothing leaves the
 * device: the reports are written to the log.
 */
public class AppMeasurement {

    public String account;
    public boolean debugTracking;
    public String trackingServer;
    public boolean ssl;

    public String linkTrackVars;
    public String linkTrackEvents;
    public String events;
    public String pageName;
    public String channel;
    public String eVar3;
    public String prop3;

    public AppMeasurement(Context context) {
    }

    /**
     * Reports a page view with the page variables.
     */
    public void track() {
        Log.d("AppMeasurement", "page view: pageName=" + pageName + ", channel=" + channel + ", events=" + events
                + ", eVar3=" + eVar3 + ", prop3=" + prop3);
    }

    /**
     * Reports a link click with the variables named in linkTrackVars.
     */
    public void trackLink(String linkUrl, String linkType, String linkName) {
        Log.d("AppMeasurement", "link: type=" + linkType + ", name=" + linkName + ", vars=" + linkTrackVars
                + ", events=" + linkTrackEvents);
    }
}
