package com.lanvino.common.controller.commlog.db;

import android.net.Uri;

import com.lanvino.common.controller.commlog.CommLogConstants;

/**
 * The "commlogs" table's content URI, as CallLogDBHelper matches it.
 */
public final class CallLogColumns
{
	private static final Uri CONTENT_URI = Uri.parse("content://" + CommLogConstants.getAuthority() + "/commlogs");

	private CallLogColumns()
	{
	}

	public static Uri getContentUri()
	{
		return CONTENT_URI;
	}
}
