/*
 * Finds and caches the edit screen's views, looking each one up by id in the root view given to
 * the constructor. Each getter searches with findViewById on its first call and returns the stored
 * reference after that. If a lookup finds nothing, the field stays null and the next call searches
 * again. The subscription checkbox getter also resets the checkbox's visibility on every call,
 * based on the GenbandContactsCtrlNew presence flag.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.genband.GenbandContactsCtrlNew;
import com.solmetro.gd.R;

class GBFriendsEditScreenWrapper {

    /**
     * The root layout that every lookup searches; it must contain the edit screen's view ids.
     */
    private View  mBaseView;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mNickname;
    private EditText mEmail;
    private Button   mCancelButton;
    private Button   mSaveContactButton;
    private ImageView mFriendImage;
    private CheckBox  mSubscribe;
    private ImageView mTransparentCircle;
    
    public GBFriendsEditScreenWrapper(View aBaseView) {

        this.mBaseView = aBaseView;
    }

    public Button getCancelButton() {
        // Null means either not looked up yet or not found in the root view.
        if (mCancelButton == null) {
            mCancelButton = (Button)this.mBaseView.findViewById(R.id.contacts_edit_gb_ibCancel);
        }
        return mCancelButton;
    }

    public EditText getEmail() {
        if (mEmail == null) {
            mEmail = (EditText)this.mBaseView.findViewById(R.id.contacts_edit_gb_etEmail);
        }
        return mEmail;
    }

    public EditText getFirstName() {
        if (mFirstName == null) {
            mFirstName = (EditText)this.mBaseView.findViewById(R.id.contacts_edit_gb_etFirstName);
        }
        return mFirstName;
    }

    public ImageView getFriendImage() {
        if (mFriendImage == null) {
            mFriendImage = (ImageView)this.mBaseView.findViewById(R.id.contacts_edit_gb_ivContactImage);
        }
        return mFriendImage;
    }

    public EditText getLastName() {
        if (mLastName == null) {
            mLastName = (EditText)this.mBaseView.findViewById(R.id.contacts_edit_gb_etLastName);
        }
        return mLastName;
    }

    public EditText getNickname() {
        if (mNickname == null) {
            mNickname = (EditText)this.mBaseView.findViewById(R.id.contacts_edit_gb_etNickname);
        }
        return mNickname;
    }

    public Button getSaveContactButton() {
        if (mSaveContactButton == null) {
            mSaveContactButton = (Button)this.mBaseView.findViewById(R.id.contacts_edit_gb_ibSaveContact);
        }
        return mSaveContactButton;
    }

    /**
     * Visibility is reapplied on every call, not only on the first lookup. When
     * PRESENCE_LIST_ENABLED is true the checkbox is GONE, but it is still returned, and its
     * checked state is still read when the contact is saved.
     */
    public CheckBox getSubscribe() {
        if(mSubscribe == null) {
            mSubscribe = (CheckBox) this.mBaseView.findViewById(R.id.contacts_edit_gb_cbSubscribePresence);
        }
        if (mSubscribe != null) {
			if(GenbandContactsCtrlNew.PRESENCE_LIST_ENABLED)
    		 {
    			 mSubscribe.setVisibility(View.GONE);
    		 }
    		 else
    		 {
    			 mSubscribe.setVisibility(View.VISIBLE);
    		 }
		}
        return mSubscribe;
    }

    public ImageView getTransparentCircle() {
        if (mTransparentCircle == null) {
            mTransparentCircle = (ImageView)this.mBaseView.findViewById(R.id.contacts_edit_gb_ivTransparentCircle);
        }
        return mTransparentCircle;
    }
    
}
