/*
 * Shows a list of contacts, one row per contact with first name, last name and picture, for the
 * add-to-existing dialog. The constructor copies every contact from the contacts controller;
 * filterContactsForAddToExisting later replaces that list with a filtered one through
 * refreshDataForAddToExisting, which tells the list view to redraw. getView reuses row views
 * through a ContactTabScreenItemWrapper kept in the view tag, builds a name depending on API
 * level, splits it over the two name views, and picks an avatar or photo. getResourceID maps
 * ContactScreen.ERscIDs keys to resource values.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ContactTabScreenListAdapter extends BaseAdapter  {

    /**
     * Returns a view id, a layout or a drawable depending on the key, so the caller must use the
     * result as the right kind of resource; any key not listed gives -1.
     */
    protected static int getResourceID(ContactScreen.ERscIDs iID) {
        int resourceID = -1;
        switch (iID) {
        case EContactImage:
            resourceID = R.id.contact_image;
            break;
        case EContactFirstName:
            resourceID = R.id.cl_contact_first_name;
            break;
        case EContactLastName:
            resourceID = R.id.cl_contact_last_name;
            break;
        case EListLayout:
            resourceID = R.layout.contacts_list_item_in_dialog;
            break;
        case EListView:
            resourceID = R.layout.contacts_screen;
            break;
        case EListViewEmpty:
            resourceID = R.id.tv_cl_empty;
            break;
        case EContactsList:
            resourceID = R.id.contact_list;
            break;
        case EProgressBar_ID:
            resourceID = R.id.pb_contact_screen;
            break;
        case EContactPresenceImage:
            resourceID = R.id.cl_presence_status_iv;
            break;
        case EBuddyNote:
            resourceID = R.id.cl_buddy_note;
            break;
        case EDefaultPhoto:
            resourceID = R.drawable.default_avatar;
            break;
        case EFacebookIcon:
            resourceID = R.drawable.facebook_status_icon;
            break;
        case EFacebookImageIcon:
            resourceID = R.id.contact_image_facebook;
            break;
        default:
            resourceID = -1;
            break;
        }
        return resourceID;
    }

    private MainActivity mMainActivity ;

    /**
     * Backing list for getCount, getItem and getView; it starts as a copy of all contacts and is
     * later replaced by reference with each filtered list.
     */
    private List<ContactData> mContacts;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    private IFacebookContactUICtrlEvents mFacebookUiController;
    private IContactsUICtrlEvents mContactsUiCtrl;
    private LayoutInflater mInflater;
    private Drawable mDefaultPhoto;
    /**
     * Rebuilt as a new list on every filter call and then handed over to become mContacts.
     */
    private ArrayList<ContactData> mFilteredList;

    public ContactTabScreenListAdapter(MainActivity iActivity) {
        mMainActivity = iActivity;
        // The three controllers are fetched first because the contacts one is needed below to fill
        // the initial list.
        mFacebookUiController = mMainActivity.getUIController()
                .getFacebookContactUICBase().getUICtrlEvents();
        mContactsUiCtrl = mMainActivity.getUIController()
            .getContactsUICBase().getUICtrlEvents();
        mSettingsUICtrl = mMainActivity.getUIController()
                .getSettingsUICBase().getUICtrlEvents();

        mInflater = (LayoutInflater)iActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultPhoto = mMainActivity.getResources().getDrawable(R.drawable.default_avatar);

        mContacts  = new ArrayList<ContactData>();
        // A null collection leaves the adapter with an empty list, so getCount returns 0.
        Collection<? extends ContactData> contacts = mContactsUiCtrl.getContacts();

        if(contacts != null) {
            mContacts.addAll(contacts);
        }
    }

    // Splits the name at spaces: the first word goes to the first-name view, the rest to the last-name view
    @SuppressWarnings("deprecation")
    private void changeGuiForFirstLastName(TextView firstName, TextView lastName, String iName, int iID) {
        // If either view is null, nothing is changed, not even the tags.
        if (firstName != null && lastName != null) {
            // Both views are tagged with the contact id.
            firstName.setTag(iID);
            lastName.setTag(iID);

            if(iName != null) {
                if(iName.contains(" ")) {
                    // Trims first and then splits on single spaces, so runs of spaces give empty
                    // pieces: "Ann  Marie Lee" splits into "Ann", "", "Marie" and "Lee"; the loop
                    // skips the empty piece and last becomes "Marie Lee".
                    String[] names = iName.trim().split(" ");
                    String first = names[0].trim();
                    String last = "";

                    for (int i=1; i<names.length;i++) {
                        if (!names[i].trim().isEmpty()) {
                            last += (last.isEmpty() ? "" : " ") + names[i].trim();
                        }
                    }

                    // A name that is only spaces contains a space, trims to "", and splits into
                    // one empty piece, so both views end up hidden.
                    if (first.trim().isEmpty()) {
                        firstName.setVisibility(View.GONE);
                    } else {
                        firstName.setText(first.trim());
                        firstName.setVisibility(View.VISIBLE);
                    }

                    if (last.trim().isEmpty()) {
                        lastName.setVisibility(View.GONE);
                    } else {
                        lastName.setText(last.trim());
                        lastName.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A name with no space is a single word: it goes only to the first-name view.
                    lastName.setVisibility(View.GONE);

                    if (iName.trim().isEmpty()) {
                        firstName.setVisibility(View.GONE);
                    } else {
                        firstName.setText(iName.trim());
                        firstName.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                firstName.setVisibility(View.GONE);
                lastName.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null or blank filter shows every contact; otherwise contacts whose display name contains
     * the filter are kept, ignoring case in the default locale.
     */
    public void filterContactsForAddToExisting(String filter) {
        mFilteredList = new ArrayList<ContactData>();

        if(filter != null && !filter.trim().isEmpty()){
            // filter the full contact list, not the previously filtered one
            Collection<? extends ContactData> allContacts = mContactsUiCtrl.getContacts();
            if (allContacts != null) {
                for( ContactData contact: allContacts ) {
                    // Contacts with no display name never match a non-blank filter, though a blank
                    // filter includes them. Example: filter "an" keeps "Ann Lee" and "Joan" but
                    // not "Lee".
                    if( contact.getDisplayName() != null && contact.getDisplayName()
                            .toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))  ) {
                        mFilteredList.add(contact);
                    }
                }
            }
        } else {
            Collection<? extends ContactData> allContacts = mContactsUiCtrl.getContacts();
            if (allContacts != null) {
                mFilteredList.addAll(allContacts);
            }
        }

        refreshDataForAddToExisting(mFilteredList);
    }

    @Override
    public int getCount() {
        // Guard for a null list; the constructor and refreshDataForAddToExisting never set
        // mContacts to null.
        return mContacts != null ? mContacts.size() : 0;
    }

    @Override
    public Object getItem( int position ) {
        return mContacts != null ? mContacts.get(position) : null;
    }

    @Override
    public long getItemId(int iPos) {
        // The id is just the position, so it changes when filtering moves a contact.
        return iPos;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        ContactTabScreenItemWrapper itemWrapper = null;

        View view = null;
        // A new row is inflated without a parent and its wrapper is stored in the tag; a recycled
        // row must carry a ContactTabScreenItemWrapper tag, which only rows made here have.
        if (convertView == null) {
            view = mInflater.inflate(getResourceID(ContactScreen.ERscIDs.EListLayout), null);
            itemWrapper = new ContactTabScreenItemWrapper(view);
            view.setTag(itemWrapper);
        } else {
            itemWrapper = (ContactTabScreenItemWrapper)convertView.getTag();
            view = convertView;
        }

        ContactData contact = mContacts.get(position);
        String name = null;

        // Below HONEYCOMB (API 11) the name is built from the first and last fields.
        // With mDisplayOrder 2, first "Ann" and last "Lee" gives "Lee, Ann"; otherwise it gives
        // "Ann Lee". Blank fields are skipped.
        if(!Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
            if(Utils.mDisplayOrder == 2) {
                //last name field first
                if(contact.getLastName() != null && !contact.getLastName().trim().equals("")){
                    name = contact.getLastName().trim();
                }

                if(contact.getFirstName() != null && ! contact.getFirstName().trim().equals("")){
                    if(name != null) {
                        name+= ", " + contact.getFirstName().trim();
                    } else {
                        name = contact.getFirstName().trim();
                    }
                }
            } else {
                // first name field first
                if(contact.getFirstName() != null && ! contact.getFirstName().trim().equals("")) {
                    name = contact.getFirstName().trim();
                }

                if(contact.getLastName() != null && !contact.getLastName().trim().equals("")){
                    if(name != null) {
                        name+= " " + contact.getLastName().trim();
                    } else {
                        name = contact.getLastName().trim();
                    }
                }
            }

            if(name == null) {
                name = contact.getDisplayName();
            }

        } else {
            name = contact.getDisplayName();
        }

        // The chosen name, or null if nothing was found, is split over the two views, which are
        // hidden when empty.
        changeGuiForFirstLastName(itemWrapper.getContactFirstName(), itemWrapper.getContactLastName()
                , name, contact.getId());


        Bitmap iPhotoBmp = null;

        // Contacts marked facebook-only or facebook-merged take their picture from the facebook
        // controller by uid; others use their own photo.
        if(contact.isFacebookOnly() || contact.isFacebookMerged()) {
            iPhotoBmp = mFacebookUiController.getFacebookAvatarByUid(contact.getFacebookUid());
        } else {
            iPhotoBmp = contact.getPhoto();
        }

        // With no bitmap the shared default avatar is shown, so a recycled row never keeps the
        // previous contact's picture.
        if(iPhotoBmp != null) {
            itemWrapper.getContactImage().setImageBitmap(iPhotoBmp);
        } else {
            itemWrapper.getContactImage().setImageDrawable(mDefaultPhoto);
        }
        // Fonts are applied on every bind, for new and recycled rows alike.
        Utils.applyFontsToAllChildViews((ViewGroup)view, true);

        return view;
    }

    /**
     * A null list is ignored and the current list stays; otherwise the given list is used by
     * reference, not copied, and the list view is told to redraw.
     */
    public void refreshDataForAddToExisting(ArrayList<ContactData> contacts) {
        if(contacts !=null ) {
            mContacts = contacts;
            this.notifyDataSetChanged();
        }
    }
}
