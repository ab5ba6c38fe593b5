/*
 * Keeps analytics in a local SQLite database with four tables: misc name/value pairs, users,
 * accounts per user with three counters, and records per call. getInstance hands out one lazily
 * created instance. Callers name accounts by a nickname, either plain digits or "acc_" plus
 * digits, and it is converted to the numeric accountId stored in rows. Counters are stored as
 * text, so each increment reads the current string, parses it and writes the result back through
 * updateUserAccount or setMiscDataValue, which update first and insert only when no row matched.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;

import java.util.ArrayList;
import java.util.Set;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper { 
	
	private static AnalyticsDatabaseHelper instance;
	private static final String DB_NAME = "analytics_new.db";
	/**
	 * onUpgrade only logs, so raising this number leaves existing tables unchanged.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_MISC_DATA = "miscData";
	private static final String TABLE_USER = "user";
	private static final String TABLE_ACCOUNT = "account";
	private static final String TABLE_CALL = "call";
	
	private static final String TAG = "AnalyticsDatabaseHelper";
	
	/**
	 * Run only from onCreate, so they are applied when the database file is first created.
	 */
	private static final String[] DB_INDEXES = {
		"create index if not exists idx_Misc_Name on " + TABLE_MISC_DATA + "(name)"
	};
	
	private AnalyticsDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION); 
	}
	
	private void closeCursor(Cursor cursor){
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	
	private int getAccountId(String accountNick){
		// "7" gives 7 and "acc_12" gives 12; "home" gives -1. A prefix followed by non-digits,
		// such as "acc_x", throws NumberFormatException from parseInt.
		if(TextUtils.isDigitsOnly(accountNick)){
			return Integer.parseInt(accountNick);
		}else if(accountNick.startsWith("acc_")){
			return Integer.parseInt(accountNick.substring("acc_".length()));
		}else{
			return -1;
		}
	}
	
	private AnalyticsDO getDOFromCursor(Cursor cursor){
		// A fresh cursor sits at position -1 and is moved to its first row; an empty result gives
		// null. A cursor that is already positioned, as inside the loop in getCallsBasic4User, is
		// read at its current row without moving.
		if(cursor == null || (cursor.getPosition() == -1 && !cursor.moveToFirst())){
			return null;
		}
		
		AnalyticsDO result = new AnalyticsDO();
		for(int i = 0; i < cursor.getColumnCount(); i++){
			result.setValue(cursor.getColumnName(i), cursor.getString(i));
		}
		return result;
	}
	
	public static AnalyticsDatabaseHelper getInstance(IController controller) {
		if (instance == null) {
			// Later calls return this same object and ignore the controller passed in.
			instance = new AnalyticsDatabaseHelper(controller.getContext());
		}
		
		return instance; 
	}
	
	private boolean incAccountSpecField(String accountNick, String userName, String fieldName){
		if(printAccountError(accountNick, userName, "incAccountSpecField")){
			return false;
		}
		// The counter is incremented only when the account row already exists; a missing row makes
		// this return false rather than create one.
		AnalyticsDO accountDO = getAccountDO(accountNick, userName);
		if(accountDO == null){
			return false;
		}
		
		String sFailRegCount = accountDO.getValue(fieldName);
		String sNewCount = "1";
		// A stored "4" becomes "5"; a missing, empty or non-numeric value restarts the count at
		// "1".
		if(!TextUtils.isEmpty(sFailRegCount) && TextUtils.isDigitsOnly(sFailRegCount)){
			int failRegCount = Integer.parseInt(sFailRegCount);
			sNewCount = String.valueOf(failRegCount + 1);
		}
		// Only the matching counter is passed as non-null, so updateUserAccount leaves the other
		// two columns as they are; an unknown field name returns false without writing.
		if(TextUtils.equals(fieldName, "failedRegistrations")){
			return updateUserAccount(accountNick, userName, sNewCount, null, null);
		}else if(TextUtils.equals(fieldName, "outgoingIms")){
			return updateUserAccount(accountNick, userName, null, sNewCount, null);
		}else if(TextUtils.equals(fieldName, "incomingIms")){
			return updateUserAccount(accountNick, userName, null, null, sNewCount);
		}else{
			return false;
		}
	}
	
	private boolean printAccountError(String accountNick, String userName,
			String methodName){
		// Returns true on invalid input, so callers stop whenever it is true.
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(accountNick)){
			Log.e(TAG, methodName + " error, invalid userName or accNick");
			return true;
		}else{
			return false;
		}
	}
	
	public void deleteAllUserCalls(String userName){
		if(TextUtils.isEmpty(userName)){
			Log.e(TAG, "deleteAllUserCalls error - invalid userName");
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CALL, "userName = ?", new String[]{userName});
	}
	
	public boolean deleteUserAccount(String accountNick, String userName){
		if(printAccountError(accountNick, userName, "deleteUserAccount")){
			return false;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		int accountId = getAccountId(accountNick);
		String[] whereArgs = {String.valueOf(accountId), userName};
		// Call rows are removed first so none are left pointing at the account; the return value
		// counts only deleted account rows.
		db.delete(TABLE_CALL, "accountId = ? and userName = ?", whereArgs);
		int noDeleted = db.delete(TABLE_ACCOUNT, "accountId = ? and userName = ?",
				whereArgs);
		return noDeleted > 0;
	}
	
	public AnalyticsDO getAccountDO(String accountNick, String userName){
		int accountId = getAccountId(accountNick);
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_ACCOUNT, null, "accountId = ? and userName = ?",
				new String[]{String.valueOf(accountId), userName}, null, null, null);
		AnalyticsDO result = getDOFromCursor(cursor);
		closeCursor(cursor);
		return result; 
	}
	
	public ArrayList<String> getAllAccountsNicks4User(String userName){
		if(TextUtils.isEmpty(userName)){
			Log.e(TAG, "getAllAccountsNicks4User error - userName is null or empty");
			return new ArrayList<String>();
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		String[] fields = {"accountId"};
		String[] whereArgs = {userName};
		Cursor cursor = db.query(TABLE_ACCOUNT, fields, "userName = ?", whereArgs,
				null, null, null);
		ArrayList<String> result = new ArrayList<String>();
		if(cursor != null && cursor.moveToFirst()){
			do{
				// Adds the "acc_" prefix, so stored id 3 becomes "acc_3", a form getAccountId can
				// turn back into 3.
				String accountNick = "acc_" + cursor.getString(cursor.getColumnIndex(fields[0]));
				result.add(accountNick);
			}while(cursor.moveToNext());
		}
		closeCursor(cursor);
		return result;
	}
	
	public AnalyticsDO getCallDO(String id){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] whereArgs = {id};
		Cursor cursor = db.query(TABLE_CALL, null, "id = ?", whereArgs, null, null, null);
		AnalyticsDO result = getDOFromCursor(cursor);
		closeCursor(cursor);
		return result;
	}
	
	public ArrayList<AnalyticsDO> getCallsBasic4User(String userName,
			Integer noCalls){
		if(TextUtils.isEmpty(userName)){
			Log.e(TAG, "getCallsBasic4User error, userName is null/empty");
			return new ArrayList<AnalyticsDO>();
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		String[] fields = {"id", "accountId", "userName", "videoOutCodec", "videoInCodec", "vqmReport"};
		String[] whereArgs = {userName};
		// SQLite column names are case-insensitive, so "username" matches the userName column.
		// noCalls becomes the LIMIT, and null means no limit. No ORDER BY is given, so rows come
		// back in whatever order SQLite returns them.
		Cursor cursor = db.query(TABLE_CALL, fields, "username = ?", whereArgs, null, null,
				null, noCalls != null ? String.valueOf(noCalls) : null);
		ArrayList<AnalyticsDO> result = new ArrayList<AnalyticsDO>();
		if(cursor != null && cursor.moveToFirst()){
			do{
				// The loop has already placed the cursor on a row, so getDOFromCursor reads that
				// row instead of moving to the first.
				AnalyticsDO analyticsDO = getDOFromCursor(cursor);
				result.add(analyticsDO);
			}while(cursor.moveToNext());
		}
		
		closeCursor(cursor);
		return result;
	}
	
	public String getMiscDataValue(String name){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] fields = {"value"};
		String[] whereArgs = {name};
		Cursor cursor = db.query(TABLE_MISC_DATA, fields, "name = ?", whereArgs, null, null, null);
		String result = null;
		if(cursor != null && cursor.moveToFirst()){
			result = cursor.getString(cursor.getColumnIndex(fields[0]));
		}
		closeCursor(cursor);
		// A missing name or a null value both come back as an empty string, never null.
		return result == null ? "" : result;
	}
	
	/**
	 * Reads the named column from the first matching row only; an empty string means no row or a
	 * null value.
	 */
	public String getValueFromDB(String table, String columnName, String where, String []whereArgs){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] fields = {columnName};
		String result = null;
		try{
			Cursor cursor = db.query(table, fields, where, whereArgs, null, null, null);
			
			if(cursor != null && cursor.moveToFirst()){
				result = cursor.getString(cursor.getColumnIndex(fields[0]));
			}
			closeCursor(cursor);
		}catch(Exception ex){
			Log.e(TAG, "getValueFromDB error - table=" + table + " columnName=" + columnName
					+ " selection=" + where + " " + ex.getMessage());
			// Any exception becomes the returned value "error - " followed by the exception
			// message, instead of being thrown to the caller.
			result = "error - " + ex.getMessage();
		}
		return result == null ? "" : result;
	}
	
	public boolean incAccountFailedRegs(String accountNick, String userName){
		return incAccountSpecField(accountNick, userName, "failedRegistrations");
	}
	
	public boolean incAccountIncomingIMs(String accountNick, String userName){
		return incAccountSpecField(accountNick, userName, "incomingIms");
	}
	
	public boolean incAccountOutgoingIMs(String accountNick, String userName){
		return incAccountSpecField(accountNick, userName, "outgoingIms");
	}
	
	public boolean incMiscDataValue(String name){
		String sValue = getMiscDataValue(name);
		// "9" becomes "10"; a missing name reads as "" and starts the count at "1".
		String newValue = TextUtils.isEmpty(sValue) || !TextUtils.isDigitsOnly(sValue) ? String.valueOf(1) :
			String.valueOf(Integer.parseInt(sValue) + 1);
		return setMiscDataValue(name, newValue);
	}
	
	public boolean insertCall(AnalyticsDO callDO){
		if(callDO == null || TextUtils.isEmpty(callDO.getValue("accountId")) ||
				TextUtils.isEmpty(callDO.getValue("userName"))){
			Log.e(TAG, "insertCall error - callDO is null or no accountId or userName in callDO");
			return false;
		}
		String accountIdValue = callDO.getValue("accountId");
		// A nickname such as "acc_5" is rewritten to "5" in callDO itself, so the call row stores
		// the same numeric accountId as the account table.
		if(accountIdValue.startsWith("acc_")){
			accountIdValue = String.valueOf(getAccountId(accountIdValue));
			callDO.setValue("accountId", accountIdValue);
		}
		String userNameValue = callDO.getValue("userName");
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query(TABLE_ACCOUNT, new String[]{"accountId", "userName"}, 
				"accountId = ? and userName = ?", new String[]{accountIdValue, userNameValue},
				null, null, null);
		
		// create the account row if it does not exist yet
		if(cursor != null && cursor.getCount() == 0){
			// The value is already plain digits here, so insertUserAccount parses it through the
			// digits branch of getAccountId.
			insertUserAccount(accountIdValue, userNameValue);
		}
		closeCursor(cursor);
		ContentValues cv = new ContentValues();
		
		Set<String> fields = callDO.getFields();
		// Every field in callDO is copied as a column, so each key must name a column of the call
		// table; otherwise the insert fails and returns -1.
		for(String field : fields){
			String val = callDO.getValue(field);
			cv.put(field, val);
		}
		
		long res = db.insert(TABLE_CALL, null, cv);
		
		return res > -1;
	}
	
	public boolean insertUserAccount(String accountNick, String userName){
		if(printAccountError(accountNick, userName, "insertUserAccount")){
			return false;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		int accountId = getAccountId(accountNick);
		Cursor cursor = db.query(TABLE_ACCOUNT, new String[]{"accountId", "userName"}, 
				"accountId = ? and userName = ?", new String[]{String.valueOf(accountId), userName},
				null, null, null);
		
		boolean result = false;
		// The insert happens only when no row exists yet; an existing row counts as success, so
		// repeated calls are harmless. New counters start at 0.
		if(cursor != null && cursor.getCount() == 0){
			ContentValues cv = new ContentValues();
			cv.put("accountId", accountId);
			cv.put("userName", userName);
			cv.put("failedRegistrations", 0);
			cv.put("outgoingIms", 0);
			cv.put("incomingIms", 0);
			result = db.insert(TABLE_ACCOUNT, null, cv) > -1;
		}else{
			result = true;
		}
		closeCursor(cursor);
		return result;
	}
	
	@Override 
	public void onCreate(SQLiteDatabase db) { 
		// The counter columns in account are text, which is why the increment methods parse and
		// reformat them instead of using SQL arithmetic.
		db.execSQL("create table if not exists miscData(id integer primary key autoincrement, "
				+ "name text not null, value text not null)");
		db.execSQL("create table if not exists user("
				+ "userName text primary key not null)");
		db.execSQL("create table if not exists account(accountId integer not null, "
				+ "userName not null references user(userName), failedRegistrations text, "
				+ "outgoingIms text, incomingIms text, primary key(accountId, userName))");
		db.execSQL("create table if not exists call(id integer primary key autoincrement, "
				+ "accountId integer references account(accountId), userName text "
				+ "references account(username), callId text, "
				+ "callStart text, callDuration text, incoming text, "
				+ "callSuccessful text, failedDialedCallReason text, "
				+ "numDigitsDialed text, callTransfer text, localConference text, "
				+ "maxConferenceParticipants text, videoConference text, "
				+ "audioInCodec text, audioOutCodec text, "
				+ "recordedCall text, usbDevice text, bluetoothDevice text, "
				+ "videoOutDevice text, videoOutCodec text, "
				+ "videoOutLayout text, videoOutWidth text, videoOutHeight text, "
				+ "videoInCodec text, videoInLayout text, "
				+ "videoInWidth text, videoInHeight text, oneWayAudio text, "
				+ "poorNetworkQualityIndicated text, dataNetworkType text, "
				+ "networkIpChange text, vqmReport text, mediaEncryption text)");
		for(String index : DB_INDEXES){
			db.execSQL(index);
		}
	} 
	
	@Override 
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion,
			int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
	}

	public void resetUserAccData(String userName){
		if(TextUtils.isEmpty(userName)){
			Log.e(TAG, "resetAllUserData error - invalid userName");
			return;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		
		ContentValues cv = new ContentValues();
		// Resets the three counters to "0" on every account row of this user; account rows and
		// call rows stay in place.
		cv.put("failedRegistrations", "0");
		cv.put("outgoingIms", "0");
		cv.put("incomingIms", "0");
		String whereClause = "userName = ?";
		String[] whereArgs = {userName};
		db.update(TABLE_ACCOUNT, cv, whereClause, whereArgs);
	}
	
	public boolean setMiscDataValue(String name, String value){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		// Update comes first; only when no row has this name is a new row inserted, so each name
		// is written as one row.
		int noRowsAffected = db.update(TABLE_MISC_DATA, cv, "name = ?", new String[]{name});
		if(noRowsAffected == 0){
			cv.put("name", name);
			return db.insert(TABLE_MISC_DATA, null, cv) != -1;
		}
		return true;
	}
	
	public boolean updateUserAccount(String accountNick, String userName,
			String failedRegCount, String outgoingIms, String incomingIms){
		if(printAccountError(accountNick, userName, "updateUserAccount")){
			return false;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// A null argument leaves that column untouched on update; on insert it is simply omitted,
		// so the column stays null.
		if(failedRegCount != null){
			cv.put("failedRegistrations", failedRegCount);
		}
		if(outgoingIms != null){
			cv.put("outgoingIms", outgoingIms);
		}
		if(incomingIms != null){
			cv.put("incomingIms", incomingIms);
		}
		int accountId = getAccountId(accountNick);
		int noRowsAffected = db.update(TABLE_ACCOUNT, cv, "accountId = ? and userName = ?",
				new String[]{String.valueOf(accountId), userName});
		boolean result = false;
		// No matching row causes an insert that includes the key columns. For example,
		// incAccountOutgoingIMs on "acc_2" with no row would stop earlier in incAccountSpecField,
		// but a direct call here creates the row.
		if(noRowsAffected == 0){
			cv.put("accountId", accountId);
			cv.put("userName", userName);
			result = db.insert(TABLE_ACCOUNT, null, cv) > -1;
		}else{
			result = true;
		}
		return result;
	}
}
