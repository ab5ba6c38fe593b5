/*
 * Detail screen for one LDAP directory contact, built on ContactDetailsScreen with the Ldap view
 * type and no list adapter. Editing reloads the contact from its source before opening the edit
 * screen, and the navigation screen is hidden from onStart until onStop.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;

public class LdapContactsViewScreen extends ContactDetailsScreen {

    public LdapContactsViewScreen(final MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public ContactDetailsScreen.ContactViewScreenType getContactViewScreenType() {
        return ContactDetailsScreen.ContactViewScreenType.Ldap;
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // This screen has no list, so it has no adapter.
        return null;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eViewLdapContact;
    }

    @Override
    public void onEditContactClicked(final View v, final ContactFullInfo contact) {

        // A negative ID marks a contact that is not stored locally, so it is reloaded from the
        // LDAP controller by raw key and converted; otherwise the full local record is loaded by
        // ID.
        if (contact.getId() < 0) {
            try {
                LdapContactDataObject ldapContact = getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents().getContact(contact.getRawKey());

                ContactFullInfo contactFull = ldapContact != null ? LdapContactDataConversion.getDirectoryContactFullInfo(ldapContact) : null;

                getContactUICtrl().setContactForScreens(contactFull);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
            } catch (LdapException e) {
                // An LDAP lookup failure is toasted and the edit screen is not opened.
                CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            ContactFullInfo contactFull = getContactUICtrl().getFullContactData(contact.getId());
            getContactUICtrl().setContactForScreens(contactFull);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
        }
    }

    /**
     * Search requests are ignored on this screen.
     */
    @Override
    protected void searchContacts(CharSequence initText) {
        // do nothing
    }

    @Override
    protected void onStart() {
        // The navigation screen is hidden after the base start and shown again after the base
        // stop, so the two calls pair up across the screen's visible period.
        super.onStart();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }
}
