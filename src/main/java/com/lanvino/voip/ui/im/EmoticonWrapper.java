/*
 * Wraps one emoticon view, finding its image view the first time it is asked for and returning the
 * cached reference on later calls.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;

import com.solmetro.gd.R;

class EmoticonWrapper
{
	private View mBaseView;
	private ImageView mEmoticonImageView;
	
	public EmoticonWrapper(View base)
	{
		mBaseView = base;
	}
	
	public ImageView getEmoticonImageView()
	{
		if(mEmoticonImageView == null)
		{
			mEmoticonImageView = (ImageView)mBaseView.findViewById(R.id.emoticonContainerImageView);
		}
		
		return mEmoticonImageView;
	}

}
