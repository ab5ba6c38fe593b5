/*
 * Adapts the LDAP UI controller's directory results for the list and handles row clicks. It keeps
 * no copy of the results: getCount, getItem and getView each query the controller by position, and
 * failures show up as long toasts plus a log entry. A row click converts the directory entry to a
 * ContactFullInfo, attaches presence for the primary account, stores it with the contacts
 * controller and opens the LDAP contact view screen. mOpeningContact is read and reset by the list
 * screen's onStop to decide whether the search results survive.
 */
package com.lanvino.voip.ui.contact;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.solmetro.gd.R;

public class LdapContactListScreenListAdapter
        extends BaseAdapter
        implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
{
    private MainActivity mMainActivity;
    private ILdapContactUICtrlEvents mLdapContactUIEvents;
    // Set when a row opens the contact view; the list screen's onStop then keeps the results.
    boolean mOpeningContact;
    
    public LdapContactListScreenListAdapter(final MainActivity mainActivity) {
		super();

		mMainActivity = mainActivity;
        mLdapContactUIEvents = mMainActivity.getUIController().getLdapContactUICBase().getUICtrlEvents();
	}

    @Override
    public int getCount() {
        // The message is taken and erased in one call, so each error is toasted once; while an
        // error is pending, this call returns 0 and the list shows as empty.
        String errorMessage = mLdapContactUIEvents.getAndEraseErrorMessage();

        if (errorMessage != null) {
            CustomToast.makeCustText(mMainActivity, errorMessage, Toast.LENGTH_LONG).show();

        } else {
            try {
                return mLdapContactUIEvents.getDirectoryListSize();

            } catch (Exception e) {
                // A failing size query also yields 0 instead of passing the exception to the
                // ListView.
                CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("LdapContactListScreenListAdapter", "", e);
            }
        }

        return 0;
    }

    @Override
    public Object getItem(final int position) {
        // Stays null if the controller lookup throws.
        Object result = null;

        try {
            result = mLdapContactUIEvents.getDirectoryContactItem(position);

        } catch (Exception e) {
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("LdapContactListScreenListAdapter", "", e);
        }

        return result;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the ID, so IDs change whenever the results change.
        return position;
    }

    @Override
    public View getView(final int position, final View oldView, final ViewGroup parent) {
        View view = null;
        
        try {
            // Every row uses one layout, so any recycled view can be reused as it is.
            if (oldView == null) {
                view = View.inflate(mMainActivity, R.layout.ldap_contact_list_item, null);
            } else {
                view = oldView;
            }

            LdapContactDataObject contact = mLdapContactUIEvents.getDirectoryContactItem(position);

            if (contact != null) {
                TextView tv = (TextView) view.findViewById(R.id.tv_contact_name);
                
                if (tv != null) {
                    // Parts are trimmed and skipped when null or blank. For example, last name '
                    // Lee' and first name 'Ann' give 'Lee, Ann' in display order 2 and 'Ann Lee'
                    // otherwise, and a first name alone gives 'Ann'.
                    String name = null;
                    
                    // display order 2: last name first
                    if (Utils.mDisplayOrder == 2) {
                        if ((contact.getLastName() != null) && !contact.getLastName().trim().equals("")) {
                            name = contact.getLastName().trim();
                        }
                        
                        if ((contact.getFirstName() != null) && !contact.getFirstName().trim().equals("")) {
                            if (name != null) {
                                name += ", " + contact.getFirstName().trim();
                            } else {
                                name = contact.getFirstName().trim();
                            }
                        }

                    } else {
                        if ((contact.getFirstName() != null) && !contact.getFirstName().trim().equals("")) {
                            name = contact.getFirstName().trim();
                        }
                        
                        if ((contact.getLastName() != null) && !contact.getLastName().trim().equals("")) {
                            if (name != null) {
                                name += " " + contact.getLastName().trim();
                            } else {
                                name = contact.getLastName().trim();
                            }
                        }
                    }

                    // When both parts are missing or blank, the entry's single name is shown
                    // instead.
                    if (name == null || name.equals("")) {
                        name = contact.getName();
                    }

                    tv.setText(name);
                }
            }

        } catch (Exception e) {
            // Any failure is toasted and logged, and the view is still returned.
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("LdapContactListScreenListAdapter", "", e);
        }
        
        return view;
    }

    /**
     * The list screen calls this with null from onStop and from Back handling, and with the query
     * text from its own initSearch.
     */
    public void initSearch(String string) {
        mLdapContactUIEvents.setDirectorySearchString(string);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        try {
            // the list has a header view, so the item index is shifted by one
            LdapContactDataObject contact = mLdapContactUIEvents.getDirectoryContactItem(position - 1);
            // Converts the directory entry so that the shared contact screens can show it.
            ContactFullInfo contactToView = LdapContactDataConversion.getDirectoryContactFullInfo(contact);

            Account acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            // Presence is keyed by the extension with domain under the primary account and is
            // marked as subscribed before it is attached.
            Presence presence = new Presence(contactToView.getExtensionWithDomain(), acc);
            presence.setSubscription(true);
            contactToView.setAccount(acc.getNickname());
            contactToView.setPresence(presence);

            // The contact is stored with the contacts controller before the screen switch.
            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactToView);
            // Set only after the contact has been handed over and before showScreen, because
            // leaving the list runs its onStop, which reads the flag; an exception above leaves it
            // false.
            mOpeningContact = true;
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewLdapContact);

        } catch (Exception e) {
            // Any failure, such as a missing primary account, ends here with a toast and no screen
            // switch.
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("LdapContactListScreenListAdapter", "", e);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {

        LdapContactDataObject contactFromNative = null;

        try {
            // A menu item that was not created with adapter context info fails this cast, and the
            // method returns false.
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            contactFromNative = mLdapContactUIEvents.getDirectoryContactItem(menuInfo.position);

            // Only item ID 2 has a branch; other IDs fall through and still return true.
            switch (item.getItemId()) {
            case 2:
                Log.e("LdapContactListScreenListAdapter", "Add Ldap to Native");
                LdapContactDataConversion.getDirectoryContactFullInfo(contactFromNative);
                Log.e("LdapContactListScreenListAdapter", "Converted Ldap to Native");
                Log.e("LdapContactListScreenListAdapter", "Ldap to Native done");
                break;

            default:
                break;
            }
        } catch (ClassCastException e) {
            Log.e("LdapContactListScreenListAdapter", "Wrong bad menu item.", e);
            return false;
        } catch (LdapException e) {
            // An LDAP failure is toasted, and the method returns false to report the click as
            // unhandled.
            CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("LdapContactListScreenListAdapter", "Add to native failed " + e.getMessage());
            return false;
        }

        return true;
    }
}
