/*
 * Holds the message, title and icon of a simple notification, with defaults for a missing title or
 * icon.
 */
package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.util.LocalString;
import com.solmetro.gd.R;

public class SimpleNotification
{
    /**
     * Null marker meaning the default title should be used; the constructor compares it by
     * reference, so only a null title matches.
     */
    public final static String DEF_TITLE = null; 

    public String mNotificationMessage;
    public String mNotificationTitle;
    public int    mIconResId;
    /**
     * The constructor never sets this flag, so callers must set it after construction.
     */
    public boolean mForBGAlert = false;
    
    public SimpleNotification(String notificationMessage, String title, int iconResId)
    {
        mNotificationMessage  = notificationMessage;
        mNotificationTitle   = (title == DEF_TITLE) ? LocalString.getExtStr(R.string.tNotificationTitle) : title;
        // Passing -1 as the icon selects the default alert-dialog icon; any other value is kept as
        // given.
        mIconResId        = (iconResId == -1) ? R.drawable.icon_alert_dialog : iconResId; 
    }
}
