/*
 * Backs a list view of directory contacts held by the Genband contact UI controller, asking it for
 * the count and for each entry by position instead of keeping a copy. Errors from those reads are
 * shown as long toasts and logged, and the list falls back to zero rows or a null item. A tap
 * converts the entry to a full contact, attaches a presence and opens the details screen. A long
 * press builds a menu that, when the personal address book is enabled, offers an add-as-friend
 * entry, and clicking that entry opens the friend edit screen. initSearch passes a search string
 * on to the controller.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import java.util.List;

/**
 * Implements the three listener interfaces so one instance can be registered on the list for item
 * clicks, context menu creation and menu item clicks.
 */
public class GBDirectoryContactListScreenListAdapter extends BaseAdapter
	implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	
	private MainActivity mMainActivity;
	private IGenbandContactUICtrlEvents mGbContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;
	/**
	 * When false, the context menu gets a header title but no entries.
	 */
	private boolean mPabEnabled;
	
	public GBDirectoryContactListScreenListAdapter(MainActivity mainActivity, boolean isPabEnabled) {
		mMainActivity = mainActivity;
		mPabEnabled = isPabEnabled;
		// Both event interfaces are fetched once here, so the adapter keeps using the instances
		// that were current at construction.
		mGbContactUIEvents = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
		mContactUIEvents = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
	}

	@Override
	public int getCount() {
		int count = 0;
		// A pending error message comes first. Reading it also erases it, so it is shown once, and
		// the list reports zero rows for this pass without asking for the size.
		String errorMessage = mGbContactUIEvents.getAndEraseErrorMessage();
		if(errorMessage != null){
			CustomToast.makeCustText(mMainActivity, errorMessage, Toast.LENGTH_LONG).show();
		}else{
			try {
				count = mGbContactUIEvents.getDirectoryListSize();
			} catch (GenbandException e) {
				CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e("GBDirectoryContactListScreenListAdapter", "", e);
			}
		}
		// Stays 0 if the size lookup throws.
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns null when the lookup throws, after the error toast.
		Object res = null;
		try {
			res = mGbContactUIEvents.getDirectoryContactItem(position);
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBDirectoryContactListScreenListAdapter", "", e);
		}
		return res;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id only identifies a row within the current
		// directory contents.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		try {
			// Reuses a recycled row when the list provides one; otherwise inflates a new one
			// without a parent.
			if (v == null) {
				LayoutInflater layoutInflater = 
					(LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(R.layout.gb_contact_list_item, null);
			}
		
			GenbandContactDataObject contact = mGbContactUIEvents.getDirectoryContactItem(position);
	
			// With a null contact the view is returned untouched.
			if(contact != null) {
				TextView name = (TextView) v.findViewById(R.id.tv_contact_name);
				TextView presenceStatus = (TextView) v.findViewById(R.id.tv_contact_pres_status);
				
				if(name != null) {
					// Builds the name from trimmed, non-blank parts. For first name "Ann" and last
					// name "Lee", the default order gives "Ann Lee" and order 2 gives "Lee, Ann".
					// When only one part is present, that part is used alone.
					String nameStr = null;
					// display order 2 puts the last name first
					if(Utils.mDisplayOrder != 2) {
						if(contact.getFirstName() != null && !contact.getFirstName().trim().equals("")) {
							nameStr = contact.getFirstName().trim();
						}
						if(contact.getLastName() != null && !contact.getLastName().trim().equals("")) {
							if(nameStr != null) {
								nameStr += " " + contact.getLastName().trim();
							} else {
								nameStr = contact.getLastName().trim();
							}
						}
					} else {
						if(contact.getLastName() != null && !contact.getLastName().trim().equals("")) {
							nameStr = contact.getLastName().trim();
						}
						if(contact.getFirstName() != null && !contact.getFirstName().trim().equals("")) {
							if(nameStr != null) {
								nameStr += ", " + contact.getFirstName().trim();
							} else {
								nameStr = contact.getFirstName().trim();
							}
						}
					}
					// If both parts are null or blank, falls back to the value of getName.
					if ((nameStr == null) || nameStr.equals("")) {
						nameStr = contact.getName();
					}
					name.setText(nameStr);
				}
				
				if (presenceStatus != null) {
					// Every directory row with a status field has it hidden.
					presenceStatus.setVisibility(View.GONE);
				}
			}
		}
		catch (GenbandException e) 
		{
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBDirectoryContactListScreenListAdapter", "", e);
		}
		// Returned even after an exception, so the list still gets the inflated or recycled row.
		return v;
	}

	/**
	 * Only forwards the string; this adapter does not itself notify the list that its data
	 * changed.
	 */
	public void initSearch(String searchString) {
		mGbContactUIEvents.setDirectorySearchString(searchString);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			// Menu info from a non-adapter view cannot be cast; the menu is then left empty and
			// the failure is only logged.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e) {
			Log.e("GBDirectoryContactListScreenListAdapter", "Wrong bad menu info.", e);
			return;
		}
		try {
			// The pressed row's position selects the contact whose display name becomes the menu
			// header.
			GenbandContactDataObject contact = mGbContactUIEvents.getDirectoryContactItem(info.position);
			menu.setHeaderTitle(contact.getDisplayName());
			if (mPabEnabled) {
				// Item id 2 is the id onMenuItemClick handles as the add-friend action, with this
				// adapter as its click listener.
				menu.add(0, 2, 0, R.string.tAddAsFriend)
						.setOnMenuItemClickListener(this);
			}
		}
		catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBDirectoryContactListScreenListAdapter", "", e);
			return;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			GenbandContactDataObject contactData = mGbContactUIEvents.getDirectoryContactItem(position);
			// Converts the directory entry to a full contact so it can be shown on the shared
			// contact details screen.
			ContactFullInfo contact = GenbandContactDataConversion.getDirectoryContactFullInfo(contactData);
			
			/* Primary account, also used to create Presence in case no Genband friend exists. */
			Account account = mMainActivity.getUIController().getAccountsUICBase()
					.getUICtrlEvents().getPrimaryAccount();
			
			// Without a primary account no presence can be built, so the details screen is not
			// opened.
			if (account == null) {
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
				return;
			}
			
			contact.setAccount(account.getNickname());
			// Looks up friends with the same primary contact address and account id; the first
			// match's presence is reused.
			List<GenbandContactDataObject> friends = mGbContactUIEvents.getContactByAddress(contactData.getPrimaryContact(), contactData.getAccountId());
			Presence presence = null;
			
			if ((friends != null) && (friends.size() > 0)) {
				presence = friends.get(0).getPresence();
			}
			
			// If no friend matched, or the first match has no presence, a new subscribed presence
			// is created from the contact's extension with domain and the primary account.
			if (presence == null) {
				presence = new Presence(contact.getExtensionWithDomain(), account);
				presence.setSubscription(true);
			}
			
			contact.setPresence(presence);

			// The contact is handed over through the contacts controller before the screen is
			// opened with a key that marks it as the Genband directory view.
			mContactUIEvents.setContactForScreens(contact);
			MainActivity m = mMainActivity;
			m.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
							ContactDetailsScreen.ContactViewScreenType.GenbandDirectory), true);
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBDirectoryContactListScreenListAdapter", "", e);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		
		try {
			// A menu info of another type throws ClassCastException here; it is caught below and
			// the result becomes false.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			GenbandContactDataObject contactData = mGbContactUIEvents.getDirectoryContactItem(info.position);
			switch (item.getItemId()) {
			case 2:
			{
				ContactFullInfo contact = GenbandContactDataConversion.getDirectoryContactFullInfo(contactData);
				// Opens the friend edit screen only if no friend with this address and account id
				// exists yet; otherwise a toast reports that the contact already exists.
				if (!mGbContactUIEvents.isFriendContact(contactData.getPrimaryContact(), contactData.getAccountId())) {
					mContactUIEvents.setContactForScreens(contact);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
				} else {
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 3:
			{
				// Checks the local contacts for the primary contact number. If the number is
				// absent, hands the converted contact over and opens the contact edit screen in
				// Genband mode.
				if (!mContactUIEvents.isNumberExistingInContacts(contactData.getPrimaryContact())) {
					ContactFullInfo contact = GenbandContactDataConversion.getDirectoryContactFullInfo(contactData);
					mContactUIEvents.setContactForScreens(contact);
					mContactUIEvents.setContactType(ContactsEditScreen.ContactEditScreenType.Genband);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
							new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(),
									ContactsEditScreen.ContactEditScreenType.Genband));
				} else {
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
		}
		catch (ClassCastException e) {
			result = false;
			Log.e("GBDirectoryContactListScreenListAdapter", "Wrong bad menu item.", e);
		}
		catch (GenbandException e) {
			result = false;
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBDirectoryContactListScreenListAdapter", ".", e);
		}
		
		// True, meaning the click is consumed, unless one of the exceptions above was caught;
		// unmatched ids also return true.
		return result;
	}
}
