/*
 * Caches the controls in the header of the session list screen: the button for a new session, the
 * personal status text and its layout, the presence button, the session filter layout and a title.
 * Each getter finds its view by id under the base view on the first call and keeps it. The casts
 * throw if the layout uses different widget types under these ids.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

class ImSessionScreenHeaderWrapper
{
	private TextView mSmsTitle;
	
	private TextView mPersonalStatus;
	private LinearLayout mPersonalStatusLayout;
	private ImageButton mPresenceStatus;
	private LinearLayout mSessionFilter;
	private ImageButton mNewImSession;
	
	/**
	 * All lookups search under this view, so it must contain the header layout.
	 */
	private View mBaseView;	
	
	public ImSessionScreenHeaderWrapper(View baseView){
		mBaseView = baseView;
	}
	
	public ImageButton getNewImSession()
	{
		if (mNewImSession == null)
		{
			mNewImSession = (ImageButton) mBaseView.findViewById(R.id.im_session_screen_ibNewSession);
		}
		return mNewImSession;
	}
	public TextView getPersonalStatus()
	{
		if (mPersonalStatus == null)
		{
			mPersonalStatus = (TextView) mBaseView.findViewById(R.id.im_session_screen_tvPersonalStatus);
		}
		return mPersonalStatus;
	}

	public LinearLayout getPersonalStatusLayout()
	{
		if (mPersonalStatusLayout == null)
		{
			mPersonalStatusLayout = (LinearLayout) mBaseView.findViewById(R.id.im_session_screen_llPersonalStatus);
		}
		return mPersonalStatusLayout;
	}
	
	public ImageButton getPresenceStatus()
	{
		if (mPresenceStatus == null)
		{
			mPresenceStatus = (ImageButton) mBaseView.findViewById(R.id.im_session_screen_ibPresenceStatus);
		}
		return mPresenceStatus;
	}
	
	public LinearLayout getSessionFilter()
	{
		if (mSessionFilter == null)
		{
			mSessionFilter = (LinearLayout) mBaseView.findViewById(R.id.im_session_screen_llSessionFilter);
		}
		return mSessionFilter;
	}
	
	/**
	 * Uses the same lazy lookup as the other getters.
	 */
	public TextView getSmsTitle(){
		if (mSmsTitle == null){
			mSmsTitle = (TextView) mBaseView.findViewById(R.id.im_session_screen_sms_title);
		}
		return mSmsTitle;
	}
}
