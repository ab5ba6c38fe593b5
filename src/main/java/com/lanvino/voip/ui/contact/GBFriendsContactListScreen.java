/*
 * Drives the friends contact screen: a friends list with an all/online filter, a buddy-requests
 * pane, a side letter index, and tabs that switch to the all-contacts and directory screens. The
 * constructor wires the views, attaches the screen as observer to the contact, account and buddy
 * UI controllers, and reads the first account's directory flags; onDestroy detaches the observers
 * again. Controller callbacks such as onFriendsContactListUpdated and onBuddyListUpdated reload
 * the list adapter, and onFriendsChanged rebuilds the letter index after a delay. The flag pair
 * mDisplayAllGbContactsFlag and mDisplayRequestsFlag is the shared filter state: onClick, onStart
 * and screen-state restore change it, and _updateAllAndOnlineAndRequestsFriendButtons turns it
 * into pane visibility and button backgrounds.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.Iterator;
import java.util.List;

public class GBFriendsContactListScreen extends ContactBaseScreen implements View.OnClickListener,
        AdapterView.OnItemClickListener, IAccountsUiCtrlObserver, IBuddyUICtrlObserver, IGenbandContactUICtrlObserver {
    /**
     * Key under which onSaveScreenState stores whether the requests pane was shown;
     * onRestoreScreenState reads it back by the same key.
     */
    private final static String GB_FRIENDS_DISPLAY_REQUESTS_TAB = "GB_FRIENDS_DISPLAY_REQUESTS_TAB";

    /**
     * True shows all friends, false only online ones; it only decides what is shown while
     * mDisplayRequestsFlag is false.
     */
    private boolean mDisplayAllGbContactsFlag = true;
    /**
     * When true the requests pane replaces the friends list; it survives screen-state save and
     * restore.
     */
    private boolean mDisplayRequestsFlag = false;

    private ObservableListView mGbFriendsListView;
    private GBFriendsContactListScreenListAdapter mGBFriendsContactListAdapter;
    private ListView mBuddyRequestsListView;
    private BuddyRequestsListAdapter mBuddyRequestsAdapter;
    private LinearLayout mAcceptDeclineAllLayout;
    private Button mAcceptAll;
    private Button mDeclineAll;
    private TextView mEmptyView;
    private ViewGroup mGbFriendsListIndex;
    private ProgressBar loadingFriendsProgressBar;
    /**
     * Created lazily by onFriendsChanged the first time friends exist, then kept for the life of
     * the screen.
     */
    private SearchControlHandler mSearchHandler;
    private Dialog mDialog;
    /**
     * Active XMPP accounts captured by customSpinnerForImAccount; newXmppBuddy indexes it by
     * dialog position, so it must be filled before any dialog click arrives.
     */
    private List<Account> mAccountList;

    private Button mSwitchToAllContacts;
    private Button mSwitchToGBFriendsContacts;
    private Button mSwitchToGBDirectoryContacts;
    private Button mDisplayAllGenbandContacts;
    private Button mDisplayOnlineGenbandContacts;
    private Button mDisplayBuddyRequestList;

    private RelativeLayout mFriendsListLayout;
    private RelativeLayout mFriendsRequestsLayout;
    /**
     * Whether the directory tab may be shown; read from the first account in the constructor and
     * from the primary account on registration, and consumed by setSubTabs.
     */
    private boolean mEnbGab;
    private boolean mEnbPab;
    /**
     * Created on the thread that builds the screen; holds the delayed index rebuild posted by
     * onFriendsChanged, which onStop cancels.
     */
    private Handler mUiHandler;
    private IAccountsUiCtrlActions mAccUIC;
    private IBuddyUICtrlEvents mBuddyUICtrl;

    /**
     * Observer registration and the account flags come first because setSubTabs, called near the
     * end, reads mEnbGab and the tab buttons found in between.
     */
    public GBFriendsContactListScreen(MainActivity aMainActivity) {
        super(aMainActivity);

        aMainActivity.getUIController().getGenbandContactUICBase().getObservable().attachObserver(this);
        aMainActivity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        aMainActivity.getUIController().getBuddyUICBase().getObservable().attachObserver(this);

        mAccUIC = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();

        //determine state of server preferences
        List<Account> list = mAccUIC.getAccounts();
        // Both flags stay false unless an account exists and is registered, so an unregistered
        // start hides the directory tab until onAccountStatusChanged reports registration.
        if (list != null && list.size() > 0) {
            //we assume only one account exists
            if (list.get(0).getAccountStatus().equals(EAccountStatus.Registered)) {
                mEnbGab = list.get(0).getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
                mEnbPab = list.get(0).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
            }
        }
        Log.d("GBFriendsContactListScreen", "Global Address Book " + (mEnbGab ? "enabled!" : "disabled!"));
        mGbFriendsListView = (ObservableListView) getScreenLayout().findViewById(R.id.lv_gb_contact_screen);
        mGbFriendsListIndex = (ViewGroup) getScreenLayout().findViewById(R.id.gb_friends_list_index);
        mBuddyRequestsAdapter = new BuddyRequestsListAdapter(aMainActivity);
        mBuddyRequestsListView = (ListView) getScreenLayout().findViewById(R.id.gb_buddy_requests_lv);
        mBuddyRequestsListView.setAdapter(mBuddyRequestsAdapter);
        mBuddyRequestsListView.setOnItemClickListener(mBuddyRequestsAdapter);
        mAcceptDeclineAllLayout = (LinearLayout) getScreenLayout().findViewById(R.id.gb_buddy_requests_buttons_ll);
        mAcceptAll = (Button) getScreenLayout().findViewById(R.id.gb_buddy_requests_button_acceptAll);
        // Accept-all and decline-all clicks go to the requests adapter, not to this screen's
        // onClick.
        mAcceptAll.setOnClickListener(mBuddyRequestsAdapter);
        mDeclineAll = (Button) getScreenLayout().findViewById(R.id.gb_buddy_requests_button_declineAll);
        mDeclineAll.setOnClickListener(mBuddyRequestsAdapter);
        mFriendsRequestsLayout = (RelativeLayout) getScreenLayout().findViewById(R.id.rl_gb_buddy_requests_layout);
        mFriendsListLayout = (RelativeLayout) getScreenLayout().findViewById(R.id.rl_gb_friends_list_layout);

        mUiHandler = new Handler();

        mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_gb_empty);
        mGBFriendsContactListAdapter = new GBFriendsContactListScreenListAdapter(aMainActivity, this);
        // A blank, non-selectable header one list item high sits at the top of the friends list,
        // so the list view's position 0 is this header rather than the first friend.
        View blankHeaderView = new View(getMainActivity());


        int buddyListItemHeight = getMainActivity().getResources().getDimensionPixelSize(
                R.dimen.detailedListItemHeight);
        blankHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                buddyListItemHeight));
        mGbFriendsListView.addHeaderView(blankHeaderView, null, false);
        mGbFriendsListView.setAdapter(mGBFriendsContactListAdapter);

        // Item clicks and context menus on the friends list are handled by the adapter itself.
        mGbFriendsListView.setOnItemClickListener(mGBFriendsContactListAdapter);
        mGbFriendsListView.setOnCreateContextMenuListener(mGBFriendsContactListAdapter);

        mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToAllContacts.setOnClickListener(this);
        mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(
                R.id.b_contacts_screen_switch_to_genband_friends);
        mSwitchToGBDirectoryContacts = (Button) getScreenLayout().findViewById(
                R.id.b_contacts_screen_switch_to_genband_directory);

        loadingFriendsProgressBar = (ProgressBar) getScreenLayout().findViewById(R.id.pb_gb_loading_friends);

        // Until the adapter has loaded friends for the first time, the spinner takes the place of
        // the empty text.
        if (mGBFriendsContactListAdapter.isFirstLoadingFriends()) {
            loadingFriendsProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            loadingFriendsProgressBar.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        mDisplayAllGenbandContacts = (Button) getScreenLayout().findViewById(R.id.b_display_all_gb_contacts);
        mDisplayAllGenbandContacts.setOnClickListener(this);
        mDisplayOnlineGenbandContacts = (Button) getScreenLayout().findViewById(R.id.b_display_online_gb_contacts);
        mDisplayOnlineGenbandContacts.setOnClickListener(this);
        mDisplayBuddyRequestList = (Button) getScreenLayout().findViewById(R.id.b_display_buddy_requests);
        mDisplayBuddyRequestList.setOnClickListener(this);

        // The inherited add button is hidden here; new friends are added through the options menu
        // instead.
        if (mAddContactBtn != null)
            mAddContactBtn.setVisibility(View.GONE);

        // Apply font to all children of parent view
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);

        // setSubTabs ends by applying the current filter flags to the sub-filter buttons, so it
        // needs every button lookup above to have run.
        setSubTabs();

        recolorTabs();
    }

    /**
     * Focuses the search box and replaces its text; callers pass null to clear it. Nothing happens
     * when the base screen has no search box.
     */
    public void initSearch(final String aStrToSearch) {
        if (mSearchEdit != null) {
            mSearchEdit.requestFocus();
            mSearchEdit.setText(aStrToSearch);
        }
    }

    /**
     * With at least one friend, creates the search handler once and, on API levels above 10, shows
     * the letter index and rebuilds it 500 ms later; setupIndexLetters reads the list parent's
     * height, which is 0 before layout. With no friends, or no adapter, the index is emptied and
     * hidden.
     */
    public void onFriendsChanged() {
        if (mGBFriendsContactListAdapter != null && mGBFriendsContactListAdapter.getCount() > 0) {
            if (mSearchHandler == null) {
                mSearchHandler = new SearchControlHandler(mSearchView, mGbFriendsListView, getMainActivity());
            }
            if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mGbFriendsListIndex.setVisibility(View.VISIBLE);

                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupIndexLetters();
                    }
                }, 500);

            }
        } else {
            mGbFriendsListIndex.removeAllViews();
            mGbFriendsListIndex.setVisibility(View.GONE);
        }
    }

    /**
     * Receives clicks from the account chooser built in customSpinnerForImAccount; the position
     * indexes mAccountList because the dialog rows were built from it in the same order, and the
     * dialog closes after the choice.
     */
    @Override
    public void onItemClick(final AdapterView<?> aParent, final View aView, final int aPosition, final long aId) {
        newXmppBuddy(aPosition);
        mDialog.dismiss();

    }

    public void onSubscriptionRequest(String aFrom, String aCaltype, String aCaldesc) {
    }

    @Override
    public void onBuddyListUpdated() {
        // Reload first, then notify, so the list view redraws from the reloaded data.
        mGBFriendsContactListAdapter.refreshData();
        mGBFriendsContactListAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.gb_friends_contact_screen;
    }

    /**
     * Top-row tabs clear the search and switch screens; the sub-filter buttons set the flag pair,
     * apply it to buttons and panes, then either pass the all/online choice to the adapter or
     * reload the requests.
     */
    @Override
    public void onClick(final View aView) {
        if (aView.getId() == R.id.b_contacts_screen_switch_to_contacts) {
            initSearch(null);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.GBAllContacts,
                    false);
        }
        else if (aView.getId() == R.id.b_contacts_screen_switch_to_genband_directory) {
            initSearch(null);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    EScreen.eGBDirectoryContactListScreen, false);
        }
        else if (aView.getId() == R.id.b_display_all_gb_contacts) {
            mDisplayAllGbContactsFlag = true;
            mDisplayRequestsFlag = false;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mGBFriendsContactListAdapter.setShowAllFriendsContacts(mDisplayAllGbContactsFlag);
        }
        else if (aView.getId() == R.id.b_display_online_gb_contacts) {
            mDisplayAllGbContactsFlag = false;
            mDisplayRequestsFlag = false;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mGBFriendsContactListAdapter.setShowAllFriendsContacts(mDisplayAllGbContactsFlag);
        }
        else if (aView.getId() == R.id.b_display_buddy_requests) {
            mDisplayAllGbContactsFlag = false;
            mDisplayRequestsFlag = true;
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mBuddyRequestsAdapter.refreshData();
        }
    }

    /**
     * Shows the requests button only while the controller reports pending requests, swaps the
     * friends and requests panes, and marks the chosen button pressed. Traced: (true,false) gives
     * all left-pressed, online right-normal, requests right-normal; (false,false) gives all
     * left-normal, online right-pressed; (false,true) gives requests right-pressed, all
     * left-normal and online left-normal.
     */
    private void _updateAllAndOnlineAndRequestsFriendButtons(boolean aAll, boolean aRequests) {
        if (mBuddyUICtrl.getBuddyRequestsCount() > 0) {
            mDisplayBuddyRequestList.setVisibility(View.VISIBLE);
        }
        else {
            mDisplayBuddyRequestList.setVisibility(View.GONE);
        }

        if (aRequests) {
            mFriendsListLayout.setVisibility(View.GONE);
            mFriendsRequestsLayout.setVisibility(View.VISIBLE);

        }
        else {
            mFriendsListLayout.setVisibility(View.VISIBLE);
            mFriendsRequestsLayout.setVisibility(View.GONE);
        }

        int selectedColor = R.drawable.btn_filter_right_pressed;
        mDisplayBuddyRequestList.setBackgroundResource(aRequests ? selectedColor : R.drawable.btn_filter_right_normal);
        mDisplayAllGenbandContacts.setBackgroundResource(aAll ? R.drawable.btn_filter_left_pressed : R.drawable.btn_filter_left_normal);
        // With the requests pane shown the online button takes the left-side drawables; onClick
        // and onStart always pass aAll false alongside aRequests true, which yields left-normal.
        if (!aRequests) {
            mDisplayOnlineGenbandContacts.setBackgroundResource(!aAll ? R.drawable.btn_filter_right_pressed : R.drawable.btn_filter_right_normal);
        }
        else {
            mDisplayOnlineGenbandContacts.setBackgroundResource(!aAll ? R.drawable.btn_filter_left_normal : R.drawable.btn_filter_left_pressed);
        }

        recolorTabs();
    }

    /**
     * Detaches from the same three observables the constructor attached to, before the base
     * teardown runs.
     */
    @Override
    protected void onDestroy() {
        getMainActivity().getUIController().getGenbandContactUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);

        super.onDestroy();
    }

    /**
     * With exactly one active XMPP account it opens the add-buddy screen directly; otherwise it
     * shows a dialog with one row per account name and lets onItemClick choose. Example: accounts
     * [a, b] give rows [a's name, b's name], and tapping row 1 calls newXmppBuddy(1) for b. With
     * no active account the dialog opens with an empty list; the menu entry leading here is only
     * added when at least one exists.
     */
    private void customSpinnerForImAccount() {
        mAccountList = getMainActivity().getUIController().getAccountsUICBase()
                .getUICtrlEvents().getActiveAccounts(EAccountType.Xmpp);
        if (mAccountList.size() == 1) {
            newXmppBuddy(0);
        }
        else {
            final MainActivity mainActivity = getMainActivity();
            mDialog = new Dialog(mainActivity);
            mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
            mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
            ListView accListView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);
            String[] items = new String[mAccountList.size()];
            int index = 0;
            for (Iterator<Account> iterator = mAccountList.iterator(); iterator.hasNext();) {
                items[index++] = iterator.next().getAccountName();
            }
            accListView.setAdapter(new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, items));
            mDialog.show();
            accListView.setOnItemClickListener(this);
        }
    }

    /**
     * Maps a menu option to its item id, and any other option to -1.
     */
    private int getMenuId(final ContactScreen.EMenuOptionIDs aOption) {
        switch (aOption) {
        case ENewContact:
            return R.id.miNewContact;
        case ESearchContact:
            return R.id.miSearchContact;
        default:
            return -1;
        }
    }

    /**
     * Inverse of getMenuId; unknown ids give ENone, which onOptionsItemSelected sends to its
     * fallback branch.
     */
    protected ContactScreen.EMenuOptionIDs getMenu(final int aId) {
        final ContactScreen.EMenuOptionIDs result;
        if (aId == R.id.miNewContact) {
            result = ContactScreen.EMenuOptionIDs.ENewContact;
        }
        else if (aId == R.id.miSearchContact) {
            result = ContactScreen.EMenuOptionIDs.ESearchContact;
        }
        else {
            result = ContactScreen.EMenuOptionIDs.ENone;
        }
        return result;
    }

    /**
     * Trims the query (null becomes the empty string), filters the adapter, then shows the list
     * unless nothing matches; with zero results and an empty search box the empty text stays
     * hidden as well.
     */
    @Override
    protected void searchContacts(CharSequence query) {
        if (query != null) {
            mGBFriendsContactListAdapter.initSearch(query.toString().trim());
        }
        else {
            mGBFriendsContactListAdapter.initSearch("");
        }
        mEmptyView.setVisibility(View.GONE);
        mGbFriendsListView.setVisibility(View.VISIBLE);

        if (mGBFriendsContactListAdapter.getCount() == 0) {
            mGbFriendsListView.setVisibility(View.GONE);
            if (mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0) { //No contacts
                mEmptyView.setVisibility(View.GONE);
            }
            else {
                mEmptyView.setVisibility(View.VISIBLE); //No matching contacts.
            }
        }
    }

    /**
     * Builds an empty XMPP buddy tied to the chosen account's nickname, hands it to the buddy UI
     * controller and opens the add screen; a null entry at that position does nothing.
     */
    private void newXmppBuddy(final int aPosition) {
        final Account account = mAccountList.get(aPosition);
        if (account != null) {
            XmppBuddy buddy = new XmppBuddy();
            buddy.setAccount(account.getNickname());
            getBuddyUICtrl().setBuddyForDisplay(buddy);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy,
                    true);

        }
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount) {
    }

    /**
     * Only accounts with a nickname are handled. When the primary account, matched by account
     * name, registers, both directory flags are re-read and any change is logged; with no primary
     * account a registration event returns before touching the tabs. Every other status change for
     * a named account still reapplies the tabs, so losing registration hides the directory tab
     * through setSubTabs.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aResult, int aLine, String aMessage) {
        if (!TextUtils.isEmpty(aAccount.getNickname())) {
            if (aResult == EAccountStatus.Registered) {
                if (mAccUIC.getPrimaryAccount() == null) {
                    return;
                }
                if (mAccUIC.getPrimaryAccount().getAccountName().equals(aAccount.getAccountName())) {
                    boolean enbGab = mAccUIC.getPrimaryAccount()
                            .getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
                    if (enbGab != mEnbGab) {
                        mEnbGab = enbGab;
                        Log.d("GBFriendsContactListScreen", "Global Address Book " + (mEnbGab ? "enabled!" : "disabled!"));
                    }
                    boolean enbPab = mAccUIC.getPrimaryAccount()
                            .getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
                    if (enbPab != mEnbPab) {
                        mEnbPab = enbPab;
                        Log.d("GBFriendsContactListScreen", "Personal Address Book " + (mEnbPab ? "enabled!" : "disabled!"));
                    }
                }
            }
            setSubTabs();
        }
    }

    /**
     * Shows the directory tab only when the directory flag is set and the first account is
     * registered; the friends tab then uses the left-pressed drawable beside it, otherwise the
     * right-pressed one. Example: flag true but account unregistered hides the directory tab. It
     * then refreshes the sub-filter buttons from the current flags.
     */
    private void setSubTabs() {
        List<Account> list = getMainActivity().getUIController().getAccountsUICBase()
                .getUICtrlEvents().getAccounts();
        boolean anyAccountInList = list != null && list.size() > 0;
        boolean registeredPrimaryAccount = anyAccountInList ? list.get(0).getAccountStatus().equals(EAccountStatus.Registered) : false;
        if (mEnbGab && registeredPrimaryAccount) {
            //Global Address Book
            mSwitchToGBDirectoryContacts.setVisibility(View.VISIBLE);
            mSwitchToGBDirectoryContacts.setBackgroundResource(R.drawable.btn_filter_right_normal);
            mSwitchToGBDirectoryContacts.setOnClickListener(this);
            mSwitchToGBFriendsContacts.setBackgroundResource(R.drawable.btn_filter_left_pressed);

        }
        else {
            mSwitchToGBDirectoryContacts.setVisibility(View.GONE);
            mSwitchToGBFriendsContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
        }
        mSwitchToGBFriendsContacts.setVisibility(View.VISIBLE);
        mSwitchToGBFriendsContacts.setOnClickListener(this);

        _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
    }

    @Override
    public void onPrimaryAccountChanged(Account aAccount) {
    }

    /**
     * Registers which views get which brand color; the two filter rows use the filter-bar color
     * when the branding check passes and the navigation-bar color otherwise.
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        addColorViewMapping(R.id.gb_search_box_layout, null, ESetting.ColorSearchBar);
        addColorViewMapping(R.id.lv_gb_contact_screen, null, ESetting.ColorSelection);
        addColorViewMapping(R.id.gb_buddy_requests_lv, null, ESetting.ColorSelection);
        if (Utils.isRogersAny()) {
            addColorViewMapping(R.id.b_contact_screen_filter_buttons, null, ESetting.ColorFilterBar);
            addColorViewMapping(R.id.b_contact_screen_subfilter_buttons, null, ESetting.ColorFilterBar);
        }
        else {
            addColorViewMapping(R.id.b_contact_screen_filter_buttons, null, ESetting.ColorNavBar);
            addColorViewMapping(R.id.b_contact_screen_subfilter_buttons, null, ESetting.ColorNavBar);
        }
        addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.gb_buddy_requests_button_acceptAll, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.gb_buddy_requests_button_declineAll, null, ESetting.ColorBrandDefault);
    }

    /**
     * After the base tabs, colors the screen-switch row and the all/online/requests row, each as a
     * row of three tab buttons.
     */
    @Override
    protected void recolorTabs() {
        super.recolorTabs();
        ViewGroup container = (ViewGroup) getScreenLayout().findViewById(R.id.b_contact_screen_filter_buttons);
        ViewGroup subContainer = (ViewGroup) getScreenLayout().findViewById(R.id.b_contact_screen_subfilter_buttons);
        ColoringHelper.colorTabsRow(new int[] { R.id.b_contacts_screen_switch_to_contacts,
                R.id.b_contacts_screen_switch_to_genband_friends,
                R.id.b_contacts_screen_switch_to_genband_directory }, container);
        ColoringHelper.colorTabsRow(new int[] { R.id.b_display_all_gb_contacts, R.id.b_display_online_gb_contacts,
                R.id.b_display_buddy_requests }, subContainer);
    }

    /**
     * Rebuilds the side index with one tappable letter per adapter section, sized to share the
     * list parent's height. The size is the integer height divided by the section count, then
     * scaled by 0.7 and capped at mMaxLetterSize: a 700 px parent with 26 sections gives 700/26 =
     * 26, so 18.2 px. No sections give size 0 and no letters; any exception is printed and leaves
     * the index as built so far.
     */
    private void setupIndexLetters() {
        try {
            if (mGBFriendsContactListAdapter != null) {
                mGbFriendsListIndex.removeAllViews();
                int height = ((ViewGroup) mGbFriendsListView.getParent()).getHeight();

                String[] lettersSections = (String[]) mGBFriendsContactListAdapter.getSections();

                float letterSize = lettersSections.length != 0 ? (height / lettersSections.length * 0.7F)
                        : 0;
                if (letterSize > mMaxLetterSize) {
                    letterSize = mMaxLetterSize;
                }

                ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase()
                        .getUICtrlEvents();
                if (settings != null) {
                    // One shared listener for all letters: it maps the tapped letter back to a
                    // list position and jumps there, ignoring negative positions.
                    TextView.OnClickListener clickListener = new TextView.OnClickListener() {
                        @Override
                        public void onClick(View aView) {
                            final TextView tv = (TextView) aView;
                            int position = mGBFriendsContactListAdapter.getListPositionForSection(tv.getText()
                                    .toString());
                            if (position > -1) {
                                mGbFriendsListView.setSelection(position);
                            }
                        }
                    };

                    for (int i = 0; i < lettersSections.length; i++) {
                        // stop adding letters as soon as one of them fails
                        try {
                            TextView tv = new TextView(getMainActivity());
                            tv.setText(lettersSections[i]);
                            tv.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
                            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                            // Zero height with weight 1 makes every letter take an equal share of
                            // the index column.
                            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
                            Utils.applyFontToTextView(tv, false);
                            mGbFriendsListIndex.addView(tv);

                            tv.setOnClickListener(clickListener);
                        }
                        catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The callback may arrive off the main thread, so the view change is posted there. Accept-all
     * and decline-all are shown only for two or more requests; one or none hides them.
     */
    @Override
    public void onBuddyRequestNumberChanged(int aBuddyRequestId, final int aAllRequestsCounter) {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (aAllRequestsCounter > 1) {
                    mAcceptDeclineAllLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mAcceptDeclineAllLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
    }

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        return mGBFriendsContactListAdapter;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eGBFriendsContactListScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }

    @Override
    public void onDirectoryContactListUpdated() {
        onFriendsChanged();
    }

    /**
     * Hides the first-load spinner, reloads the adapter and then applies the same empty-result
     * rule as searchContacts.
     */
    @Override
    public void onFriendsContactListUpdated() {
        mEmptyView.setVisibility(View.GONE);
        mGbFriendsListView.setVisibility(View.VISIBLE);
        loadingFriendsProgressBar.setVisibility(View.GONE);
        mGBFriendsContactListAdapter.refreshData();
        mGBFriendsContactListAdapter.notifyDataSetChanged();
        if (mGBFriendsContactListAdapter.getCount() == 0) {
            mGbFriendsListView.setVisibility(View.GONE);
            if (mSearchEdit != null && mSearchEdit.getText().toString().trim().length() == 0) { //No contacts
                mEmptyView.setVisibility(View.GONE);
            }
            else {
                mEmptyView.setVisibility(View.VISIBLE); //No matching contacts.
            }
        }
    }

    /**
     * Back with no repeat clears an active search and consumes the key; the search key, or a menu
     * key with a repeat count of exactly 1, focuses the search box and consumes it. Everything
     * else, including back with no search string, goes to the base screen.
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean sendToBase = true;
        boolean menu = ((aKeyCode == KeyEvent.KEYCODE_SEARCH) || ((aKeyCode == KeyEvent.KEYCODE_MENU) && (aEvent.getRepeatCount() == 1)));

        if ((aKeyCode == KeyEvent.KEYCODE_BACK) && (aEvent.getRepeatCount() == 0)) {
            if (!TextUtils.isEmpty(mGBFriendsContactListAdapter.getSearchString())) {
                initSearch(null);
                sendToBase = false;
            }

        }
        else if (menu) {
            if (mSearchEdit != null) {
                mSearchEdit.requestFocus();
            }
            sendToBase = false;
        }

        return sendToBase ? super.onKeyDown(aKeyCode, aEvent) : true;
    }

    @Override
    protected void onRefresh() {
        // Re-sorting comes first so the reload that follows shows the new order.
        mGBFriendsContactListAdapter.reSortFriendsForDisplay();
        onFriendsContactListUpdated();
        super.onRefresh();
    }

    /**
     * Only the requests flag is restored, and only when a stored value is present; onStart then
     * applies it.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
        if (aState == null)
            return;

        Boolean restoredBuddyRequestsTab = (Boolean) aState.getData(GB_FRIENDS_DISPLAY_REQUESTS_TAB);
        if (restoredBuddyRequestsTab != null) {
            mDisplayRequestsFlag = restoredBuddyRequestsTab;
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {
        aState.setData(GB_FRIENDS_DISPLAY_REQUESTS_TAB, mDisplayRequestsFlag);
    }

    /**
     * With new requests or a restored requests tab, the filter moves away from all: the requests
     * pane opens if any requests remain, otherwise the online filter shows. Example: a restored
     * requests tab with zero requests left ends on online with the requests button hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mBuddyUICtrl.getNewRequestsCount() > 0 || mDisplayRequestsFlag) {
            mDisplayAllGbContactsFlag = false;
            if (mBuddyUICtrl.getBuddyRequestsCount() > 0) {
                mDisplayRequestsFlag = true;
            }
            else {
                mDisplayRequestsFlag = false;
            }
            _updateAllAndOnlineAndRequestsFriendButtons(mDisplayAllGbContactsFlag, mDisplayRequestsFlag);
            mBuddyRequestsAdapter.refreshData();
        }

        // Pan mode is set while the screen is shown; onStop resets it.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    /**
     * Clears the search, cancels the pending index rebuild, hides the keyboard and resets the soft
     * input mode, all before the base stop.
     */
    @Override
    protected void onStop() {
        if (mSearchEdit != null) {
            mSearchEdit.setText("");
        }
        mUiHandler.removeCallbacksAndMessages(null);

        InputMethodManager inputManager = (InputMethodManager) getMainActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        super.onStop();
    }

    /**
     * Adds the new-contact item and, when at least one active XMPP account exists, the new-buddy
     * item, before the base adds its own items.
     */
    @Override
    protected boolean onPrepareOptionsMenu(Menu aMenu) {

        aMenu.add(0, getMenuId(ContactScreen.EMenuOptionIDs.ENewContact), 0, R.string.cl_menu_new).setIcon(
                android.R.drawable.ic_menu_add);

        List<Account> list = getMainActivity()
                .getUIController()
                .getAccountsUICBase()
                .getUICtrlEvents()
                .getActiveAccounts(EAccountType.Xmpp);
        if (list.size() > 0) {

            aMenu.add(0, R.id.menu_new_xmpp_buddy, 0, getMainActivity().getString(R.string.tMenuItemNewXmppBuddy))
            .setIcon(R.drawable.menu_buddy);
        }
        return super.onPrepareOptionsMenu(aMenu);
    }

    /**
     * Search opens the activity search, and new contact opens the friend editor with an empty
     * friend-type contact. Any other id, including the new-buddy item, also reaches the base
     * handler, whose result is returned.
     */
    @Override
    protected boolean onOptionsItemSelected(final MenuItem aItem) {
        boolean result;
        switch (getMenu(aItem.getItemId())) {
        case ESearchContact:
            getMainActivity().onSearchRequested();
            result = true;
            break;
        case ENewContact:
            ContactFullInfo info = new ContactFullInfo();
            info.setType(ContactFullInfo.ContactFullInfoType.eGenbandFriends);
            getContactUICtrl().setContactForScreens(info);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
            result = true;
            break;
        case ENone:
        default:
            if (aItem.getItemId() == R.id.menu_new_xmpp_buddy) {
                customSpinnerForImAccount();
            }
            result = super.onOptionsItemSelected(aItem);
            break;
        }

        return result;
    }
}
