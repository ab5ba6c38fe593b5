/*
 * Caches the note caption and the editable status-note field of the presence screen layout. Each
 * view is found by id on first use and reused afterwards. The screen reads and writes the note
 * through the same EditText instance.
 */
package com.lanvino.voip.ui.im;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetro.gd.R;

class PresenceStatusScreenWrapper
{
    private View mBaseView;
    private TextView mPresenceStatusCaption;
    private EditText mPresenceStatusText;
    
    public PresenceStatusScreenWrapper(View aView)
    {
        mBaseView = aView;
    }

    public TextView getPresenceStatusCaption()
    {
        if(mPresenceStatusCaption == null)
        {
            mPresenceStatusCaption = (TextView)mBaseView.findViewById(R.id.im_personal_status_tvPresenceNote);
        }

        return mPresenceStatusCaption;
    }

    public EditText getPresenceStatusText()
    {
        if(mPresenceStatusText == null)
        {
            mPresenceStatusText = (EditText)mBaseView.findViewById(R.id.im_personal_status_etStatusMessage);
        }

        return mPresenceStatusText;
    }
}
