/*
 * Gives a conversation screen lazy access to its header, input and action views: each getter looks
 * its view up by id under the base view on the first call and caches it. getMessageText also
 * applies the copy/paste block whenever the build check and the data-leakage policy both hold, on
 * every call and not only on the first lookup.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

class ImConversationScreenWrapper
{
	/**
	 * Root view searched by every getter; the cached fields below stay null until their getter
	 * runs.
	 */
	private View mBaseView;
	private ImageButton mBackButton;
	private ImageView mContactImage;
	private TextView mContactName;
	private TextView mPresenceNote;
	private ImageView mPresenceImage;
	private ImageView mTypingImage;
	private ImageView mAddMoreImage;
	
	private EditText mMessageText;
	private ImageButton mCannedMessagesButton;
	private ImageButton mEmoticonButton;
	private TextView mMoreOptions;
	private ImageButton mSendBtn;
	private TextView mCounter;

	public ImConversationScreenWrapper(View base)
	{
		mBaseView = base;
	}

	public ImageView getAddMoreParticipantBtn()
	{
		if(mAddMoreImage == null)
		{
			mAddMoreImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ibAddMore);
		}
		
		return mAddMoreImage;
	}

	public ImageButton getBackButton()
	{
		if (mBackButton == null)
		{
			mBackButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_ibBack);
		}

		return mBackButton;
	}

	public ImageButton getCannedMessagesButton()
	{
		if (mCannedMessagesButton == null)
		{
			mCannedMessagesButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_btnCannedMessage);
		}

		return mCannedMessagesButton;
	}

	public ImageView getContactImage()
	{
		if (mContactImage == null)
		{
			mContactImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivContactImage);
		}

		return mContactImage;
	}

	public TextView getContactName()
	{
		if (mContactName == null)
		{
			mContactName = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvContactName);
		}

		return mContactName;
	}

	public TextView getCounter()
	{
		if (mCounter == null)
		{
			mCounter = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvCounter);
		}

		return mCounter;
	}

	public ImageButton getEmoticonButton()
	{
		if (mEmoticonButton == null)
		{
			mEmoticonButton = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_btnAddEmoticon);
		}

		return mEmoticonButton;
	}

	public EditText getMessageText()
	{
		if (mMessageText == null)
		{
			mMessageText = (EditText)mBaseView.findViewById(R.id.im_message_screen_etMessageText);
		}

		// Checked on every call, so a policy that turns on after the first lookup still takes
		// effect at the next access.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
		{
			MdmUtils.blockCopyPasteOnEditText(mMessageText);
		}

		return mMessageText;
	}
	
	public TextView getMoreOptions()
	{
		if (mMoreOptions == null)
		{
			mMoreOptions = (TextView) mBaseView.findViewById(R.id.im_message_screen_tvMoreOptions);
		}
		
		return mMoreOptions;
	}
	
	public ImageView getPresenceImage()
	{
		if (mPresenceImage == null)
		{
			mPresenceImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivPresenceImage);
		}

		return mPresenceImage;
	}

	public TextView getPresenceNote()
	{
		if (mPresenceNote == null)
		{
			mPresenceNote = (TextView)mBaseView.findViewById(R.id.im_message_screen_tvPresenceNote);
		}

		return mPresenceNote;
	}

	public ImageButton getSendBtn()
	{
		if (mSendBtn == null)
		{
			mSendBtn = (ImageButton)mBaseView.findViewById(R.id.im_message_screen_ibSendMessage);
		}

		return mSendBtn;
	}
	
	public ImageView getTypingImage()
	{
		if (mTypingImage == null)
		{
			mTypingImage = (ImageView)mBaseView.findViewById(R.id.im_message_screen_ivTyping);
		}

		return mTypingImage;
	}
}
