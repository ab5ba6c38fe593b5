/*
 * Caches the icon, name and selection-mark views of one presence-status list row. Each view is
 * looked up by id on the first request and reused afterwards. A row whose layout lacks an id gets
 * null, and the lookup is tried again on the next call.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

class PresenceStatusItemWrapper
{
    private View mBaseView;
    private ImageView mPresenceStatusImage;
    private TextView mPresenceStatusText;
    private ImageView mPresenceStatusSelected;
    
    
    public PresenceStatusItemWrapper(View aView)
    {
        mBaseView = aView;
    }

    public ImageView getPresenceImage()
    {
        if (mPresenceStatusImage == null)
        {
            mPresenceStatusImage = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivStatus);
        }

        return mPresenceStatusImage;
    }

    public TextView getPresenceText()
    {
        if (mPresenceStatusText == null)
        {
            mPresenceStatusText = (TextView)mBaseView.findViewById(R.id.im_personal_status_item_tvStatusName);
        }

        return mPresenceStatusText;
    }
    
    public ImageView getSelectedImage()
    {
        if (mPresenceStatusSelected == null)
        {
            mPresenceStatusSelected = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivSelected);
        }

        return mPresenceStatusSelected;
    }
}
