/*
 * Bundles one message row's view with the message type given at construction. The text view and
 * the error symbol are found by id on first use and cached, while the type is kept as passed.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.solmetro.gd.R;

class ImMessageItemWrapper
{
	private View mBaseView;
	private TextView mMessageText;
	/**
	 * Fixed for the wrapper's life; nothing here changes it.
	 */
	private InstantMessage.EInstantMessageType mMessageType;
	private ImageView mMessageErrorSymbol;

	public ImMessageItemWrapper(View base, InstantMessage.EInstantMessageType msgType)
	{
		mBaseView = base;
		mMessageType = msgType;
	}

	public ImageView getErrorSymbol()
	{
		if (mMessageErrorSymbol == null)
		{
			mMessageErrorSymbol = (ImageView)mBaseView.findViewById(R.id.im_message_item_ivMessageErrorSynbol);
		}

		return mMessageErrorSymbol;
	}

	public TextView getMessageText()
	{
		if (mMessageText == null)
		{
			mMessageText = (TextView)mBaseView.findViewById(R.id.im_message_item_tvMessageText);
		}

		return mMessageText;
	}

	public InstantMessage.EInstantMessageType getMessageType()
	{
		return mMessageType;
	}
}
