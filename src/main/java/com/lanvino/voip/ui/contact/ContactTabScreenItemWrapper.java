/*
 * Holds the name and picture views of one contact list row, looking each up once under the row's
 * root view and caching it for reuse when the row is recycled.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

/*package*/class ContactTabScreenItemWrapper  {

    /**
     * Root of one inflated row; all three lookups search below it, and a lookup that returns null
     * is retried on the next call.
     */
    private View mBaseView;

    private TextView mContactFirstName;
    private TextView mContactLastName;
    private ImageView mContactImage;

    public ContactTabScreenItemWrapper(View iBaseView) {
        mBaseView = iBaseView;
    }

    public TextView getContactFirstName() {
        if (null == mContactFirstName) {
            mContactFirstName = (TextView)mBaseView.findViewById(R.id.cl_contact_first_name);
        }
        return mContactFirstName;
    }

    public ImageView getContactImage() {
        if(null == mContactImage) {
            mContactImage = (ImageView)mBaseView.findViewById(R.id.contact_image);
        }
        return mContactImage;
    }

    public TextView getContactLastName() {
        if(null == mContactLastName) {
            mContactLastName = (TextView)mBaseView.findViewById(R.id.cl_contact_last_name);
        }
        return mContactLastName;
    }
}
