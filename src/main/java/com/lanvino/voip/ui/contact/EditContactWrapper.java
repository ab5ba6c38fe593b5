/*
 * Gives access to the views of the contact edit form: each getter looks up its view by id in the
 * base view on first call and keeps it. The first-name, last-name, SIP address, company and email
 * getters also block copy-paste on their field whenever the build check and the data-leakage
 * policy check both pass, and repeat that check on every call. The button, container and image
 * getters only look up and keep their view.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

class EditContactWrapper {

	private View 		mBaseView;
	private EditText 	mFirstName;
	private EditText 	mLastName;
	private EditText	mSipAddress;
	private RelativeLayout mSipAddressContainer;
	private EditText	mCompany;
	private EditText	mEmail;	
	private Button		mExtensionButton;
	private Button		mSaveContactButton;
	private Button		mCancelButton;
	private ImageButton mAddPhoneButton;
	private ImageView 	mContactImage;
	private ImageView 	mTransparentCircle;
	
	/** The constructor of the wrapper class */
	public EditContactWrapper(View base) {
		super();
		// Every lookup searches this view, so it must hold the edit layout; findViewById returns
		// null for an id not found, and the getter then returns null.
		mBaseView = base;
	}
	
	/** Get First Name Edit Text */
	public EditText getFirstName() { 
		// A failed lookup leaves the field null, so the next call searches again.
		if (null == mFirstName) {
			mFirstName = (EditText) mBaseView.findViewById(R.id.contacts_edit_etFirstName);
		}
		// Repeated on every call, so a policy that comes into force after the first lookup still
		// blocks copy-paste from then on.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mFirstName);
		}
		return mFirstName;	
	}
	
	/** Get Last Name Edit Text */
	public EditText getLastName() {
		if (null == mLastName) {
			mLastName = (EditText) mBaseView.findViewById(R.id.contacts_edit_etLastName);
		}
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mLastName);
		}
		return mLastName; 
	}

	/** Get SIP Address Edit Text */
	public EditText getSipAddress() {
		if (null == mSipAddress) {
			mSipAddress = (EditText) mBaseView.findViewById(R.id.contacts_edit_etSipAddress);
		}
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mSipAddress);
		}
		return mSipAddress; 
	}
	
	/**
	 * Returns the layout around the SIP address field, so no copy-paste handling applies here.
	 */
	public RelativeLayout getSipAddressContainer() {
		if (null == mSipAddressContainer) {
			mSipAddressContainer =  (RelativeLayout) mBaseView.findViewById(R.id.contacts_rlSipAddressContainer);
		}
		return mSipAddressContainer;
	}
	
	/** Get Company Edit Text */
	public EditText getCompany() {
		if (null == mCompany) {
			mCompany = (EditText) mBaseView.findViewById(R.id.contacts_edit_etCompany);
		}
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mCompany);
		}
		return mCompany; 
	}
	
	/** Get Email Address Edit Text */
	public EditText getEmail() { 
		if (null == mEmail) {
			mEmail = (EditText) mBaseView.findViewById(R.id.contacts_edit_etEmail);
		}
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mEmail);
		}
		return mEmail; 
	}

	/** Get Extension Button */
	public Button getExtensionButton() {
		if (null == mExtensionButton) {
			mExtensionButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibSelectExtension);
		}
		return mExtensionButton; 
	}


	/** Get Save Contact Button */
	public Button getSaveContactButton() {
		if (null == mSaveContactButton) {
			mSaveContactButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibSaveContact);
		}
		return mSaveContactButton; 
	}

	/** Get Cancel Button */
	public Button getCancelButton() {
		if (null == mCancelButton) {
			mCancelButton = (Button) mBaseView.findViewById(R.id.contacts_edit_ibCancel);
		}
		return mCancelButton; 
	}
	
	/** Get Add Phone Button */
	public ImageButton getAddPhoneButton() {
		if (null == mAddPhoneButton) {
			// EditContactAdapter.onClick recognises this button's id and appends an empty number
			// row.
			mAddPhoneButton = (ImageButton) mBaseView.findViewById(R.id.contacts_edit_ibAddNumber);
		}
		return mAddPhoneButton; 
	}
	
	/** Get Contact Picture Image */
	public ImageView getContactImage() {
		if (null == mContactImage) {
			mContactImage = (ImageView) mBaseView.findViewById(R.id.contacts_edit_ivContactImage);
		}
		return mContactImage;
	}
	
	public ImageView getTransparentCircle() { 
		if(mTransparentCircle == null) { 
			mTransparentCircle = ((ImageView) mBaseView.findViewById(R.id.contacts_edit_ivTransparentCircle)); 
		}
		return mTransparentCircle; 	
	}
}
