/*
 * Caches the widgets of the message compose screen: the contact area with name and photo, the
 * recipient row with its editor and picker button, the message text and counter, the send and
 * send-from buttons, the more-options text and the canned messages button. Each getter finds its
 * view by id under the base view on the first call and returns the same object after that. A null
 * result is not cached, so a view added to the tree later can still be found.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.solmetro.gd.R;

class ImSmsScreenWrapper
{
	private View mContactLayout;
	private TextView mContactName;
	private ImageView mContactPhoto;
	private LinearLayout mMessageToLayout;
	private ImageButton mMessageToBtn;
	private RecipientsEditor mMessageTo;
	private EditText mMessageText;
	private TextView mCounter;
	private ImageButton mSendBtn;
	private Button mBtnSendFrom;
	private TextView mMoreOptions;
	private ImageButton mCannedMessagesButton;
	
	/**
	 * Every lookup searches under this view.
	 */
	private View mBaseView;
		
	public ImSmsScreenWrapper(View baseView){
		mBaseView = baseView;
	}
	
	public Button getBtnSendFrom()
	{
		if (mBtnSendFrom == null)
		{
			mBtnSendFrom = (Button) mBaseView.findViewById(R.id.im_sms_screen_btnSendFrom);
		}
		return mBtnSendFrom;
	}
	
	public ImageButton getCannedMessagesButton()
	{
		if (mCannedMessagesButton == null)
		{
			mCannedMessagesButton = (ImageButton) mBaseView.findViewById(R.id.im_sms_screen_btnCannedMessage);
		}
		return mCannedMessagesButton;
	}
	
	public View getContactLayout(){
		if (mContactLayout == null){
			// Returned as a plain View without a cast, so any view type works for this id.
			mContactLayout = mBaseView.findViewById(R.id.im_sms_screen_ContactLayout);
		}
		return mContactLayout;
	}
	
	public TextView getContactName(){
		if (mContactName == null){
			mContactName = (TextView) mBaseView.findViewById(R.id.im_sms_screen_tvContactName);
		}
		return mContactName;
	}
	
	public ImageView getContactPhoto(){
		if (mContactPhoto == null){
			mContactPhoto = (ImageView) mBaseView.findViewById(R.id.im_sms_screen_ivContactImage);
		}
		return mContactPhoto;
	}
	
	public TextView getCounter(){
		if (mCounter == null){
			mCounter = (TextView) mBaseView.findViewById(R.id.im_sms_screen_tvCounter);
		}
		return mCounter;
	}
	
	public EditText getMessageText(){
		if (mMessageText == null){
			mMessageText = (EditText) mBaseView.findViewById(R.id.im_sms_screen_etMessageText);
		}
		return mMessageText;
	}
	
	public RecipientsEditor getMessageTo(){
		if (mMessageTo == null){
			// The cast requires the view under this id to be a RecipientsEditor; any other widget
			// there throws ClassCastException.
			mMessageTo = (RecipientsEditor) mBaseView.findViewById(R.id.im_sms_screen_etMessageTo);
		}
		return mMessageTo;
	}
	
	public ImageButton getMessageToBtn(){
		if (mMessageToBtn == null){
			mMessageToBtn = (ImageButton) mBaseView.findViewById(R.id.im_sms_screen_btnMessageTo);
		}
		return mMessageToBtn;
	}
	
	public LinearLayout getMessageToLayout(){
		if (mMessageToLayout == null){
			mMessageToLayout = (LinearLayout) mBaseView.findViewById(R.id.im_sms_screen_llMessageTo);
		}
		return mMessageToLayout;
	}
	
	public TextView getMoreOptions()
	{
		if (mMoreOptions == null)
		{
			mMoreOptions = (TextView) mBaseView.findViewById(R.id.im_sms_screen_tvMoreOptions);
		}
		return mMoreOptions;
	}
	public ImageButton getSendBtn()
	{
		if (mSendBtn == null)
		{
			// The send control is an ImageButton, while send-from is a plain Button, so the layout
			// must use those types.
			mSendBtn = (ImageButton) mBaseView.findViewById(R.id.im_sms_screen_ibSend);
		}
		return mSendBtn;
	}
}
