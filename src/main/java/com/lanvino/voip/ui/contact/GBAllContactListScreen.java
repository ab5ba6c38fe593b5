package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.solmetro.gd.R;

import java.util.List;

/**
 * Contacts tab of the Genband contact screens. It shows all local contacts, with sub-tabs that
 * switch to Genband friends and, when provisioned, the Genband directory.
 */
public class GBAllContactListScreen extends ContactScreen {

    private final static String LOG_TAG = "GBAllContactListScreen";

    private Button mSwitchToGenbandDirectory;
    private Button mSwitchToGenbandFriends;

    /**
     * Holds GAB indicator
     */
    private boolean gabEnabled = false;

    /**
     * GBAllContactListScreen a screen shown for all friends with genband extension folder
     *
     * @param aMainActivity parent activity
     */
    public GBAllContactListScreen(MainActivity aMainActivity) {
        // The super constructor must already have set the tab buttons, because the next check
        // dereferences mSwitchToGenbandFriends. Field initializers run only after this call, so
        // gabEnabled is set to false here even if it was changed during super construction.
        super(aMainActivity);
        // This runs after construction and hides the friends tab when IM presence is off. It has
        // to run after makeTabsVisible, which makes the friends tab visible.
        if(!mSettingsUICtrl.getBool(ESetting.ImPresence)){
            /**
             * If we don't need present in modified UI we also don't need IM menu
             */
            mSwitchToGenbandFriends.setVisibility(View.GONE);
        }
    }

    /**
     * GBAllContactListScreen call it to indicate this screen properties.
     *
     * @return screen enum
     */
    @Override
    public EScreen getScreen() {
        return EScreen.GBAllContacts;
    }

    /**
     * Obtain screen group
     *
     * @return contacts screen group
     */
    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    /**
     * Show "All" button.
     *
     * @return 0 always
     */
    @Override
    protected int makeTabsVisible() {

        // The buttons are looked up again on each call. setGenbandSubTabs below uses all three of
        // them, so the lookup has to come first.
        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToGenbandFriends = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
        mSwitchToGenbandDirectory = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_directory);

        // The directory tab state depends on account registration and provisioning at this moment.
        // Account status events re-run it later.
        setGenbandSubTabs();

        // This runs after setGenbandSubTabs, so it makes the friends tab visible again even if the
        // IM presence check there hid it.
        mSwitchToGenbandFriends.setVisibility(View.VISIBLE);
        mSwitchToGenbandFriends.setOnClickListener(this);
        mSwitchToAllContacts.setVisibility(View.VISIBLE);
        // The pressed left background marks All as the selected tab.
        mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
        mSwitchToAllContacts.setOnClickListener(this);

        super.recolorTabs();
        // Always 0.
        return 0;
    }

    /**
     * Sets Genband sub tabs according to the state of the first account.
     * Should be called every time when Genband Account is registered or unregistered.
     */
    private void setGenbandSubTabs() {

        // With no UI controller, nothing is reconfigured and gabEnabled keeps its previous value.
        if (getMainActivity().getUIController() != null) {

            //Check, if account is registered
            List<Account> accounts = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccounts();

            // Only the first account in the list counts. A null or empty list counts as not
            // registered, which leaves the directory tab hidden.
            boolean isAccountRegistered = (accounts != null && accounts.size() > 0) && accounts.get(0).getAccountStatus().equals(
                    EAccountStatus.Registered);
            // The short-circuit on isAccountRegistered keeps get(0) from running on an empty list.
            boolean hasGabProvSetting = isAccountRegistered && accounts.get(0).getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);

            Log.d(LOG_TAG, "setGenbandSubTabs. gabEnabled = " + (gabEnabled ? "true" : "false") + "/n " + "provisioned gabEnb=" + (hasGabProvSetting ?
                            "true" : "false") +
                            "/n " + "account " + (isAccountRegistered ? "registered" : "not registered"));

            /**
             * Reconfigure tabs according to account registration and GAB provisioning
             */
            Log.d(LOG_TAG, "Reconfiguring subtabs!");

            if ( hasGabProvSetting && isAccountRegistered) {
                /**
                 * bring tabs the the GB mode
                 */
                gabEnabled = true;

                // Friends gets the left-edge background because the directory tab sits to its
                // right.
                mSwitchToGenbandFriends.setBackgroundResource(R.drawable.filter_left);

                mSwitchToGenbandDirectory.setVisibility(View.VISIBLE);
                mSwitchToGenbandDirectory.setBackgroundResource(R.drawable.filter_right);
                // The listener is only attached in GB mode. A view set to GONE gets no clicks, so
                // it needs no detaching in the else branch.
                mSwitchToGenbandDirectory.setOnClickListener(this);

            } else {
                /**
                 * bring tabs to the non-GB state
                 */
                gabEnabled = false;

                // Friends is the last visible tab here, so it takes the right-edge background.
                mSwitchToGenbandFriends.setBackgroundResource(R.drawable.filter_right);

                mSwitchToGenbandDirectory.setVisibility(View.GONE);
            }

            // This comes after both branches, so IM presence being off overrides whatever
            // visibility the branch gave the friends tab.
            if ( !mSettingsUICtrl.getBool(ESetting.ImPresence)) {
                /**
                 * If we don't need present in modified UI we also don't need IM menu
                 */
                mSwitchToGenbandFriends.setVisibility(View.GONE);
            }

            super.recolorTabs();

        }//if account controller is available

    }//setGenbandSubTabs

    /**
     * GBAllContactListScreen listens to this event to know when Account got status changed either to Registered or Not Registered
     *
     * @param aAccount account that was changed
     * @param aStatus  status of the account that was changed
     */
    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aStatusCode, String aStatusText) {

        /**
         * Accounts without a nickname are ignored
         */
        if (TextUtils.isEmpty(aAccount.getNickname())) {
            // Events for accounts with a null or empty nickname leave the tabs unchanged.
            return;
        }

        // Tabs are rebuilt from the first account in the list, not from aAccount.
        Log.d(LOG_TAG, "account changed. Status is " + aStatus.toString());
        /**
         * if received event indicates that account just changed - we need to reconfigure tabs
         */
        setGenbandSubTabs();
    }

    /**
     * GBAllContactListScreen listens to this event to know when Account got deleted or added
     *
     * @param aAccount which has been added/deleted
     */
    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount) {
    }

    /**
     * List item views of this screen, same as the base ones.
     */
    protected class MContactsListItemViews extends ContactScreen.ContactsListItemViews {
        protected MContactsListItemViews() {
            super();
        }
    }

    /**
     * Create an object view item list, all common objects are initialized
     *
     * @return object view item list
     */
    @Override
    protected ContactsListItemViews createItemViews() {
        return new MContactsListItemViews();
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * The same as contacts all contacts have presence support too. So just show it.
     *
     * @param aViews    items views
     * @param aPosition position of the current item being managed
     *                  for this position
     */
    @Override
    protected void managePresence(ContactScreen.ContactsListItemViews aViews, int aPosition) {
        // A null presence or a null status hides the icon. Rows are reused, so the icon has to be
        // hidden explicitly.
        Presence presence = getContactUICtrl().getPresence(aPosition);
        if (presence != null && presence.getStatus() != null) {
            aViews.presence.setImageDrawable(presence.getStatus().getIcon());
            aViews.presence.setVisibility(View.VISIBLE);
        } else {
            aViews.presence.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to do on voice mail number change
     *
     * @param aVoiceMail           voice mail number which changed
     */
    @Override
    public void onAccountVMNumberChanged ( VoiceMail aVoiceMail ) {

    }


    /**
     * Nothing to do when a new contact is added
     *
     * @param aContactData added contact
     */
    public void onNewContactAdded(ContactData aContactData) {

    }

    /**
     * Nothing to do on buddy request number change
     *
     * @param aNumber
     * @param aTotal
     */
    @Override
    public void onBuddyRequestNumberChanged(int aNumber, int aTotal) {

    }

    /**
     * nothing to do on buddy filter change
     */
    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aType) {

    }

    /**
     * nothing to do on contact filter change
     */
    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType type) {

    }

    /**
     * Nothing to do on subscription request
     *
     * @param aNumber
     * @param aContactId
     * @param aEmail
     */
    public void onSubscriptionRequest(String aNumber, String aContactId, String aEmail) {

    }

//=====================================CLICKABLE BUTTONS===========================================

    @Override
    public void onClick(View view) {
        // The filter is switched to contacts before this same screen is shown again.
        if(view.getId() == R.id.b_contacts_screen_switch_to_contacts) {
            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.GBAllContacts, false);
        }
        else if(view.getId() == R.id.b_contacts_screen_switch_to_genband_friends) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen, false);
        }
        else if(view.getId() == R.id.b_contacts_screen_switch_to_genband_directory) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBDirectoryContactListScreen, false);
        }
        else if (view.getId() == R.id.add_contact) {
            ContactFullInfo contact = new ContactFullInfo();
            getContactUICtrl().setContactForScreens(contact);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
        }
    }
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

    /*
     * Confirmation dialog is needed to delete contact
     */
    @Override
    protected AlertDialog createDeleteContactDialog(final int aContactId,final int aEntryId)
    {
        // Not cancelable, so Back does not close the dialog. Only Yes or No close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder
                .setMessage(getMainActivity().getString(getStringId(ContactScreen.EStringIDs.E_ARE_YOU_SURE)))
                .setCancelable(false)
                .setPositiveButton(getMainActivity().getString(getStringId(ContactScreen.EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener()
                {//Remove from contacts
                    @Override
                    public void onClick(DialogInterface aDialog, int aId)
                    {
                        // The deletion uses aContactId only; aEntryId plays no part.
                        getContactUICtrl().deleteContact(aContactId);
                    }
                })
                .setNegativeButton(getMainActivity().getString(getStringId(ContactScreen.EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener()
                {//just close the dialog
                    @Override
                    public void onClick(DialogInterface aDialog, int aId)
                    {
                        aDialog.cancel();
                    }
                });

        return builder.create();
    }// createDeleteContactDialog()




//=====================================ACTION BAR===========================================
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_contact) {
			ContactFullInfo contact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(contact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		
		// Returns true for every item, including ids this screen does not handle.
		return true;
	}
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Adds the new-contact item each time this is called.
		menu.add(0, R.id.menu_new_contact, 0, R.string.tAddContact);		
		return true;
	}

    /**
     * Nothing to do on primary account change.
     */
    @Override
    public void onPrimaryAccountChanged(Account aAccount) {

    }

    @Override
    protected void onStart() {
        // Panning keeps the focused field visible while the soft keyboard is open.
        super.onStart();
        //pan the window when the virtual keyboard is shown
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //close virtual keyboard
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using this screen's window token before the input mode is reset
        // for the next screen.
        imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

}//GBAllContactListScreen
