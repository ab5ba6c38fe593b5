/*
 * Wraps a SQLite file, "Facebook.db", that has two tables: Photos, which maps a uid to a link and
 * an image blob, and UserInfo, which setUser keeps to at most one row. The constructor opens the
 * database, and every data method first checks isOpen() and otherwise calls open(), so calls made
 * after close() transparently reopen it. Pictures are stored as raw bytes and decoded back to a
 * Bitmap on read.
 */
package com.lanvino.common.controller.contact.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvino.common.util.Log;

public class FacebookDataBase {
    
    /**
     * Schema version 1; SQLiteOpenHelper calls onCreate the first time the file is opened.
     */
    private class FacebookDataBaseHelper extends SQLiteOpenHelper{

        public FacebookDataBaseHelper(Context context) {
            super(context, "Facebook.db", null, 1);
        }

        /** This method is called when database is created
           in other words it is called when this is first time to access the database */
        @Override
        public void onCreate(SQLiteDatabase db){
            Log.d(TAG,"Creating database " + db.getPath());
            // Because uid is the primary key, a second insert for the same uid fails instead of
            // adding a duplicate.
            String query = "create table Photos (uid text primary key," +
                    "link text not null," +
                    "photo blob);";
            db.execSQL(query);
            
            query = "create table UserInfo (uid text primary key);";
            db.execSQL(query);
        }
        /**
         * This method is called when database is upgraded 
         * like modifying the table structure, 
         * adding constraints to database, etc
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, 
                int oldVersion, int newVersion) {
            // Only logs; no schema change is made between versions.
            Log.d(TAG,"Upgrading database " + db.getPath() + 
                               " from version:" + oldVersion + 
                               " to version:" + newVersion);
            
        }
    }
    
    //=============================================================================================
    // Fields
    //=============================================================================================
    private Context mContext;
    private SQLiteDatabase mSQLiteDatabase;
    private SQLiteOpenHelper mDatabaseHelper;
    private static final String TAG = "FacebookDataBase";
    //=============================================================================================
    // Implementation
    public FacebookDataBase(Context context) {
        mContext = context;
        open();
    }

    public void close() {
        Log.d(TAG,"close() called");
        // Only the database is closed; open() creates a fresh helper each time, so reopening does
        // not depend on the old one.
        if( mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            mSQLiteDatabase.close();
        }
    }
    
    public boolean open() throws SQLException {
        Log.d(TAG,"open() called");
        boolean result = false;
        int count = 0;
        // Makes up to 21 attempts (count goes 0 through 20) with no delay between them, and
        // returns false if all of them throw.
        while( !result && count <= 20 ) {
            try{
                mDatabaseHelper = new FacebookDataBaseHelper(mContext);
                mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
                result = true;
            } catch(Exception ex) {
                Log.d(TAG,"An error occured then trying to open the database. " + ex.getMessage());
                count++;
            }
        }
        return result;
    }
    
    /**
     * Inserts the picture data for the given uid
     * @param {string} uid The Facebook uid
     * @param {string} link The link to the FB picture
     * @param {byte[]} photo The byte array
     */
    public int insertPicture(String uid, String link, byte[] photo){
        int id = -1;
        // If the database cannot be opened, nothing is inserted and -1 is returned; otherwise the
        // result is the row id, or -1 on a failed insert, cast to int.
        if( mSQLiteDatabase.isOpen() || open() ){
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("link", link);
            values.put("photo", photo);
            id = (int)mSQLiteDatabase.insert("Photos", null, values);
        }
        return id;
    }
    
    /**
     * @param {string} uid
     * @return Returns the photo if uid exist else returns null
     */
    public Bitmap getPicture(String uid){
        Bitmap result = null;
        if( mSQLiteDatabase.isOpen() || open() ){
            String table = "Photos";
            String columns[] = {"uid", "link", "photo"};
            // Produces "uid = ?", so the uid is bound as an argument and not spliced into the SQL.
            String where = String.format("%s = ?", "uid");
            String whereArgs[] = { uid };
            String orderBy = "uid";
            
            Cursor cursor = null;
            try{
                cursor = mSQLiteDatabase.query(table, columns, where, whereArgs, null, null, orderBy);
                // Only the first row is read; the uid primary key allows at most one match.
                if( cursor != null && cursor.moveToFirst() ){
                    byte[] photo = cursor.getBlob(cursor.getColumnIndex("photo"));
                    // decodeByteArray returns null when the stored bytes are not a decodable
                    // image.
                    result = BitmapFactory.decodeByteArray(photo, 0, photo.length, null);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Deletes all records from the Photos table
     * @return Returns the number of deleted records or 0
     */
    public int deleteAllPhotoData(){
        int affected = 0;
        if( mSQLiteDatabase.isOpen() || open() ){
            String table = "Photos";
            String whereClause = null;
            String whereArgs[] = null;
            // A null where clause deletes every row, and the returned count is the number of rows
            // removed.
            affected = mSQLiteDatabase.delete(table, whereClause, whereArgs);
        }
        return affected;
    }
    
    public int setUser(String uid){
        int id = -1;
        if( mSQLiteDatabase.isOpen() || open() ){
            // Deleting before inserting keeps UserInfo at a single row, whatever uid was stored
            // before.
            mSQLiteDatabase.delete("UserInfo", null, null);
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            id = (int)mSQLiteDatabase.insert("UserInfo", null, values);
        }
        return id;
    }
    
    public void removeUser(){
        if( mSQLiteDatabase.isOpen() || open() ){
            mSQLiteDatabase.delete("UserInfo", null, null);
        }
    }
    
    public boolean wasFacebookUsed(){
        boolean result = false;
        if( mSQLiteDatabase.isOpen() || open() ){
            String table = "UserInfo";
            String columns[] = {"uid"};
            Cursor cursor = null;
            try {
                cursor = mSQLiteDatabase.query(table,columns,null,null,null,null,null);
                // Any row at all counts as "used"; the stored uid value is never checked.
                if( cursor != null && cursor.moveToFirst() ){
                    result = true;
                }
            } finally{
                if( cursor != null )
                    cursor.close();
            }
        }
        return result;
    }
}
