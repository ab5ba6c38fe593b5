/*
 * Keeps call log entries in one SQLite table, commlogs, and serves them through a
 * content-provider-style interface. A caller's URI is resolved by the matcher to either the whole
 * table or one row by id, and query, insert, update and delete turn that into SQL. One shared
 * instance is built from a controller's context through getInstance and closed by destroyInstance,
 * and that controller's ContentResolver receives change notifications. The schema is at version
 * 15: onCreate builds the full table, while onUpgrade brings older databases forward through a
 * chain of column additions.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogConstants;
import com.lanvino.common.util.Log;

import java.util.HashMap;

public class CallLogDBHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = CallLogDBHelper.class.getCanonicalName();
	/**
	 * Shared helper, created lazily in getInstance; destroyInstance closes its database and sets
	 * this to null so the next getInstance builds a new one.
	 */
	private static CallLogDBHelper sInstance;
	private UriMatcher mUriMatcher = null;
	private HashMap<String, String> mNotesProjectionMap = null;
	/**
	 * Gives the Context the helper was built with, and its ContentResolver is the one that
	 * receives change notifications.
	 */
	private IController mCtrl;

	private CallLogDBHelper (Context context, IController ctrl) {
		// Raising the schema version makes SQLiteOpenHelper call onUpgrade with the stored version
		// on the next open, so each increase needs a matching step there.
		super(context, "camm_logs_6.db", null, 15);
		mCtrl = ctrl;
	}

	private void closeDB () {
		// getReadableDatabase opens the database if it is not yet open, so this may open a handle
		// only to close it.
		SQLiteDatabase db = getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}

	public static void destroyInstance () {
		if (sInstance != null) {
			sInstance.closeDB();
			sInstance = null;
		}
	}

	/**
	 * Only the first call uses ctrl; later calls return the existing helper and ignore their
	 * argument.
	 */
	public static CallLogDBHelper getInstance (IController ctrl) {
		if (sInstance == null)
			sInstance = new CallLogDBHelper(ctrl.getContext(), ctrl);
		return sInstance;
	}

	/**
	 * Maps each column to itself so SQLiteQueryBuilder rejects any projection column not listed; a
	 * new column must be added here as well as in onCreate, insert and onUpgrade to be queryable.
	 */
	private HashMap<String, String> getNotesProjectionMap () {
		if (mNotesProjectionMap == null) {
			mNotesProjectionMap = new HashMap<String, String>();
			mNotesProjectionMap.put("_id", "_id");
			mNotesProjectionMap.put("name", "name");
			mNotesProjectionMap.put("commlog_contact_id", "commlog_contact_id");
			mNotesProjectionMap.put("number", "number");
			mNotesProjectionMap.put("number_type", "number_type");
			mNotesProjectionMap.put("dtime", "dtime");
			mNotesProjectionMap.put("action", "action");
			mNotesProjectionMap.put("transfer", "transfer");
			mNotesProjectionMap.put("callstat", "callstat");
			mNotesProjectionMap.put("duration", "duration");
			mNotesProjectionMap.put("newlog", "newlog");
			mNotesProjectionMap.put("account", "account");
			mNotesProjectionMap.put("recording_file", "recording_file");
			mNotesProjectionMap.put("forwarded_to", "forwarded_to");
			mNotesProjectionMap.put("account_domain", "account_domain");
			mNotesProjectionMap.put("account_username", "account_username");
			mNotesProjectionMap.put("remote_host", "remote_host");
			mNotesProjectionMap.put("user", "user");
			mNotesProjectionMap.put("remote_name", "remote_name");
		}

		return mNotesProjectionMap;
	}

	/**
	 * Code 1 matches the whole table (commlogs), code 2 one row (commlogs/<numeric id>); anything
	 * else gives NO_MATCH, which query, insert, update and delete reject with
	 * IllegalArgumentException.
	 */
	private UriMatcher getUriMatcher () {
		if (mUriMatcher == null) {
			mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs", 1);
			mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs/#", 2);
		}
		return mUriMatcher;
	}

	private void upgradeFromVer10ToVer11 (SQLiteDatabase db) {
		// ALTER TABLE ADD COLUMN fails when the column already exists, so catching SQLException
		// lets this step run again on a table that has it.
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN account_username TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_USERNAME");
		}
	}

	/**
	 * add column remote_host to table
	 */
	private void upgradeFromVer11ToVer12 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN remote_host TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql REMOTE_ACCOUNT_HOST");
		}
	}

	/**
	 * add column remote_host to table, if it does not exist yet
	 */
	private void upgradeFromVer12ToVer13 (SQLiteDatabase db) {
		// When upgrading from below 12, the previous step has already added remote_host, so this
		// statement fails and only the warning is logged.
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN remote_host TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "add column remote_host, already exists");
		}
	}

	/**
	 * add column user
	 */
	private void upgradeFromVer13ToVer14 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN user TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "add column user, already exists");
		}
	}
	
	/**
	 * add column remote_name
	 */
	private void upgradeFromVer14ToVer15 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN remote_name TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "add column remote_name, already exists");
		}
	}

	/**
	 * This step has no catch, so an existing transfer column makes the exception leave onUpgrade;
	 * upgradeFromVer5ToVer6 then adds transfer again and relies on its own catch.
	 */
	private void upgradeFromVer4ToVer5 (SQLiteDatabase db) {
		db.execSQL("ALTER TABLE commlogs ADD COLUMN transfer INTEGER;");
	}

	private void upgradeFromVer5ToVer6 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN commlog_contact_id LONG;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql COMMLOGS_CONTACT_ID");
		}
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN transfer INTEGER;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql TRANSFER");
		}
	}

	private void upgradeFromVer7ToVer8 (SQLiteDatabase db) {
		// Runs for every stored version from 3 to 7 and removes rows that have no number.
		db.execSQL("DELETE FROM commlogs WHERE number IS NULL");
	}

	private void upgradeFromVer8ToVer9 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN recording_file TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql RECORDING_FILE");
		}
	}

	private void upgradeFromVer9ToVer10 (SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN forwarded_to TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql FORWARDED_TO");
		}

		try {
			db.execSQL("ALTER TABLE commlogs ADD COLUMN account_domain TEXT;");
		}
		catch (SQLException e) {
			Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_DOMAIN");
		}
	}

	/**
	 * The collection URI deletes rows matching where and notifies observers of that URI; a row URI
	 * combines the id from the path with any extra where, e.g. commlogs/42 with where "newlog=1"
	 * becomes "_id=42 AND (newlog=1)". Returns the number of deleted rows.
	 */
	public int delete (Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int count;
		switch (getUriMatcher().match(uri)) {
			case 1:
				count = db.delete("commlogs", where, whereArgs);
				mCtrl.getContext().getContentResolver().notifyChange(uri, null);
				break;

			case 2:
				String noteId = uri.getPathSegments().get(1);
				count = db.delete("commlogs", "_id=" + noteId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	public long insert (Uri uri, ContentValues initialValues) {

		// Only the collection URI is accepted; a row URI is rejected, since the id is assigned by
		// the database.
		if (getUriMatcher().match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copying keeps the caller's ContentValues free of the defaults added below.
			values = new ContentValues(initialValues);
		}
		else {
			values = new ContentValues();
		}

		// Each missing column gets a default: empty string for text columns, 0 for numeric ones,
		// and 1 for newlog.
		if (values.containsKey("account") == false) {
			values.put("account", "");
		}

		if (values.containsKey("commlog_contact_id") == false) {
			values.put("commlog_contact_id", 0);
		}

		if (values.containsKey("name") == false) {
			values.put("name", "");
		}

		if (values.containsKey("number") == false) {
			values.put("number", "");
		}

		if (values.containsKey("number_type") == false) {
			values.put("number_type", "");
		}

		if (values.containsKey("callstat") == false) {
			values.put("callstat", 0);
		}

		if (values.containsKey("dtime") == false) {
			values.put("dtime", 0);
		}

		if (values.containsKey("action") == false) {
			values.put("action", 0);
		}

		if (values.containsKey("transfer") == false) {
			values.put("transfer", 0);
		}

		if (values.containsKey("duration") == false) {
			values.put("duration", 0);
		}

		if (values.containsKey("newlog") == false) {
			values.put("newlog", 1);
		}

		if (values.containsKey("recording_file") == false) {
			values.put("recording_file", "");
		}

		if (values.containsKey("forwarded_to") == false) {
			values.put("forwarded_to", "");
		}

		if (values.containsKey("account_domain") == false) {
			values.put("account_domain", "");
		}

		if (values.containsKey("account_username") == false) {
			values.put("account_username", "");
		}

		if (values.containsKey("remote_host") == false) {
			values.put("remote_host", "");
		}
		
		if (values.containsKey("user") == false) {
			values.put("user", "");
		}
		
		if (values.containsKey("remote_name") == false) {
			values.put("remote_name", "");
		}

		SQLiteDatabase db = getWritableDatabase();
		// Because the defaults above fill every column, values is never empty and the "name"
		// null-column hack does not come into play. SQLiteDatabase.insert returns -1 on error
		// instead of throwing, so observers are notified only for a stored row, through that row's
		// own URI.
		long rowId = db.insert("commlogs", "name", values);
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CallLogColumns.getContentUri(), rowId);
			mCtrl.getContext().getContentResolver().notifyChange(noteUri, null);
		}

		return rowId;
	}

	@Override
	public void onCreate (SQLiteDatabase db) {
		// Defines every column that the projection map, insert defaults and LocalCallLogConversion
		// read; a new column needs to appear both here and in a new upgrade step.
		db.execSQL("CREATE TABLE commlogs (_id INTEGER PRIMARY KEY,commlog_contact_id LONG,name TEXT,number TEXT,number_type TEXT, duration INTEGER, dtime INTEGER,action INTEGER,transfer INTEGER,callstat INTEGER,newlog INTEGER,account TEXT,recording_file TEXT, forwarded_to TEXT, account_domain TEXT, account_username TEXT, remote_host TEXT, user TEXT, remote_name TEXT);");
	}

	/**
	 * Below version 3 the table is dropped and rebuilt, losing all rows. From 3 up, each
	 * "oldVersion < n" block applies the step that reaches version n, so every step from the
	 * stored version to 15 runs in order; e.g. from 12 the blocks for 13, 14 and 15 run.
	 */
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.w(LOG_TAG, "Upgrading Call Log database from version " + oldVersion + " to " + newVersion);

		if (oldVersion < 3) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS commlogs;");
			onCreate(db);
		}
		else {
			if (oldVersion == 3) {
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
				db.execSQL("ALTER TABLE commlogs ADD COLUMN account TEXT ;");
			}

			if (oldVersion < 5) {
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
				upgradeFromVer4ToVer5(db);
			}

			if (oldVersion < 6) {
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to 6, which should preserve old data");
				upgradeFromVer5ToVer6(db);
				oldVersion = 6;
			}

			if (oldVersion < 8) {
				upgradeFromVer7ToVer8(db);
			}

			if (oldVersion < 9) {
				upgradeFromVer8ToVer9(db);
			}

			if (oldVersion < 10) {
				upgradeFromVer9ToVer10(db);
			}

			if (oldVersion < 11) {
				upgradeFromVer10ToVer11(db);
			}

			if (oldVersion < 12) {
				upgradeFromVer11ToVer12(db);
			}

			if (oldVersion < 13) {
				upgradeFromVer12ToVer13(db);
			}

			if (oldVersion < 14) {
				upgradeFromVer13ToVer14(db);
			}
			
			if (oldVersion < 15) {
				upgradeFromVer14ToVer15(db);
			}
		}
	}

	/**
	 * A row URI adds an _id filter from the path, which SQLiteQueryBuilder ANDs with the caller's
	 * selection. Both cases limit the projection to the projection map.
	 */
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("commlogs");

		switch (getUriMatcher().match(uri)) {
			case 1:
				qb.setProjectionMap(getNotesProjectionMap());
				break;

			case 2:
				qb.setProjectionMap(getNotesProjectionMap());
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Newest entries first by dtime.
			orderBy = "dtime DESC";
		}
		else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = null;
		try {
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

			// Tell the cursor what uri to watch, so it knows when its source data changes
			c.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);

		}
		catch (SQLiteException e) {
			// If the table is missing it is created and the query tried once more; any other
			// error, or a second failure, is thrown to the caller.
			Log.d(LOG_TAG, "Bad table - recreating it");
			if (c != null) {
				c.close();
			}
			try {
				// onCreate issues a plain CREATE TABLE, so if the table already exists that
				// statement fails and the original query error is rethrown.
				onCreate(db);
			}
			catch (SQLiteException ce) {
				throw e;
			}

			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

			// Tell the cursor what uri to watch, so it knows when its source data changes
			c.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Handles URIs the same way delete does: the collection URI updates rows matching where and
	 * notifies observers of that URI, while a row URI ANDs the id from the path with any extra
	 * where. Returns the number of changed rows.
	 */
	public int update (Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int count;
		switch (getUriMatcher().match(uri)) {
			case 1:
				count = db.update("commlogs", values, where, whereArgs);

				mCtrl.getContext().getContentResolver().notifyChange(uri, null);
				break;

			case 2:
				String noteId = uri.getPathSegments().get(1);

				count = db.update("commlogs", values, "_id=" + noteId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}
}
