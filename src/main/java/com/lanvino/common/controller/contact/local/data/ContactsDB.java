package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * Local database storing softphones and extensions of contacts.
 */
public class ContactsDB 
{	
	/////  Constants  /////
	
	private static final String TAG = "ContactsDB";
	
	/**
	 * Creates both tables the first time the database file is opened. onCreate runs only when no
	 * file exists yet.
	 */
	private static class ContactsDatabaseHelper extends SQLiteOpenHelper 
	{
		public ContactsDatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			Log.d(TAG, "Creating database " + db.getPath());
			db.execSQL(TBL_SOFTPHONES_CREATE);
			db.execSQL(TBL_EXTENSIONS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Only a log line is written. Raising DATABASE_VERSION leaves the existing tables and
			// data untouched and does not run onCreate again.
			Log.d(TAG, "Upgrading database " + db.getPath() + " from version:" + oldVersion + " to version:" + newVersion);
		}
	}
	
	private static final String DATABASE_NAME = "Contacts.db";
	private static final int DATABASE_VERSION = 1;


	// <editor-fold defaultstate="collapsed" desc="Softphones/Extensions Constants">
	// Softphones table 
	private static final String TBL_SOFTPHONES = "Softphones";
	private static final String TBL_SOFTPHONES_ID = "_id";
	private static final String TBL_SOFTPHONES_CONTACT_ID = "contact_id";
	private static final String TBL_SOFTPHONES_SOFTPHONE = "softphone_number";
	/**
	 * There is no unique constraint on contact_id, so one contact may own any number of softphone
	 * rows.
	 */
	private static final String TBL_SOFTPHONES_CREATE =
        "create table " + TBL_SOFTPHONES + " ("
        + TBL_SOFTPHONES_ID + " integer primary key autoincrement,"
        + TBL_SOFTPHONES_CONTACT_ID + " integer not null,"
        + TBL_SOFTPHONES_SOFTPHONE + " text"
        + ");";
	
	// Extensions table 
	private static final String TBL_EXTENSIONS = "Extensions";
	private static final String TBL_EXTENSIONS_ID = "_id";
	private static final String TBL_EXTENSIONS_CONTACT_ID = "contact_id";
	private static final String TBL_EXTENSIONS_EXTENSION = "extension_number";
	private static final String TBL_EXTENSIONS_DOMAIN = "extension_domain";
	private static final String TBL_EXTENSIONS_ACCOUNT_ID = "account_id";
	/**
	 * As with softphones, contact_id is not unique, so one contact may have several extension
	 * rows.
	 */
	private static final String TBL_EXTENSIONS_CREATE =
        "create table " + TBL_EXTENSIONS + " ("
        + TBL_EXTENSIONS_ID + " integer primary key autoincrement,"
        + TBL_EXTENSIONS_CONTACT_ID + " integer not null,"
        + TBL_EXTENSIONS_EXTENSION + " text,"
        + TBL_EXTENSIONS_DOMAIN + " text,"
        + TBL_EXTENSIONS_ACCOUNT_ID + " text"
        + ");";
	// </editor-fold>
	
	/////  Members  /////

	private Context mContext;
	private SQLiteDatabase mSQLiteDatabase;
	private ContactsDatabaseHelper mDatabaseHelper;

	/////  Construction  /////
	
	public ContactsDB(Context context) 
	{
		mContext = context;
		// The database is opened when the object is built, so the query and write methods can be
		// called right away.
		open();
	}



	/////  Public Operations  /////
	
	public void close() 
	{
		// Only the database is closed, not the helper. Calling open() afterwards creates a new
		// helper and database.
		if ( mSQLiteDatabase != null && mSQLiteDatabase.isOpen() )
			mSQLiteDatabase.close();
	}
	
	// <editor-fold defaultstate="collapsed" desc="Softphones Operations">
	/**
	 * Delete all softphones associated with a user.
	 * @return True if any row was deleted.
	 */
	public boolean deleteAllSoftphonesForUser(int uid)
	{
		// where clause
		String whereClause = String.format("%s = ?", TBL_SOFTPHONES_CONTACT_ID);
		// where args
		String[] whereArgs = {String.valueOf(uid)};
		// delete returns the number of rows removed, so false means the contact had no softphones.
		return mSQLiteDatabase.delete(TBL_SOFTPHONES,whereClause,whereArgs) > 0;
	}
	
	/**
	 * Get all softphone records in the database.
	 */
	public ArrayList<ContactDataPhoneNumberPair> getAllSoftphones()
	{
		// resulting rows
		String[] result_columns = new String[] {
			TBL_SOFTPHONES_ID, TBL_SOFTPHONES_CONTACT_ID, TBL_SOFTPHONES_SOFTPHONE
		};
		
		// pairs
		ArrayList<ContactDataPhoneNumberPair> pairs =  new ArrayList<ContactDataPhoneNumberPair>();
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_SOFTPHONES,
				result_columns,
				null, // where clause
				null, // args
				null, // group by
				null, // having
				null  // ordering 
			);

			Long softphone_id;
			int contact_id;
			String softphone;
			if (cursor != null)
			{
				// get column indexes
				int id_index = 0;
				int contact_id_index = 0;
				int phone_number_index = 0;

				// All three columns are in the projection, so getColumnIndex finds each of them.
				id_index = cursor.getColumnIndex(TBL_SOFTPHONES_ID);
				contact_id_index = cursor.getColumnIndex(TBL_SOFTPHONES_CONTACT_ID);
				phone_number_index = cursor.getColumnIndex(TBL_SOFTPHONES_SOFTPHONE);

				// iterate the cursor and get the fields from each record.
				while ( cursor.moveToNext() )
				{
					// Softphone ids are the row id negated, for example row 5 becomes -5. This
					// keeps them below zero and apart from positive ids.
					contact_id = cursor.getInt(contact_id_index);
					// create the contact data object
					ContactData cd = new ContactData(contact_id, -1, null);

					// softphone ids are the negated row ids
					softphone_id = 0L - cursor.getLong(id_index);
					softphone = cursor.getString(phone_number_index);
					// create the phone number object
					PhoneNumber pn = new PhoneNumber(
						PhoneNumber.EPhoneNumberType.ePhoneNumber, 
						-999,
						softphone, false, null, softphone_id);

					// add data pair to list
					pairs.add(new ContactDataPhoneNumberPair(cd,pn));
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return pairs;
	}
	
	/**
	 * Get all the softphones for a user, ordered by number and without duplicates.
	 */
	public ArrayList<ContactDataPhoneNumberPair> getAllSoftphonesForUser(int uid)
	{
		// pairs
		ArrayList<ContactDataPhoneNumberPair> pairs =  new ArrayList<ContactDataPhoneNumberPair>();
		
		// resulting rows
		String[] result_columns = new String[] {
			TBL_SOFTPHONES_ID, TBL_SOFTPHONES_CONTACT_ID, TBL_SOFTPHONES_SOFTPHONE
		};
		
		// query
		final String where = String.format("%s = ?",TBL_SOFTPHONES_CONTACT_ID);
		final String[] whereArgs = {String.valueOf(uid)};
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_SOFTPHONES,
				result_columns,
				where, // where clause
				whereArgs, // args
				null, // group by
				null, // having
				TBL_SOFTPHONES_SOFTPHONE  // ordering 
			);

			Long softphone_id;
			String softphone;
			if ( cursor != null )
			{
				// get column indexes
				int id_index = 0;
				int contact_id_index = 0;
				int phone_number_index = 0;

				id_index = cursor.getColumnIndex(TBL_SOFTPHONES_ID);
				contact_id_index = cursor.getColumnIndex(TBL_SOFTPHONES_CONTACT_ID);
				phone_number_index = cursor.getColumnIndex(TBL_SOFTPHONES_SOFTPHONE);
				
				// for checking for duplicates
				String phone_number_compare = "";

				// iterate the cursor and get the fields from each record.
				while ( cursor.moveToNext() )
				{
					int tmp_phone = cursor.getInt(contact_id_index); // contact id of phone listing
					
					// create the contact data object
					ContactData cd = new ContactData(tmp_phone, -1, null);

					// the phone number object
					softphone_id = 0L - cursor.getLong(id_index); // softphone ids are the negated row ids
					softphone = cursor.getString(phone_number_index);
					
					// Rows arrive sorted by number, so equal numbers sit next to each other, and
					// comparing with the previous kept number is enough to drop repeats. Null
					// numbers are always skipped. For example, numbers 100, 100, 200 yield two
					// pairs.
					if ( softphone != null && !softphone.equals(phone_number_compare) )
					{
						// save to compare against duplicates
						phone_number_compare = softphone;
						
						// create the phone number object
						PhoneNumber pn = new PhoneNumber(
							PhoneNumber.EPhoneNumberType.ePhoneNumber, 
							-999,
							softphone,
							false,
							null,
							softphone_id);

						// add data pair to list
						pairs.add(new ContactDataPhoneNumberPair(cd,pn));
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return pairs;
	}
	
	/**
	 * Insert a softphone for the user with the given id.
	 * @return The row id of the new record, or -1 on error.
	 */
	public int insertSoftphone(int contact_id, String softphone)
	{
		// init the initial values
		ContentValues initialValues = new ContentValues();
		// The insert result is cast to int, so a row id beyond the int range would wrap. On
		// failure, -1 is passed through.
		initialValues.put(TBL_SOFTPHONES_CONTACT_ID, contact_id);
		initialValues.put(TBL_SOFTPHONES_SOFTPHONE, softphone);
		
		// do the insert
		return (int) mSQLiteDatabase.insert(
			TBL_SOFTPHONES, 
			null, // no nullable column
			initialValues
		);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Open Extensions Database">
	/**
	 * Open the contacts database for writing.
	 */
	public ContactsDB open() throws SQLException 
	{
		// create a helper and get a database for it.
		mDatabaseHelper = new ContactsDatabaseHelper(mContext);
		// The database file and tables are created here on first use, through onCreate. Every
		// other method uses mSQLiteDatabase and needs this to have succeeded.
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Public Extensions Operations">
	/**
	 * Delete the extension for a user.
	 * @return True if any row was deleted.
	 */
	public boolean deleteExtension(int uid)
	{
		// where clause
		String whereClause = String.format("%s = ?", TBL_EXTENSIONS_CONTACT_ID);
		// where args
		String[] whereArgs = {String.valueOf(uid)};
		// Removes every extension row for the contact, not just one.
		return mSQLiteDatabase.delete(TBL_EXTENSIONS,whereClause,whereArgs) > 0;
	}
	
	/**
	 * Get the account id associated with a user.
	 */
	public String getAccountForUser(int uid)
	{
		String result = null;

		// resulting rows
		String[] result_columns = new String[] {
			TBL_EXTENSIONS_ACCOUNT_ID
		};

		// query
		String where = String.format("%s = ?",TBL_EXTENSIONS_CONTACT_ID);
		String[] whereArgs = {String.valueOf(uid)};
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				where, // where
				whereArgs, // where arg
				null, // group by
				null, // having
				null  // ordering 
			);

			// Only the first matching row is read. There is no ordering, so if a contact has
			// several rows, which one is read is not fixed. If there are no rows, the result is
			// null.
			if ( cursor != null && cursor.moveToFirst() )
			{
				// get column indexes
				int account_id_index = 0;

				account_id_index = cursor.getColumnIndex(TBL_EXTENSIONS_ACCOUNT_ID);

				// get it
				result = cursor.getString(account_id_index);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Get all contacts that have extensions configured for them.
	 */
	public synchronized ArrayList<Integer> getAllContactsWithExtensions()
	{
		// array to store the contact ids
		ArrayList<Integer> cds = new ArrayList<Integer>();
		
		// resulting rows
		String[] result_columns = new String[] {
			TBL_EXTENSIONS_CONTACT_ID
		};

		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				null, // where clause
				null, // args
				null, // group by
				null, // having
				TBL_EXTENSIONS_CONTACT_ID  // ordering 
			);

			int tmp_phone = -1;
			int last_id = -1;
			if (cursor != null)
			{
				// get column index
				int contact_id_index = cursor.getColumnIndex(TBL_EXTENSIONS_CONTACT_ID);

				// iterate the cursor and get the fields from each record.
				while ( cursor.moveToNext() )
				{
					tmp_phone = cursor.getInt(contact_id_index);
					
					// This relies on the ordering by contact id, which puts each contact's rows
					// together. Only the first row of each run is added, so each id appears once.
					// -1 stands for "no previous id".
					if ( last_id != tmp_phone )
					{
						last_id = tmp_phone;
						// add the contact id
						cds.add(tmp_phone);
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return cds;
	}
	
	/**
	 * Get the stored extension for the user.
	 */
	public String getExtensionForUser(int uid)
	{
		String result = null;

		// resulting rows
		String[] result_columns = new String[] {
			TBL_EXTENSIONS_EXTENSION
		};

		// query
		String where = String.format("%s = ?",TBL_EXTENSIONS_CONTACT_ID);
		String[] whereArgs = {String.valueOf(uid)};
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				where, // where
				whereArgs, // where arg
				null, // group by
				null, // having
				null  // ordering 
			);

			// Like the account lookup, this reads only the first matching row and returns null
			// when the contact has none. insertExtension counts the contact's rows itself to
			// choose insert over update.
			if ( cursor != null && cursor.moveToFirst() )
			{
				// get column indexes
				int extension_index = 0;

				extension_index = cursor.getColumnIndex(TBL_EXTENSIONS_EXTENSION);

				// get it
				result = cursor.getString(extension_index);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Get the domain for a user.
	 */
	public String getDomainForUser(int uid)
	{
		String result = null;

		// resulting rows
		String[] result_columns = new String[] {
			TBL_EXTENSIONS_DOMAIN
		};

		// query
		String where = String.format("%s = ?",TBL_EXTENSIONS_CONTACT_ID);
		String[] whereArgs = {String.valueOf(uid)};
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				where, // where
				whereArgs, // where arg
				null, // group by
				null, // having
				null  // ordering 
			);

			if ( cursor != null && cursor.moveToFirst() )
			{
				// get column indexes
				int extension_domain_index = 0;

				extension_domain_index = cursor.getColumnIndex(TBL_EXTENSIONS_DOMAIN);

				// get it
				result = cursor.getString(extension_domain_index);
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Get the extension with domain (like: extension@domain) for a user.
	 */
	public String getExtensionWithDomainForUser(int uid)
	{
		String result = null;

		// resulting rows
		String[] result_columns = new String[] {
			TBL_EXTENSIONS_EXTENSION, TBL_EXTENSIONS_DOMAIN
		};

		// query
		String where = String.format("%s = ?",TBL_EXTENSIONS_CONTACT_ID);
		String[] whereArgs = {String.valueOf(uid)};
		
		// init
		Cursor cursor = null;

		try
		{
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				where, // where
				whereArgs, // where arg
				null, // group by
				null, // having
				null  // ordering 
			);

			if ( cursor != null && cursor.moveToFirst() )
			{
				// get column indexes
				int extension_number_index = 0;
				int extension_domain_index = 0;

				extension_number_index = cursor.getColumnIndex(TBL_EXTENSIONS_EXTENSION);
				extension_domain_index = cursor.getColumnIndex(TBL_EXTENSIONS_DOMAIN);

				// get it
				result = String.format("%s@%s",cursor.getString(extension_number_index),cursor.getString(extension_domain_index));
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Get a comma delimited string of all the user ids that have softphones or extensions.
	 */
	public String getUserIdsWithSoftphones()
	{
		// store the string
		StringBuilder sb = new StringBuilder();
		
		// user ids in the list, so we can compare
		ArrayList<Integer> users = new ArrayList<Integer>();

		// init
		Cursor cursor = null;
		
		int contact_id_index = 0;
		
		int tmp_phone = -1;
		int last_id = -1;

		try
		{
			// resulting rows
			String[] result_columns = new String[] {
				TBL_SOFTPHONES_CONTACT_ID
			};
			
			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_SOFTPHONES,
				result_columns,
				null, // where clause
				null, // args
				null, // group by
				null, // having
				TBL_SOFTPHONES_CONTACT_ID  // ordering 
			);

			if (cursor != null)
			{
				// get column index
				contact_id_index = cursor.getColumnIndex(TBL_SOFTPHONES_CONTACT_ID);

				// iterate the cursor and get the fields from each record.
				while ( cursor.moveToNext() )
				{
					tmp_phone = cursor.getInt(contact_id_index);
					if ( tmp_phone != last_id )
					{
						last_id = tmp_phone;
						// Each id is followed by a comma, and the last one is cut off on return.
						// For example, ids 3 and 7 become "3,7".
						sb.append(tmp_phone).append(",");

						// add to list, so we can test for duplicates 
						// and not have to do a duplicate operation
						users.add(last_id);
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// init
		cursor = null;
		
		try
		{
			// resulting rows
			String[] result_columns = new String[] {
				TBL_EXTENSIONS_CONTACT_ID
			};

			// get the cursor from the database
			cursor = mSQLiteDatabase.query(
				TBL_EXTENSIONS,
				result_columns,
				null, // where clause
				null, // args
				null, // group by
				null, // having
				TBL_EXTENSIONS_CONTACT_ID  // ordering 
			);

			// This second pass adds contacts that have extensions but no softphone. The result
			// lists each id once: softphone ids first, then the extension-only ids.
			if (cursor != null)
			{
				// get column index
				contact_id_index = cursor.getColumnIndex(TBL_EXTENSIONS_CONTACT_ID);

				// iterate the cursor and get the fields from each record.
				while ( cursor.moveToNext() )
				{
					tmp_phone = cursor.getInt(contact_id_index);
					// last_id still holds the final softphone id from the first pass. Ids already
					// listed there are also kept out by the users check below.
					if ( tmp_phone != last_id )
					{
						last_id = tmp_phone;
						// don't append duplicated ids
						if ( !users.contains(last_id) )
						{
							sb.append(tmp_phone).append(",");
						}
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		

		// return the resulting string
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * Insert or update the extension values for a user.
	 * @return True if successful, false otherwise.
	 */
	public boolean insertExtension(int uid, String extension, String domain, String accountId)
	{
		boolean result = true;
		
		// init the initial values
		ContentValues initialValues = new ContentValues();
		initialValues.put(TBL_EXTENSIONS_CONTACT_ID, uid);
		initialValues.put(TBL_EXTENSIONS_EXTENSION, extension);
		initialValues.put(TBL_EXTENSIONS_DOMAIN, domain);
		initialValues.put(TBL_EXTENSIONS_ACCOUNT_ID, accountId);

		int id = -1;
		
		// An insert is made only when the contact has no row yet; otherwise every row for the
		// contact is updated.
		if ( DatabaseUtils.queryNumEntries(mSQLiteDatabase, TBL_EXTENSIONS,
				String.format("%s = ?", TBL_EXTENSIONS_CONTACT_ID), new String[] { String.valueOf(uid) }) == 0 )
		{
			// make an insert
			id = (int) mSQLiteDatabase.insert(
				TBL_EXTENSIONS, 
				null, // no nullable column
				initialValues
			);
		}
		else
		{
			// build the where clause
			final String WHERE = String.format("%s = ?", TBL_EXTENSIONS_CONTACT_ID);
			// build the where args
			final String[] WHERE_ARGS = new String[] { String.valueOf(uid) };
			
			// make an update
			id = mSQLiteDatabase.update(
				TBL_EXTENSIONS, 
				initialValues,
				WHERE,
				WHERE_ARGS
			);
		}
		
		// The id holds two different things. After an insert it is the new row id, or -1 on error.
		// After an update it is the number of rows changed. Either way, greater than zero means
		// something was written.
		result = id > 0;
		
		return result;
	}
	// </editor-fold>
}
