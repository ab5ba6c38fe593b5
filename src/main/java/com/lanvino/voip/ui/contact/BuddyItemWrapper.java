/*
 * Caches the child views of one buddy list row. Each getter runs findViewById on the row only the
 * first time it is called and then returns the stored view. If a lookup finds nothing, the field
 * stays null, so the next call searches again.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class BuddyItemWrapper {
	private View mBaseView;
	private ImageView mBuddyImage;
	private TextView mBuddyFirstName;
	private TextView mBuddyNote;
	private TextView mBuddyLastName;
	private ImageView mPredefinedProviderIcon;
	private ImageView mPresenceStatus;

	/**
	 * Every lookup is scoped to this row view, so one wrapper serves exactly one row.
	 */
	public BuddyItemWrapper(View base) {
		mBaseView = base;
	}

	public TextView getBuddyFirstName() {
		if (mBuddyFirstName == null) {
			mBuddyFirstName = (TextView) mBaseView.findViewById(R.id.tv_buddy_first_name);
		}
		return mBuddyFirstName;
	}

	public ImageView getBuddyImage() {
		if (mBuddyImage == null) {
			// The buddy image is the view with id iv_presence_image, which is separate from the
			// presence status icon.
			mBuddyImage = (ImageView) mBaseView.findViewById(R.id.iv_presence_image);
		}
		return mBuddyImage;
	}

	public TextView getBuddyLastName() {
		if (mBuddyLastName == null) {
			mBuddyLastName = (TextView) mBaseView.findViewById(R.id.tv_buddy_last_name);
		}
		return mBuddyLastName;
	}

	public TextView getBuddyNote() {
		if (mBuddyNote == null) {
			mBuddyNote = (TextView) mBaseView.findViewById(R.id.tv_buddy_note);
		}
		return mBuddyNote;
	}

	public ImageView getPredefinedProviderIcon() {
		if (mPredefinedProviderIcon == null) {
			mPredefinedProviderIcon = (ImageView) mBaseView.findViewById(R.id.iv_predefined_provider_icon);
		}
		return mPredefinedProviderIcon;
	}

	public ImageView getPresenceStatus() {
		if (mPresenceStatus == null) {
			mPresenceStatus = (ImageView) mBaseView.findViewById(R.id.iv_presence_status);
		}
		return mPresenceStatus;
	}
}
