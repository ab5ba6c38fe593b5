// Stand-in for the device's contacts provider (com.android.contacts), which Robolectric does not have: contacts, raw contacts and data rows in SQLite, each raw contact its own contact.
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int RAW_CONTACTS_ID = 5;
    private static final int DATA = 6;
    private static final int DATA_ID = 7;
    private static final int PHONES = 8;
    private static final int PHONES_ID = 9;
    private static final int PHONES_FILTER = 10;
    private static final int EMAILS = 11;
    private static final int CONTACTABLES = 12;
    private static final int PHONE_LOOKUP = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/contactables", CONTACTABLES);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, display_name_alt TEXT,"
                        + " sort_key TEXT, sort_key_alt TEXT, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, name_raw_contact_id INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                        + " account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 1, starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                        + " display_name TEXT, display_name_alt TEXT, sort_key TEXT, sort_key_alt TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++)
                    data.append(", data").append(i).append(" TEXT");
                data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                db.execSQL(data.toString());
                db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.sourceid AS sourceid, c.display_name AS display_name,"
                        + " c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt,"
                        + " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.lookup AS lookup,"
                        + " c.starred AS starred, c.has_phone_number AS has_phone_number, c.custom_ringtone AS custom_ringtone,"
                        + " c.in_visible_group AS in_visible_group, c.times_contacted AS times_contacted"
                        + " FROM data_rows d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id"
                        + " WHERE r.deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            case DATA: return ContactsContract.Data.CONTENT_TYPE;
            default: return null;
        }
    }

    private static String and(String selection, String condition) {
        return TextUtils.isEmpty(selection) ? condition : "(" + selection + ") AND (" + condition + ")";
    }

    /** selection, narrowed to the row whose id ends the uri when the uri matches idCode (a uri of one row). */
    private static String where(Uri uri, int idCode, String selection) {
        return MATCHER.match(uri) == idCode ? and(selection, "_id = " + ContentUris.parseId(uri)) : selection;
    }

    /** The data_rows selection of the rows of the data view that match where. */
    private static String dataRows(String where) {
        return "_id IN (SELECT _id FROM data" + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
    }

    private static String[] plus(String[] args, String... more) {
        List<String> all = new ArrayList<String>();
        if (args != null)
            for (String a : args)
                all.add(a);
        for (String m : more)
            all.add(m);
        return all.toArray(new String[0]);
    }

    /** The digits of a number, with a leading "+" kept. */
    private static String normalize(String number) {
        if (number == null)
            return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && out.length() == 0))
                out.append(c);
        }
        return out.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
                cursor = db.query("contacts", projection, where(uri, CONTACTS_ID, selection), selectionArgs, null, null, sortOrder);
                break;
            case CONTACTS_ID_PHOTO:
                cursor = db.query("data", projection, and(selection, "_id = (SELECT photo_id FROM contacts WHERE _id = "
                        + Long.parseLong(uri.getPathSegments().get(1)) + ")"), selectionArgs, null, null, sortOrder);
                break;
            case RAW_CONTACTS:
                cursor = db.query("raw_contacts", projection, and(selection, "deleted = 0"), selectionArgs, null, null, sortOrder);
                break;
            case RAW_CONTACTS_ID:
                cursor = db.query("raw_contacts", projection, where(uri, RAW_CONTACTS_ID, selection), selectionArgs, null, null, sortOrder);
                break;
            case DATA:
            case DATA_ID:
                cursor = db.query("data", projection, where(uri, DATA_ID, selection), selectionArgs, null, null, sortOrder);
                break;
            case PHONES:
                cursor = db.query("data", projection, and(selection, "mimetype = ?"), plus(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
                break;
            case PHONES_ID:
                cursor = db.query("data", projection, and(selection, "mimetype = ? AND _id = " + ContentUris.parseId(uri)),
                        plus(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
                break;
            case PHONES_FILTER:
                cursor = db.query("data", projection, and(selection, "mimetype = ? AND (data4 = ? OR data1 LIKE ?)"),
                        plus(selectionArgs, Phone.CONTENT_ITEM_TYPE, normalize(uri.getLastPathSegment()), uri.getLastPathSegment() + "%"),
                        null, null, sortOrder);
                break;
            case EMAILS:
                cursor = db.query("data", projection, and(selection, "mimetype = ?"), plus(selectionArgs, Email.CONTENT_ITEM_TYPE), null, null, sortOrder);
                break;
            case CONTACTABLES:
                cursor = db.query("data", projection, and(selection, "mimetype IN (?, ?)"),
                        plus(selectionArgs, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE), null, null, sortOrder);
                break;
            case PHONE_LOOKUP:
                cursor = db.rawQuery("SELECT * FROM (SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
                        + " data3 AS label, data4 AS normalized_number, lookup, photo_id, starred, has_phone_number,"
                        + " custom_ringtone, in_visible_group FROM data WHERE mimetype = ? AND data4 = ?)"
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                        + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder),
                        plus(new String[] { Phone.CONTENT_ITEM_TYPE, normalize(uri.getLastPathSegment()) }, selectionArgs == null ? new String[0] : selectionArgs));
                if (projection != null) {
                    android.database.MatrixCursor projected = new android.database.MatrixCursor(projection);
                    while (cursor.moveToNext()) {
                        Object[] row = new Object[projection.length];
                        for (int i = 0; i < projection.length; i++) {
                            int index = cursor.getColumnIndex(projection[i]);
                            row[i] = index < 0 ? null : cursor.getString(index);
                        }
                        projected.addRow(row);
                    }
                    cursor.close();
                    cursor = projected;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("starred", values.containsKey("starred") ? values.getAsInteger("starred") : 0);
                long contactId = db.insert("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                id = db.insert("raw_contacts", null, raw);
                ContentValues link = new ContentValues();
                link.put("lookup", "r" + id);
                link.put("name_raw_contact_id", id);
                db.update("contacts", link, "_id = " + contactId, null);
                break;
            }
            case DATA:
            case PHONES:
            case EMAILS: {
                ContentValues row = new ContentValues(values);
                if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && row.getAsString("data4") == null)
                    row.put("data4", normalize(row.getAsString("data1")));
                id = db.insert("data_rows", null, row);
                if (id >= 0)
                    aggregate(db, row.getAsLong("raw_contact_id"));
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (id < 0)
            return null;
        notifyChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
            case DATA_ID: {
                String where = where(uri, DATA_ID, selection);
                List<Long> raws = ids(db, true, "data", "raw_contact_id", where, selectionArgs);
                ContentValues row = new ContentValues(values);
                if (row.containsKey("data1") && !row.containsKey("data4"))
                    row.put("data4", normalize(row.getAsString("data1")));
                count = db.update("data_rows", row, dataRows(where), selectionArgs);
                aggregate(db, raws);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                count = db.update("raw_contacts", values, where(uri, RAW_CONTACTS_ID, selection), selectionArgs);
                break;
            case CONTACTS:
            case CONTACTS_ID:
                count = db.update("contacts", values, where(uri, CONTACTS_ID, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0)
            notifyChanged();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
            case DATA_ID: {
                String where = where(uri, DATA_ID, selection);
                List<Long> raws = ids(db, true, "data", "raw_contact_id", where, selectionArgs);
                count = db.delete("data_rows", dataRows(where), selectionArgs);
                aggregate(db, raws);
                break;
            }
            case CONTACTS:
            case CONTACTS_ID: {
                String where = where(uri, CONTACTS_ID, selection);
                List<Long> contacts = ids(db, false, "contacts", "_id", where, selectionArgs);
                for (Long contact : contacts) {
                    db.delete("data_rows", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = " + contact + ")", null);
                    db.delete("raw_contacts", "contact_id = " + contact, null);
                }
                count = db.delete("contacts", where, selectionArgs);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                String where = where(uri, RAW_CONTACTS_ID, selection);
                List<Long> raws = ids(db, false, "raw_contacts", "_id", where, selectionArgs);
                count = 0;
                for (Long raw : raws) {
                    db.delete("data_rows", "raw_contact_id = " + raw, null);
                    db.execSQL("DELETE FROM contacts WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = " + raw + ")");
                    count += db.delete("raw_contacts", "_id = " + raw, null);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0)
            notifyChanged();
        return count;
    }

    /** The ids in column (distinct ones when asked) of the rows of table that match where. */
    private static List<Long> ids(SQLiteDatabase db, boolean distinct, String table, String column, String where, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(distinct, table, new String[] { column }, where, args, null, null, null, null);
        while (c.moveToNext())
            ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    private static void aggregate(SQLiteDatabase db, List<Long> rawContactIds) {
        for (Long raw : rawContactIds)
            aggregate(db, raw);
    }

    /** Recomputes the names, photo and phone flag of the contact that holds this raw contact. */
    private static void aggregate(SQLiteDatabase db, Long rawContactId) {
        if (rawContactId == null)
            return;
        String raw = String.valueOf(rawContactId);
        String name = null;
        String alt = null;
        Cursor c = db.query("data_rows", new String[] { "data1", "data2", "data3" }, "raw_contact_id = ? AND mimetype = ?",
                new String[] { raw, StructuredName.CONTENT_ITEM_TYPE }, null, null, "_id");
        if (c.moveToFirst()) {
            String given = c.getString(1) == null ? "" : c.getString(1);
            String family = c.getString(2) == null ? "" : c.getString(2);
            name = !TextUtils.isEmpty(c.getString(0)) ? c.getString(0) : (given + " " + family).trim();
            alt = TextUtils.isEmpty(family) ? name : (TextUtils.isEmpty(given) ? family : family + ", " + given);
        }
        c.close();
        if (TextUtils.isEmpty(name)) {
            c = db.query("data_rows", new String[] { "data1" }, "raw_contact_id = ? AND mimetype IN (?, ?)",
                    new String[] { raw, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, null, null, "_id");
            if (c.moveToFirst())
                name = alt = c.getString(0);
            c.close();
        }
        ContentValues names = new ContentValues();
        names.put("display_name", name);
        names.put("display_name_alt", alt);
        names.put("sort_key", name);
        names.put("sort_key_alt", alt);
        db.update("raw_contacts", names, "_id = " + rawContactId, null);

        ContentValues contact = new ContentValues(names);
        c = db.query("data_rows", new String[] { "_id" }, "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[] { raw, Photo.CONTENT_ITEM_TYPE }, null, null, "_id");
        contact.put("photo_id", c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null);
        c.close();
        c = db.query("data_rows", new String[] { "_id" }, "raw_contact_id = ? AND mimetype = ?",
                new String[] { raw, Phone.CONTENT_ITEM_TYPE }, null, null, null);
        contact.put("has_phone_number", c.getCount() > 0 ? 1 : 0);
        c.close();
        db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = " + rawContactId + ")", null);
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }
}
