/*
 * Adapts the Genband friends contact list to a ListView, with an alphabetic section index, a
 * context menu and item clicks. Counts, items and rows are fetched live from the Genband contact
 * UI controller, always passing the showAllFriendsContacts flag. refreshData takes a separate
 * snapshot into mFriendList, used only to build the section index. Clicks and menu actions look
 * the contact up again by position, then open a details, vCard, edit or messaging screen through
 * MainActivity, or delete the entry. Controller failures surface as GenbandException and are shown
 * as a long toast and logged, not rethrown.
 */
package com.lanvino.voip.ui.contact;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.SimpleManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contact.ContactsEditScreen.ContactEditScreenType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GBFriendsContactListScreenListAdapter 
extends BaseAdapter 
implements OnMenuItemClickListener, 
			OnCreateContextMenuListener, 
			OnItemClickListener,
			SectionIndexer
{
	/**
	 * Snapshot of the controller's items, taken in initList; it feeds only the section index,
	 * while getCount, getItem and getView query the controller directly.
	 */
	List<GenbandContactDataObject> mFriendList = new ArrayList<GenbandContactDataObject>();
	private MainActivity mMainActivity;
	private GBFriendsContactListScreen mFriendsScreen;

	private IGenbandContactUICtrlEvents gbContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;
	private IBuddyUICtrlEvents mBuddyUIEvents;
	private ISettingsUiCtrlActions mSettingsUIEvents;

	/**
	 * Maps each section key (an upper-case letter, or "#") to the index of the first snapshot
	 * entry that starts with it.
	 */
	private Map<String, Integer> mIndexer;
	/**
	 * Section keys sorted in natural string order, so "#" comes before the letters; rebuilt only
	 * by refreshData.
	 */
	private String[] mSections;
	/**
	 * Passed on every controller query to choose which friends the controller returns; the section
	 * index is not rebuilt when it changes.
	 */
	private boolean showAllFriendsContacts = true;

	/**
	 * All four controller interfaces are fetched before refreshData runs, because refreshData
	 * reads the list through gbContactUIEvents and calls back into friendsScreen, which therefore
	 * must not be null.
	 */
	public GBFriendsContactListScreenListAdapter(MainActivity mainActivity, GBFriendsContactListScreen friendsScreen)
	{
		mMainActivity = mainActivity;
		mFriendsScreen = friendsScreen;
		gbContactUIEvents = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
		mContactUIEvents = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUIEvents = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		mSettingsUIEvents = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();

		mFriendList = new ArrayList<GenbandContactDataObject>();
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[0];

		refreshData();
	}

	/**
	 * Builds "first last" plus " | name" when both parts exist, for example first "Ann", last null
	 * and name "ann01" gives "Ann | ann01"; with no first or last name it falls back to the name
	 * alone, which may itself be null.
	 */
	private void adaptDisplayName(GenbandContactDataObject gbContact, ContactFullInfo contact){
		String userName = ((gbContact.getFirstName() != null ? gbContact.getFirstName() : "") + " "
				+ (gbContact.getLastName() != null ? gbContact.getLastName() : "")).trim();

		if(userName == null || userName.equals("")){
			userName = gbContact.getName();
		} else if (gbContact.getName() != null && !gbContact.getName().equals("")) {
			userName += " | " + gbContact.getName();
		}

		contact.setDisplayName(userName);
	}

	/**
	 * Opens a ContactsDB for this one deletion and closes it straight away, so no database handle
	 * outlives the call.
	 */
	private void deleteExtension(int id) {
		ContactsDB contactsDB = new ContactsDB(mMainActivity);
		contactsDB.deleteExtension(id);
		contactsDB.close();
	}

	/**
	 * Fills the snapshot from the controller, one item per index up to the reported size.
	 */
	private void initList()
	{
		try {
			int friendListSize = gbContactUIEvents.getListSize(showAllFriendsContacts);
			mFriendList.clear();
			GenbandException gbExcp = null;
			for (int i = 0; i < friendListSize; i++) {
				// A failing item is skipped so the rest still load; only the last exception is
				// kept and rethrown after the loop, so the user sees one toast while the snapshot
				// keeps every item that did load.
				try {
					mFriendList.add(gbContactUIEvents.getContactItem(i, showAllFriendsContacts));
				} catch (GenbandException e) {
					gbExcp = e;
				}
			}
			if (gbExcp != null) throw gbExcp;
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
		}
	}

	@Override
	public int getCount()
	{
		int result = 0;
		// Reading the controller's pending error message also erases it, so each message is
		// toasted once, on the next count request.
		String errorMessage = gbContactUIEvents.getAndEraseErrorMessage();
		if(errorMessage != null) {
			CustomToast.makeCustText(mMainActivity, errorMessage, Toast.LENGTH_LONG).show();
		}

		try {
			// If the size cannot be read the adapter reports 0 rows, which empties the list
			// instead of crashing it.
			result = gbContactUIEvents.getListSize(showAllFriendsContacts);
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
		}
		return result;
	}

	@Override
	public Object getItem(int position)
	{
		GenbandContactDataObject resultItem = null;
		try {
			// Returns null after showing the toast if the controller throws.
			resultItem = gbContactUIEvents.getContactItem(position, showAllFriendsContacts);
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
		}
		return resultItem;
	}

	@Override
	public long getItemId(int position)
	{
		// Position 0 yields -1, position 1 yields 0; this matches the position - 1 offset used by
		// the click and menu handlers.
		return position - 1;
	}

	/**
	 * Looks up the first snapshot index for a section key, or -1 if no name starts with that key.
	 */
	public int getListPositionForSection(String section) 
	{		
		if(mIndexer.containsKey("" + section))
			return mIndexer.get(section);
		return -1;
	}

	public int getPositionForSection(int section)
	{
		// A section past the end maps to the last snapshot index; with an empty snapshot and no
		// sections, section 0 gives 0 - 1 = -1.
		if (section > mSections.length - 1) {
			return mFriendList.size() - 1;
		}
		return mIndexer.get(mSections[section]);	
	}
	
	/**
	 * Reads the current search phrase back from the controller, where initSearch stores it.
	 */
	public String getSearchString()
	{
		return gbContactUIEvents.getFriendsSearchString();
	}


	public int getSectionForPosition(int position) 
	{
		return 1;
	}

	/**
	 * Returns the sorted keys built by refreshData; the array is replaced, not changed in place,
	 * on each refresh.
	 */
	public Object[] getSections()
	{
		return mSections;
	}

	/**
	 * Uses the position as given when indexing the controller, unlike the click and menu handlers,
	 * which subtract one.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewgroup)
	{
		GenbandContactDataObject currentItem;
		try
		{
			if(view == null)
			{
				view = View.inflate(mMainActivity, R.layout.gb_contact_list_item, null);
			}
			// Every visible field below is set in each branch, because a recycled view still shows
			// the previous contact's name, presence and avatar.
			currentItem  = gbContactUIEvents.getContactItem(i, showAllFriendsContacts);
			if(currentItem != null)
			{
				String name = null;
				TextView tv = (TextView) view.findViewById(R.id.tv_contact_name);
				
				// 2: last name first
				if (Utils.mDisplayOrder == 2) {
					if (currentItem.getLastName() != null && !currentItem.getLastName().trim().equals(""))
						name = currentItem.getLastName().trim();
					if (currentItem.getFirstName() != null && !currentItem.getFirstName().trim().equals("")) {
						if (name != null) {
							name = name + ", " + currentItem.getFirstName().trim();
						}
						else {
							name = currentItem.getFirstName().trim();	
						}
					}
				}
				else {
					// Any other display order gives "Ann Smith"; blank or whitespace-only parts
					// are ignored.
					if (currentItem.getFirstName() != null && !currentItem.getFirstName().trim().equals(""))
						name = currentItem.getFirstName().trim();
					if (currentItem.getLastName() != null && !currentItem.getLastName().trim().equals("")) {
						if (name != null) {
							name = name + " " + currentItem.getLastName().trim();
						}
						else {
							name = currentItem.getLastName().trim();	
						}
					}
				}
				// With neither part usable, the contact's name is shown instead.
				if (name == null || name.equals("")) {
					name = currentItem.getName();
				}
				
				if (tv != null) {
					tv.setText(name);
				}

				ImageView iv = (ImageView) view.findViewById(R.id.iv_presence_status);
				TextView tVstatus = (TextView) view.findViewById(R.id.tv_contact_pres_status);
				// Only buddies show presence; the icon is made INVISIBLE so it keeps its space,
				// while the status text is set to GONE and takes no space.
				if(currentItem.isBuddy())
				{
					iv.setVisibility(View.VISIBLE);
					tVstatus.setVisibility(View.VISIBLE);
					if(currentItem.getPresence() != null)
					{
						boolean bIsTelephonicaPresence = false;
						com.lanvino.common.controller.accounts.Account acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(currentItem.getAccountId());
						// Presence is treated as Telefonica style when the contact's account uses
						// either Telefonica presence mode; a missing account counts as not
						// Telefonica.
						if(acc != null && (acc.getInt(EAccSetting.GenbandPresenceMode) == SimpleManager.GENBAND_PRESENCE_MODE_TELEFONICA
								|| acc.getInt(EAccSetting.GenbandPresenceMode) == SimpleManager.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE)
								)
							bIsTelephonicaPresence = true;

						// In Telefonica mode an eOther status shows the free-text presence note
						// instead of the status name; every other case shows the status icon and
						// name.
						if(!bIsTelephonicaPresence || currentItem.getPresence().getStatus() != EPresenceStatus.eOther)
						{
							iv.setImageResource(currentItem.getPresence().getStatus().getIconResourceId());
							tVstatus.setText(currentItem.getPresence().getStatus().getString() + " ");
						}
						else		// Telefonica specific presence mode 
						{
							iv.setImageResource(EPresenceStatus.eOther.getIconResourceId());
							tVstatus.setText(currentItem.getPresence().getPresenceNote() + " ");
						}
					} else
					{
						iv.setVisibility(View.INVISIBLE);
						tVstatus.setVisibility(View.GONE);
					}
				} else
				{
					iv.setVisibility(View.INVISIBLE);
					tVstatus.setVisibility(View.GONE);
				}

				ImageView avatarVw = (ImageView) view.findViewById(R.id.iv_contact_image);
				if(currentItem.getPhotoBitmap() != null)
					avatarVw.setImageBitmap(currentItem.getPhotoBitmap());
				else
				{
					avatarVw.setImageResource(R.drawable.default_avatar);
					Log.w("GBFriendsContactListScreenListAdapter", "Genband friend " + tv.getText() + " has no picture!");
				}
			}
		}
		catch (GenbandException e)
		{
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
			return view;
		}

		// Applies the app fonts to every child of the row, on each bind as well as on first
		// inflation.
		Utils.applyFontsToAllChildViews((ViewGroup)view, true);
		return view;
	}
	
	public void initSearch(String searchPhrase)
	{
		// Stores the phrase in the controller, which getCount and getView query, then asks the
		// list to redraw; the section index is not rebuilt here.
		gbContactUIEvents.setFriendsSearchString(searchPhrase);
		notifyDataSetChanged();
	}
	
	public boolean isFirstLoadingFriends()
	{
		return gbContactUIEvents.isFirstLoadingFriends();
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenuInfo contextmenuinfo)
	{
		Log.d("GBFriendsContactListScreenListAdapter", "Creating friends context menu: started");

		AdapterContextMenuInfo adapterMenuInfo = null;
		try
		{
			// The menu info must come from an AdapterView, since it carries the clicked position;
			// any other type stops menu creation after logging.
			adapterMenuInfo = (AdapterContextMenuInfo)contextmenuinfo;
		}
		catch (ClassCastException e)
		{
			Log.e("GBFriendsContactListScreenListAdapter", "Wrong bad menu info.", e);
			return;
		}
		GenbandContactDataObject currentItem;
		try
		{
			// Position 1 maps to controller item 0, the same offset used in onItemClick and
			// onMenuItemClick.
			currentItem = gbContactUIEvents.getContactItem(adapterMenuInfo.position - 1, showAllFriendsContacts);
		} catch (GenbandException e)
		{
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
			return;
		}

		contextmenu.setHeaderTitle(R.string.cl_context_header);
		
		// XMPP friends get view, delete and IM only, since the edit branch in onMenuItemClick
		// handles only PAB and local entries.
		if (currentItem.getType()==ContactType.eXmpp) {
			contextmenu.add(0, CL_MENU_VIEW, 0, R.string.cl_context_view).setOnMenuItemClickListener(this);
			contextmenu.add(0, CL_MENU_DELETE, 0, R.string.cl_context_delete).setOnMenuItemClickListener(this);
			contextmenu.add(0, CL_MENU_SEND_IM, 0, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
		} else {
			Log.d("GBFriendsContactListScreenListAdapter", "Creating friends context menu: contact number doesn't exist.");
			contextmenu.add(0, CL_MENU_VIEW, 0, R.string.cl_context_view).setOnMenuItemClickListener(this);
			contextmenu.add(0, CL_MENU_EDIT, 0, R.string.cl_context_edit).setOnMenuItemClickListener(this);
			contextmenu.add(0, CL_MENU_DELETE, 0, R.string.cl_context_delete).setOnMenuItemClickListener(this);
			// SMS and IM items appear only when the IM feature is enabled and the matching setting
			// is on.
			if (mSettingsUIEvents.checkAppFeature(ESetting.FeatureImps)) {
				if(mSettingsUIEvents.getBool(ESetting.Sms)){
					contextmenu.add(0, CL_MENU_SEND_SMS, 0, R.string.cl_context_send_sms).setOnMenuItemClickListener(this);
				}
				if(mSettingsUIEvents.getBool(ESetting.ImPresence)){
					contextmenu.add(0, CL_MENU_SEND_IM, 0, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
				}
			}
		}
		Log.d("GBFriendsContactListScreenListAdapter", "Creating friends context menu: finished");
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
	{
		try 
		{
			// The contact is resolved again from the controller on each click, so the row shown
			// and the contact opened match only if the controller list has not changed since the
			// last bind.
			GenbandContactDataObject contact = gbContactUIEvents.getContactItem(position - 1, showAllFriendsContacts);
			
			// PAB entries are converted in memory and shown as a Genband friend, with the combined
			// display name from adaptDisplayName.
			if (contact.getType() == ContactType.ePab){
				
				ContactFullInfo contactFullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(contact);
				adaptDisplayName(contact, contactFullInfo);
				mContactUIEvents.setContactForScreens(contactFullInfo);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
			} else if (contact.getType() == ContactType.eXmpp) {
				XmppBuddy buddy = GenbandContactDataConversion.getXmppBuddy(contact);
				mBuddyUIEvents.setBuddyForDisplay(buddy);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
			} else if (contact.getId() > 0) {
				ContactFullInfo curContact = mContactUIEvents.getFullContactData(contact.getId());
				adaptDisplayName(contact, curContact);
				curContact.setPresence(contact.getPresence());
				mContactUIEvents.setContactForScreens(curContact);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
			}			
		}
		catch (GenbandException e)
		{
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", "", e);
		}
	}

	/**
	 * Menu item ids shared by onCreateContextMenu, which adds the items, and onMenuItemClick,
	 * which dispatches on them.
	 */
	final int CL_MENU_VIEW = 2;
	final int CL_MENU_EDIT = 3;
	final int CL_MENU_DELETE = 4;
	final int CL_MENU_SEND_SMS = 5;
	final int CL_MENU_SEND_IM = 6;

	@Override
	public boolean onMenuItemClick(MenuItem menuitem)
	{
		Log.d("GBFriendsContactListScreenListAdapter", "Menu item clicked on friends context menu: started");

		AdapterContextMenuInfo adapterMenuInfo;
		try
		{
			// A ClassCastException from this cast and a GenbandException from the lookup are both
			// caught at the end, which returns false so the click is not reported as handled.
			adapterMenuInfo = (AdapterContextMenuInfo)menuitem.getMenuInfo();
			GenbandContactDataObject currentItem = gbContactUIEvents.getContactItem(adapterMenuInfo.position - 1, showAllFriendsContacts);
			switch(menuitem.getItemId())
			{
			case CL_MENU_VIEW:
				
				// Unlike onItemClick, this path does not run adaptDisplayName, and a linked local
				// contact opens as ContactViewScreenType.Genband rather than GenbandFriend.
				if (currentItem.getType() == ContactType.ePab){
					ContactFullInfo contact = GenbandContactDataConversion.getFriendsContactFullInfo(currentItem);
					mContactUIEvents.setContactForScreens(contact);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandFriend), true);
				} else if (currentItem.getType() == ContactType.eXmpp) {
					XmppBuddy buddy = GenbandContactDataConversion.getXmppBuddy(currentItem);
					mBuddyUIEvents.setBuddyForDisplay(buddy);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
				}else if (currentItem.getId() > 0){
					ContactFullInfo contact = mContactUIEvents.getFullContactData(currentItem.getId());
					mContactUIEvents.setContactForScreens(contact);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.Genband), true);				}
				
				break;

			case CL_MENU_EDIT:
				
				// PAB entries open the dedicated friend editor; linked local contacts set the
				// Genband edit type before the generic contact editor is shown.
				if (currentItem.getType() == ContactType.ePab){
					ContactFullInfo editContact = GenbandContactDataConversion.getFriendsContactFullInfo(currentItem);
					mContactUIEvents.setContactForScreens(editContact);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen, true);
				} else if (currentItem.getId() > 0) {
					ContactFullInfo contact = mContactUIEvents.getFullContactData(currentItem.getId());
					mContactUIEvents.setContactForScreens(contact);
					mContactUIEvents.setContactType(ContactEditScreenType.Genband);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.eEditContacts.getScreenID(), ContactEditScreenType.Genband, Boolean.valueOf(true)));
				}
				
				break;

			case CL_MENU_DELETE:
				// PAB entries are deleted through the address book service and this branch does
				// not call notifyDataSetChanged; XMPP buddies are removed for their own account.
				if(currentItem.getType() == ContactType.ePab)
					gbContactUIEvents.deleteAddressBookEntryService(currentItem);
				else if (currentItem.getType() == ContactType.eXmpp){
					mBuddyUIEvents.removeBuddy(currentItem.getAccountId(), currentItem.getPrimaryContact());
					notifyDataSetChanged();
				} else {
					// Any other entry has its local extension row deleted by id, then its buddy
					// removed by primary contact.
					deleteExtension(currentItem.getId());
					mBuddyUIEvents.removeBuddy(currentItem.getPrimaryContact());
					notifyDataSetChanged();
				}
				break;
				
			case CL_MENU_SEND_SMS:
				Account acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(currentItem.getAccountId());
				// SMS needs the contact's account to exist and be registered; otherwise only a
				// toast is shown.
				if(acc!=null && acc.isRegistered())
				{
					String accountNickname = acc.getNickname();
					// This placeholder stays as the target when no number is found below.
					String extension 		= "#SMS_SESSION#";
					String nickname		= currentItem.getDisplayName();
					// Stays -1 when the friend is not linked to full contact info.
					int contactId = -1;
					ContactFullInfo curContact = null;
					if(currentItem.getType() == ContactType.ePab){
						curContact = GenbandContactDataConversion.getFriendsContactFullInfo(currentItem);
					} else if (currentItem.getId() > 0) {
						curContact = mContactUIEvents.getFullContactData(currentItem.getId());
					}
					if (curContact != null) {
						// Prefer a mobile number, otherwise the first softphone
						boolean mobileFound = false;
						// For example phones [home, mobile] selects the mobile number; with no
						// mobile the first softphone is used, and with neither the placeholder is
						// kept.
						for(PhoneNumber phone : curContact.getPhones()){
							if(phone.isMobile()){
								extension = phone.getNumber();
								mobileFound = true;
								break;
							}
						}
						if (!mobileFound) {
							for(PhoneNumber softphone : curContact.getSoftphones()){
								extension = softphone.getNumber();
								break;
							}
						}
						nickname = curContact.getDisplayName();
						contactId = curContact.getId();
					} else {
						// Without full contact info the friend's own fields are tried in the order
						// mobile, business, primary contact, then home; the first non-empty one
						// wins.
						if (!TextUtils.isEmpty(currentItem.getMobile())) {
							extension = currentItem.getMobile();
						} else if (!TextUtils.isEmpty(currentItem.getBusinessPhoneNumber())) {
							extension = currentItem.getBusinessPhoneNumber();
						} else if (!TextUtils.isEmpty(currentItem.getPrimaryContact())) {
							extension = currentItem.getPrimaryContact();
						} else if (!TextUtils.isEmpty(currentItem.getHomePhoneNumber())) {
							extension = currentItem.getHomePhoneNumber();
						}
					}

					// The session is tagged with nickname and contact id and stored as the last IM
					// session before the SMS screen opens; a null session opens nothing.
					ImSession crtSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accountNickname, extension, ESessionType.eSMS);
					if(crtSession!=null)
					{
						crtSession.setNickname(nickname);
						crtSession.setContactId(contactId);
						mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(crtSession);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
					}
				} else
				{
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_LONG).show();
				}
				break;
			case CL_MENU_SEND_IM:
				acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(currentItem.getAccountId());

				// With no account found the IM action is dropped silently.
				if (acc != null) {
					String accountNickname 		= acc.getNickname();
					String extension 				= "#SMS_SESSION#";
					String nickname 				= currentItem.getDisplayName();
					int contactId = -1;
					
					// PAB and SIP entries take the extension and id from full contact info; for
					// eSip the id is used as is, with no check that it is above zero.
					if (currentItem.getType() == ContactType.ePab){
						ContactFullInfo curContact = GenbandContactDataConversion.getFriendsContactFullInfo(currentItem);
						extension = curContact.getExtension();
						contactId = curContact.getId();
					} else if (currentItem.getType() == ContactType.eSip){
						ContactFullInfo curContact = mContactUIEvents.getFullContactData(currentItem.getId());
						extension = curContact.getExtension();
						contactId = curContact.getId();
					}

					// XMPP entries address the buddy's IM address and display name when the buddy
					// is found, otherwise the placeholder and the friend's display name are kept.
					if(currentItem.getType() == ContactType.eXmpp)
					{
						IBuddy buddy = mBuddyUIEvents.getBuddy(currentItem.getPrimaryContact(), currentItem.getAccountId());
						
						if(buddy != null){
							extension = buddy.getImAddress();
							nickname = buddy.getDisplayName();
						}
					}

					// Starting the IM session also requires registration; an unregistered account
					// shows the no-active-account toast.
					if (acc != null && acc.isRegistered()) {
						ImSession crtSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
								.startImSession(accountNickname, extension,	ESessionType.eIM);
						if (crtSession != null) {
							crtSession.setNickname(nickname);
							crtSession.setContactId(contactId);
							mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(crtSession);
							mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
					}

				}

				break;
			}
		} catch (ClassCastException e) {
			Log.e("GBFriendsContactListScreenListAdapter", "Wrong bad menu item.", e);
			return false;
		} catch (GenbandException e) {
			CustomToast.makeCustText(mMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("GBFriendsContactListScreenListAdapter", ".", e);
			return false;
		}
		Log.d("GBFriendsContactListScreenListAdapter", "Menu item clicked on friends context menu: finished");
		return true;
	}

	/**
	 * Only asks the controller to re-sort; the adapter is not notified and the section index is
	 * not rebuilt here.
	 */
	public void reSortFriendsForDisplay()
	{
		gbContactUIEvents.reSortFriends();
	}

	/**
	 * Takes the snapshot, derives the section index from it, then tells the screen and the list;
	 * call it after the controller data changes so the sections match the rows.
	 */
	public void refreshData()
	{
		initList();

		// Init item indexer
		mIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < mFriendList.size(); i++) {
			// Uses the first character of each display name; for example "anna" gives "A" and
			// "3com" gives "#".
			char firstChar = mFriendList.get(i).getDisplayName().charAt(0);
			if (!Character.isLetter(firstChar)) {
				firstChar = '#';
			}
			String sectionKey = ("" + firstChar).toUpperCase(Locale.getDefault());
			// Only the first occurrence of each key is kept, so each section points at its
			// earliest snapshot index.
			if(! mIndexer.containsKey(sectionKey))
				mIndexer.put(sectionKey, i);
		}

		Set<String> sectionLetters = mIndexer.keySet();

		// Sort to allow header display
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);

		mSections = new String[sectionList.size()];
		// Sorting the keys places "#" first, because its character code is below those of the
		// letters.
		mSections = sectionList.toArray(mSections);

		// The screen is told about the new friends before the list redraws.
		mFriendsScreen.onFriendsChanged();
		notifyDataSetChanged();
	}

	/**
	 * Changes which friends the controller returns on the next query and redraws; the section
	 * index stays as refreshData last built it.
	 */
	public void setShowAllFriendsContacts(boolean showAllFriendsContacts)
	{
		this.showAllFriendsContacts = showAllFriendsContacts;
		notifyDataSetChanged();
	}
}
