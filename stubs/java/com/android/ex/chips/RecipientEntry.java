// Plain stand-in for the chips widget library (no registry serves it): called members only.
package com.android.ex.chips;

import android.net.Uri;

/**
 * One recipient: a contact's display name and one of its destinations.
 */
public class RecipientEntry {

    private final boolean mIsFirstLevel;
    private final String mDisplayName;
    private final int mDisplayNameSource;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private Uri mPhotoThumbnailUri;
    private final boolean mIsValid;
    private final boolean mIsGalContact;

    private RecipientEntry(boolean isFirstLevel, String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, Uri photoThumbnailUri,
            boolean isValid, boolean isGalContact) {
        mIsFirstLevel = isFirstLevel;
        mDisplayName = displayName;
        mDisplayNameSource = displayNameSource;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsValid = isValid;
        mIsGalContact = isGalContact;
    }

    public static RecipientEntry constructTopLevelEntry(String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid, boolean isGalContact) {
        return new RecipientEntry(true, displayName, displayNameSource, destination, destinationType, destinationLabel,
                contactId, dataId, thumbnailUriAsString != null ? Uri.parse(thumbnailUriAsString) : null, isValid,
                isGalContact);
    }

    public static RecipientEntry constructSecondLevelEntry(String displayName, int displayNameSource,
            String destination, int destinationType, String destinationLabel, long contactId, long dataId,
            String thumbnailUriAsString, boolean isValid, boolean isGalContact) {
        return new RecipientEntry(false, displayName, displayNameSource, destination, destinationType,
                destinationLabel, contactId, dataId,
                thumbnailUriAsString != null ? Uri.parse(thumbnailUriAsString) : null, isValid, isGalContact);
    }

    public boolean isFirstLevel() {
        return mIsFirstLevel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getDisplayNameSource() {
        return mDisplayNameSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDestinationType() {
        return mDestinationType;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public void setPhotoUri(Uri photoUri) {
        mPhotoThumbnailUri = photoUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isGalContact() {
        return mIsGalContact;
    }

    @Override
    public String toString() {
        return mDisplayName + " <" + mDestination + ">";
    }
}
