/*
 * A ringtone picker preference whose selected URI is kept only in the mRingtoneUri field, not in
 * shared preferences. The owning code sets it with setRingtoneUriStr and reads it with
 * getRingtoneUriStr, while the picker's restore and save hooks read and write the same field. Each
 * change recomputes the summary through getTitle. That method asks the media provider for a title,
 * follows a default-ringtone settings URI one level, and falls back to framework strings whose ids
 * are found by reflection.
 */
package com.lanvino.voip.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.util.LocalString;
import com.solmetro.gd.R;

public class CustomRingtonePreference extends RingtonePreference {
    /**
     * Ids of framework string resources found by reflection, or -1 when the lookup fails. In that
     * case the resolved title is shown without wrapping, and an unknown title becomes empty.
     */
    private static int sRingtoneDefaultWithActualResId = -1;
    private static int sRingtoneUnknownResId = -1;
    static {
        // Any failure is caught and ignored. The first id can be set even if the second lookup
        // then fails.
        try {
        	sRingtoneDefaultWithActualResId = (Integer) 
        			Class.forName("com.android.internal.R$string").getField("ringtone_default_with_actual").get(null);
        	sRingtoneUnknownResId = (Integer) 
            		Class.forName("com.android.internal.R$string").getField("ringtone_unknown").get(null);
		} catch (Exception e) {
		}
    }
    
    /**
     * Column index 2 is the title that getTitle reads.
     */
    private static final String[] MEDIA_COLUMNS = new String[] {
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE
    };
 
    
    private static final String[] DRM_COLUMNS = new String[] {
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE
    };

    private Uri mRingtoneUri;

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Media and DRM URIs are queried for their title. A settings URI, when followSettingsUri is
     * true, is resolved to the actual ringtone and wrapped in the "default with actual" string
     * when that string is available.
     * The recursive call passes false, so it resolves only one level.
     */
    private static String getTitle(Context context, Uri ringtoneUri, boolean followSettingsUri) {
        ContentResolver res = context.getContentResolver();
        String title = null;
        
        // Is it a content URI?
        String authority = ringtoneUri != null ? ringtoneUri.getAuthority() : null;
        // Any authority other than the settings one lands here. Only the media store and drm
        // authorities are queried; others get a null cursor.
        if (ringtoneUri != null && !Settings.AUTHORITY.equals(authority)) {
        	Cursor cursor = null;
        	try {
            	// If this actually a 'drm:' URI, use a different constant for 'query()'
            	if ("drm".equals(authority)) {
            		cursor = res.query(ringtoneUri, DRM_COLUMNS, null, null, null);
            	} else {
            		cursor = ( MediaStore.AUTHORITY.equals(authority) ? 
            				   res.query(ringtoneUri, MEDIA_COLUMNS, null, null, null) : 
            					null);
            	}
            	
            	// Exactly one row is required. Otherwise the last path segment becomes the title:
            	// for example, a URI ending in /audio/media/42 yields 42.
            	if (cursor == null || cursor.getCount() != 1) {
            		title = ringtoneUri.getLastPathSegment();
            	} else {
            		cursor.moveToFirst();
            		// The return happens inside the try, so the finally block still closes the
            		// cursor.
            		return cursor.getString(2);
            	}
            } finally {
            	if (cursor != null) {
                	cursor.close();
            	}
            }
        } else if (ringtoneUri != null && followSettingsUri) {
        	
        	// Resolve the actual ringtone behind a settings URI
        	String actualTitle = getTitle(context, RingtoneManager.getActualDefaultRingtoneUri(context, 
                    RingtoneManager.getDefaultType(ringtoneUri)), false);
            title = sRingtoneDefaultWithActualResId != -1
                    ? context.getString(sRingtoneDefaultWithActualResId, actualTitle) : actualTitle;
        }
        
        // A title is still null for a null URI, for a settings URI when followSettingsUri is
        // false, or when no lookup matched. The method never returns null.
        if (title == null) {
            title = sRingtoneUnknownResId != -1 ? context.getString(sRingtoneUnknownResId) : null;
            if (title == null) {
                title = "";
            }
        }
        return title;
    }

    private void updateSummary() {
        // A null URI means silent and shows the tSilentRingtone text.
        setSummary(mRingtoneUri != null ? getTitle(getContext(), mRingtoneUri, true) : LocalString.getStr(R.string.tSilentRingtone));
    }

    public String getRingtoneUriStr() {
        // Silent is returned as an empty string, which setRingtoneUriStr maps back to null.
        return mRingtoneUri != null ? mRingtoneUri.toString() : "";
    }

    @Override
    protected Uri onRestoreRingtone() {
        // The picker opens with this field as its current selection.
        return mRingtoneUri;
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        // Receives the picked URI, or null for silent. It only updates the field and summary, so
        // the owning code must call getRingtoneUriStr to keep the choice.
        mRingtoneUri = ringtoneUri;
        updateSummary();
    }

    public void setRingtoneUriStr(String ringtoneUriStr) {
        if (TextUtils.isEmpty(ringtoneUriStr)) {
            mRingtoneUri = null;
        } else {
            mRingtoneUri = Uri.parse(ringtoneUriStr);
        }
        updateSummary();
    }

    @Override
    protected boolean shouldPersist() {
        // The base class neither restores nor saves the value; it comes from setRingtoneUriStr.
        return false;
    }

}
