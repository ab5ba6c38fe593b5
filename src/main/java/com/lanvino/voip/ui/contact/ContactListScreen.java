/*
 * Contacts tab of the contact group: it binds the tab buttons that switch to the buddy, LDAP and
 * BroadWorks lists, and decides from feature settings which tabs appear and how their end
 * drawables are rounded. It also draws each row's presence icon and note. Tab clicks hide the soft
 * keyboard and ask the screen manager for the target screen. The add button and the new-contact
 * menu item both hand an empty ContactFullInfo to the contacts controller before opening the edit
 * screen. Deleting goes through a confirmation dialog that also removes the matching buddy,
 * updates the adapter's search results and may start a contact sync.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.solmetro.gd.R;

public class ContactListScreen extends ContactScreen {
	protected static final String LOG_TAG = "ContactListScreen";
	/**
	 * Assigned in initLayoutComponenents and read by makeTabsVisible.
	 */
	private Button mSwitchToBuddies, mSwitchToLdap, mSwitchToBroadWorks;
	
    public ContactListScreen(MainActivity activity) {
    	super(activity);
	}
    
	@Override
    protected void initLayoutComponenents()
    {
    	mSwitchToBuddies		= (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_buddies);
    	mSwitchToLdap			= (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_ldap);
    	mSwitchToBroadWorks 	= (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_broadworks);
    }
	
	
	@Override
	public EScreen getScreen() {
		return EScreen.AllContacts;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pan mode shifts the window so the focused field stays above the keyboard instead of
		// resizing the layout; onStop resets it to unspecified when the screen goes away.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVMNumber) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {}
	
	@Override
	public void onAccountStatusChanged(Account aAccount,
			EAccountStatus aStatus, int aCode, String aMessage) {}
	
	@Override
	public void onBuddyRequestNumberChanged(int online, int offline) {
	}
	
	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilter) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aFilter) {
	}

	@Override
	protected void managePresence(ContactsListItemViews views, int position) {
	// Icon and note are shown together only when both the presence and its status are non-null;
	// otherwise both are hidden, so a row never shows a note without a status icon.
	Presence pres = getContactUICtrl().getPresence(position);
    if(pres != null && pres.getStatus() != null)
    {
        views.presence.setImageDrawable(pres.getStatus().getIcon());
        views.buddyNote.setText(pres.getPresenceNote());
        views.presence.setVisibility(View.VISIBLE);
        views.buddyNote.setVisibility(View.VISIBLE);
    }
    else
    {
        views.presence.setVisibility(View.GONE);
        views.buddyNote.setVisibility(View.GONE);
    }
	}
	
	@Override
	public void onClick(View v) {
		// The contacts and buddies tabs also set the buddy controller's contact filter type before
		// switching; the LDAP and BroadWorks tabs only switch screens.
		if (v.getId() == R.id.b_contacts_screen_switch_to_contacts)
		{
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
		}
		else if (v.getId() == R.id.b_contacts_screen_switch_to_buddies)
		{
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen, false);
		}
		else if (v.getId() == R.id.b_contacts_screen_switch_to_broadworks)
		{
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eBWContactListScreen, false);
		}
		else if (v.getId() == R.id.b_contacts_screen_switch_to_ldap) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eLdapContactListScreen, false);
		}
		else if (v.getId() == R.id.add_contact) {
			// The empty contact is handed to the controller before the edit screen is shown.
			ContactFullInfo contact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(contact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		else if (v.getId() == R.id.sync_contacts) {
			handleContactSyncRequest();
		}
		
	}
	
	public void onSubscriptionRequest(String fromNum, String toAsHint,
			String contactId) {}

	/**
	 * Returns the tab bar visibility. It returns View.GONE when presence, LDAP and BroadWorks
	 * are all off. That path skips the LDAP and BroadWorks setup and recolorTabs.
	 */
	@Override
	protected int makeTabsVisible()
	{
		int visible;
		mSwitchToAllContacts.setVisibility(View.VISIBLE);
		mSwitchToAllContacts.setOnClickListener(this);
		
		// Example: presence feature and setting both on, LDAP and BroadWorks off: buddies shows,
		// all-contacts gets the left drawable, buddies gets filter_right, BroadWorks stays hidden
		// and the tabs are recolored.
		if(mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence))
		{
			mSwitchToBuddies.setVisibility(View.VISIBLE);
			mSwitchToBuddies.setOnClickListener(this);
		}
		else
		{
			mSwitchToBuddies.setVisibility(View.GONE);
			if(!mSettingsUICtrl.ldapEnabled() && !mSettingsUICtrl.broadWorksEnabled()){
				mSwitchToAllContacts.setVisibility(View.GONE);
				visible = View.GONE;
				return visible;
			}
		}
		if(mSettingsUICtrl.ldapEnabled())
		{
			mSwitchToLdap.setOnClickListener(this);
			mSwitchToLdap.setVisibility(View.VISIBLE);
		}
		else
			mSwitchToLdap.setVisibility(View.GONE);		
		 //if all other tabs are gone we better set right corners rounded 
		if(mSettingsUICtrl.broadWorksEnabled())
			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
		else
			mSwitchToBroadWorks.setVisibility(View.GONE);
		// All-contacts is the leftmost tab and gets the right-rounded drawable only when it is the
		// sole visible tab; with presence off and LDAP on, LDAP is visible, so the left drawable
		// is used.
		if(mSwitchToBuddies.getVisibility() == View.GONE && mSwitchToLdap.getVisibility() == View.GONE && mSwitchToBroadWorks.getVisibility() == View.GONE)
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		else
			mSwitchToAllContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);
		
		// Buddies gets the right-rounded drawable when it is the last visible tab. BroadWorks
		// visibility has already been set from the setting above.
		if(mSwitchToLdap.getVisibility() == View.GONE && mSwitchToBroadWorks.getVisibility() == View.GONE)
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_right);
		else
			mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
		
		// BroadWorks is placed last, so when enabled it gets the right-rounded drawable and its
		// click listener here.
		if(mSettingsUICtrl.broadWorksEnabled())
		{
			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
			mSwitchToBroadWorks.setOnClickListener(this);
			mSwitchToBroadWorks.setBackgroundResource(R.drawable.filter_right);
		}
		super.recolorTabs();
		visible = View.VISIBLE;
		return visible;
	}
		
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// The new-contact item is added only when a search handler exists and its search is not
		// visible; returning true keeps the menu shown.
		if (mSearchHandler != null && !mSearchHandler.isSearchVisible())
			menu.add(MENU_OPTIONS_BASE, R.id.menu_new_contact, MENU_OPTIONS_BASE, R.string.tAddContact);
		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_new_contact)
		{
			ContactFullInfo contact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(contact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}
		// Returns true for any item, so every selection is reported as handled, though only
		// menu_new_contact does anything.
		return true;
	}

	private void hideSoftKeyboard() {
		try{
			// Any failure getting the input service or hiding the keyboard is caught and only
			// logged, so the tab switch that follows still runs.
			InputMethodManager mgr = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
		}catch(Exception eeh){
			Log.e(LOG_TAG, "hideSoftKeyboard error");
		}
	}
	
	public void onNewContactAdded(ContactData contact) {
	}
	
	@Override
	protected ContactsListItemViews createItemViews()
	{
		return new MContactsListItemViews();
	}
	
	protected class MContactsListItemViews extends ContactsListItemViews
	{
		protected MContactsListItemViews()
		{
			super();
		}
	}
	
	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}
	@Override
	protected AlertDialog createDeleteContactDialog(final int conId, final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		// Not cancelable, so only Yes or No closes the dialog.
		builder.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
				.setCancelable(false)
				.setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Extension and account are read before deleteContact runs, so the buddy
						// removal below uses values taken before the contact is removed; a null
						// extension skips buddy removal.
						ContactsDB db = new ContactsDB(Utils.getContext());
						String ext = db.getExtensionWithDomainForUser(conId);
						String account = db.getAccountForUser(conId);
						boolean contactDeleted = getContactUICtrl().deleteContact(conId);
						//delete contact for buddy as well
						if(ext != null && contactDeleted)
							getBuddyUICtrl().removeBuddy(account, ext);
						// Both adapter updates run only after a successful delete. First the id is
						// removed from the search results, and boxing conId means the value is
						// removed rather than an index. Then the row at position is removed. The
						// current adapter is cast, so it must be that list adapter type here.
						if (contactDeleted) {
							((BriaContactsListAdapter)getCurrentAdapter()).getSearchResults().remove(Integer.valueOf(conId));
							((BriaContactsListAdapter)getCurrentAdapter()).removeFromSearchResults(position);
						}
						// A contact sync is triggered only after a successful delete and only when
						// the matching sync setting is on.
						if (contactDeleted && getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersNabSync))
							getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
						// The database opened above is closed whether or not the delete succeeded.
						db.close();
					}
				}).setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// The dialog is only built here; showing it is left to the caller.
		return builder.create();
	}
}
