/*
 * Looks up each view of the add-XMPP-buddy layout in the base view on its first request and caches
 * it for later calls.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.EditText;

import com.solmetro.gd.R;

class AddXmppBuddyScreenWrapper
{
	/**
	 * Root of the layout, set once in the constructor.
	 */
	private View mBaseView;
	private View mCancelButton;
	private EditText mDisplayName;
	private View mSaveButton;
	private EditText mUsername;

	public AddXmppBuddyScreenWrapper(View base)
	{
		mBaseView = base;
	}

	public View getCancelButton()
	{
		// If findViewById returns null, nothing is cached and the next call searches again.
		if (mCancelButton == null)
			mCancelButton = mBaseView.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list);
		return mCancelButton;
	}

	public EditText getDisplayName()
	{
		if (mDisplayName == null)
			mDisplayName = (EditText) mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_displayname);
		return mDisplayName;
	}

	public View getSaveButton()
	{
		if (mSaveButton == null)
			mSaveButton = mBaseView.findViewById(R.id.b_save_xmpp_buddy);
		return mSaveButton;
	}

	public EditText getUsername()
	{
		if (mUsername == null)
			mUsername = (EditText) mBaseView.findViewById(R.id.edit_text_add_xmpp_buddy_username);
		return mUsername;
	}
}
