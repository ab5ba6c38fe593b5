/*
 * Creates the ImMessages table, one row per message tied to a conversation through ConversationId,
 * plus indexes for lookups by conversation, read and pending flags, external id and sync uid;
 * onUpgrade only logs.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImMessagesTable
{
	public static void onCreate(SQLiteDatabase db)
	{
		// SyncUid is 0 when an insert leaves it out; SQLite enforces the REFERENCES clause only
		// when foreign keys are switched on for the connection.
		String create = "CREATE TABLE IF NOT EXISTS ImMessages (" + 
			"Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"ConversationId INTEGER REFERENCES ImConversations(Id), " +
			"Incoming INTEGER," +
			"Read INTEGER, " + 
			"Time INTEGER, " + 
			"Message TEXT, " + 
			"ExternalId TEXT, " +
			"SyncUid INTEGER DEFAULT 0, " +
			"Pending INTEGER, " +
			"Delivery INTEGER)";

		db.execSQL(create);		
		
		for (String index: TABLE_INDEXES)
			db.execSQL(index);
	}
		
	/**
	 * Each composite index helps queries that filter on its leading column; the last one, with
	 * Time descending, matches reading one conversation's messages newest first.
	 */
	private static final String[] TABLE_INDEXES =
	{
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_ConversationId ON ImMessages(ConversationId)",
	
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_Read ON ImMessages(Read)",		
			
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_Pending ON ImMessages(Pending)",			
		
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_ExternalId_ConversationId ON ImMessages(ExternalId, ConversationId)",
				
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_SyncUid_ConversationId ON ImMessages(SyncUid, ConversationId)",

		"CREATE INDEX IF NOT EXISTS idx_ImMessages_Read_ConversationId ON ImMessages(Read, ConversationId)",		
		
		"CREATE INDEX IF NOT EXISTS idx_ImMessages_ConversationId_Time ON ImMessages(ConversationId, Time DESC)"		
	};
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    Log.d("ImMessagesTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
	}
		
}
