/*
 * Creates or drops the ImSync table according to a flag; each row belongs to one AccountId and
 * holds sync uid counters that start at 0.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImSyncTable
{
	/**
	 * With recreate true, CREATE TABLE IF NOT EXISTS keeps an existing table and its rows; with
	 * false the table is dropped.
	 */
	public static void onCreate(SQLiteDatabase db, boolean recreate)
	{
		if (recreate)
		{
			String create = "CREATE TABLE IF NOT EXISTS ImSync (" +
				"AccountId INTEGER PRIMARY KEY, " + 
				"ValidUid INTEGER DEFAULT 0, " + 
				"FetchSyncUid INTEGER DEFAULT 0, " + 
				"NextSyncUid INTEGER DEFAULT 0, " + 
				"BackFetchSyncUid INTEGER DEFAULT 0)";
			
			db.execSQL(create);	
		}
		else
		{
			db.execSQL("DROP TABLE IF EXISTS ImSync");
		}
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    Log.d("ImSyncTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
	}
	
	
	/**
	 * Lists the columns in the same order as the create statement.
	 */
	public static final String[] ALL_COLUMNS =
	{
		"AccountId",
		"ValidUid",
		"FetchSyncUid",
		"NextSyncUid",
		"BackFetchSyncUid",
	};
}
