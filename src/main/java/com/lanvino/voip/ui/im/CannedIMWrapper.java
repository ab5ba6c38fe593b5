/*
 * Wraps one canned-message row, looking up its text view on first use and reusing it afterwards;
 * ImCannedMessageListAdapter sets text, tag and listener on it.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.TextView;

import com.solmetro.gd.R;

class CannedIMWrapper
{
	private View mBaseView;
	private TextView mCannedIMtv;

	public CannedIMWrapper(View base)
	{
		mBaseView = base;
	}

	public TextView getCannedIMtv()
	{
		if (mCannedIMtv == null)
		{
			mCannedIMtv = (TextView)mBaseView.findViewById(R.id.canned_im_item_tvCannedIM);
		}

		return mCannedIMtv;
	}

}
