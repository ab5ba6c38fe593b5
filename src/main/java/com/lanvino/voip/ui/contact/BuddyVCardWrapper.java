package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Looks up the views of the buddy vCard screen once, on first use.
 */
class BuddyVCardWrapper {
	private View mBaseView;
	private EditText mDisplayName;
	private ImageButton mSendIMButton;
	private Button mSendEmailButton;
	private TextView mSendEmailTitle;
	private TextView mUsernameTitle;
	private TextView mUsername;
	private TextView mContactNameTitle;
	private TextView mContactNameInfo;
	private TextView mCompany;
	private ImageView mContactImage;
	private ImageView mPresenceImage;
	private TextView mPresenceNote;
	private LinearLayout mPhoneContainerNew;
	private View mPhonesDivider;
	private ImageView mPredefinedProviderIcon;

	public BuddyVCardWrapper(View base) {
		mBaseView = base;
	}

	public EditText getDisplayName() {
		if (mDisplayName == null) {
			mDisplayName = (EditText) mBaseView.findViewById(R.id.buddy_vcard_tvDisplayName);
		}
		return mDisplayName;
	}

	public ImageButton getSendIMButton() {
		if (mSendIMButton == null) {
			mSendIMButton = (ImageButton) mBaseView.findViewById(R.id.buddy_vcard_ibSendIM);
		}
		return mSendIMButton;
	}

	public Button getSendEmailButton() {
		if (mSendEmailButton == null) {
			mSendEmailButton = (Button) mBaseView.findViewById(R.id.buddy_vcard_ibSendEmail);
		}
		return mSendEmailButton;
	}

	public TextView getSendEmailTitle() {
		if (mSendEmailTitle == null) {
			mSendEmailTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvSendEmail);
		}
		return mSendEmailTitle;
	}

	public TextView getUsernameTitle() {
		if (mUsernameTitle == null) {
			mUsernameTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvUsernameTitle);
		}
		return mUsernameTitle;
	}

	public TextView getUsername() {
		if (mUsername == null) {
			mUsername = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvUsername);
		}
		return mUsername;
	}

	public TextView getContactNameTitle() {
		if (mContactNameTitle == null) {
			mContactNameTitle = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvContactNameTitle);
		}
		return mContactNameTitle;
	}

	public TextView getContactNameInfo() {
		if (mContactNameInfo == null) {
			mContactNameInfo = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvContactNameInfo);
		}
		return mContactNameInfo;
	}

	public TextView getCompany() {
		if (mCompany == null) {
			mCompany = (TextView) mBaseView.findViewById(R.id.buddy_vcard_tvCompany);
		}
		return mCompany;
	}

	public ImageView getContactImage() {
		if (mContactImage == null) {
			mContactImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivContactImage);
		}
		return mContactImage;
	}

	public ImageView getPresenceImage() {
		if (mPresenceImage == null) {
			mPresenceImage = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivPresence);
		}
		return mPresenceImage;
	}

	public TextView getPresenceNote() {
		if (mPresenceNote == null) {
			mPresenceNote = (TextView) mBaseView.findViewById(R.id.buddy_vcard_ivPresenceText);
		}
		return mPresenceNote;
	}

	public LinearLayout getPhoneContainerNew() {
		if (mPhoneContainerNew == null) {
			mPhoneContainerNew = (LinearLayout) mBaseView.findViewById(R.id.buddy_vcard_llPhoneContainer);
		}
		return mPhoneContainerNew;
	}

	public View getPhonesDivider() {
		if (mPhonesDivider == null) {
			mPhonesDivider = mBaseView.findViewById(R.id.buddy_vcard_phonesDivider);
		}
		return mPhonesDivider;
	}

	public ImageView getPredefinedProviderIcon() {
		if (mPredefinedProviderIcon == null) {
			mPredefinedProviderIcon = (ImageView) mBaseView.findViewById(R.id.buddy_vcard_ivProviderIcon);
		}
		return mPredefinedProviderIcon;
	}
}
