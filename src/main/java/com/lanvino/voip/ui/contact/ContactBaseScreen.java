/*
 * Shared base for the contact-list screens: the constructor picks the search box in the screen
 * layout by the subclass's concrete type, wires its edit field, clear icon and add and sync
 * buttons, and caches the contacts and buddy UI controllers for subclasses. Each keystroke in the
 * search field goes through one TextWatcher. That watcher filters the subclass's current adapter
 * when it is Filterable, and otherwise calls the subclass's searchContacts. On the LDAP screen
 * typing never searches; the search runs only when the keyboard's editor action fires. Subclasses
 * supply getCurrentAdapter and searchContacts.
 */
package com.lanvino.voip.ui.contact;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

public abstract class ContactBaseScreen extends BaseScreen{
	
	private IContactsUICtrlEvents mContactUICtrl;
	private IBuddyUICtrlEvents mBuddyUICtrl;
	protected ViewGroup			mSearchView = null;
	protected ViewGroup			mRefreshView = null;
	protected EditText			mSearchEdit = null;
	protected ImageView			mSearchClear = null;
	protected ImageButton		mAddContactBtn = null;
	protected ImageButton		mSyncContactsBtn = null;
	/**
	 * Pixel size read from the maxIndexLetterSize dimension in the constructor; it is -1 only
	 * before that.
	 */
	protected int mMaxLetterSize = -1;
	
	/**
	 * Shows the clear icon only while there is text, routes the trimmed text to filtering or
	 * search, and centers the field while it holds only whitespace.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			if (TextUtils.isEmpty(sequence)){
				if (mSearchClear != null)
					mSearchClear.setVisibility(View.GONE);
			} else { 
				if (mSearchClear != null)
					mSearchClear.setVisibility(View.VISIBLE);
			}
			if (getCurrentAdapter() instanceof Filterable) {
				Filter filter = ((Filterable)getCurrentAdapter()).getFilter();
				// Filtering and searching both get trimmed text, so " ann " and "ann" give the
				// same result.
				filter.filter(sequence.toString().trim());
			} else
				// the LDAP search runs on the editor action instead
				if (mSearchView.getId() != R.id.ldap_screen_search_box_layout)
					searchContacts(sequence.toString().trim());
				
			if (mSearchEdit != null)
				if (mSearchEdit.getText().toString().trim().isEmpty())
					mSearchEdit.setGravity(Gravity.CENTER);
				else
					mSearchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public ContactBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mContactUICtrl = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		mMaxLetterSize = getMainActivity().getResources().getDimensionPixelSize(R.dimen.maxIndexLetterSize);
		int searchId = -1;
		
		// The first matching type wins; ContactListScreen extends ContactScreen, so it gets the
		// contact screen's search box. With no match searchId stays -1, findViewById returns null
		// and the search fields stay null.
		if (this instanceof BuddyListScreen)
			searchId = R.id.buddy_screen_search_box_layout;
		else if (this instanceof ContactScreen)
			searchId = R.id.contact_screen_search_box_layout;
		else if (this instanceof GBFriendsContactListScreen)
			searchId = R.id.gb_search_box_layout;
		else if (this instanceof GBDirectoryContactListScreen)
			searchId = R.id.gb_directory_search_box_layout;
		else if (this instanceof BWContactListScreen)
			searchId = R.id.broadworks_contacts_search_box_layout;
		else if (this instanceof LdapContactListScreen)
			searchId = R.id.ldap_screen_search_box_layout;
		
		mSearchView = (ViewGroup)getScreenLayout().findViewById(searchId);
		if (mSearchView != null) {
			mSearchEdit = (EditText) mSearchView.findViewById(R.id.search_edit);
			mSearchEdit.addTextChangedListener(searchWatcher);	
			mSearchClear = (ImageView) mSearchView.findViewById(R.id.search_cancel);
			mSearchClear.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (mSearchEdit != null) {
						// The controller's filter text is reset first; setText then fires
						// onTextChanged with empty text, which hides this icon and reruns the
						// filter or search with an empty string, except on the LDAP screen.
						getContactUICtrl().setFilterText("");
						mSearchEdit.setText("");
					}
				}
			});
			if (this instanceof LdapContactListScreen) {
				mSearchEdit.setOnEditorActionListener(new OnEditorActionListener(){

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						searchContacts(mSearchEdit.getText().toString().trim());
						// Returning false leaves the action unconsumed, so the platform's default
						// handling for it still runs.
						return false;
					}
					
				});
			}
			mAddContactBtn = (ImageButton)mSearchView.findViewById(R.id.add_contact);
			mSyncContactsBtn = (ImageButton)mSearchView.findViewById(R.id.sync_contacts);
		}
		
		mRefreshView			= (ViewGroup)getScreenLayout().findViewById(R.id.contact_screen_refresh_bar_layout);
				
		// Copy and paste on the search field is blocked only when both the Utils and MdmUtils
		// checks hold.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
			MdmUtils.blockCopyPasteOnEditText(mSearchEdit);
		
	}
	
	public IBuddyUICtrlEvents getBuddyUICtrl() {
		return mBuddyUICtrl;
	}
	
	public IContactsUICtrlEvents getContactUICtrl() {
		return mContactUICtrl;
	}
	
	public EditText getSearchEdit() {
		return mSearchEdit;
	}
	
	protected abstract BaseAdapter getCurrentAdapter();
	/**
	 * ContactListScreen uses it as both group id and order when adding its menu item.
	 */
	protected static final int MENU_OPTIONS_BASE = 0;

	protected abstract void searchContacts(CharSequence search);		
}
