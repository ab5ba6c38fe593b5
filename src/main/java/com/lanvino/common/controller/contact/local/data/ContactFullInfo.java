/*
 * Holds the full detail of one contact and writes it to the Android contacts provider, together
 * with the extension, domain, account and softphone numbers kept in the app's own ContactsDB. The
 * copy constructor fills the object from a ContactData and, unless aData reports isFacebookOnly(),
 * loads those extra fields from ContactsDB by contact id. saveContactData picks insert or update
 * by whether mId is positive. Both paths build one list of ContentProviderOperations, run it with
 * a single applyBatch, and only then store softphones and extension in ContactsDB under mId. On
 * update, this object's own company, email and SIP fields act as the stored state and the
 * argument's fields as the wanted state.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Extends ContactData with fields kept outside the system contact rows, such as domain, account
 * and softphones, and with the code that persists all of them.
 */
public class ContactFullInfo extends ContactData{

	private static final String LOG_TAG = "ContactFullInfo";

	private String mRawKey;
	/**
	 * Taken from Utils.getContext() at construction; used for every ContentResolver call and to
	 * open ContactsDB.
	 */
	private Context mContext;
	
	private String mNickName;
	
	private boolean mBuddy;	
	/**
	 * May be empty; getAccountId then falls back to mPresence and caches what it returns.
	 */
	private String mAccountId;
	private String mDomain;
	/**
	 * Softphone numbers are kept apart from mPhones: they are stored in ContactsDB rather than as
	 * Phone rows in the provider, and setPhones routes numbers with sub type -999 here.
	 */
	private ArrayList<PhoneNumber> mSoftphones;
	
	private Presence mPresence;
	/**
	 * Starts as eDefault; the copy constructor changes it only in its merged and only-flag
	 * branches, and setType can override it.
	 */
	private ContactFullInfoType type = ContactFullInfoType.eDefault;
	/**
	 * Chooses whether ContactsController_new or ContactsController supplies the target account and
	 * maps a raw contact URI to a contact id in newContactData.
	 */
	private boolean useNewContactController = true;
	
	public static enum ContactFullInfoType {
		eDefault,
		eGenbandFriends,
		eGenbandDirectory,
		eLdap,
		eFacebookMerged,
		eFacebookOnly,
	}
	
	/**
	 * An mId of -1 marks a contact not yet in the provider, so saveContactData on a fresh instance
	 * inserts rather than updates.
	 */
	public ContactFullInfo() {
		super();
		
		mId = -1;
		mContext = Utils.getContext();
		mPresence = null;
		mAccountId = null;
		
		mSipAddress = null;
		mSoftphones = new ArrayList<PhoneNumber>();
		mPhones = new ArrayList<PhoneNumber>();
		mBuddy = false;
	}
	
	/**
	 * When aData is null only the defaults from the no-arg constructor remain and an error is
	 * logged.
	 */
	public ContactFullInfo(ContactData aData) {
		this();

		if(aData != null){
			this.mId = aData.getId();
			setRawContactId(aData.getRawContactId());
			this.mDisplayName = aData.getDisplayName();
			
			this.mFirstName = aData.getFirstName();
			this.mLastName = aData.getLastName();
			this.mCompany = aData.getCompany();
			
			// Only sources not flagged isFacebookOnly() get photo, phones and the ContactsDB
			// fields; the else branch keeps just the names, company, link and uid.
			if (!aData.isFacebookOnly()) 
			{
				this.mId = aData.getId();
				setRawContactId(aData.getRawContactId());
				this.setPhoto(aData.getPhoto());
								
				this.mEmail = aData.getEmail();
				this.mSipAddress = aData.getSipAddress();
				this.mExtension = aData.getExtension();
				// Replaces the empty list made by this() with whatever aData.getPhones() returns;
				// softphones are not taken from aData but read from ContactsDB below.
				this.mPhones = aData.getPhones();

				// Every lookup is keyed by mId; the extension read here replaces the value copied
				// from aData a few lines above, so ContactsDB decides the extension.
				ContactsDB db = new ContactsDB( mContext );
				mExtension = db.getExtensionForUser( mId );
				mDomain = db.getDomainForUser( mId );
				mAccountId = db.getAccountForUser( mId );
				final ArrayList< ContactDataPhoneNumberPair> softphones = db.getAllSoftphonesForUser( mId );
				for( ContactDataPhoneNumberPair pair : softphones ){
					mSoftphones.add( pair.phoneNumber );
				}
				// Closed right after the reads; each later ContactsDB use opens and closes its own
				// instance.
				db.close();
				
				if (aData.isFacebookMerged()) 
				{
					this.setIsFacebookMerged(true);
					this.type = ContactFullInfoType.eFacebookMerged;
					this.mFacebookLink = aData.getFacebookLink();
					this.mFacebookUid  = aData.getFacebookUid();					
				}
			}
			else 
			{	
				// type becomes the only-variant here even when the merged flag is copied as well.
				this.setIsFacebookOnly(true);
				
				if (aData.isFacebookMerged()) {
					this.setIsFacebookMerged(true);
				}
				type = ContactFullInfoType.eFacebookOnly;
				this.mFacebookLink = aData.getFacebookLink();
				this.mFacebookUid  = aData.getFacebookUid();					
			}
		}
		else{
			Log.e(LOG_TAG, "aData is null");
		}
	}
	
	/**
	 * Encodes the bitmap as PNG for the Photo.PHOTO column; PNG is lossless, so the quality value
	 * of 100 has no effect.
	 */
	private byte[] getByteArray(final Bitmap aBitmap) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		aBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
		return bs.toByteArray();
	}
	
	/**
	 * Inserts aData as a new raw contact in one batch, with every data row pointing back to
	 * operation 0 through withValueBackReference so all rows land on the raw contact created in
	 * the same batch. Returns true only when the batch yields a first result with a non-null URI.
	 */
	private boolean newContactData(ContactFullInfo aData) {
		Uri newContactUri = null;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// Read while the list is still empty, so backRefIdx is 0, the index the RawContacts insert
		// receives next.
		int backRefIdx = operationList.size();
		String accname = null;
		String acctype = null;

		NabSyncAccountUtil.ContactAccount account;
		if(!useNewContactController)
		{
			 account = ContactsController.getContactAccount();
		}
		else
		{
			account = ContactsController_new.getContactAccount();
		}

		// With no account both values stay null and the raw contact is inserted with null account
		// name and type.
		if(account != null) {  
			accname = account.name;
			acctype = account.type;
			Log.d(LOG_TAG, "Contact will be added to account: "+accname+", type: "+acctype);
		}

		operationList.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, acctype)
				.withValue(RawContacts.ACCOUNT_NAME, accname)
				.build());

		operationList.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, backRefIdx)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, aData.getDisplayName())
				.withValue(StructuredName.FAMILY_NAME, aData.getLastName())
				.withValue(StructuredName.GIVEN_NAME, aData.getFirstName())
				.build());

		if (!TextUtils.isEmpty(aData.getCompany())) {
			operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, aData.getCompany())
					.withValue(Organization.TYPE,Organization.TYPE_WORK)
					.build());
		}

		// A photo row is written only if the photo is flagged as changed and a bitmap exists.
		if (aData.isPhotoChanged() && aData.getPhoto() != null) {
			operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, getByteArray(aData.getPhoto()))
					.build());
		}

		if (!TextUtils.isEmpty(aData.getEmail()))
		{
			operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Email.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, aData.getEmail())
					.withValue(Email.TYPE, Email.TYPE_HOME).build());
		}

		// The MIME type comes from EPhoneNumberType.eSipAddress.toString(); updateContactData
		// selects SIP rows by the same string, so both paths have to keep using it.
		if (!TextUtils.isEmpty(aData.getSipAddress())) {
			operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(SipAddress.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, EPhoneNumberType.eSipAddress.toString())
					.withValue(SipAddress.SIP_ADDRESS, aData.getSipAddress())
					.build());
		}
		// Only entries whose main type is ePhoneNumber become Phone rows; unlike the update path,
		// empty numbers are not filtered out here.
		for (PhoneNumber number : aData.getPhones()) {
			if(number.getMainType() != EPhoneNumberType.ePhoneNumber)
				continue;

			// A custom sub type needs the Phone.LABEL text; any other sub type is stored directly
			// as the provider's TYPE value.
			if(number.getSubType() == Phone.TYPE_CUSTOM){
				operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, number.getNumber())
						.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
					.withValue(Phone.LABEL, number.getSubtypeLabel())
					.build());
			}
			else{
				operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, backRefIdx)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number.getNumber())
					.withValue(Phone.TYPE, number.getSubType())
					.build());
			}
		}

		try {
			ContentResolver resolver = mContext.getContentResolver();
			ContentProviderResult[] result = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);

			// applyBatch results follow operation order, so result[0] is the RawContacts insert
			// and its URI names the new raw contact, which still has to be mapped to the aggregate
			// contact id.
			if (result != null && result.length > 0 && result[0] != null) {

				newContactUri = result[0].uri;
				
				int id;
				if(!useNewContactController)
				{
					id= ContactsController.getContactIdFromRawContactId(newContactUri);
				}
				else
				{
					id = ContactsController_new.getContactIdFromRawContactId(newContactUri);
				}
				// Only a positive id is accepted, and it is written to both this object and aData.
				if(id > 0) {
					this.mId = id;
					aData.setId(id);
				}
				else
					Log.e(LOG_TAG, "Invalid ID from Uri: "+newContactUri);

				// Runs after mId is set because both save methods key their ContactsDB rows by
				// this.mId, not by aData's id.
				saveSoftphones(aData);
				saveExtension(aData);

				Log.d(LOG_TAG, "URI added contact:"+ newContactUri);

			} else {
				Log.e(LOG_TAG, "Contact not added.");

			}
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "Error (2) adding contact.");
		}

		Log.d(LOG_TAG, "Contact added to system contacts.");

		// newContactUri stays null when the batch throws or gives no usable first result, which
		// makes the method report failure.
		if(newContactUri == null) {
			Log.e(LOG_TAG, "Error creating contact");
			return false;
		}
		return true;
	}
	
	/**
	 * An empty extension removes the ContactsDB entry for mId; otherwise the extension is inserted
	 * with aData's domain and account id.
	 */
	private void saveExtension(ContactFullInfo aData) {
		ContactsDB db = new ContactsDB( mContext );
		if (TextUtils.isEmpty(aData.getExtension())) {
			db.deleteExtension(mId);
		}
		else {
			db.insertExtension(mId, aData.getExtension(), aData.getDomain(), aData.getAccountId());
		}
		db.close();
	}

	/**
	 * Replaces the stored softphones for mId: all old ones are deleted first, then each non-empty
	 * number from aData is inserted, so dropping a softphone from the list drops it from
	 * ContactsDB.
	 */
	private void saveSoftphones(ContactFullInfo aData) {
		// save to Data Base
		ContactsDB db = new ContactsDB( mContext );
		db.deleteAllSoftphonesForUser( mId );
		for( PhoneNumber number : aData.getSoftphones() ){
			if(!TextUtils.isEmpty(number.getNumber())){
				db.insertSoftphone( mId , number.getNumber() );
			}
		}
		db.close();
	}

	/**
	 * Updates the contact identified by mId. Company, email and SIP address each compare this
	 * object's value with aData's: old empty and new set inserts a row on getRawContactId(), old
	 * set and new empty deletes, both set updates. Names are always rewritten, phone rows are all
	 * replaced, and the photo is replaced only when flagged as changed.
	 */
	private boolean updateContactData(final ContactFullInfo aData) {
		 StringBuilder where = null;
		 String[] params = null;
		
		Uri updateContactUri = ContactsContract.Data.CONTENT_URI;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		where = new StringBuilder();
		   where.append("(");
		    where.append(StructuredName.CONTACT_ID);
		    where.append(" = ?");
		    where.append(") and (");
		    where.append(Data.MIMETYPE);
		    where.append(" = ?)");
		   // The name row is matched by contact id and StructuredName MIME type and rewritten even
		   // when the names are unchanged.
		   params = new String[] { String.valueOf(mId), StructuredName.CONTENT_ITEM_TYPE };
		   operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(where.toString(), params)
					.withValue(StructuredName.DISPLAY_NAME, aData.getDisplayName())
					.withValue(StructuredName.FAMILY_NAME, aData.getLastName())
					.withValue(StructuredName.GIVEN_NAME, aData.getFirstName()).build());

		String org = aData.getCompany();
		if(TextUtils.isEmpty(this.mCompany)) { // company does not exist yet
			if(!TextUtils.isEmpty(org)) {  // add company
				operationList.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, org)
					.withValue(Organization.TITLE, "")
				    .withValue(Organization.TYPE,Organization.TYPE_WORK)
					.build());
			}
		}
		else{
			where = new StringBuilder();
			 where.append("(");
			 where.append(Organization.CONTACT_ID);
			 where.append(" = ?");
			 where.append(") and (");
			 where.append(Organization.MIMETYPE);
			 where.append(" = ?) and (");
			 where.append(Organization.TYPE);
			 where.append(" = ?)");
			// The TYPE_WORK filter matches the type written on insert, so only the work
			// organization row is touched.
			params = new String[] { String.valueOf(mId), Organization.CONTENT_ITEM_TYPE , String.valueOf(Organization.TYPE_WORK) };
			
			if(TextUtils.isEmpty(org)) { // remove company
				operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(where.toString(), params)
					.build());
			}
			else{ // update company
				operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where.toString(), params)
						.withValue(Organization.COMPANY, org)
						.withValue(Organization.TYPE, Organization.TYPE_WORK)
						.build());
			}
		}
		
		String email = aData.getEmail();
		if(TextUtils.isEmpty(this.mEmail)) {
			if(!TextUtils.isEmpty(email)) {
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
						.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Email.DATA, email)
						.withValue(Email.TYPE, Email.TYPE_HOME)
						.build());
			}
		}
		else{
			where = new StringBuilder();
			where.append("(");
			 where.append(Email.CONTACT_ID);
			 where.append(" = ?");
			 where.append(") and (");
			 where.append(Email.MIMETYPE);
			 where.append(" = ?) and (");
			 where.append(Email.TYPE);
			 where.append(" = ?)");
			
			 // Selects only TYPE_HOME email rows, the same type both insert paths write.
			 params = new String[] { String.valueOf(mId), Email.CONTENT_ITEM_TYPE, String.valueOf(Email.TYPE_HOME) };
			 if(TextUtils.isEmpty(email)) {
				 operationList.add(ContentProviderOperation
						 .newDelete(ContactsContract.Data.CONTENT_URI)
						 .withSelection(where.toString(), params)
						 .build());
			 }
			 else{
				 operationList.add(ContentProviderOperation
							.newUpdate(ContactsContract.Data.CONTENT_URI)
							.withSelection(where.toString(), params)
							.withValue(Email.DATA, email)
							.withValue(Email.TYPE, Email.TYPE_HOME)
							.build());
			 }
		}
		
		String sipAddress = aData.getSipAddress();
		if(TextUtils.isEmpty(this.mSipAddress)){
			if(!TextUtils.isEmpty(sipAddress)){
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
						.withValue(Data.MIMETYPE, EPhoneNumberType.eSipAddress.toString())
						.withValue(SipAddress.SIP_ADDRESS, sipAddress)
						.build());
			}
		}
		else{
			where = new StringBuilder();
			 where.append("(");
			 where.append(SipAddress.CONTACT_ID);
			 where.append(" = ?");
			 where.append(") and (");
			 where.append(SipAddress.MIMETYPE);
			 where.append(" = ?)");
			
			// No TYPE filter here, so every row of this contact carrying that SIP MIME string is
			// updated or deleted.
			params = new String[] { String.valueOf(mId), EPhoneNumberType.eSipAddress.toString() };
			
			if(TextUtils.isEmpty(sipAddress)) {
				operationList.add(ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(where.toString(), params)
					.build());
			}
			else{
				operationList.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(where.toString(), params)
					.withValue(SipAddress.SIP_ADDRESS, sipAddress)
					.build());
		}
		}
		
		// remove previous numbers
		where = new StringBuilder();
		 where.append("(");
		 where.append(Phone.CONTACT_ID);
		 where.append(" = ?");
		 where.append(") and (");
		 where.append(Data.MIMETYPE);
		 where.append(" = ?");
		 where.append(")");
		params = new String[] { String.valueOf(mId), Phone.CONTENT_ITEM_TYPE};
		
		// Existing phone row ids are read now, before the batch runs, and their deletes are queued
		// ahead of the inserts below, so newly added numbers are never hit. Example: two stored
		// numbers and three new ones give two deletes followed by three inserts.
		final String[] cols = new String[] { Phone._ID };
		final Cursor cursor = mContext.getContentResolver().query( updateContactUri, cols, where.toString(), params, null );
		int colIndex = cursor.getColumnIndex( Phone._ID );
		where = new StringBuilder();
		 where.append(Data._ID);
		 where.append(" = ?");
		while( cursor.moveToNext() ){
			params = new String[]{ String.valueOf(cursor.getInt( colIndex )) };
			operationList.add(ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(where.toString(), params)
					.build());
		}
		cursor.close();
		
		// add new numbers
		for( PhoneNumber number : aData.getPhones() ){
			if( number.getMainType() != EPhoneNumberType.ePhoneNumber || TextUtils.isEmpty(number.getNumber())){ // skip entries without a number
				continue;
			}
			
			if(number.getSubType() == Phone.TYPE_CUSTOM){
			operationList.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number.getNumber())
					.withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
				.withValue(Phone.LABEL, number.getSubtypeLabel())
				.build());
			}
			else{
				operationList.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number.getNumber())
				.withValue(Phone.TYPE, number.getSubType())
				.build());
			}
		}
		
		// When getHasPhoto() is false the old photo row is deleted and nothing is inserted, which
		// clears the photo.
		if(aData.isPhotoChanged()) {
			Bitmap b;
			if(aData.getHasPhoto())
			   b = aData.getPhoto();
			else
				b = null; // to delete photo.
			
			where = new StringBuilder();
			where.append("(");
			 where.append(Data.CONTACT_ID);
			 where.append(" = ?");
			 where.append(") and (");
			 where.append(Data.MIMETYPE);
			 where.append(" = ?)");
			params = new String[] { String.valueOf(mId), Photo.CONTENT_ITEM_TYPE };
			
			// Queued before the insert so the contact's earlier photo rows matching this selection
			// are gone when the new one is added.
			operationList.add(ContentProviderOperation
				.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(where.toString(), params)
				.build());
			
			if(b != null)
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(Phone.RAW_CONTACT_ID, getRawContactId())
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, getByteArray(b))
						.build());
		}
		// Softphones and extension are saved only if applyBatch returns without throwing.
		boolean ok = true;
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			
			saveSoftphones(aData);
			saveExtension(aData);
			
			Log.d(LOG_TAG, "Contact updated");
		} catch (RemoteException e) {
			ok = false;
			Log.e(LOG_TAG, "Error (1) adding contact.");
		} catch (OperationApplicationException e) {
			ok = false;
			Log.e(LOG_TAG, "Error (2) adding contact.");
		}
		
		Log.d(LOG_TAG, "Contact added to system contacts.");
		
		
		return ok;
	}
	
	/**
	 * Uses the presence account id only while mAccountId is empty, and stores the result so later
	 * calls skip the lookup.
	 */
	public String getAccountId() {
		if(TextUtils.isEmpty(mAccountId) && mPresence != null)
			mAccountId = mPresence.getAccountId();
		return mAccountId;
	}

	public String getDomain() {
		return mDomain;
	}

	/**
	 * Joins extension and domain only when both are non-empty; extension 1001 with domain d gives
	 * 1001@d, an empty domain returns the bare extension, and an empty extension is returned as
	 * is.
	 */
	public String getExtensionWithDomain() {
		final String ext = mExtension;
		String extDomain = ext;
		if(!TextUtils.isEmpty(ext) && !TextUtils.isEmpty(mDomain))
			extDomain = String.format("%s@%s", mExtension, mDomain);
		return extDomain;
	}
	
	public String getNickname() {
		return mNickName;
	}
	@Override
	public PhoneNumber getPhoneNumberData(String number) {
		PhoneNumber n = super.getPhoneNumberData(number);
		if(n == null) {
			for(PhoneNumber sp : mSoftphones) {
				if(sp.getNumber().equals(number)) {
					n = sp;
					break;
				}
			}
			if(n == null) {
				if(number.equals(mSipAddress)) {
					n = new PhoneNumber();
					n.setMainType(EPhoneNumberType.eSipAddress);
					n.setSubType(-888);
					n.setNumber(number);
				}
			}
		}
		return n;
	}
	
	public Presence getPresence() {
		return mPresence;
	}
	
	public String getRawKey() {
		return mRawKey;
	}
	
	public ArrayList<PhoneNumber> getSoftphones() {
		return mSoftphones;
	}
	
	public ContactFullInfoType getType() {
		return type;
	}
	
	public boolean isBuddyContact() {
		return mBuddy;
	}
	
	/**
	 * Inserts when mId is not positive, as with a new instance holding -1, and updates otherwise;
	 * aData supplies the values to write while this object supplies the id and, on update, the
	 * previous field values.
	 */
	public boolean saveContactData(ContactFullInfo aData) {
		return mId > 0 ? updateContactData(aData) : newContactData(aData);
	}
	
	public void setAccount(String aAccountId) {
		mAccountId = aAccountId;
	}
	
	public void setBuddyContact(boolean aBuddy) {
		mBuddy = aBuddy;
	}
	
	public void setDomain(String aDomain) {
		mDomain = aDomain;
	}
	
	public void setNickname(String aNickname) {
		mNickName = aNickname;
	}
	
	/**
	 * Rebuilds both lists from scratch: entries that are not ePhoneNumber or have an empty number
	 * are dropped, sub type -999 goes to mSoftphones and the rest to mPhones.
	 */
	public void setPhones(ArrayList<PhoneNumber> phones) {
		mPhones.clear();
		mSoftphones.clear();
		for(PhoneNumber p : phones) {
			if(p.getMainType() != EPhoneNumberType.ePhoneNumber || TextUtils.isEmpty(p.getNumber())){ 
				// skip entries without a number
				continue;
			}
			if(p.getSubType() == -999) { // softphone
				mSoftphones.add(p);
			}
			else {
				mPhones.add(p);
			}
		}		
	}

	public void setPresence(Presence aPresence) {
		
		mPresence = aPresence;
	}

	public void setRawKey(String aRawKey) {
		mRawKey = aRawKey;
	}

	public void setType(ContactFullInfoType type) {
		this.type = type;
	}
	
}
