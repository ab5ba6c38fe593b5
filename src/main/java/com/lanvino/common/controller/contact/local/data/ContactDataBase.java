/*
 * Base contact record holding the id, raw contact id, display name, sort keys and photo state.
 * Photo access has three paths: getPhoto loads and keeps the small picture on first use,
 * getLargePhoto asks for the large one and falls back to getPhoto, and getPhotoAsync hands loading
 * to AsyncPhotoLoader. getPhotoAsync tags the ImageView with the contact id, and the loader
 * compares that tag with getId before and after loading, so a view reused for another contact is
 * not given this photo. useNewContactController is always true here, so every lookup goes to
 * ContactsController_new.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;

public class ContactDataBase {
	protected int mId;
	private int mRawContactId;
	protected String mDisplayName;
	
	private Bitmap mPhoto;
	protected boolean mHasPhoto = true;
	protected boolean mPhotoChanged = false;

	protected String mSortKeyPrimary;
	protected String mSortKeyAlternative;
	protected boolean mHasPhoneticName = false;
	
	private boolean useNewContactController = true;

	public boolean containsNonEmptyDisplayName() {
		return !TextUtils.isEmpty(mDisplayName);
	}

	/**
	 * For a positive id the cache result replaces mPhoto whatever it is, so a photo set earlier
	 * can be overwritten.
	 */
	public Bitmap getCachedPhoto(){
		if (mId > 0){
			if(!useNewContactController){
				mPhoto = ContactsController.getCachedPhoto(mId);
			}else{
				mPhoto = ContactsController_new.getCachedPhoto(mId);
			}
		}
		return mPhoto;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean getHasPhoneticName() {
		return mHasPhoneticName;
	}

	public boolean getHasPhoto(){
		return mHasPhoto;
	}

	public int getId() {
		return mId;
	}

	public Bitmap getLargePhoto(){
		Bitmap lBitmap = null;
		if (mId > 0){
			if(!useNewContactController){
				lBitmap = ContactsController.loadLargePictureForContactId(mId);
			}else{
				lBitmap = ContactsController_new.loadLargePictureForContactId(mId);
			}
		}
		if(lBitmap == null){
			lBitmap = getPhoto();
		}
		return lBitmap;
	}

	/**
	 * With an id of zero or below, no load is made and only a photo set through setPhoto is
	 * returned.
	 */
	public Bitmap getPhoto() {	
		if(mPhoto == null && mId > 0){
			if(!useNewContactController){
				mPhoto = ContactsController.loadSmallPictureForContactId(mId);
			}else{
				mPhoto = ContactsController_new.loadSmallPictureForContactId(mId);
			}
		}
		return mPhoto;
	}

	public void getPhotoAsync(ImageView iv) {
		// The tag is set before any branch so a pending load for an earlier contact on this view
		// sees a mismatch and is dropped.
		iv.setTag(Integer.valueOf(mId));
		// Once the loader finds no photo it sets mHasPhoto to false, and later calls skip both
		// drawing and queueing.
		if (getHasPhoto()) {
			if (mPhoto != null) {
				iv.setImageBitmap(mPhoto);
			} else if (mId > 0) {
				AsyncPhotoLoader.queueWork(new WeakReference<ImageView> (iv), new WeakReference<ContactDataBase>(this));
			}
		}
	}

	public Uri getPhotoURI(){
		// The id is not checked; for id 42 this is the Contacts content URI with 42 and the photo
		// directory appended.
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	public int getRawContactId() {	
		// The looked-up raw id is stored, so the lookup repeats only while the result stays zero
		// or below.
		if (mRawContactId <= 0 && mId > 0) {
			if(!useNewContactController){
				mRawContactId = ContactsController.getRawContactIdFromContactId(mId);
			}else{
				mRawContactId = ContactsController_new.getRawContactIdFromContactId(mId);
			}
		}
		return mRawContactId;
	}

	public String getSortKeyAlternative() {
		return mSortKeyAlternative;
	}

	public String getSortKeyPrimary() {
		return mSortKeyPrimary;
	}

	/**
	 * mHasPhoto, mPhotoChanged and mHasPhoneticName keep their current values.
	 */
	protected void init(int id, int rawId, String displayName) {
		mId = id;
		mRawContactId = rawId;
		mDisplayName = displayName;
		
		// reset members to default values
		mPhoto = null;
		mSortKeyAlternative = null;
		mSortKeyPrimary = null;
	}

	public boolean isPhotoChanged() {
		return mPhotoChanged;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public void setHasPhoneticName(boolean flag) {
		mHasPhoneticName = flag;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.mHasPhoto = hasPhoto;
	}

	public void setId(int id){
		this.mId = id;
	}

	public void setPhoto(Bitmap photo){
		this.mPhoto = photo;
	}

	public void setPhotoChanged(boolean photoChanged) {
		this.mPhotoChanged = photoChanged;
	}
	
	public void setRawContactId(int rawContactId){
		this.mRawContactId = rawContactId;
	}

	public void setSortKeyAlternative(String sortKeyAlternative) {
		this.mSortKeyAlternative = sortKeyAlternative;
	}

	public void setSortKeyPrimary(String sortKeyPrimary) {
		this.mSortKeyPrimary = sortKeyPrimary;
	}
	
	
}
