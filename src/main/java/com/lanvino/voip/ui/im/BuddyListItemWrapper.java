/*
 * Holds one buddy row's view and finds its first-name, last-name and presence-icon children on
 * first request, caching each so later calls skip the lookup; BuddyListAdapter keeps it as the
 * row's tag.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class BuddyListItemWrapper
{
	/**
	 * Root view that every lookup searches.
	 */
	private View mBaseView;
	private TextView mBuddyFirstName;
	private TextView mBuddyLastName;
	private ImageView mPresenceImage;
	
	public BuddyListItemWrapper(View base)
	{
		mBaseView = base;
	}
	
	public TextView getBuddyFirstName()
	{
		if(mBuddyFirstName == null)
		{
			mBuddyFirstName = (TextView)mBaseView.findViewById(R.id.tv_buddy_first_name);
		}
		
		return mBuddyFirstName;
	}
	
	public TextView getBuddyLastName()
	{
		if(mBuddyLastName == null)
		{
			mBuddyLastName = (TextView)mBaseView.findViewById(R.id.tv_buddy_last_name);
		}
		
		return mBuddyLastName;
	}

	public ImageView getPresenceImage()
	{
		if(mPresenceImage == null)
		{
			mPresenceImage = (ImageView)mBaseView.findViewById(R.id.iv_presence_status);
		}
		return mPresenceImage;
	}
}
