/*
 * Holds one status message with its timestamp string, as built from FQL rows, and turns that
 * timestamp into relative text.
 */
package com.lanvino.common.controller.facebook;

import com.lanvino.common.util.Utils;

/**
 * @brief Facebook model
 */
public class FacebookStatus {

    private String message;

    private String timestamp;

    public FacebookStatus(String message, String timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * The timestamp is taken as seconds and scaled to milliseconds, e.g. "10" becomes 10000 before
     * Utils.makeFuzzyTime; a null, unparsable or "0" timestamp returns null.
     */
    public String getFuzzyTime() {
        String fuzzyTime = null;
        long milliseconds = 0;
        if (timestamp != null) {
            try {
                milliseconds = Long.parseLong(timestamp) * 1000;
            } catch (Exception e) {
                return fuzzyTime;
            }
        }
        if (milliseconds != 0) {
            fuzzyTime = Utils.makeFuzzyTime(milliseconds, true);
        }

        return fuzzyTime;
    }

    public String getMessage() {
        return message;
    }
}
