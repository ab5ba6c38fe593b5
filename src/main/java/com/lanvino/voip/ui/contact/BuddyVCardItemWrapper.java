package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Looks up the views of one buddy_vcard_item row once, on first use.
 */
class BuddyVCardItemWrapper {
	private View mBaseView;
	private View mRowButton;
	private TextView mType;
	private TextView mNumber;

	public BuddyVCardItemWrapper(View base) {
		mBaseView = base;
	}

	public View getRowButton() {
		if (mRowButton == null) {
			mRowButton = mBaseView.findViewById(R.id.buddy_vcard_item_llButton);
		}
		return mRowButton;
	}

	public TextView getType() {
		if (mType == null) {
			mType = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_type);
		}
		return mType;
	}

	public TextView getNumber() {
		if (mNumber == null) {
			mNumber = (TextView) mBaseView.findViewById(R.id.buddy_vcard_item_number);
		}
		return mNumber;
	}
}
