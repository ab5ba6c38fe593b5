/*
 * Backs the contact list screen and handles its actions. Rows, counts and items are read live from
 * the contact UI controller. refillList takes a snapshot of that list and builds an alphabetical
 * section index, a map from first-letter key to first row, that the screen uses for fast
 * scrolling. A tap on a row opens the same context menu as a long press. Each menu item then
 * either opens the add-contact editor or starts a voice or video call.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BWContactListScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener,
		View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, SectionIndexer {
	private MainActivity mMainActivity;
	private IContactsUICtrlEvents mContactUIEvents;
	private IBWContactUICtrlEvents mBwContactUIEvents;
	private BWContactListScreen mScreen;
	private AlertDialog mDialog;
	/**
	 * Snapshot of the controller's contacts taken by refillList. It is used only to build the
	 * section index, so it can fall behind what getCount and getItem return.
	 */
	private List<BWContactDataObject> mAllContacts;
	/**
	 * Maps each upper-case first-letter key, or "#", to the first list position whose name yields
	 * that key.
	 */
	private Map<String, Integer> mIndexer;
	/**
	 * Keys of mIndexer in sorted order; always rebuilt together with mIndexer.
	 */
	private String[] mSections;

	public BWContactListScreenListAdapter(MainActivity activity, BWContactListScreen screen) {
		mMainActivity = activity;
		mBwContactUIEvents = activity.getUIController().getBWContactUICBase().getUICtrlEvents();
		mContactUIEvents = activity.getUIController().getContactsUICBase().getUICtrlEvents();
		mScreen = screen;

		// The collections and mScreen must be set before refillList runs, because it clears
		// mAllContacts and calls back into mScreen.
		mAllContacts = new ArrayList<BWContactDataObject>();
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[0];
		refillList();
	}

	/**
	 * A failed call request shows a toast. Any showing dialog is dismissed through the dialog
	 * controller whether or not the call started.
	 */
	private void makeCall(String phoneNumber) {
		boolean result = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(phoneNumber, "");
		if (!result) {
			CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
		}
		if ((mDialog != null) && mDialog.isShowing()) {
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
		}
	}

	/**
	 * Same as makeCall but for a video call, and it leaves any dialog as it is.
	 */
	private void makeVideoCall(String phoneNumber) {
		boolean result = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(phoneNumber, "");
		if (!result) {
			CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getCount() {
		// Read live from the controller, so the count follows its current search filter, not the
		// refillList snapshot.
		return mBwContactUIEvents.getListSize();
	}

	@Override
	public Object getItem(int position) {
		return mBwContactUIEvents.getContactItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns -1 when no contact's name falls under the given key.
	 */
	public int getListPositionForSection(String section) {
		return mIndexer.containsKey("" + section) ? mIndexer.get(section) : -1;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Indices past the last section map to the last contact. With sections {"#","A","B"},
		// index 3 gives mAllContacts.size() - 1, which is -1 when the snapshot is empty.
		return sectionIndex > mSections.length - 1 ? mAllContacts.size() - 1 : mIndexer.get(mSections[sectionIndex]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused as they are; only a missing one is inflated.
		if (convertView == null) {
			convertView = View.inflate(mMainActivity, R.layout.bw_contact_list_item, null);
		}
		
		BWContactDataObject contactItem = mBwContactUIEvents.getContactItem(position);
		
		if (contactItem != null){
			TextView tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			
			if (tvContactName != null){
				tvContactName.setText(contactItem.getFirstName() + " " + contactItem.getLastName());
			}
		}
		// Fonts are applied on every call, so reused rows get them as well.
		Utils.applyFontsToAllChildViews((ViewGroup) convertView, false);
		return convertView;
	}

	/**
	 * Filtering happens in the controller; the section index keeps the positions from the last
	 * refillList until that runs again.
	 */
	public void initSearch(String s) {
		mBwContactUIEvents.setSearchString(s);
		notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo contextMenu;
		try {
			// Only adapter-view menu info carries a row position; any other kind makes the menu
			// quietly not open.
			contextMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("BWContactListScreenListAdapter", "Wrong bad menu info.", e);
			return;
		}
      // Uses the same position offset as onMenuItemClick, so the menu header and the chosen action
      // refer to the same contact.
      BWContactDataObject contactItem = mBwContactUIEvents.getContactItem(contextMenu.position - 1);
      String firstAndLastName = contactItem.getFirstName() + " " + contactItem.getLastName();
      String email = contactItem.getUserID();
      // The header shows the user ID, or the phone number when the user ID is null or blank.
      email = email == null || email.trim().isEmpty() ? contactItem.getNumber() : email;
      // The contact counts as known if either its number or its user ID is already in the local
      // contacts.
      boolean contactExists = mContactUIEvents.isNumberExistingInContacts(contactItem.getNumber()) || mContactUIEvents.isNumberExistingInContacts(contactItem.getUserID());
      boolean imDeviceExists = !mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents()
              .getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty();
      Account primaryAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents()
              .getPrimaryAccount();
      boolean imSessionExists = primaryAccount != null && primaryAccount.getIsIMPresence();
      
      menu.setHeaderTitle(firstAndLastName + " : " + email);
      
      //If unknown, show add contact
		if (!contactExists && contactItem.getNumber() != null && contactItem.getNumber().length() != 0)
		{
			// Offered only for an unknown contact that has a non-empty number; item id 2 is
			// handled in onMenuItemClick.
			menu.add(0, 2, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
		}

      // Ids 3 and 6 choose voice or video in onMenuItemClick; both labels show the same address as
      // the header.
      menu.add(0, 3, 0, LocalString.getStr(R.string.tPhoneTypeCall, " " + email)).setOnMenuItemClickListener(this);
      menu.add(0, 6, 0, LocalString.getStr(R.string.tPhoneTypeVideoCall, " " + email)).setOnMenuItemClickListener(this);
  }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View row, int itemIndex, long id) {
		// A plain tap opens the context menu, so a tap and a long press offer the same actions.
		row.showContextMenu();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		AdapterView.AdapterContextMenuInfo contextMenu;
		try {
			contextMenu = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e) {
			Log.e("BWContactListScreenListAdapter", "Wrong bad menu item.", e);
			return false;
		}
		BWContactDataObject contactItem = mBwContactUIEvents.getContactItem(contextMenu.position - 1);
		String number = contactItem.getUserID();
		// fall back to the number shown in the menu when there is no user ID
		if (number == null || number.trim().isEmpty()) {
			number = contactItem.getNumber();
		}
		// A number with an extension (dialling characters before the first "x") keeps only the text
		// between the first and second "x", e.g. "5551234x200" becomes "200"; a user ID or SIP
		// address is called whole.
		if (number != null && number.matches("[-+() 0-9]+x.*"))
		{
			number = number.split("x")[1];
		}

		// Ids match those given in onCreateContextMenu. Every handled id returns true, even when
		// no session could be started.
		switch (item.getItemId()) {
			case 2:
			{
				// The converted contact must be set for the screens before the edit screen is
				// shown, since that screen reads it.
				ContactFullInfo toAdd = BWContactDataConversion.getContactFullInfo(contactItem);
				mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(toAdd);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
				return true;
			}
			case 3:
			{
				makeCall(number);
				return true;
			}

			case 4:
			{
				// Starts an IM session on the primary account, addressed by the contact's user ID.
				// Without a primary account only a toast is shown.
				Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				if (account != null) {
					String accountName = account.getNickname();
					ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
							.startImSession(accountName, "#SMS_SESSION#", ImSession.ESessionType.eIM);

					if (imSession != null) {
						imSession.setRemoteName(contactItem.getUserID());
						String fullName = contactItem.getFirstName() + " " + contactItem.getLastName();
	                 imSession.setNickname(fullName);
						// The session is stored as the last one before the conversation screen
						// opens, so the screen can pick it up.
						mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
					}
				}
				else {
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case 5:
			{
				Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				if (account != null) {
					String accountName = account.getNickname();
					ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
							.startImSession(accountName, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
					if (imSession != null) {
	                 String fullName = contactItem.getFirstName() + " " + contactItem.getLastName();
	                 imSession.setRemoteName(contactItem.getUserID());
	                 imSession.setRemoteAddress(contactItem.getUserID());
	                 imSession.setNickname(fullName);
	                 // The -1 contact id means the SMS session is not tied to a local contact.
	                 imSession.setContactId(-1);
						mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
					}
				}
				else {
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case 6:
			{
				makeVideoCall(number);
				return true;
			}
			default:
				// Unknown ids return false, so the menu can pass the click on.
				return false;
		}
	}

	public void refillList() {
		// Copies the controller's current list, then rebuilds the index and the sorted section
		// keys, and tells the screen the indices changed.
		mAllContacts.clear();
		for (int i = 0; i < mBwContactUIEvents.getListSize(); i++){
			mAllContacts.add(mBwContactUIEvents.getContactItem(i));
		}

		mIndexer = new HashMap<String, Integer>();
		int dataSize = mAllContacts.size();
		for (int i = 0; i < dataSize; i++) {
			BWContactDataObject info = mAllContacts.get(i);
			String contactFirstName = "";
			if (info.getFirstName() != null)
				contactFirstName = info.getFirstName().trim() + " ";
			if (info.getLastName() != null)
				contactFirstName += info.getLastName().trim();
			contactFirstName = contactFirstName.trim();

			// The name is the trimmed first name, a space and the trimmed last name, trimmed
			// again. Null parts are skipped. An empty result or a non-letter first character goes
			// under "#": " 9 Zed" becomes "9 Zed" and so "#".
			char firstLetter = contactFirstName.isEmpty() ? '#' : contactFirstName.charAt(0);
			if (!Character.isLetter(firstLetter)) {
				firstLetter = '#';
			}

			String sectionKey = new String("" + firstLetter).toUpperCase(Locale.getDefault());
			// Only the first position per key is kept. For names "alice", "Bob", "9z", "anna" the
			// map is A→0, B→1, #→2, and anna adds nothing.
			if (!mIndexer.containsKey(sectionKey)) {
				mIndexer.put(sectionKey, i);
			}
		}

		Set<String> keys = mIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			keyList.add(it.next());
		}
		// Natural String order puts "#" before the letters A to Z.
		Collections.sort(keyList);
		mSections = new String[keyList.size()];
		mSections = keyList.toArray(mSections);
		// Called on every refill, including the one in the constructor.
		mScreen.onIndicesChanged();
	}
}
