/*
 * Builds the dropdown of one contact's phone numbers that appears when an existing recipient chip
 * is edited. The constructor loads every number of the contact. It then drops numbers whose data
 * id the RecipientsEditor already holds, except the number being edited (mDataId). getView draws
 * each row, and getRecipientEntry turns the row the user picks into a chip entry. Both treat
 * position 0 as the row that carries the contact's name and photo. While binding, the row whose
 * data id equals mDataId is highlighted and its position is reported to the editor through
 * onCheckedItemChanged.
 */
package com.lanvino.voip.ui.im.chips;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ex.chips.IAlternatesAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ChipsAlternatesAdapter extends BaseAdapter implements
        IAlternatesAdapter {

    /**
     * Row view holder that looks up each child view with findViewById on first access and keeps
     * it. It is stored as the row's tag, so a recycled row skips the lookups.
     */
    private class ViewWrapper {
        View view;
        ImageView imageView;
        TextView destination;
        TextView destinationType;
        TextView display;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getDestination() {
            if (destination == null) {
                destination = (TextView) view.findViewById(android.R.id.text1);
            }
            return destination;
        }

        public TextView getDestinationType() {
            if (destinationType == null) {
                destinationType = (TextView) view.findViewById(android.R.id.text2);
            }
            return destinationType;
        }

        public TextView getDisplay() {
            if (display == null) {
                display = (TextView) view.findViewById(android.R.id.title);
            }
            return display;
        }

        public ImageView getImageView() {
            if (imageView == null) {
                imageView = (ImageView) view.findViewById(android.R.id.icon);
            }
            return imageView;
        }
    }

    private Context mContext;
    private long mDataId;
    private IContactsUICtrlEvents mContacts;
    private IPhoneUIEvents mPhone;
    /**
     * This starting list is replaced in the constructor by the list the contacts controller
     * returns for the contact.
     */
    private ArrayList<ContactDataPhoneNumberPair> mEntries = new ArrayList<ContactDataPhoneNumberPair>();
    private RecipientsEditor mListener;

    public ChipsAlternatesAdapter(Context context, IContactsUICtrlEvents contacts,
            IPhoneUIEvents phone, int contactId, long dataId, RecipientsEditor listener) {
        this.mContext = context;
        this.mContacts = contacts;
        this.mPhone = phone;
        this.mDataId = dataId;
        this.mListener = listener;
        mEntries = mContacts.getPhoneNumbersForContact(contactId);
        // do not show already added numbers, except the one we are actually editing
        HashSet<Long> addedIDs = mListener.getAddedNumberDataIDs();
        for (Iterator<ContactDataPhoneNumberPair> it = mEntries.iterator(); it.hasNext();) {
            ContactDataPhoneNumberPair item = it.next();
            Long id = item.phoneNumber.getDataId();
            // id is unboxed when compared with the primitive mDataId, so values are compared.
            // Example: added ids {5, 7} and mDataId 7 remove only entry 5; entry 7 and any entry
            // with a null id stay.
            if (id != null && addedIDs.contains(id) && id != mDataId) {
                it.remove();
            }
        }
    }

    /**
     * View.setActivated exists only from API 11; the annotation silences the lint check, and
     * getView calls this only when SDK_INT is above GINGERBREAD_MR1.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setActivated(LinearLayout layout, boolean selected)
    {
    	layout.setActivated(selected);
    }
    
    /**
     * Fallback for API 10 and below: besides the selected state, the background is painted with a
     * fixed highlight color, or reset to transparent so a recycled row loses an old highlight.
     */
    private void setSelected(LinearLayout layout, boolean selected)
    {
    	layout.setSelected(selected);

		// try custom selector background
		int colorHighlight = Color.parseColor("#ff33b5e5");

    	if (selected)
    	{
    		layout.setBackgroundColor(colorHighlight);
    	}
    	else
    	{
    		layout.setBackgroundColor(Color.TRANSPARENT);
    	}
    }
    
    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public ContactDataPhoneNumberPair getItem(int position) {
        // Positions at or beyond the end give null instead of an entry.
        return mEntries.size() > position ? mEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the phone number's data id as the row id; gives 0 when the position is past the end
        // or the id is null.
        return mEntries.size() > position && mEntries.get(position).phoneNumber.getDataId() != null
                ? mEntries.get(position).phoneNumber.getDataId() : 0;
    }

    @Override
    public RecipientEntry getRecipientEntry(int position) {
        // Any position outside 0 to size-1 ends in the null return below.
        if (position < mEntries.size()) {
            if (position >= 0) {
                ContactDataPhoneNumberPair entry = mEntries.get(position);
                final String displayName = entry.contactData.getDisplayNameForAutocomplete();
                int displayNameSource = entry.contactData.getDisplayNameForAutocompleteSource();
                final String destination = mPhone.getFormattedNumber(entry.phoneNumber.getNumber(), false);
                final String destinationType = entry.phoneNumber.getSubTypeString();
                final long contactId = entry.contactData.getId();
                // A missing data id becomes 0, as in getItemId.
                final long dataId = entry.phoneNumber.getDataId() == null ? 0 : entry.phoneNumber.getDataId();
                final String thumbnailUriString = entry.contactData.getPhotoURI().toString();

                // Row 0 becomes a top-level entry and later rows second-level ones, matching
                // getView, which shows name and photo only on row 0. The destination is formatted
                // through mPhone just as the row displays it.
                return position == 0 ? RecipientEntry.constructTopLevelEntry(displayName,
                        displayNameSource, destination, 0, destinationType, contactId, dataId,
                        thumbnailUriString, true, false) : RecipientEntry.constructSecondLevelEntry(
                        displayName, displayNameSource, destination, 0, destinationType, contactId, dataId,
                        thumbnailUriString, true, false);
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewWrapper wrapper;
        // New rows are inflated and tagged with a fresh ViewWrapper; recycled rows reuse the
        // wrapper from their tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.chips_recipient_dropdown_item, null);
            wrapper = new ViewWrapper(view);
            view.setTag(wrapper);
        } else {
            view = convertView;
            wrapper = (ViewWrapper) view.getTag();
        }
        ContactDataPhoneNumberPair entry = mEntries.get(position);

        // Rows after the first hide name and photo with GONE, so a recycled view that once was row
        // 0 does not keep showing them.
        if (position == 0) {
            wrapper.getDisplay().setText(entry.contactData.getDisplayNameForAutocomplete());
            wrapper.getDisplay().setVisibility(View.VISIBLE);
            wrapper.getImageView().setVisibility(View.VISIBLE);
            entry.contactData.getPhotoAsync(wrapper.getImageView());
        } else {
            wrapper.getDisplay().setVisibility(View.GONE);
            wrapper.getImageView().setVisibility(View.GONE);
        }

        wrapper.getDestination().setText(mPhone.getFormattedNumber(entry.phoneNumber.getNumber(), false));

        // The layout may lack a text2 view, so the type text is set only when it exists.
        if (wrapper.getDestinationType() != null)
            wrapper.getDestinationType().setText(entry.phoneNumber.getSubTypeString());

        // select edited phone ID as default value
        if(entry.phoneNumber.getDataId() != null && mDataId == entry.phoneNumber.getDataId() && mListener != null)
        {
            mListener.onCheckedItemChanged(position);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                       setActivated((LinearLayout)wrapper.getImageView().getParent(), true);
           else
                       setSelected((LinearLayout)wrapper.getImageView().getParent(), true);
        }
        else
        {
            // Every other row is explicitly reset, because recycled views can still carry the
            // highlight from an earlier bind.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                setActivated((LinearLayout)wrapper.getImageView().getParent(), false);
            else
                setSelected((LinearLayout)wrapper.getImageView().getParent(), false);
        }

        return view;
    }
}
