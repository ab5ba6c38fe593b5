package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Genband directory search screen. It registers as a Genband contact observer in the constructor
 * and unregisters in onDestroy. The list stays hidden behind a progress bar while a search runs.
 */
public class GBDirectoryContactListScreen extends ContactBaseScreen implements View.OnClickListener,
        IGenbandContactUICtrlObserver {

    private ISettingsUiCtrlActions mSettings;
    private ListView mListView;
    private ProgressBar mProgress;
    private TextView mEmptyView;
    private Button mSwitchToAllContacts;
    private Button mSwitchToGBFriendsContacts;
    private Button mSwitchToGBDirectoryContacts;

    /**
     * List adapter object that represents a list of 'GenBand Directory' contacts
     */
    private GBDirectoryContactListScreenListAdapter mGBDirectoryContactListAdapter;

    /**
     * Constructor for the GenBand Directory screen. Creates and init all its objects.
     *
     * @param aMainActivity parent activity
     */
    public GBDirectoryContactListScreen(MainActivity aMainActivity) {
        super(aMainActivity);
        // Fetched before the IM presence checks below and in onCreate, which rely on it.
        mSettings = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        // Paired with detachObserver in onDestroy. Without that, the controller would keep calling
        // a destroyed screen.
        aMainActivity.getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);

        /**
         * Holds directory contact list
         */
        mListView = (ListView) getScreenLayout().findViewById(R.id.lv_gb_contact_screen);
        mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_gb_directory_empty);


        /**
         * Obtain the primary account
         */
        boolean enablePersonal;

        // The personal address book flag is read only once, here. Later changes to registration do
        // not reach the adapter.
        Account currentAccount = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();


        // A null or unregistered primary account disables the personal address book.
        if ((currentAccount != null) && currentAccount.getAccountStatus().equals(EAccountStatus.Registered)) {
            enablePersonal = currentAccount.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
        } else {
            enablePersonal = false;
        }

        // The adapter also serves as the item click listener and the context menu listener for the
        // list.
        mGBDirectoryContactListAdapter = new GBDirectoryContactListScreenListAdapter(aMainActivity, enablePersonal);
        mListView.setAdapter(mGBDirectoryContactListAdapter);
        mListView.setOnItemClickListener(mGBDirectoryContactListAdapter);
        mListView.setOnCreateContextMenuListener(mGBDirectoryContactListAdapter);

        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToAllContacts.setOnClickListener(this);
        mSwitchToGBFriendsContacts = (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
        mSwitchToGBDirectoryContacts = (Button)getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_directory);
        // Clicking the directory tab matches no branch in onClick, so it only resets the search.
        mSwitchToGBDirectoryContacts.setOnClickListener(this);
        mSwitchToGBFriendsContacts.setOnClickListener(this);

        mProgress = (ProgressBar) getScreenLayout().findViewById(R.id.pb_gb_search_directory);
        if (!mSettings.getBool(ESetting.ImPresence)) {
            /**
             * If we don't need present in modified UI we also don't need IM menu
             */
            mSwitchToGBFriendsContacts.setVisibility(View.GONE);
        }
        
        // Add-contact does not apply to directory results. The button may be absent from this
        // layout.
        if(mAddContactBtn != null) {
            mAddContactBtn.setVisibility(View.GONE);
        }


        /**
         * Color
         */
        recolorTabs();

    }

    /**
     * GBDirectoryContactListScreen call it to indicate this screen properties.
     *
     * @return screen enum
     */
    @Override
    public EScreen getScreen() {
        return EScreen.eGBDirectoryContactListScreen;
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
     * Just to not repeat this line again and again
     */
    @Override
    protected BaseAdapter getCurrentAdapter() {
        return mGBDirectoryContactListAdapter;
    }

    /**
     * Get screen's RID
     *
     * @return screen id
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.gb_directory_contact_screen;
    }

    /**
     * Obtain inflated menu account screen ID
     *
     * @param aMenuResId menu identifier
     * @return option menu enum
     */
    protected ContactScreen.EMenuOptionIDs getMenu(int aMenuResId) {
        if (aMenuResId == R.id.miNewContact) {
            return ContactScreen.EMenuOptionIDs.ENewContact;
        } else if (aMenuResId == R.id.miSearchContact) {
            return ContactScreen.EMenuOptionIDs.ESearchContact;
        } else {
            return ContactScreen.EMenuOptionIDs.ENone;
        }
    }

    /**
     * Map search box, list, filter bar and cancel button colors, also notify parent class with all other objects
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        addColorViewMapping(R.id.gb_directory_search_box_layout, null, ESetting.ColorSearchBar);
        addColorViewMapping(R.id.lv_gb_contact_screen, null, ESetting.ColorSelection);
        // The filter row takes the filter bar color on Rogers builds and the nav bar color
        // otherwise.
        if(Utils.isRogersAny())
        {
            addColorViewMapping(R.id.gb_directory_screen_filters, null, ESetting.ColorFilterBar);
        }
        else
        {
            addColorViewMapping(R.id.gb_directory_screen_filters, null, ESetting.ColorNavBar);
        }
        addColorViewMapping(R.id.search_cancel,null, ESetting.ColorBrandDefault);
    }

    /**
     * GBDirectoryContactListScreen call it to initialize search process on UI and
     * pass user query to the controller.
     *
     * @param aQuery search query value
     */
    public void initSearch(String aQuery) {

        // The list stays hidden until onDirectoryContactListUpdated shows it again. Passing "" is
        // used to clear results.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mGBDirectoryContactListAdapter.initSearch(aQuery);
    }//initSearch()

    /**
     * Callback that is called when user presses search button in search box
     *
     * @param aSearchText text that user searches
     */
    @Override
    protected void searchContacts(CharSequence aSearchText) {
        initSearch(aSearchText.toString());
    }


    /**
     * Handle when back button and search button are pressed
     *
     * @param aKeyCode event of click
     * @param aEvent   key event object being clicked
     * @return true if event has been processed, false otherwise
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean res = true;
        // A held Menu key (repeat count of 1 or more) counts as a search press, just like the
        // Search key.
        boolean searchPressed = (aKeyCode == KeyEvent.KEYCODE_SEARCH || (aKeyCode == KeyEvent.KEYCODE_MENU && aEvent.getRepeatCount() >= 1));
        // While results exist, Back clears the query and shows the list instead of reaching super,
        // so it does not leave the screen.
        if (aKeyCode == KeyEvent.KEYCODE_BACK && mGBDirectoryContactListAdapter.getCount() > 0) {
            if (mSearchEdit != null) {
                //Clean search text
                mSearchEdit.setText("");
            }
            mProgress.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else if (searchPressed) {
            if (mSearchEdit != null) {
                mSearchEdit.requestFocus();
            }
        } else {
            res = super.onKeyDown(aKeyCode, aEvent);
        }
        return res;
    }

    /**
     * Empty implementation. Nothing to do on friends list update.
     */
    @Override
    public void onFriendsContactListUpdated() {

    }

    /**
     * Directory has changed. Data in list view are up to date.
     */
    @Override
    public void onDirectoryContactListUpdated() {

        mProgress.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        // With no results, the list stays hidden. The empty message shows only when the query is
        // non-blank or there is no search box, so an untouched box shows nothing.
        if (mGBDirectoryContactListAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            if (mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        // The adapter is invalidated after the visibility changes so the list redraws with the new
        // data.
        mGBDirectoryContactListAdapter.notifyDataSetInvalidated();
    }//onDirectoryContactListUpdated()


    @Override
    protected void onCreate() {
        super.onCreate();
        // A search can still be running when the screen is recreated, so the progress state is
        // restored from the controller.
        if (getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().isOngoingSearch()) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setEnabled(true);
            mProgress.invalidate();

            mListView.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        if ( !mSettings.getBool(ESetting.ImPresence)) {
            /**
             * If we don't need present in modified UI we also don't need IM menu
             */
            mSwitchToGBFriendsContacts.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {

        // The observer is detached before super tears the screen down.
        getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);

        super.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
    }

//=====================================CLICKABLE BUTTONS===========================================

    @Override
    public void onClick(View view) {
        // Every click, including on the current tab, falls through to initSearch("") after any
        // navigation. That clears results and the query.
        if(view.getId() == R.id.b_contacts_screen_switch_to_contacts) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.GBAllContacts, false);
        }
        else if(view.getId() == R.id.b_contacts_screen_switch_to_genband_friends) {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen, false);
        }

        //clean filter text and show content
        initSearch("");
    }


    @Override
    protected void onStart() {
        super.onStart();
        //pan the window when the virtual keyboard is shown
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {

        BaseScreen currentdDetailsScreen = getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen);
        // The adapter is cleared here only when the details screen is a ContactsViewScreen that is
        // not in GenbandDirectory mode. Other details screens skip this step.
        if ( currentdDetailsScreen instanceof ContactsViewScreen ) {
            // do not clear directory contacts in view screen with genband directory mode
            if ( ((ContactsViewScreen)currentdDetailsScreen).getContactViewScreenType() != ContactDetailsScreen.ContactViewScreenType.GenbandDirectory ) {
                mGBDirectoryContactListAdapter.initSearch("");
            }

        }

        //close virtual keyboard
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard before the input mode is reset, while the layout still has a window
        // token.
        imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        //clean filter text and show content
        initSearch("");
        // mSearchEdit may be null. The text is cleared so a reopened screen starts with an empty
        // query.
        if(mSearchEdit != null) {
            mSearchEdit.setText("");
        }
        // The parent's onStop runs last, after this screen's own cleanup.
        super.onStop();
    }

    @Override
    protected void recolorTabs() {
        // After the parent's coloring, the three tabs in the filters row are recolored as a group.
        super.recolorTabs();

        //Colors
        ViewGroup filterLayout = (ViewGroup) getScreenLayout().findViewById(R.id.gb_directory_screen_filters);
        int [] tabs = new int[]{
                R.id.b_contacts_screen_switch_to_contacts,
                R.id.b_contacts_screen_switch_to_genband_friends,
                R.id.b_contacts_screen_switch_to_genband_directory
        };
        ColoringHelper.colorTabsRow(tabs, filterLayout);
    }

}//GBDirectoryContactListScreen
