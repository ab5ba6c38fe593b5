/*
 * Creates a name/value table: writing a Name that already exists replaces that row, and a null
 * Name aborts. onUpgrade only logs.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImMetadataTable
{
	public static void onCreate(SQLiteDatabase db)
	{
		String create = "CREATE TABLE IF NOT EXISTS ImMetadata (" + 
			"Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"Name TEXT NOT NULL ON CONFLICT ABORT, " + 
			"Value TEXT, " + 
			"CONSTRAINT ImMetadataNameConstraint UNIQUE(Name) ON CONFLICT REPLACE)";
		
		db.execSQL(create);
		
		for (String index: TABLE_INDEXES)
			db.execSQL(index);
	}
	
	/**
	 * Empty, so the index loop in onCreate creates nothing for this table.
	 */
	private static final String[] TABLE_INDEXES =
	{
	};
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    Log.d("ImMetadataTable", "Upgrading table from version " + oldVersion + " to " + newVersion);	    
	}
	
	/**
	 * Lists the columns in the same order as the create statement.
	 */
	public static final String[] ALL_COLUMNS =
	{
		"Id",
		"Name",
		"Value"
	};
}
