/*
 * Keeps one SQLite helper per owner in a static map and stores IM conversations, their messages,
 * per-account sync uids and name/value metadata in that owner's database file. Callers get an
 * instance through getInstance, which creates it on first use. They release it with
 * destroyInstance, which closes the connection and drops it from the map. A conversation must be
 * written before its messages, because each message row needs the conversation's positive database
 * id; the create methods copy the new row id back onto the object passed in. Read paths turn
 * cursor rows into ImSession and InstantMessage objects through shared cursor-mapping helpers,
 * resolving each conversation's account through the controller.
 */
package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ImDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ImDatabaseHelper";
    private static final String DATABASE_NAME_MASK = "IM{%s}.db";
    private static final String DATABASE_NAME_DEF = "IM{%s}.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * One helper per owner key; the default owner is stored under the null key, which HashMap
     * accepts.
     */
    private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<String, ImDatabaseHelper> ();

    private IController mCtrl;
    /**
     * Read once in the constructor, so onCreate and onUpgrade, which run later on the first
     * database access, see the setting as it was when the instance was built.
     */
    private boolean mFeatureImapSync;
    private String mOwner = null;

    private ImDatabaseHelper(final Context context, IController ctrl, String owner) {
        super(context, getDbName(owner), null, DATABASE_VERSION);
        mCtrl = ctrl;
        mOwner = owner;

        // The setting must be read here, before any getWritableDatabase call can trigger onCreate,
        // because onCreate passes mFeatureImapSync to the sync table.
        ISettingsCtrlActions prefs = mCtrl.getSettingsCtrl().getEvents();
        mFeatureImapSync = prefs.getBool(ESetting.FeatureIMAPSync);
    }

    /**
     * Returns true on error, so callers run their database work only when it returns false; an id
     * of zero or less means the session has never been inserted.
     */
    private boolean printImConversationError(ImSession imConversation, String methodName) {
        boolean isError = false;
        if(imConversation == null) {
            isError = true;
            Log.e(TAG, methodName + " - error, imConversation is null!");
        } else if(imConversation.getId() <= 0){
            isError = true;
            Log.e(TAG, methodName + " - error, imConversation id is invalid! id=" + imConversation.getId());
        }
        return isError;
    }

    /**
     * Returns true, after logging, when accountId is null or empty; callers then return -1.
     */
    private boolean check4Error(String accountId, String methodName) {
        boolean isError = false;
        if (TextUtils.isEmpty(accountId)) {
            isError = true;
            Log.e(TAG, methodName + " - error accountId is null");
        }
        return isError;
    }

    /**
     * Upserts the ImSync row for an account: it updates colName, plus ValidUid unless validUid is
     * -1, and inserts a new row when no row matched. It returns the rows written.
     */
    private int updateSpecificSyncUid(long syncUid, long validUid, String accountId, String colName) {
        SQLiteDatabase db = getWritableDatabase();
        // ImSync is keyed by the numeric part of the account name, not by the full name used in
        // ImConversations.
        int accId = getAccountId(accountId);
        final String[] whereArgs = new String[]{String.valueOf(accId)};

        ContentValues cv = new ContentValues();
        cv.put(colName, syncUid);
        if(validUid != -1){
            cv.put("ValidUid", validUid);
        }
        int count = db.update("ImSync", cv, "AccountId = ?", whereArgs);
        // No row exists yet for this account, so AccountId is added to the same values and
        // inserted; a successful insert reports 1, a failed one leaves 0.
        if(count == 0) {
            cv.put("AccountId", accId);
            long id = db.insert("ImSync", null, cv);
            if(id != -1)
                count = 1;
        }
        return count;
    }

    /**
     * This method close db connection
     */
    private void closeDB() {
        SQLiteDatabase db = getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * This method gets singleton instance for default owner.
     */
    public static ImDatabaseHelper getInstance(IController controller) {
        return getInstance(controller, null);
    }

    /**
     * This method gets singleton instance for owner.
     * Database file is separated for owner.
     */
    public static ImDatabaseHelper getInstance(IController controller, String owner) {
        // The map is static and has no locking, so concurrent first calls for the same owner could
        // each build a helper.
        ImDatabaseHelper instance = sInstances.get(owner);
        if (instance == null) {
            instance = new ImDatabaseHelper(controller.getContext(), controller, owner);
            sInstances.put(owner, instance);
        }
        return instance;
    }

    /**
     * This method will destroy the instance for the default owner.
     */
    public static void destroyInstance() {
        destroyInstance(null);
    }

    /**
     * This method will destroy instance for specified owner.
     */
    public static void destroyInstance(String owner) {
        ImDatabaseHelper instance  = sInstances.get(owner);
        if(instance != null){
            // The connection is closed before the entry is removed, so the next getInstance for
            // this owner opens a fresh helper.
            instance.closeDB();
            sInstances.remove(owner);
        }
    }

    /**
     * A null or empty owner selects the default name; any other owner is formatted into the mask,
     * giving one database file per owner.
     */
    private static String getDbName(String owner) {
        String name;
        if (TextUtils.isEmpty(owner)) {
            name = DATABASE_NAME_DEF;
        }
        else {
            name = String.format(DATABASE_NAME_MASK, owner);
        }
        return name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created in this order on a new database. The sync table receives the
        // feature flag so it can decide what to create.
        ImMetadataTable.onCreate(db);
        ImConversationsTable.onCreate(db);
        ImMessagesTable.onCreate(db);
        ImSyncTable.onCreate(db, mFeatureImapSync);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
        ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
        ImMessagesTable.onUpgrade(db, oldVersion, newVersion);
        // The sync table is only upgraded when IMAP sync is enabled, matching how it was created.
        if(mFeatureImapSync)
            ImSyncTable.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * This method will insert imConversation to database. If DB contains such
     * imConversation(check in DB), imConversation will be updated with new DB
     * Id.
     */
    public long createImConversation(ImSession imConversation) {
        Log.d(TAG, "createImConversation " + getImSessionBasicInfo(imConversation));
        if (imConversation == null) {
            Log.e(TAG, "createImConversation - error, imConversation is null!");
            return 0;
        }
        // An id above zero means the session is already stored, so no query or insert happens.
        if (imConversation.getId() > 0) {
            return imConversation.getId();
        }
        // check in DB do we have such conversation.
        ImSession convFromDb = getImConversation(imConversation.getAccountId(), TextUtils.isEmpty(imConversation.getMUCRoom())
                ? imConversation.getRemoteAddress() : imConversation.getMUCRoom(), imConversation.getSessionType());
        // A stored match with the same account, address or room, and type gives its id to the
        // caller's object, which prevents a second row for the same conversation.
        if (convFromDb != null && convFromDb.getId() > 0) {
            imConversation.setId(convFromDb.getId());
            return convFromDb.getId();
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Type", imConversation.getSessionType().ordinal());
        cv.put("ImAddress", imConversation.getRemoteAddress());
        cv.put("DisplayName", imConversation.getRemoteName());
        cv.put("ContactId", imConversation.getContactId());
        cv.put("AccountId", imConversation.getAccountId());
        // A session with no last message date is stamped with the current time, which orders it by
        // ModTime in getAllImConversations.
        cv.put("ModTime", imConversation.getLastMessageDate() != null ? imConversation
                .getLastMessageDate().getTime() : new Date().getTime());
        cv.put("ExternalId", imConversation.getExternalId());

        // For a group chat, ImAddress is overwritten with the room so it matches the lookup key
        // used above. MUCRoom holds the participants, which getImConversationFromCursor later
        // splits on commas.
        if (imConversation.getMUCRoom() != null && !imConversation.getMUCRoom().equals("")) {
            cv.put("ImAddress", imConversation.getMUCRoom());
            cv.put("MUCRoom", imConversation.getParticipants());
        }
        // insert returns -1 on failure, and that value is copied onto the session as its id.
        long id = db.insert("ImConversations", null, cv);
        imConversation.setId(id);
        return id;
    }

    /**
     * This method will insert imMessage to database.
     */
    public long createImMessage(InstantMessage imMessage) {
        return createImMessage(imMessage, false);
    }

    /**
     * This method will insert imMessage to database. If shouldCheckDuplicate is
     * set and a message with the same external id already exists for the
     * account, that message's id is returned instead.
     */
    public long createImMessage(InstantMessage imMessage, boolean shouldCheckDuplicate) {
        if (imMessage == null) {
            Log.e(TAG, "createImMessage - error, imMessage is null!");
            return 0;
        }
        // A message row needs its conversation's database id, so the session must have been
        // created first.
        if (imMessage.getImSession() == null || imMessage.getImSession().getId() <= 0) {
            Log.e(TAG, "createImMessage - error, imConversation is null or imConversation has no id!");
            return 0;
        }
        final String message = imMessage.getMessage();
        // Only the first 20 characters go to the log; a 50-character message logs characters 0 to
        // 19.
        final String msg2log = message.substring(0, message.length() <= 20 ? message.length() : 20);
        Log.d(TAG, "createImMessage type:" + imMessage.getMessageType() + " extId:" + imMessage.getExternalId()
                + " skip if exist:" + shouldCheckDuplicate + " "
                + getImSessionBasicInfo(imMessage.getImSession()) + " msg: " + msg2log
                + "...");
        if (shouldCheckDuplicate && imMessage.getImSession() != null) {
            // The duplicate check covers every conversation of the account, not just this one.
            // Both 0 and -1 from the lookup fall through to a normal insert.
            long msgId = getMessageIdWithExternalId(imMessage.getExternalId(), imMessage.getImSession().getAccountId());
            if (msgId > 0) {
                Log.d(TAG, "createImMessage - message with extId " + imMessage.getExternalId()
                        + " for conversation: " + imMessage.getImSession().getRemoteAddress() + " already exist");
                imMessage.setId(msgId);
                return msgId;
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ConversationId", imMessage.getImSession().getId());
        // The message type is stored as its enum ordinal and read back with values() in
        // getImMessageFromCursor, so the enum order must stay stable.
        cv.put("Incoming", imMessage.getMessageType().ordinal());
        cv.put("Read", imMessage.isRead() ? 1 : 0);
        cv.put("Time", imMessage.getMessageDate().getTime());
        cv.put("Message", imMessage.getMessage());
        cv.put("SyncUid", imMessage.getSyncUid());
        cv.put("Pending", imMessage.isPending() ? 1 : 0);
        cv.put("Delivery", imMessage.isDelivered() ? 1 : 0);
        cv.put("ExternalId", imMessage.getExternalId());
        // As with conversations, -1 from a failed insert becomes the message's id.
        long id = db.insert("ImMessages", null, cv);
        imMessage.setId(id);
        return id;
    }

    /**
     * This method will delete imConversation and all imMessages for it in
     * database.
     */
    public int deleteImConversation(ImSession imConversation) {
        Log.d(TAG, "deleteImConversation " + getImSessionBasicInfo(imConversation));
        if (imConversation == null) {
            Log.e(TAG, "deleteImConversation - error, imConversation is null!");
            return 0;
        }
        long conversationId = imConversation.getId();
        if (conversationId <= 0) {
            // A session without an id is found by the same account, address or room, and type key
            // that createImConversation uses.
            ImSession convFromDb = getImConversation(imConversation.getAccountId(), TextUtils.isEmpty(imConversation.getMUCRoom())
                    ? imConversation.getRemoteAddress() : imConversation.getMUCRoom(), imConversation.getSessionType());
            conversationId = convFromDb != null ? convFromDb.getId() : 0;
            if (conversationId <= 0) {
                Log.e(TAG, "deleteImConversation - error, no such imConversation in DB acc=" + imConversation.getAccountId()
                        + " address=" + imConversation.getRemoteAddress()
                        + " type=" + imConversation.getSessionType());
                return 0;
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        String messageWhereClause = "ConversationId = ?";
        String[] messageWhereArgs = new String[]{String.valueOf(conversationId)};
        // Messages are removed before their conversation; only the conversation delete count, 0 or
        // 1, is returned.
        db.delete("ImMessages", messageWhereClause, messageWhereArgs);

        String conversationWhereClause = "Id = ?";
        String[] conversationWhereArgs = new String[]{String.valueOf(conversationId)};
        return db.delete("ImConversations", conversationWhereClause, conversationWhereArgs);
    }

    /**
     * This method will delete imMessage for specified conversation.
     */
    public boolean deleteImMessage(InstantMessage imMessage) {
        if(imMessage == null || imMessage.getImSession() == null) {
            Log.e(TAG, "deleteImMessage error message or session is null");
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();

        // Both ids must match, so a message object paired with the wrong session deletes nothing
        // and returns false.
        String whereClause = "Id = ? AND ConversationId = ?";
        String[] whereArgs = new String[]{String.valueOf(imMessage.getId()), String.valueOf(imMessage.getImSession().getId())};
        return db.delete("ImMessages", whereClause, whereArgs) > 0;
    }

    /**
     * This method will delete non external messages older than specified date.
     * @param olderThan - delete messages older than this date
     * @param retainPending - if true, messages with Delivery = 0 are deleted, otherwise those with Delivery = 1
     * @return always 0
     */
    public int deleteNonExternalMessagesOlderThan(Date olderThan, boolean retainPending) {
        Log.d(TAG, "deleteNonExternalMessagesOlderThan keepFailedMessages=" + retainPending);
        SQLiteDatabase db = getWritableDatabase();
        final String whereClause = "ExternalId IS NULL AND Time < ? AND Delivery = ?";
        // A null date becomes time 0, so only rows with a negative Time would match.
        final long time = olderThan != null ? olderThan.getTime() : 0;
        final String[] whereArgs = new String[]{String.valueOf(time), retainPending ? String.valueOf(0) : String.valueOf(1)};
        // The delete count from this call is not used; the method returns 0 in every case.
        db.delete("ImMessages", whereClause, whereArgs);

        return 0;
    }

    /**
     * This method will delete all external messages without the SMS external id
     * prefix from IM conversation.
     */
    public int deleteNonRogersExtMsgsFromConversation(ImSession imConversation) {
        Log.d(TAG, "deleteNonRogersExtMsgsFromConversation");
        int ret = 0;
        if (!printImConversationError(imConversation, "deleteNonRogersExtMsgsFromConversation")) {
            SQLiteDatabase db = getWritableDatabase();
            String whereClause = "ExternalId IS NOT NULL AND ConversationId = ? AND ExternalId NOT LIKE ?";

            // NOT LIKE with this pattern keeps only messages whose external id begins with the
            // VAS-SMS- prefix.
            String[] whereArgs = new String[]{String.valueOf(imConversation.getId()), "VAS-SMS-%"};
            ret = db.delete("ImMessages", whereClause, whereArgs);
        }
        return ret;
    }

    /**
     * This method will get all imMessages for imConversation from DB.
     */
    public void getAllConversationMessages(ImSession imConversation) {
        Log.d(TAG, "getAllConversationMessages " + getImSessionBasicInfo(imConversation));
        if (!printImConversationError(imConversation, "getNoOfUnreadMessages(imConversation)")) {
            ArrayList<InstantMessage> msgs = new ArrayList<InstantMessage>();

            String whereClause = "ConversationId = ?";
            SQLiteDatabase db = getReadableDatabase();
            // Oldest first, so the list set on the session is in chronological order.
            Cursor cur = db.query("ImMessages", null, whereClause,
                    new String[]{String.valueOf(imConversation.getId())}, null, null,
                    "Time ASC");
            if (cur != null && cur.moveToFirst()) {
                do {
                    InstantMessage imMessage = getImMessageFromCursor(cur, imConversation);
                    msgs.add(imMessage);
                } while (cur.moveToNext());
            }
            closeCursor(cur);
            // The full list is set before updateLastMsgInfo and recreateTimestamps run, because
            // both work from the messages just loaded.
            imConversation.setAllSessionMessages(msgs);
            imConversation.updateLastMsgInfo();
            imConversation.recreateTimestamps();
        }
    }

    /**
     * This method will get all im sessions from DB.
     */
    public List<ImSession> getAllImConversations() {
        Log.d(TAG, "getAllImConversations start");
        Date startDate = new Date();
        List<ImSession> conversationList = new ArrayList<ImSession>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query("ImConversations", null, null, null, null, null, "ModTime DESC");
        if (cur != null && cur.moveToFirst()) {
            // Cache shared by every row in this pass, so each account id is resolved through the
            // accounts controller at most once when found.
            HashMap<String, Account> accountsMap = new HashMap<String, Account>();
            do {
                ImSession imConversation = getImConversationFromCursor(cur, accountsMap);
                // Rows whose account can no longer be resolved come back null and are left out of
                // the result.
                if (imConversation != null) {
                    conversationList.add(imConversation);
                }
            } while (cur.moveToNext());
        }
        closeCursor(cur);

        // Id index used by the two aggregate queries below to attach results to the sessions
        // already built.
        HashMap<Long, ImSession> idConversationMap = new HashMap<Long, ImSession>();
        for (ImSession imConversation : conversationList) {
            idConversationMap.put(imConversation.getId(), imConversation);
        }
        // Because the WHERE clause filters on m.Read, conversations with no unread messages
        // produce no row and keep whatever unread count their session already has.
        final String unreadCountQuery =
                "SELECT COUNT(m.Id), c.Id FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id"
                        + " WHERE m.Read = 0 GROUP BY c.Id";
        cur = db.rawQuery(unreadCountQuery, new String[]{});
        if (cur != null && cur.moveToFirst()) {
            do {
                final long id = cur.getLong(cur.getColumnIndex("Id"));
                ImSession session = idConversationMap.get(id);
                if (session != null) {
                    // Column 0 is COUNT(m.Id), the number of unread messages in that conversation.
                    final int count = cur.getInt(0);
                    session.setNumberOfUnreadMessages(count);
                }
            } while (cur.moveToNext());
        }

        closeCursor(cur);

        // With SQLite, the bare columns next to MAX(Time) come from the row holding the largest
        // Time, so each conversation gets only its latest message appended.
        final String lastMessagesQuery = "SELECT *, MAX(Time) FROM ImMessages GROUP BY ConversationId";
        cur = db.rawQuery(lastMessagesQuery, new String[]{});
        if (cur != null && cur.moveToFirst()) {
            do {
                final long id = cur.getLong(cur.getColumnIndex("ConversationId"));
                ImSession session = idConversationMap.get(id);
                if (session != null) {
                    session.addInstantMessageToSession(getImMessageFromCursor(cur, session));
                }
            } while (cur.moveToNext());
        }
        closeCursor(cur);
        String timeToGenerate = String.valueOf((new Date().getTime() - startDate.getTime()));
        Log.d(TAG, "getAllImConversations end; total conversations: " + conversationList.size() + " required time: " + timeToGenerate + "ms");
        return conversationList;
    }

    /**
     * This method will get imConversation from DB.
     *
     * @param accountId     - accountId for which method must create and return
     *                      imConversation.
     *                      This parameter determine owner for imConversation.
     * @param remoteAddress - remote address of imConversation. remoteAddress +
     *                      own address determine imConversation in DB for
     *                      accountId.
     * @param conversationType    - type for imConversation. imType + remoteAddress +
     *                      own address determine imConversation in DB for
     *                      accountId
     * @return imConversation for accountId if exist in database, otherwise -
     * null.
     */
    private ImSession getImConversation(String accountId, String remoteAddress, ImSession.ESessionType conversationType) {
        Log.d(TAG, "getImConversation " + getImSessionBasicInfo(accountId, remoteAddress, conversationType));
        ImSession imConversation = null;

        SQLiteDatabase db = getReadableDatabase();
        // The type is matched by ordinal, which is how createImConversation stores it.
        String[] whereArgs = new String[]{accountId, remoteAddress, String.valueOf(conversationType.ordinal())};

        Cursor cur = db.query("ImConversations", null, "AccountId = ? AND ImAddress = ? AND Type = ? ", whereArgs, null, null, null);
        // The new cursor is at position -1, so the mapper moves to the first row; no match returns
        // null.
        imConversation = getImConversationFromCursor(cur);
        closeCursor(cur);
        return imConversation;
    }

    /**
     * This method will get number of unread messages from all existing
     * conversations.
     *
     * @return number of unread messages.
     */
    private int getNoOfUnreadMessages() {
        final String unreadCountQuery = "SELECT COUNT(*) FROM ImMessages WHERE Read = 0";

        int unread = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery(unreadCountQuery, null);
        if (cur != null && cur.moveToFirst()) {
            unread = cur.getInt(0);
        }
        closeCursor(cur);
        return unread;
    }

    /**
     * This method will get number of unread messages for specific conversation
     * types.
     *
     * @param type - conversation type.<br>
     *             - <strong>if</strong> type == null - number of
     *             unread messages for all conversation types will be
     *             returned.<br>
     *             - <strong>else</strong> - number of unread messages
     *             for type will be returned.
     * @return number of unread messages.
     */
    public int getNoOfUnreadMessages(ImSession.ESessionType type) {
        // A null type counts unread messages in every conversation; otherwise only conversations
        // of that type are counted.
        int unread = 0;
        if (type == null) {
            unread = getNoOfUnreadMessages();
        } else {
            // The ordinal is an int, so it is appended directly to the SQL instead of being bound
            // as an argument.
            final String unreadCountQuery = "SELECT COUNT(*) FROM ImMessages m"
                    + " LEFT JOIN ImConversations c on c.Id = m.ConversationId"
                    + " WHERE m.Read = 0 AND c.Type = " + String.valueOf(type.ordinal());

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.rawQuery(unreadCountQuery, null);
            if (cur != null && cur.moveToFirst()) {
                unread = cur.getInt(0);
            }
            closeCursor(cur);
        }
        return unread;
    }

    /**
     * This method will build an imConversation from the cursor's current row.
     */
    private ImSession getImConversationFromCursor(final Cursor cur) {
        return getImConversationFromCursor(cur, null);
    }

    /**
     * This method will build an imConversation from the cursor's current row,
     * caching looked up accounts in accMap.
     */
    private ImSession getImConversationFromCursor(final Cursor cur, HashMap<String, Account> accMap) {
        if (cur == null) {
            Log.e(TAG, "getImConversationFromCursor - error, cursor is null");
            return null;
        }
        // A new cursor sits at -1 and is moved to its first row here, while a cursor already being
        // iterated keeps its row; an empty cursor returns null.
        if (cur.getPosition() != -1 || cur.moveToFirst()) {
            if (accMap == null) {
                accMap = new HashMap<String, Account>();
            }

            ImSession imConversation;
            long id = cur.getLong(cur.getColumnIndex("Id"));
            int type = cur.getInt(cur.getColumnIndex("Type"));

            String imAddr = cur.getString(cur.getColumnIndex("ImAddress"));
            String displayName = cur.getString(cur.getColumnIndex("DisplayName"));
            int contactId = cur.getInt(cur.getColumnIndex("ContactId"));
            String accountId = cur.getString(cur.getColumnIndex("AccountId"));
            long modTime = cur.getLong(cur.getColumnIndex("ModTime"));
            String externalId = cur.getString(cur.getColumnIndex("ExternalId"));
            String mucRoomPeers = cur.getString(cur.getColumnIndex("MUCRoom"));
            Account acc;
            // Accounts that resolve to null are not cached, so they are looked up again for each
            // row that uses them.
            if (accMap.containsKey(accountId)) {
                acc = accMap.get(accountId);
            } else {
                acc = mCtrl.getAccountsCtrl().getEvents().getAccount(accountId);
                if(acc != null)
                    accMap.put(accountId, acc);
            }
            if (acc == null) {
                Log.e(TAG, "getImConversationFromCursor - invalid Account " + accountId);
                return null;
            }
            // The stored ordinal is mapped back through values(); the MUC room is set only below,
            // from ImAddress.
            imConversation = new ImSession(acc, imAddr, ImSession.ESessionType.values()[type]);
            imConversation.setId(id);
            imConversation.setRemoteName(displayName);
            imConversation.setContactId(contactId);
            imConversation.setLastMessageDate(new Date(modTime));
            imConversation.setExternalId(externalId);

            // Peers are split on commas, trimmed, and empty entries are skipped; for "a, b,,c"
            // this adds a, then b, skips the empty entry, and adds the final c after the loop.
            if (mucRoomPeers != null && !mucRoomPeers.equals("")) {
                imConversation.setMUCRoom(imAddr);
                int pos = mucRoomPeers.indexOf(",");
                while (pos > -1) {
                    String peer = mucRoomPeers.substring(0, pos).trim();
                    if (!peer.equals("")) {
                        imConversation.addRemoveParticipant(peer, true);
                    }
                    mucRoomPeers = mucRoomPeers.substring(pos + 1).trim();
                    pos = mucRoomPeers.indexOf(",");
                }
                mucRoomPeers = mucRoomPeers.trim();
                if (!mucRoomPeers.equals("")) {
                    imConversation.addRemoveParticipant(mucRoomPeers, true);
                }
            }
            return imConversation;
        } else {
            return null;
        }
    }

    private InstantMessage getImMessageFromCursor(final Cursor cur, ImSession conversation) {
        if (cur == null) {
            Log.e(TAG, "getImMessageFromCursor - error, cursor is null");
            return null;
        }
        // Same positioning rule as getImConversationFromCursor: a fresh cursor moves to its first
        // row, and an empty one yields null.
        if (cur.getPosition() != -1 || cur.moveToFirst()) {
            InstantMessage imMessage;
            long id = cur.getLong(cur.getColumnIndex("Id"));

            int messageType = cur.getInt(cur.getColumnIndex("Incoming"));
            int read = cur.getInt(cur.getColumnIndex("Read"));
            long time = cur.getLong(cur.getColumnIndex("Time"));
            String message = cur.getString(cur.getColumnIndex("Message"));
            String externalId = cur.getString(cur.getColumnIndex("ExternalId"));
            int syncUid = cur.getInt(cur.getColumnIndex("SyncUid"));
            int pending = cur.getInt(cur.getColumnIndex("Pending"));
            int delivered = cur.getInt(cur.getColumnIndex("Delivery"));

            // The single stored Time fills both date arguments of the message.
            final Date date = new Date(time);
            imMessage = new InstantMessage(conversation,
                    InstantMessage.EInstantMessageType.values()[messageType], message, date, date);
            imMessage.setId(id);
            imMessage.setRead(read != 0);
            imMessage.setExternalId(externalId);
            imMessage.setSyncUid(syncUid);
            imMessage.setPending(pending != 0);
            imMessage.setDelivered(delivered != 0);
            return imMessage;
        } else {
            return null;
        }
    }

    /**
     * Returns the Value column of the first row, or null when the cursor is null or empty.
     */
    private String getImMetadataFromCursor(final Cursor cur) {
        String value = null;
        if (cur == null) {
            Log.e(TAG, "getImMetadataFromCursor - error, cursor is null");
        } else {
            if (cur.getPosition() != -1 || cur.moveToFirst()) {
                value = cur.getString(cur.getColumnIndex("Value"));
            }
        }
        return value;
    }

    /**
     * This method will mark all messages in conversation as read.
     *
     * @param imConversation - conversation, which messages must marked as read
     * @return number of affected messages.
     */
    public int markConversationAsRead(ImSession imConversation) {
        Log.d(TAG, "markConversationAsRead " + getImSessionBasicInfo(imConversation));
        int readCount = 0;
        if (!printImConversationError(imConversation, "updateReadForConversation")) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("Read", 1);
            // Only rows still unread are updated, so the count is the number of messages newly
            // marked read.
            String whereClause = "ConversationId= ? AND Read = ?";
            String[] whereArgs = new String[]{String.valueOf(imConversation.getId()), "0"};

            readCount = db.update("ImMessages", cv, whereClause, whereArgs);
        }
        return readCount;
    }

    /**
     * This method will update read flag for instantMessage.
     *
     * @param instantMessage - instant message, which must be updated
     * @return number of rows affected.
     */
    public int updateReadForInstantMessage(InstantMessage instantMessage) {
        Log.d(TAG, "updateReadForInstantMessage type:"
                + (instantMessage != null ? instantMessage.getMessageType() : null) + " "
                + getImSessionBasicInfo(instantMessage != null ? instantMessage.getImSession() : null));
        int readCount = 0;
        if (instantMessage == null || instantMessage.getId() <= 0) {
            Log.e(TAG, "updateReadForInstantMessage - error, instantMessage is null or instantMessage has no id!");
        } else {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            // Writes the object's current read flag, so it can also mark a message unread.
            cv.put("Read", instantMessage.isRead() ? 1 : 0);
            String whereClause = "Id= ?";
            String[] whereArgs = new String[]{String.valueOf(instantMessage.getId())};

            readCount = db.update("ImMessages", cv, whereClause, whereArgs);
        }
        return readCount;
    }

    /**
     * This method will set the modification time of imConversation to now.
     *
     * @return number of rows affected.
     */
    public int updateImConversationModTime(ImSession imConversation) {
        Log.d(TAG, "updateImConversationModTime from DB " + getImSessionBasicInfo(imConversation));
        int readCount = 0;
        if (!printImConversationError(imConversation, "updateImConversationModTime")) {
            // Sets ModTime to now, which moves the conversation to the front of the ModTime DESC
            // listing.
            final Date date = new Date();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ModTime", date.getTime());
            String whereClause = "Id= ?";
            String[] whereArgs = new String[]{String.valueOf(imConversation.getId())};
            readCount = db.update("ImConversations", cv, whereClause, whereArgs);
        }
        return readCount;
    }

    /**
     * Copies the message's delivered flag into the Delivery column and returns the rows updated,
     * or 0 when the message is null or has no positive id.
     */
    public int updateImMessageDeliveryState(InstantMessage instantMessage) {
        Log.d(TAG, "updateImMessageDeliveryState type:"
                + (instantMessage != null ? instantMessage.getMessageType() : null) + " "
                + getImSessionBasicInfo(instantMessage != null ? instantMessage.getImSession() : null));
        int updatedCount = 0;
        if (instantMessage == null || instantMessage.getId() <= 0) {
            Log.e(TAG, "updateImMessageNotDelivered - error, instantMessage is null or instantMessage has no id!");
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Delivery", instantMessage.isDelivered() ? 1 : 0);
            String whereClause = "Id= ?";
            String[] whereArgs = new String[]{String.valueOf(instantMessage.getId())};

            updatedCount = db.update("ImMessages", cv, whereClause, whereArgs);
        }
        return updatedCount;
    }

    /**
     * Reads one column of the account's ImSync row and returns -1 when no row exists.
     */
    private int getSpecificSyncUidForAcc(final String accountId, final String column) {
        SQLiteDatabase db = getReadableDatabase();
        int accId = getAccountId(accountId);
        final String[] whereArgs = new String[]{String.valueOf(accId)};
        int uid = -1;
        Cursor cur = db.query("ImSync", new String[]{column},
                "AccountId = ?", whereArgs,
                null, null, null);
        if (cur != null && cur.moveToFirst()) {
            uid = cur.getInt(cur.getColumnIndex(column));
        }
        closeCursor(cur);
        return uid;
    }

    /**
     * This method will update next imap sync uid for account
     *
     * @param newUid    - new imap sync uid, which must be updated
     * @param accountId - accountId for which uid must be updated
     * @return number of rows affected.
     */
    @SuppressWarnings("unused")
    public int updateImNextSyncUid(long newUid, long validUid, String accountId) {
        Log.d(TAG, "updateImNextSyncUid - accountId: " + accountId + ", syncUid: " + newUid);
        if (check4Error(accountId, "updateImNextSyncUid")) {
            return -1;
        }
        // The NextSyncUid column is upserted, and ValidUid is written too unless validUid is -1.
        return updateSpecificSyncUid(newUid, validUid, accountId, "NextSyncUid");
    }

    /**
     * This method will get imap synk uid for account from db.
     *
     * @param accountId - accountId for which uid must be received.
     * @return received synk uid for accountId if exist in db otherwise -1.
     */
    public int getImNextSyncUidForAccount(String accountId) {
        Log.d(TAG, "getImNextSyncUidForAccount - accountId: " + accountId);
        if (check4Error(accountId, "getImNextSyncUidForAccount")) {
            return -1;
        }
        // Returns -1 both for an empty accountId and for an account with no sync row.
        return getSpecificSyncUidForAcc(accountId, "NextSyncUid");
    }

    /**
     * This method will update metadata value in database.
     */
    public boolean updateImMetadata(String name, String value) {
        Log.d(TAG, "updateImMetadata, name: " + name + " value: " + value);
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "updateImMetadata name is null");
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        final String[] whereArgs = new String[]{String.valueOf(name)};
        ContentValues cv = new ContentValues();
        // A null value is stored as an empty string.
        cv.put("Value", value == null ? "" : value);
        int count = db.update("ImMetadata", cv,
                "Name = ?",
                whereArgs);
        if (count > 0) {
            return true;
        }
        // No row has this name yet, so one is inserted with Name added; the result is true when
        // the insert succeeded.
        if (count == 0) {
            cv.put("Name", name);
            final long id = db.insert("ImMetadata", null, cv);
            return id != -1;
        }
        return false;
    }

    /**
     * This method will get metadata value from database.
     */
    public String getMetaData(String name) {
        Log.d(TAG, "getMetaData for name: " + name);
        String value = null;
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "getMetaData name is null");
            return value;
        }
        SQLiteDatabase db = getReadableDatabase();
        // Returns the stored value, or null when no row has this name.
        Cursor cur = db.query("ImMetadata", null, "Name = ?",
                new String[]{String.valueOf(name)}, null, null, null);
        value = getImMetadataFromCursor(cur);
        closeCursor(cur);
        return value;
    }

    private void closeCursor(final Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    private String getImSessionBasicInfo(ImSession imConversation) {
        if (imConversation == null) {
            return "imSession is null";
        }
        return "acc:" + imConversation.getAccountId() + " addr:" + imConversation.getRemoteAddress()
                + " type:" + imConversation.getSessionType() + " chatroom:" + imConversation.getMUCRoom();
    }

    /**
     * Builds the log text from raw lookup keys, for logging before an ImSession exists.
     */
    private String getImSessionBasicInfo(String accountId, String remoteAddress, ImSession.ESessionType type) {
        return "acc:" + accountId + " addr:" + remoteAddress + " type:" + type;
    }

    // account names carry a four character prefix before the numeric id
    private int getAccountId(String accountName) {
        // The characters after the fourth must parse as an int, or parseInt throws
        // NumberFormatException; a name shorter than four characters throws from substring.
        String id = accountName.substring(4);
        return Integer.parseInt(id);
    }

    /**
     * This method will return internal id for imMessage if it exists in DB.
     */
    public int getMessageIdWithExternalId(String externalId, String accountId) {
        // Returns 0 when either argument is empty, -1 when no message matches, otherwise the
        // matching message id.
        int id = 0;
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(externalId)) {
            final String query = "SELECT Id FROM ImMessages WHERE ExternalId = ? "
                    + "AND ConversationId IN (SELECT c.Id FROM ImConversations c WHERE c.AccountId = ?)";

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.rawQuery(query, new String[]{externalId, accountId});
            id = -1;
            if (cur != null && cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex("Id"));
            }
            closeCursor(cur);
        } else {
            Log.e(TAG, "getMessageIdWithExternalId - error, accountId is null or externalId is null");
        }
        return id;
    }

    /**
     * Returns one pair per conversation that has messages with the VAS-SMS- prefix. The first
     * element is the conversation's external id, the second the external id of its latest such
     * message, taken from the MAX(Time) row.
     */
    public ArrayList<Pair<String, String>> getRogersExtIdsPairs() {
        Log.d(TAG, "getExtIdsPairs called");
        final String query = "SELECT m.ExternalId as msgExtId, c.ExternalId convExtId, MAX(m.Time) FROM ImMessages m "
                + "LEFT JOIN ImConversations c on c.Id = m.ConversationId"
                + " WHERE m.ExternalId LIKE ? GROUP BY c.Id";

        final ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery(query, new String[]{"VAS-SMS-%"});
        if (cur != null && cur.moveToFirst()) {
            do {
                final String convExtId = cur.getString(cur.getColumnIndex("convExtId"));
                final String msgExtId = cur.getString(cur.getColumnIndex("msgExtId"));
                final Pair<String, String> pair = new Pair<String, String>(convExtId, msgExtId);
                list.add(pair);
            } while (cur.moveToNext());
        }

        closeCursor(cur);
        return list;
    }

    /**
     * Gets the external id of the newest or oldest message with the SMS
     * external id prefix.
     *
     * @param conv      {@link ImSession} for which extId is requested
     * @param findLast  true if newest extId, false if oldest
     */
    private String getRogersExtId(ImSession conv, boolean findLast) {
        // MAX picks the newest matching message and MIN the oldest; SQLite returns ExternalId from
        // that row.
        final String method = findLast ? "MAX" : "MIN";
        final String query = "SELECT ExternalId, "
                + method + "(Time)"
                + " FROM ImMessages"
                + " WHERE ConversationId = ? "
                + " AND ExternalId LIKE ?";

        String extId = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(conv.getId()), "VAS-SMS-%"});

        // An aggregate without GROUP BY always yields one row, so with no matching messages
        // ExternalId reads as null.
        if (cur != null && cur.moveToFirst()) {
            extId = cur.getString(cur.getColumnIndex("ExternalId"));
        }
        closeCursor(cur);
        return extId;
    }

    /**
     * Will return latest ext id for specified {@link ImSession}
     */
    public String getRogersLastExtId(ImSession conv) {
        if (printImConversationError(conv, "getLastExternalId(imConversation)")) {
            return null;
        }
        // Passes true, so this returns the external id of the newest matching message.
        return getRogersExtId(conv, true);
    }

    /**
     * Will return oldest ext id for specified {@link ImSession}
     */
    public String getRogersNewestExtId(ImSession conv) {
        if (printImConversationError(conv, "getNewestExternalId(imConversation)")) {
            return null;
        }
        // Passes false, so this returns the external id of the oldest matching message, via
        // MIN(Time).
        return getRogersExtId(conv, false);
    }
}
