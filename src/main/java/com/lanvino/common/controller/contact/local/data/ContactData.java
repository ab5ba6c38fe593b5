/*
 * Holds one contact's names, company, email, extension, SIP address, primary number, phone list
 * and Facebook flags on top of the id, display name and photo handling from ContactDataBase. Every
 * constructor goes through init, which gives the contact a fresh empty phone list, so mPhones is
 * never null after construction. The display-name helpers each walk the fields in a fixed priority
 * and return the first non-empty one. getDisplayNameForAutocompleteSource scores the same tiers
 * that getDisplayNameForAutocomplete picks from, so the two stay in step.
 */
package com.lanvino.common.controller.contact.local.data;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactData extends ContactDataBase {
	protected String mFirstName;
	protected String mLastName;
	protected String mCompany;
	protected String mEmail;
	protected String mExtension;
	protected String mSipAddress;
	protected String mPrimaryNumber;
	protected ArrayList<PhoneNumber> mPhones;
	
	protected Uri mLookupUri;

	protected boolean mIsFacebookMerged;
	protected boolean mIsFacebookOnly;
	protected String mFacebookUid;
	protected String mFacebookLink;

	public ContactData(){
		super();
		init(-1, -1, null);
	}

	public ContactData(int id, int rawId, String displayName){
		super();
		init(id, rawId, displayName);		
	}

	/**
	 * Only the id, raw id and display name are copied; phones, email and other fields start empty,
	 * and getRawContactId in the base class may run a lookup when the raw id is not positive.
	 */
	public ContactData(ContactDataBase data){
		super();
		init(data.getId(), data.getRawContactId(), data.getDisplayName());		
	}

	/**
	 * The arguments reach PhoneNumber in a different order from this signature: normalized number,
	 * primary flag, then raw number.
	 */
	public void addPhone(PhoneNumber.EPhoneNumberType e, int phoneNumberID, String rawNumber, String normalizedNumber, boolean primary, Long dataId){
		mPhones.add(new PhoneNumber(e, phoneNumberID, normalizedNumber, primary, rawNumber, dataId));
	}	
	
	public void addPhone(PhoneNumber phoneNumber){
		mPhones.add(phoneNumber);
	}	

	public void clearPhones(){
		mPhones.clear();
	}
	
	/**
	 * Unlike containsNonEmptyExtension, this only checks for null or zero length, so a value that
	 * isNonEmptyNumber rejects still counts here.
	 */
	public boolean containsExtension() {
		return !TextUtils.isEmpty(mExtension);
	}

	public boolean containsNonEmptyExtension() {
		return PhoneNumber.isNonEmptyNumber(mExtension);
	}

	public boolean containsNonEmptyPrimaryNumber() {
		return PhoneNumber.isNonEmptyNumber(mPrimaryNumber);
	}

	/**
	 * True even for an empty string; use containsNonEmptyPrimaryNumber to exclude that.
	 */
	public boolean containsPrimaryNumber() {
		return mPrimaryNumber != null;
	}

	public String getCompany() {
		return mCompany;
	}

	/**
	 * Priority is display name, company, primary number, extension, first phone, then email,
	 * ending in "" when all are empty; for example, a contact with no name or company, null
	 * primary number and extension, and one phone returns that phone's number.
	 */
	public String getDisplayNameForAutocomplete() {
		if ( ! TextUtils.isEmpty(mDisplayName)) {
			return mDisplayName;
		} else if ( ! TextUtils.isEmpty(mCompany)) {
			return mCompany;
		} else if (PhoneNumber.isNonEmptyNumber(mPrimaryNumber)) {
			return mPrimaryNumber;
		} else if (PhoneNumber.isNonEmptyNumber(mExtension)) {
			return mExtension;
		} else if (mPhones.size() > 0) {	
			return mPhones.get(0).getNumber();
		} else if (! TextUtils.isEmpty(mEmail)) {
			return mEmail;
		} else {
			return "";
		}
	}
	
	/**
	 * Scores the tier getDisplayNameForAutocomplete would use: 40 for display name, 30 for
	 * company, 20 for any number, 10 for email, 0 otherwise, so a contact with only an email
	 * scores 10.
	 */
	public int getDisplayNameForAutocompleteSource() {
		if ( ! TextUtils.isEmpty(mDisplayName)) {
			return 40;
		} else if ( ! TextUtils.isEmpty(mCompany)) {
			return 30;
		} else if (PhoneNumber.isNonEmptyNumber(mPrimaryNumber) || PhoneNumber.isNonEmptyNumber(mExtension) || mPhones.size() > 0) {
			return 20;
		} else if (! TextUtils.isEmpty(mEmail)) {
			return 10;
		} else {
			return 0;
		}
	}

	/**
	 * Unlike the autocomplete name, company and email are never used, so a contact with only those
	 * gets "".
	 */
	public String getDisplayNameForUI() {		
		String displayName = "";

		if(containsNonEmptyDisplayName()){
			displayName = mDisplayName;
		} else if(containsNonEmptyPrimaryNumber()){
			displayName = mPrimaryNumber;
		} else if (containsNonEmptyExtension()) {
			displayName = mExtension;
		} else if(getPhoneCount() > 0) {
			displayName = getPhone(0).getNumber();
		}

		if(displayName == null) {
			displayName = "";
		}
		
		// Strip a leading '|' separator
		if (displayName.trim().startsWith("|")) {
			displayName = displayName.trim().substring(1).trim();
		}

		return displayName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getExtension() {
		return mExtension;
	}

	public String getFacebookLink() {
		return mFacebookLink;
	}

	public String getFacebookUid() {
		return mFacebookUid;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	/**
	 * An index outside 0 to getPhoneCount()-1 throws IndexOutOfBoundsException.
	 */
	public final PhoneNumber getPhone(int index){
		return mPhones.get(index);
	}

	public int getPhoneCount() {
		return mPhones.size();
	}

	/**
	 * Matches the stored number by exact string equality and returns the first hit, or null if
	 * none match.
	 */
	public PhoneNumber getPhoneNumberData(String number) {
		for(PhoneNumber pData : mPhones){
			if(pData.getNumber().equals(number)) {
				return pData;
			}
		}
		return null;
	}	

	/**
	 * Returns the live list, so changes made by the caller change this contact's phones.
	 */
	public ArrayList<PhoneNumber> getPhones() {
		return mPhones;
	}

	public String getPrimaryNumber() {
		return mPrimaryNumber;
	}

	public String getSipAddress() {
		return mSipAddress;
	}

	/**
	 * super.init runs first so the base fields are reset before this class's fields; first name,
	 * last name, company and lookup URI are left as they were.
	 */
	protected void init(int id, int rawId, String displayName) {
		super.init(id, rawId, displayName);

		// reset members to default values
		mPrimaryNumber = null;
		mExtension = null;
		mSipAddress = null;
		mEmail = null;
		mPhones = new ArrayList<PhoneNumber>();
		
		mIsFacebookMerged = false;
		mIsFacebookOnly = false;
		mFacebookUid = null;
		mFacebookLink = null;
	}

	public boolean isFacebookMerged() {
		return mIsFacebookMerged;
	}

	public boolean isFacebookOnly() {
		return mIsFacebookOnly;
	}

	public void setCompany(String company) {
		this.mCompany = company;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public void setExtension(String extension) {
		this.mExtension = extension;
	}
	public void setFacebookLink(String facebookLink) {
		this.mFacebookLink = facebookLink;
	}
	public void setFacebookUid(String facebookUid) {
		this.mFacebookUid = facebookUid;
	}
	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}
	public void setIsFacebookMerged(boolean mIsFacebookMerged) {
		this.mIsFacebookMerged = mIsFacebookMerged;
	}
	public void setIsFacebookOnly(boolean mIsFacebookOnly) {
		this.mIsFacebookOnly = mIsFacebookOnly;
	}
	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}
	public void setLookupUri(Uri lookupUri) {
		this.mLookupUri = lookupUri;
	}
	public void setSipAddress(String sipAddress) {
		this.mSipAddress = sipAddress;
	}
}
