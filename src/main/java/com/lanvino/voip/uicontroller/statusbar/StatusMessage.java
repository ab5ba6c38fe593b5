/*
 * Holds one status-bar message, made of text, title, category and type, with constructors that
 * fill in defaults for missing parts.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

public class StatusMessage
{
    /**
     * Groups messages by source area; OTHER_CATEGORY is the default that the no-argument and
     * text-only constructors use.
     */
    public static enum EStatusMsgCategory
    {
        NETWORK_CATEGORY,
        LOGIN_CATEGORY,
        PHONE_CATEGORY,
        OTHER_CATEGORY,
        SEND_LOG_CATEGORY;
    }

    public static enum EStatusMsgType
    {
        MSG_TYPE_ERROR,
        MSG_TYPE_URGENT,
        MSG_TYPE_STATUS;
    }

    public String Message;
    public String Title;
    public EStatusMsgCategory Category;
    public EStatusMsgType Type;

    /**
     * Empty strings rather than null, so readers of Message and Title need no null check after
     * this constructor.
     */
    public StatusMessage()
    {
        Message  = "";
        Title    = "";
        Category = EStatusMsgCategory.OTHER_CATEGORY;
        Type     = EStatusMsgType.MSG_TYPE_STATUS;
    }

    public StatusMessage(BriaError error, EStatusMsgCategory category)
    {
        // A null error still yields a readable message: the localized unknown-error string.
        Message   = error != null ? error.getDescription() : LocalString.getStr(R.string.tUnknownError);
        Type      = EStatusMsgType.MSG_TYPE_ERROR;
        // The error and text-only constructors both use the application name as the title.
        Title     = Utils.getApplicationName();
        Category  = category;
    }

    public StatusMessage(String str)
    {
        this(str, Utils.getApplicationName(), EStatusMsgCategory.OTHER_CATEGORY, EStatusMsgType.MSG_TYPE_STATUS);
    }

    /**
     * Stores the arguments exactly as given; nulls are not replaced here.
     */
    public StatusMessage(String message, String title, EStatusMsgCategory category, EStatusMsgType type)
    {
        Message   = message;
        Title     = title;
        Category  = category;
        Type      = type;
    }
}
