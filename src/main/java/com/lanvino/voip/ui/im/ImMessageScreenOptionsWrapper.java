/*
 * Gives cached access to the views of a message screen options dialog: rows for call, canned
 * message and contact info, each with a divider, icon and layout, plus a title area and its text.
 * Each getter looks up its view by id in the dialog on the first call and keeps it. A lookup that
 * finds nothing leaves the field null, so it runs again on the next call. Views must therefore be
 * in the dialog's content by the time they are requested.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

class ImMessageScreenOptionsWrapper
{
	private View mCallDivider;
	private ImageView mCallIcon;
	private LinearLayout mCallLayout;

	private View mCannedMsgDivider;
	private ImageView mCannedMsgIcon;
	private LinearLayout mCannedMsgLayout;

	private View mContactInfoDivider;
	private ImageView mContactInfoIcon;
	private LinearLayout mContactInfoLayout;

	private RelativeLayout mTitleLayout;
	private TextView mTitle;
	
	/**
	 * Every lookup searches this dialog's view tree.
	 */
	private Dialog mBaseDialog;
	
	public ImMessageScreenOptionsWrapper(Dialog baseDialog){
		mBaseDialog = baseDialog;
	}
	
	public View getCallDivider()
	{
		// The null check doubles as the cache marker, and every getter below uses the same
		// pattern.
		if (mCallDivider == null)
		{
			// Dividers are returned as plain View without a cast, so any view type under that id
			// works.
			mCallDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCall);
		}
		return mCallDivider;
	}

	public ImageView getCallImage()
	{
		if (mCallIcon == null)
		{
			mCallIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCall);
		}
		return mCallIcon;
	}

	public LinearLayout getCallLayout()
	{
		if (mCallLayout == null)
		{
			mCallLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCall);
		}
		return mCallLayout;
	}
	
	public View getCannedMsgDivider()
	{
		if (mCannedMsgDivider == null)
		{
			mCannedMsgDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCannedMsg);
		}
		return mCannedMsgDivider;
	}

	public ImageView getCannedMsgImage()
	{
		if (mCannedMsgIcon == null)
		{
			mCannedMsgIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCannedMsg);
		}
		return mCannedMsgIcon;
	}
	
	public LinearLayout getCannedMsgLayout()
	{
		if (mCannedMsgLayout == null)
		{
			mCannedMsgLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCannedMsg);
		}
		return mCannedMsgLayout;
	}

	public View getContactInfoDivider()
	{
		if (mContactInfoDivider == null)
		{
			mContactInfoDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerContactInfo);
		}
		return mContactInfoDivider;
	}

	public ImageView getContactInfoImage()
	{
		if (mContactInfoIcon == null)
		{
			mContactInfoIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconContactInfo);
		}
		return mContactInfoIcon;
	}
	
	public LinearLayout getContactInfoLayout()
	{
		if (mContactInfoLayout == null)
		{
			mContactInfoLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutContactInfo);
		}
		return mContactInfoLayout;
	}

	public RelativeLayout getTitleLayout()
	{
		if (mTitleLayout == null)
		{
			// The casts in these getters throw if the view under the id is of another type.
			mTitleLayout = (RelativeLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutTitle);
		}
		return mTitleLayout;
	}

	public TextView getTitleText()
	{
		if (mTitle == null)
		{
			mTitle = (TextView) mBaseDialog.findViewById(R.id.im_msgscr_opt_textTitle);
		}
		return mTitle;
	}
}
