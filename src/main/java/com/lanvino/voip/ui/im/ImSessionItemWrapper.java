/*
 * Caches the views of one session list row: first and last name, presence icon, date and text of
 * the last message, and the unread count. Each getter finds its view by id under the row's base
 * view on the first call and reuses it afterward. A lookup that finds nothing is retried on the
 * next call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class ImSessionItemWrapper
{
	private TextView mContactFirstName;
	private TextView mContactLastName;
	private ImageView mContactPrasence;
	private TextView mLastMessage;
	private TextView mContactStatus;
	private TextView mUnreadMessages;
	
	/**
	 * Lookups search only under this row view, so each row needs its own wrapper.
	 */
	private View mBaseView;
	
	public ImSessionItemWrapper(View baseView){
		mBaseView = baseView;
	}
	
	public TextView getContactFirstName(){
		if (mContactFirstName == null) {
			mContactFirstName =(TextView) mBaseView.findViewById(R.id.im_session_item_first_name);
		}
		return mContactFirstName;
	}
	
	public TextView getContactLastName(){
		if (mContactLastName == null) {
			mContactLastName =(TextView) mBaseView.findViewById(R.id.im_session_item_last_name);
		}
		return mContactLastName;
	}

	
	public ImageView getContactPresence(){
		if (mContactPrasence == null) {
			mContactPrasence =(ImageView) mBaseView.findViewById(R.id.im_session_item_ivContactPresence);
		}
		return mContactPrasence;
	}
	
	/**
	 * The field named mLastMessage holds the date view, not the message text.
	 */
	public TextView getLastMessageDate(){
		if (mLastMessage == null) {
			mLastMessage = (TextView) mBaseView.findViewById(R.id.im_session_item_tvLastMessageDate);
		}
		return mLastMessage;
	}

	/**
	 * The last message text is kept in the field named mContactStatus.
	 */
	public TextView getLastMessageText(){
		if (mContactStatus == null) {
			mContactStatus = (TextView) mBaseView.findViewById(R.id.im_session_item_tvLastMessageText);
		}
		return mContactStatus;
	}

	public TextView getUnreadMessages(){
		if (mUnreadMessages == null) {
			mUnreadMessages = (TextView) mBaseView.findViewById(R.id.im_session_item_tvUnreadMessages);
		}
		return mUnreadMessages;
	}
}
