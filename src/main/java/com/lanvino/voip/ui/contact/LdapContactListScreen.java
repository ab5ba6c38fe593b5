/*
 * Shows LDAP directory search results and reacts to the LDAP UI controller's observer callbacks.
 * The constructor registers the screen as observer and wires the list to
 * LdapContactListScreenListAdapter, which reads every row from the controller; onDestroy
 * unregisters it. A search goes through initSearch, which shows the spinner and hands the string
 * to the controller, and onDirectoryContactListUpdated later hides the spinner and invalidates the
 * adapter. onStop clears the search string unless the adapter flagged that a row opened the
 * contact view, and the tab buttons switch to the all-contacts or buddy screens.
 */
package com.lanvino.voip.ui.contact;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Displays the list of LDAP directory contacts.
 */
public class LdapContactListScreen extends ContactBaseScreen implements View.OnClickListener, ILdapContactUICtrlObserver {

    private static final String LOG_TAG = "LdapContactListScreen";

    /**
     * Shown by the ListView when the adapter is empty; initSearch sets its text to blank for an
     * empty query or to the no-matches warning otherwise.
     */
    private TextView mEmptyView;
    private ObservableListView mListView;
    private LdapContactListScreenListAdapter mLdapContactListAdapter;
    private Button mSwitchToAllContacts;
    private Button mSwitchToBuddies;
    private Button mSwitchToLdapContacts;
    private ProgressBar mProgress;
    /**
     * Built in onCreate, or in onDirectoryContactListUpdated if results arrive before onCreate has
     * run.
     */
    private SearchControlHandler mSearchHandler;

    public LdapContactListScreen(final MainActivity mainActivity) {
        super(mainActivity);

        // attach observer for LDAP contacts
        mainActivity.getUIController().getLdapContactUICBase().getObservable().attachObserver(this);

        // set up the view
        mListView = (ObservableListView) getScreenLayout().findViewById(R.id.lv_ldap_contact_screen);
        mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_ldap_empty);
        mEmptyView.setText("");

        mLdapContactListAdapter = new LdapContactListScreenListAdapter(mainActivity);

        // adding an empty, non-selectable header view to the list
        View dummyHeader = new View(getMainActivity());
        // The gap is exactly one detailed list item tall.
        int headerSize = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerSize);
        dummyHeader.setLayoutParams(lp);
        // The header shifts click positions by one, so the first contact arrives in onItemClick as
        // position 1, and the adapter subtracts one to get directory index 0.
        mListView.addHeaderView(dummyHeader, null, false);

        mListView.setEmptyView(mEmptyView);

        mListView.setAdapter(mLdapContactListAdapter);
        // The adapter handles row clicks itself, which is why it is the one that sets
        // mOpeningContact before opening a contact.
        mListView.setOnItemClickListener(mLdapContactListAdapter);
        mListView.setOnCreateContextMenuListener(mLdapContactListAdapter);

        /**
         * Sets up navigation buttons
         */

        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToAllContacts.setBackgroundResource(R.drawable.filter_left);
        mSwitchToAllContacts.setOnClickListener(this);

        mSwitchToBuddies = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_buddies);
        mSwitchToBuddies.setOnClickListener(this);
        mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
        // The IM presence setting is read only here, so a change only affects a newly constructed
        // screen.
        if(isImEnabled()){
            mSwitchToBuddies.setVisibility(View.VISIBLE);
        }else{
            mSwitchToBuddies.setVisibility(View.GONE);
        }
        
        mSwitchToLdapContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_ldap);
        mSwitchToLdapContacts.setVisibility(View.VISIBLE);
        mSwitchToLdapContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
        mSwitchToLdapContacts.setOnClickListener(this);

        mProgress = (ProgressBar)getScreenLayout().findViewById(R.id.pb_ldap_search_directory);
        
        //Hide add contact button
        if(mAddContactBtn != null)
        {
            // mAddContactBtn comes from the base class and may be null, hence the check.
            mAddContactBtn.setVisibility(View.GONE);
        }
    }

    private boolean isImEnabled() {
        ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        return settingsCtrl.getBool(ESetting.ImPresence);
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        return mLdapContactListAdapter;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.ldap_contact_screen;
    }

    /**
     * Only the search item ID maps to ESearchContact; any other ID becomes ENone, which
     * onOptionsItemSelected passes to the base class.
     */
    protected ContactScreen.EMenuOptionIDs getMenu(int menuItemID) {
        return menuItemID == R.id.miSearchContact ? ContactScreen.EMenuOptionIDs.ESearchContact : ContactScreen.EMenuOptionIDs.ENone;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eLdapContactListScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    public void initSearch(final String initSearch)
    {
        Log.d(LOG_TAG, "initSearch");

        // A null or empty query leaves the empty view blank; any other query sets the no-matches
        // warning in advance, and it only appears if the results come back empty.
        if (initSearch == null || initSearch.equals("")) {
            mEmptyView.setText("");

        } else {
            mEmptyView.setText(R.string.cl_warning_no_matches);
        }

        // The list and the empty view stay hidden while the spinner shows;
        // onDirectoryContactListUpdated reverses this.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        mLdapContactListAdapter.initSearch(initSearch);
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();

        addColorViewMapping(R.id.lv_ldap_contact_screen, null, ESetting.ColorSelection);

        // The button row takes its colour from the filter-bar setting when this Utils check is
        // true, and from the navigation-bar setting otherwise.
        if (Utils.isRogersAny()) {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorFilterBar);
        }
        else {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null, ESetting.ColorNavBar);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the all-contacts and buddies tabs have branches, so a click on the LDAP tab, which
        // is this screen, does nothing.
        if (v.getId() == R.id.b_contacts_screen_switch_to_contacts) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);

        } else if (v.getId() == R.id.b_contacts_screen_switch_to_buddies) {
            // The buddy filter is set before the switch, so the buddy list screen opens already
            // filtered to buddies.
            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
        }
    }

    public void onCommunitiesFound() {
        // do nothing
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // A search may still be running when the screen is created again; the controller's flag
        // decides whether the spinner is restored or the list is shown.
        if(getMainActivity().getUIController().getLdapContactUICBase().getUICtrlEvents().isOngoingSearch()) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setEnabled(true);
            mProgress.invalidate();
            
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        
        // This replaces any handler that onDirectoryContactListUpdated built earlier.
        mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
        mSearchHandler.forceShowSearchBar(true);
    }

    @Override
    protected void onDestroy() {
        // detach observer for LDAP contacts
        getMainActivity().getUIController().getLdapContactUICBase().getObservable().detachObserver(this);

        // Unregistering before super.onDestroy stops directory callbacks from reaching this screen
        // while it is torn down.
        super.onDestroy();
    }

    @Override
    public void onDirectoryContactListUpdated() {
        Log.d(LOG_TAG, "onDirectoryContactListUpdated");

        if (mSearchHandler == null) {
            mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
            mSearchHandler.forceShowSearchBar(true);
        }

        mProgress.setVisibility(View.GONE);
        
        // Both views are made visible; the ListView's empty-view handling then keeps only one of
        // them, based on the adapter count it re-reads after the invalidation below.
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.VISIBLE);
        
        // Invalidating makes the list re-query getCount and every row, and getCount also toasts
        // any pending controller error at this point.
        mLdapContactListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onFriendsContactListUpdated() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            // With results on screen, Back clears the search and reopens the search bar instead of
            // leaving; with no results the method returns false, so the default Back handling
            // applies.
            if (mLdapContactListAdapter.getCount()>0) {
                initSearch(null);
                
                // initSearch(null) has just hidden the list and shown the spinner; these lines
                // undo that so the cleared list stays visible.
                mProgress.setVisibility(View.GONE);
                
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                
                getMainActivity().onSearchRequested();
                
                return true;
            }

        } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            // The Search key opens the search bar whatever the list holds.
            getMainActivity().onSearchRequested();
            
            return true;
        }

        return false;
    }

    @Override
    protected boolean onOptionsItemSelected(final MenuItem item) {
        switch (getMenu(item.getItemId())) {
        case ESearchContact:
            getMainActivity().onSearchRequested();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.miSearchContact, 0, R.string.cl_menu_search).setIcon(android.R.drawable.ic_menu_search);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Nothing is saved or restored, because the rows are always read from the LDAP controller on
     * demand.
     */
    @Override
    protected void onRestoreScreenState(final ScreenStateStorage.ScreenState screenState) {
        // do nothing
    }

    @Override
    protected void onSaveScreenState(final ScreenStateStorage.ScreenState screenState) {
        // do nothing
    }

    @Override
    protected void onStop() {
        // Results are kept when leaving for the LDAP contact detail screen, so going back shows
        // the same list. Any other destination clears the search string. The details container
        // still holds this screen here, so the adapter tells whether a row opened the view.
        if(!mLdapContactListAdapter.mOpeningContact) {
            mLdapContactListAdapter.initSearch(null);
        }
        // Resetting here means the flag covers only the one stop that follows a row click.
        mLdapContactListAdapter.mOpeningContact = false;
        super.onStop();
    }

    @Override
    protected void recolorTabs() {
        ViewGroup tabRow = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
        // The IDs are passed in tab order: all contacts, buddies, LDAP.
        ColoringHelper.colorTabsRow(new int[] { R.id.b_contacts_screen_switch_to_contacts, R.id.b_contacts_screen_switch_to_buddies, R.id.b_contacts_screen_switch_to_ldap }, tabRow);
    }

    @Override
    protected void searchContacts(CharSequence initText) {
        // Routes the search UI's text into initSearch, so it gets the same spinner and empty-text
        // handling.
        initSearch(initText.toString());
    }
}
