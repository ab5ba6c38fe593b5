/*
 * Gives named, typed access to the views of a contact details layout through one base view. Each
 * getter looks its view up with findViewById on first call and keeps the result in a field, so
 * later calls skip the search. The getters are independent of each other and need no call order;
 * only the constructor must come first. A lookup that finds nothing stores null, so the next call
 * searches again.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/*package*/class ContactScreenWrapper {

    /**
     * Root of the inflated contact layout; every lookup in this class searches only below this
     * view, so each id used here must exist inside it.
     */
    private View mBaseView;

    private TextView mContactNameTitle;
    private TextView mContactNameInfo;
    private View mPhoneDivider;
    private LinearLayout mPhoneContainer;
    private TextView mSendEMail;
    private Button mSendEmailButton;
    private TextView mSendIM;
    private TextView mCompany;
    private Button mSendIMButton;
    private ImageView mContactImage;
    private ImageView mPresenceImage;
    private TextView mPresenceNote;
    private ImageButton mEditContactButton;
    private View mFacebookDivider;
    private LinearLayout mFacebookLayout;
    private LinearLayout mFacebookStatusLayout;
    private ImageView mFacebookIcon;
    private TextView mFacebookLink;
    private Button mAddAsFriendButton;
    private Button mAddToNativeButton;
    private ImageView mFacebookBigPhoto;
    private ViewGroup mFacebookBigPhotoContainer;
    private TextView mFacebookStatusMessage;
    private TextView mFacebookStatusTimestamp;

    /**
     * Only stores the root; no view is looked up until its getter is first called.
     */
    public ContactScreenWrapper(View iBaseView) {
        mBaseView = iBaseView;
    }

    /**
     * A cast in this and the other getters throws ClassCastException if the layout gives the id to
     * a view of a different type, for example a TextView where a Button is expected.
     */
    public Button getAddAsFriendButton() {
        if (null == mAddAsFriendButton) {
            mAddAsFriendButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibAddAsFriend);
        }
        return mAddAsFriendButton;
    }

    public Button getAddToNativeButton() {
        if (null == mAddToNativeButton) {
            mAddToNativeButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibAddToNative);
        }
        return mAddToNativeButton;
    }

    public TextView getCompany() {
        if (null == mCompany) {
            mCompany = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactCompany);
        }
        return mCompany;
    }

    public ImageView getContactImage() {
        if (null == mContactImage) {
            mContactImage = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivContactImage);
        }
        return mContactImage;
    }

    public TextView getContactNameInfo() {
        if (null == mContactNameInfo) {
            mContactNameInfo = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactNameInfo);
        }
        return mContactNameInfo;
    }

    public TextView getContactNameTitle() {
        if (null == mContactNameTitle) {
            mContactNameTitle = (TextView)mBaseView.findViewById(R.id.contacts_view_tvContactNameTitle);
        }
        return mContactNameTitle;
    }

    public ImageButton getEditContactButton() {
        if (null == mEditContactButton) {
            mEditContactButton = (ImageButton)mBaseView.findViewById(R.id.contacts_view_ibEditContacts);
        }
        return mEditContactButton;
    }

    public ImageView getFacebookBigPhoto() {
        if (null == mFacebookBigPhoto) {
            mFacebookBigPhoto = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivBigFacebookImage);
        }
        return mFacebookBigPhoto;
    }

    /**
     * Typed as ViewGroup rather than a concrete layout, so any container kind in the layout
     * satisfies the cast.
     */
    public ViewGroup getFacebookBigPhotoContainer() {
        if (null == mFacebookBigPhotoContainer) {
            mFacebookBigPhotoContainer = (ViewGroup)mBaseView.findViewById(
                    R.id.contacts_view_bigFacebookImageContainer);
        }
        return mFacebookBigPhotoContainer;
    }

    /**
     * Returned as a plain View with no cast, so any view type under this id works.
     */
    public View getFacebookDivider() {
        if (null == mFacebookDivider) {
            mFacebookDivider = mBaseView.findViewById(R.id.contacts_view_facebookDivider);
        }
        return mFacebookDivider;
    }

    public ImageView getFacebookIcon() {
        if (null == mFacebookIcon) {
            mFacebookIcon = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivFacebookIcon);
        }
        return mFacebookIcon;
    }

    public LinearLayout getFacebookLayout() {
        if (null == mFacebookLayout) {
            mFacebookLayout = (LinearLayout)mBaseView.findViewById(R.id.contacts_view_facebook_elements);
        }
        return mFacebookLayout;
    }

    public TextView getFacebookLink() {
        if (null == mFacebookLink) {
            mFacebookLink = (TextView)mBaseView.findViewById(R.id.contacts_view_tvFacebookLink);
        }
        return mFacebookLink;
    }

    /**
     * This getter and the next two use ids with a different prefix from the rest, and they are
     * still searched only under mBaseView, so that part of the layout must be inside the same
     * root.
     */
    public LinearLayout getFacebookStatusLayout() {
        if (null == mFacebookStatusLayout) {
            mFacebookStatusLayout = (LinearLayout)mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusLayout);
        }
        return mFacebookStatusLayout;
    }

    public TextView getFacebookStatusMessage() {
        if (null == mFacebookStatusMessage) {
            mFacebookStatusMessage = (TextView)mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusMessage);
        }
        return mFacebookStatusMessage;
    }

    public TextView getFacebookStatusTimestamp() {
        if (null == mFacebookStatusTimestamp) {
            mFacebookStatusTimestamp = (TextView)mBaseView.findViewById(R.id.ViewSipScreen_FacebookStatusTimestamp);
        }
        return mFacebookStatusTimestamp;
    }

    /**
     * Looks up the id ending in "_parent", so the cached container is the outer phone layout under
     * that id.
     */
    public LinearLayout getPhoneContainer() {
        if (null == mPhoneContainer) {
            mPhoneContainer = (LinearLayout)mBaseView.findViewById(R.id.contacts_view_llPhoneContainer_parent);
        }
        return mPhoneContainer;
    }

    /**
     * Like the other divider, returned uncast as a plain View.
     */
    public View getPhoneDivider() {
        if (null == mPhoneDivider) {
            mPhoneDivider = mBaseView.findViewById(R.id.contacts_view_phoneDivider);
        }
        return mPhoneDivider;
    }

    public ImageView getPresenceImage() {
        if (null == mPresenceImage) {
            mPresenceImage = (ImageView)mBaseView.findViewById(R.id.contacts_view_ivPresenceImage);
        }
        return mPresenceImage;
    }

    public TextView getPresenceNote() {
        if (null == mPresenceNote) {
            mPresenceNote = (TextView)mBaseView.findViewById(R.id.contacts_view_tvPresenceNote);
        }
        return mPresenceNote;
    }

    /**
     * A TextView, kept apart from getSendEmailButton below, which looks up a Button under its own
     * id.
     */
    public TextView getSendEMail() {
        if (null == mSendEMail) {
            mSendEMail = (TextView)mBaseView.findViewById(R.id.contacts_view_tvSendMail);
        }
        return mSendEMail;
    }

    public Button getSendEmailButton() {
        if (null == mSendEmailButton) {
            mSendEmailButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibSendMail);
        }
        return mSendEmailButton;
    }

    public TextView getSendIM() {
        if (null == mSendIM) {
            mSendIM = (TextView)mBaseView.findViewById(R.id.contacts_view_tvSendIM);
        }
        return mSendIM;
    }

    public Button getSendIMButton() {
        if (null == mSendIMButton) {
            mSendIMButton = (Button)mBaseView.findViewById(R.id.contacts_view_ibSendIM);
        }
        return mSendIMButton;
    }
}
