/*
 * Creates the ImConversations table and its indexes, one row per conversation keyed by an
 * autoincrement Id; onUpgrade only logs and changes nothing.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImConversationsTable
{
	public static void onCreate(SQLiteDatabase db)
	{
		// A new row with the same ImAddress, Type and AccountId as an existing one replaces it, so
		// each address has one conversation per type and account; a null ImAddress aborts the
		// insert instead.
		String create = "CREATE TABLE IF NOT EXISTS ImConversations (" +
			"Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"Type INTEGER, " + 
			"ImAddress TEXT NOT NULL ON CONFLICT ABORT, " + 
			"DisplayName TEXT, " + 
			"ContactId INTEGER, " +
			"AccountId TEXT, " +
			"ModTime INTEGER, " +
			"ExternalId TEXT, " +
			"MUCRoom TEXT, " +
			"CONSTRAINT ImConversationsImAddressConstraint UNIQUE(" + 
			"ImAddress, " + 
			"Type, " +
			"AccountId" +
			") ON CONFLICT REPLACE)";
		
		db.execSQL(create);
		
		for (String index: TABLE_INDEXES)
			db.execSQL(index);
	}
		
	/**
	 * Run after the create statement in onCreate, because each index refers to the table.
	 */
	private static final String[] TABLE_INDEXES =
	{
		"CREATE INDEX IF NOT EXISTS idx_ImConversations_ModTime ON ImConversations(ModTime)",
		
		"CREATE INDEX IF NOT EXISTS idx_ImConversations_ExternalId ON ImConversations(ExternalId)"		
	};
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    Log.d("ImConversationsTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
	}
		
}
