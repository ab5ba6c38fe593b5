/*
 * Builds CommLogDataObject values from commlogs cursor rows, reading each column by name so the
 * cursor's column order does not matter. DesiredColumns names every column getDataObject reads and
 * can serve as the projection for such a cursor.
 */
package com.lanvino.common.controller.commlog.db;

import android.database.Cursor;

import com.lanvino.common.controller.commlog.CommLogDataObject;

/**
 * Converts call log cursor rows into CommLogDataObject instances
 */
public class LocalCallLogConversion {

	/**
	 * If a cursor lacks any of these columns, getColumnIndex returns -1 for it in getDataObject.
	 */
	public static String[] DesiredColumns = { "_id", "number",
			"commlog_contact_id", "name",
			"account", "number_type",
			"dtime", "action",
			"callstat", "transfer", "duration",
			"recording_file", "forwarded_to",
			"account_domain", "account_username",
			"remote_host",
			"user",
			"remote_name" };

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first.
	 */
	public static CommLogDataObject getDataObject (Cursor c) {
		return new CommLogDataObject(c.getInt(c.getColumnIndex("_id")),
				c.getString(c.getColumnIndex("number")),
				c.getInt(c.getColumnIndex("commlog_contact_id")),
				c.getString(c.getColumnIndex("name")),
				c.getString(c.getColumnIndex("account")),
				c.getString(c.getColumnIndex("number_type")),
				c.getLong(c.getColumnIndex("dtime")),
				c.getInt(c.getColumnIndex("action")),
				c.getInt(c.getColumnIndex("callstat")),
				c.getInt(c.getColumnIndex("transfer")),
				c.getInt(c.getColumnIndex("duration")),
				c.getString(c.getColumnIndex("recording_file")),
				c.getString(c.getColumnIndex("forwarded_to")),
				c.getString(c.getColumnIndex("account_domain")),
				c.getString(c.getColumnIndex("account_username")),
				c.getString(c.getColumnIndex("remote_host")),
				c.getString(c.getColumnIndex("user")),
				c.getString(c.getColumnIndex("remote_name"))
				);
	}

	/**
	 * Returns null when moveToPosition fails, e.g. for a position outside 0 to count-1. The
	 * class-level lock keeps the move and read of concurrent calls to this overload from
	 * interleaving; the other overload takes no lock.
	 */
	public synchronized static CommLogDataObject getDataObject (Cursor c, int position) {
		boolean ok = c.moveToPosition(position);
		if (ok) {
			return getDataObject(c);
		}
		else {
			return null;
		}
	}
}
