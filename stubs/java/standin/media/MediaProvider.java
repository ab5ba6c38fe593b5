// Stand-in for the device's media provider (media), which Robolectric does not have: the audio files of the internal and external volumes in SQLite, listed and added as RingtoneManager and the host ask.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

    private static final int AUDIO_MEDIA = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO_MEDIA);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL, title TEXT, title_key TEXT,"
                + " is_ringtone INTEGER NOT NULL DEFAULT 0, is_notification INTEGER NOT NULL DEFAULT 0, is_alarm INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** The volume (internal or external) an audio uri names. */
    private static String volume(Uri uri) {
        if (MATCHER.match(uri) != AUDIO_MEDIA)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        args.add(volume(uri));
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        String where = "volume = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
        return mDb.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri));
        // the provider keys titles for sorting, as the device's does
        if (!row.containsKey(MediaStore.Audio.Media.TITLE_KEY) && row.getAsString(MediaStore.Audio.Media.TITLE) != null)
            row.put(MediaStore.Audio.Media.TITLE_KEY, row.getAsString(MediaStore.Audio.Media.TITLE).toLowerCase(Locale.ROOT));
        long id = mDb.insert("audio", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
