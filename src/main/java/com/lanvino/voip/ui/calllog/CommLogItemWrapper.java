/*
 * Holds the views of one call-log row. Each getter finds its view under the row's root view on
 * first use, caches it in a field and returns the cached view afterwards. A null lookup result is
 * not cached, so the search repeats on the next call. The fields are package-private, so code in
 * this package can also read or set them directly, bypassing the lookup.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class CommLogItemWrapper {
	ImageView mCallIcon;
	ImageView mCallRecordedIndicator;
	ImageView mCallTypeIcon;
	TextView mDate;
	TextView mFirstName;
	TextView mLabel;
	TextView mLastName;
	TextView mNumber;
	ImageView mTransferIcon;
	
	View mBaseView;
	
	public CommLogItemWrapper(View aView) {
		mBaseView = aView;
	}
	
	public ImageView getCallIcon() {
		if (mCallIcon == null) mCallIcon = (ImageView) mBaseView.findViewById(R.id.ivCall_CommLogMain);
		return mCallIcon;
	}

	public ImageView getCallRecordedIndicator() {
		if (mCallRecordedIndicator == null) mCallRecordedIndicator = (ImageView) mBaseView.findViewById(R.id.ivCallRecordedIndicator_CommLogMain);
		return mCallRecordedIndicator;
	}

	public ImageView getCallTypeIcon() {
		if (mCallTypeIcon == null) mCallTypeIcon = (ImageView) mBaseView.findViewById(R.id.ivCallType_CommLogMain);
		return mCallTypeIcon;
	}

	/**
	 * Returns the view with id tvCallTime_CommLogMain, which is cached in the mDate field despite
	 * the getter's name.
	 */
	public TextView getDuration() {
		if (mDate == null) mDate = (TextView) mBaseView.findViewById(R.id.tvCallTime_CommLogMain);
		return mDate;
	}

	public TextView getFirstName() {
		if (mFirstName == null) mFirstName = (TextView) mBaseView.findViewById(R.id.tvFirstName_CommLogMain);
		return mFirstName;
	}

	public TextView getLabel() {
		if (mLabel == null) mLabel = (TextView) mBaseView.findViewById(R.id.tvLabel_CommLogMain);
		return mLabel;
	}

	public TextView getLastName() {
		if (mLastName == null) mLastName = (TextView) mBaseView.findViewById(R.id.tvLastName_CommLogMain);
		return mLastName;
	}

	public TextView getNumber() {
		if (mNumber == null) mNumber = (TextView) mBaseView.findViewById(R.id.tvExtension_CommLogMain);
		return mNumber;
	}

	public ImageView getTransferIcon() {
		if (mTransferIcon == null)  mTransferIcon  = (ImageView) mBaseView.findViewById(R.id.ivTransfer_CommLogMain);
		return mTransferIcon;
	}
}
