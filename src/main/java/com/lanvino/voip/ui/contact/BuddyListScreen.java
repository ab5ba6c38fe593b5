/*
 * Shows the buddy list for presence-enabled accounts, with a sub-row of All, Online and Requests
 * filter tabs and a top row that switches to the contacts, LDAP and BW contact screens. The buddy
 * and contacts UI controllers are observed from onCreate until onDestroy. Their callbacks, mainly
 * onBuddyFilterChanged and onBuddyListUpdated, drive makeTabsVisible, setupScreenTabs and
 * refreshBuddyAdapter, which keep the tab backgrounds, the visible layout and the adapter data in
 * step. onStart either prepares the tabs or, when IM presence is off, leaves for the all-contacts
 * screen. Adding a buddy goes through a SIP/XMPP chooser dialog and an XMPP account list, and an
 * alphabet index column is rebuilt on a delay whenever the list has entries.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the tabs and for the chooser dialog entries, and as the item
 * click listener only for the XMPP account list; clicks on the buddy list itself go to its
 * adapter.
 */
public class BuddyListScreen extends ContactBaseScreen implements OnClickListener, OnItemClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver {

	private static final String LOG_TAG = "BuddyListScreen";

	/**
	 * Field initializers run after the superclass constructor, so these calls see the activity
	 * passed to super.
	 */
	private IAccountsUiCtrlActions mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	private IDialogUiCtrlActions mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
	private boolean mLdapEnabled;
	private ISettingsUiCtrlActions mSettingsUiCtrl;

	private BuddyListScreenAdapter mBuddyListAdapter;
	private ObservableListView mBuddyListView;
	private TextView mEmptyView;
	private ViewGroup mBuddyListIndex;
	/**
	 * Holds only the most recently created dialog, either the SIP/XMPP chooser or the XMPP account
	 * list; a new dialog replaces the reference, and onStop dismisses whichever one is current.
	 */
	private Dialog mDialog;
	/**
	 * Created lazily the first time onBuddiesChanged finds a non-empty list, then reused.
	 */
	private SearchControlHandler mSearchHandler;
	/**
	 * Index rebuilds are posted here with a delay; onStop removes everything still pending.
	 */
	private Handler mUiHandler;
    private BuddyListScreenWrapper mScreen;

	private IBuddyUICtrlEvents mBuddyUiCtrl;
	private BuddyRequestsListAdapter mBuddyRequestsAdapter;
	/**
	 * Snapshot of the active XMPP accounts taken in handleNewXmppBuddyClicked; onItemClick indexes
	 * it by list position, so it must keep the same order as the names shown in the dialog.
	 */
	private List<Account> mAccountList;

	public BuddyListScreen(MainActivity mainActivity) {
		super(mainActivity);

        // LDAP availability is cached here and read again by onStart, while makeTabsVisible asks
        // the settings controller again on every call.
        mLdapEnabled = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().ldapEnabled();
        mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        mBuddyUiCtrl = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();

        mBuddyListView = (ObservableListView) getScreenLayout().findViewById(R.id.lv_buddy_screen);
        mEmptyView = (TextView) getScreenLayout().findViewById(R.id.tv_bl_empty);
        mBuddyListIndex = (ViewGroup) getScreenLayout().findViewById(R.id.buddies_list_index);

        mScreen = new BuddyListScreenWrapper(getScreenLayout());
		mBuddyListAdapter = new BuddyListScreenAdapter(mainActivity, this);

		// A blank, non-selectable header one detailed row high; it takes ListView position 0, so
		// raw list positions run one above adapter positions.
		View header = new View(getMainActivity());
		int dheight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dheight));
		// On older platform versions a header view must be added before setAdapter, which is why
		// this precedes the adapter assignment.
		mBuddyListView.addHeaderView(header, null, false);

		// The ListView shows this view whenever the adapter is empty; refreshEmptyView chooses its
		// text.
		mBuddyListView.setEmptyView(mEmptyView);
		mBuddyListView.setAdapter(mBuddyListAdapter);
		mBuddyListView.setOnItemClickListener(mBuddyListAdapter);
		mBuddyListView.setOnCreateContextMenuListener(mBuddyListAdapter);

		mScreen.getContactsButton().setOnClickListener(this);
		mScreen.getLdapButton().setOnClickListener(this);
        mScreen.getAllBuddiesButton().setOnClickListener(this);
        mScreen.getOnlineBuddiesButton().setOnClickListener(this);

        // Requests live in their own list and adapter, which also handles the accept-all and
        // decline-all buttons; only the tab that opens the requests goes to this screen's onClick.
        mBuddyRequestsAdapter = new BuddyRequestsListAdapter(mainActivity);
        mScreen.getListBuddyRequests().setAdapter(mBuddyRequestsAdapter);
        mScreen.getListBuddyRequests().setOnItemClickListener(mBuddyRequestsAdapter);
        mScreen.getButtonAcceptAll().setOnClickListener(mBuddyRequestsAdapter);
        mScreen.getButtonDeclineAll().setOnClickListener(mBuddyRequestsAdapter);
        mScreen.getButtonDisplayBuddyRequests().setOnClickListener(this);

        mUiHandler = new Handler();

		// The add button comes from the base screen and is only wired when the layout provides it.
		if(mAddContactBtn != null){
			mAddContactBtn.setOnClickListener(this);
		}

		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		// With a null filter this sets either no text or the no-contacts warning, and hides the
		// search view unless the list has rows and contacts are loaded.
		refreshEmptyView(null);
	}

	@Override
	protected void onStart() {
		// IM presence needs both the FeatureImps and ImPresence settings; without them the screen
		// does not stay open and redirects to the contacts screen instead.
		super.onStart();

        ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean imPresenceEnabled = settingsUiCtrl.getBool(ESetting.FeatureImps) &&
                settingsUiCtrl.getBool(ESetting.ImPresence);

        if (imPresenceEnabled) {

            // When new requests are waiting, the screen opens on the requests tab, and the
            // requests adapter is reloaded first so that tab shows current data.
            if(mBuddyUiCtrl.getNewRequestsCount() > 0) {
                mBuddyUiCtrl.setBuddyFilterType(EBuddyFilterType.eRequests);
                mBuddyRequestsAdapter.refreshData();
            }

            makeTabsVisible();
            setupScreenTabs(getBuddyUICtrl().getBuddyFilterType());

            mLdapEnabled = settingsUiCtrl.ldapEnabled();
            // Example: LDAP on gives Buddies the left-pressed background; LDAP off gives it
            // right-pressed, which the BW block below may change again.
            int visibility = mLdapEnabled ? View.VISIBLE : View.GONE;
            mScreen.getLdapButton().setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
            } else {
                mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);
            }

            // This block runs after the LDAP one, so Buddies is drawn as the right end only when
            // neither the LDAP nor the BroadWorks tab follows it.
            visibility = settingsUiCtrl.broadWorksEnabled() ? View.VISIBLE : View.GONE;
            mScreen.getBWConntactsButton().setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                mScreen.getBuddiesButton().setBackgroundResource((R.drawable.btn_filter_left_pressed));
                // The BW tab gets a click listener only while visible and loses it when hidden.
                mScreen.getBWConntactsButton().setOnClickListener(this);
            } else {
                if (mScreen.getLdapButton().getVisibility() != View.VISIBLE) {
                    mScreen.getBuddiesButton().setBackgroundResource((R.drawable.btn_filter_right_pressed));
                }
                mScreen.getBWConntactsButton().setOnClickListener(null);
            }

            // onStop empties the search box, so this normally reloads the unfiltered list for the
            // current buddy filter.
            if (mSearchEdit != null) {
                refreshBuddyAdapter(mSearchEdit.getText().toString());
            }
            //pan the window when the keyboard shows
            getMainActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        } else {

            // With IM presence off, the contact filter is set back to contacts and the details
            // container switches to GBAllContacts or AllContacts, depending on genbandEnabled.
            getBuddyUICtrl().setContactFilterType(EContactFilterType.eContacts);

            EScreen screen = settingsUiCtrl.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts;
            getMainActivity().getScreenManager().showScreen(
                    EScreenContainer.DetailsScreen,
                    screen,
                    false);
        }

	}

	@Override
	protected void onStop() {
		// Clearing the search text here means a later onStart begins with an unfiltered list.
		if (mSearchEdit != null) {
			mSearchEdit.setText("");
		}
		dismissDialog(mDialog);
		// A null token removes every posted runnable, so no delayed index rebuild runs on a
		// stopped screen.
		mUiHandler.removeCallbacksAndMessages(null);
		super.onStop();

		// Undoes the adjust-pan mode that onStart sets while the screen is visible.
		getMainActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}

	/**
	 * Does nothing for a null or already hidden dialog; visible ones are closed through the dialog
	 * UI controller.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			mDialogUICtrl.dismiss(dialog);
		}
	}

	/**
	 * Chooses the add path from the active accounts: SIP with IM plus XMPP shows the chooser, SIP
	 * only opens the SIP buddy editor, XMPP only goes to the XMPP flow, and with neither nothing
	 * happens.
	 */
	private void handleAddContact(){
		boolean hasSipAccounts = hasSipAccountsWithIM();
		boolean hasXmppAccounts = hasXmppAccounts();

		if (hasSipAccounts && hasXmppAccounts) {

			MainActivity mainActivity = getMainActivity();
			mDialog = new Dialog(mainActivity);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.buddy_new_chooser);
			// The chooser entries come back to onClick as buddy_chooser_tvNewSip and
			// buddy_chooser_tvNewXmpp.
			mDialog.findViewById(R.id.buddy_chooser_tvNewSip).setOnClickListener(this);
			mDialog.findViewById(R.id.buddy_chooser_tvNewXmpp).setOnClickListener(this);

			// The title takes the inverse navigation bar colour and both entries take the
			// selection colour.
			List<ColoringData> coloringDataList = new ArrayList<ColoringData>();
			coloringDataList.add(new ColoringData(R.id.buddy_chooser_tvTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
			coloringDataList.add(new ColoringData(R.id.buddy_chooser_tvNewSip, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			coloringDataList.add(new ColoringData(R.id.buddy_chooser_tvNewXmpp, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));

            // android.R.id.content is the dialog's content root, so colouring and fonts reach the
            // inflated chooser layout.
            ViewGroup root = (ViewGroup) mDialog.findViewById(android.R.id.content);
			ColoringHelper.colorViews(root, coloringDataList);

			Utils.applyFontsToAllChildViews(root, false);
			Utils.applyFontToTextView((TextView) root.findViewById(R.id.buddy_chooser_tvTitle), true);

			mDialogUICtrl.show(mDialog);
		} else if (hasSipAccounts) {
			handleNewSipBuddyClicked();
		} else if (hasXmppAccounts) {
			handleNewXmppBuddyClicked();
		}
	}

	private void handleNewXmppBuddyClicked() {
		// The chooser may still be showing when this is reached from it, so it is closed before
		// mDialog is replaced.
		dismissDialog(mDialog);
		mAccountList = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);

		// With exactly one active account the buddy form opens directly; otherwise the user picks
		// from a list dialog.
		if (mAccountList.size() == 1) {
			newXmppBuddy(0);
		} else {
			MainActivity mainActivity = getMainActivity();
			mDialog = new Dialog(mainActivity);
			mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
			mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
			final ListView listView = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);

			// Names are filled in the same order as mAccountList, so row i of the dialog names
			// mAccountList.get(i).
			String[] accountNames = new String[mAccountList.size()];
			int i = 0;
			for (Account account : mAccountList) {
				accountNames[i++] = account.getAccountName();
			}

			listView.setAdapter(new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, accountNames));
			mDialogUICtrl.show(mDialog);
			// This list has no header view, so the position onItemClick receives maps straight to
			// mAccountList.
			listView.setOnItemClickListener(this);
		}
	}

    /**
     * Hands the contact UI controller a new, empty contact flagged as a buddy, then opens the edit
     * screen in SipBuddy mode; the type is set on the controller and also passed in the screen
     * key.
     */
    private void handleNewSipBuddyClicked() {
        ContactFullInfo newContact = new ContactFullInfo();

        getMainActivity().forceHideKeyboard();

        newContact.setBuddyContact(true);
        getContactUICtrl().setContactForScreens(newContact);

        getContactUICtrl().setContactType(ContactsEditScreen.ContactEditScreenType.SipBuddy);
        getMainActivity().getScreenManager().showScreen(
                EScreenContainer.DetailsScreen,
                new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), ContactsEditScreen.ContactEditScreenType.SipBuddy));
    }

    /**
     * Shows the requests tab only while getBuddyRequestsCount is above zero, swaps between the
     * list and requests layouts, and marks the selected tab. The buddy list is reloaded with a
     * null search filter, so any search text has to be applied again afterwards.
     */
    private void setupScreenTabs(EBuddyFilterType buddyFilterType) {
        if(mBuddyUiCtrl.getBuddyRequestsCount() > 0){
            mScreen.getButtonDisplayBuddyRequests().setVisibility(View.VISIBLE);
        }else{
            mScreen.getButtonDisplayBuddyRequests().setVisibility(View.GONE);
        }
        if (buddyFilterType == EBuddyFilterType.eRequests) {
            mScreen.getLayoutBuddyList().setVisibility(View.GONE);
            mScreen.getLayoutBuddyRequests().setVisibility(View.VISIBLE);
        } else {
            mScreen.getLayoutBuddyList().setVisibility(View.VISIBLE);
            mScreen.getLayoutBuddyRequests().setVisibility(View.GONE);
            mBuddyListAdapter.refreshData(buddyFilterType, null);
        }

        // Example: eOnline gives Online the pressed left background, All the plain left one and
        // Requests the plain right one.
        switch (buddyFilterType) {
            case eAll:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.filter_right);
                break;
            case eOnline:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.filter_right);
                break;
            case eRequests:
                mScreen.getAllBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getOnlineBuddiesButton().setBackgroundResource(R.drawable.filter_left);
                mScreen.getButtonDisplayBuddyRequests().setBackgroundResource(R.drawable.btn_filter_right_pressed);
                break;
        }
        // Runs after the backgrounds change so the colours are applied to the new backgrounds.
        recolorTabs();
    }

    /**
     * Sets which top-row tabs are visible and clickable from the settings controller. If IM
     * presence and LDAP are both off, it hides the contacts tab as well and returns before
     * touching the other tabs.
     */
    private int makeTabsVisible() {
        int broadworks = View.GONE;
        mScreen.getContactsButton().setVisibility(View.VISIBLE);
        mScreen.getContactsButton().setOnClickListener(this);
        if (mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)
                && mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
            mScreen.getBuddiesButton().setVisibility(View.VISIBLE);
            mScreen.getBuddiesButton().setOnClickListener(this);
        } else {
            mScreen.getBuddiesButton().setVisibility(View.GONE);
            if (!mSettingsUiCtrl.ldapEnabled()) {
                // without buddies and ldap there is nothing to switch to, so hide the "Contacts" tab too
                mScreen.getContactsButton().setVisibility(View.GONE);
                return broadworks;
            }
        }

        if (mSettingsUiCtrl.ldapEnabled()) {
            mScreen.getLdapButton().setOnClickListener(this);
            mScreen.getLdapButton().setVisibility(View.VISIBLE);
        } else {
            mScreen.getLdapButton().setVisibility(View.GONE);
        }

        mScreen.getContactsButton().setBackgroundResource(R.drawable.filter_left);

		// Reads the BW tab's visibility before the block below updates it, so it reflects what an
		// earlier call or onStart left behind.
		if (mScreen.getLdapButton().getVisibility() == View.GONE && mScreen.getBWConntactsButton().getVisibility() == View.GONE) {
            mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_right_pressed);
		} else {
            mScreen.getBuddiesButton().setBackgroundResource(R.drawable.btn_filter_left_pressed);
		}

		if (mSettingsUiCtrl.broadWorksEnabled()) {
			broadworks = View.VISIBLE;
            mScreen.getBWConntactsButton().setVisibility(broadworks);
            mScreen.getBWConntactsButton().setOnClickListener(this);
            mScreen.getBWConntactsButton().setBackgroundResource(R.drawable.filter_right);
		}

		super.recolorTabs();

		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buddy_chooser_tvNewXmpp:
				handleNewXmppBuddyClicked();
				break;
			case R.id.buddy_chooser_tvNewSip:
                handleNewSipBuddyClicked();
				// The SIP editor is opened before the chooser is dismissed; the XMPP case
				// dismisses the chooser inside its handler.
				dismissDialog(mDialog);
				break;
            case R.id.b_switch_to_contacts:
                hideSoftKeyboard();
                // No screen switch happens here; contactFilterChanged shows the contacts screen
                // when the filter is eContacts.
                getBuddyUICtrl().setContactFilterType(EContactFilterType.eContacts);
                break;
			case R.id.b_switch_to_ldap:
                hideSoftKeyboard();
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eLdapContactListScreen);
				break;
			case R.id.b_buddies_switch_to_broadworks:
                hideSoftKeyboard();
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eBWContactListScreen);
				break;
			case R.id.b_display_all_buddies:
                getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.eAll);
				break;
			case R.id.b_display_online_buddies:
                getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.eOnline);
				break;
            case R.id.b_display_buddy_requests:
                // Reloaded before the filter changes so the requests layout has fresh data when it
                // becomes visible.
                mBuddyRequestsAdapter.refreshData();
                getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.eRequests);
                break;
			case R.id.add_contact: {
				handleAddContact();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * True when at least one XMPP account is active.
	 */
	private boolean hasXmppAccounts() {
		return mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0;
	}

	/**
	 * True as soon as any active SIP account has IM presence; the loop stops at the first match.
	 */
	private boolean hasSipAccountsWithIM() {
		boolean value = false;
		for (Account accnt : mAccountsUIController.getActiveAccounts(EAccountType.Sip)) {
			if (accnt.getIsIMPresence()) {
				value = true;
				break;
			}
		}
		return value;
	}

	/**
	 * The position must lie within mAccountList. Creates an empty XMPP buddy bound to the chosen
	 * account's nickname, passes it to the buddy controller and opens the add-XMPP-buddy screen; a
	 * null entry does nothing.
	 */
	private void newXmppBuddy(int position) {
		Account account = mAccountList.get(position);
		if (account != null) {
			XmppBuddy b = new XmppBuddy();
			b.setAccount(account.getNickname());
			getBuddyUICtrl().setBuddyForDisplay(b);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		newXmppBuddy(position);
		dismissDialog(mDialog);
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mBuddyListAdapter;
	}

	/**
	 * Does nothing on the requests tab, which has its own adapter, so the empty view is also left
	 * alone there.
	 */
	private void refreshBuddyAdapter(String filter) {
		EBuddyFilterType filterType = getBuddyUICtrl().getBuddyFilterType();

		if (filterType != EBuddyFilterType.eRequests) {
			mBuddyListAdapter.refreshData(filterType, filter);
			refreshEmptyView(filter);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.buddy_screen;
	}

	/**
	 * Example: with rows present and contacts loaded, the warning is cleared and search shown.
	 * Otherwise a filter "ab" gives the no-matches text and keeps search visible so it can be
	 * edited, while a null or "" filter gives the no-contacts text and hides search.
	 */
	protected void refreshEmptyView(String filter) {

		boolean isEmptyListState = mBuddyListAdapter.isEmpty();

		// Contacts count as loaded once either the cursor has loaded or every contact has been
		// sent to the UI.
		boolean isContactsLoaded = getContactUICtrl().isCursorLoaded() || getContactUICtrl().areAllContactSentToUI();
		boolean isFilterEmpty = TextUtils.isEmpty(filter);

		if (!isEmptyListState && isContactsLoaded) {

			mEmptyView.setText("");
			mSearchView.setVisibility(View.VISIBLE);
		} else {

			if (filter != null && !filter.isEmpty()) {

				mEmptyView.setText(R.string.cl_warning_no_matches);
			} else {

				mEmptyView.setText(R.string.cl_warning_no_contacts);
			}


			if (isFilterEmpty) {

				mSearchView.setVisibility(View.GONE);
			} else {

				mSearchView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Any failure while hiding the keyboard is logged and swallowed.
	 */
	private void hideSoftKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "hideSoftKeyboard error");
		}
	}


	@Override
	protected void onCreate() {
		super.onCreate();
		// These observers stay attached until onDestroy detaches the same two.
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BuddyListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.buddy_screen_search_box_layout, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.lv_buddy_screen, null, ESetting.ColorSelection);
		addColorViewMapping(R.id.buddy_requests_lv, null, ESetting.ColorSelection);

        if(Utils.isRogersAny()){
            addColorViewMapping(R.id.buddy_screen_filter_layout, null, ESetting.ColorFilterBar);
            addColorViewMapping(R.id.buddy_screen_subfilter_layout, null, ESetting.ColorFilterBar);
        }else{
            addColorViewMapping(R.id.buddy_screen_filter_layout, null, ESetting.ColorNavBar);
            addColorViewMapping(R.id.buddy_screen_subfilter_layout, null, ESetting.ColorNavBar);
        }
		addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.add_contact, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

        addColorViewMapping(R.id.buddy_requests_button_acceptAll, null, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.buddy_requests_button_declineAll, null, ESetting.ColorBrandDefault);
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	public void onSubscriptionRequest(final String buddyJid, final String accountOwnerId, final String nickname) {
	}

	@Override
	public void onBuddyListUpdated() {
		// The list is refreshed with the current search text, so an active filter is kept.
		String filter = mSearchEdit != null ? mSearchEdit.getText().toString() : null;
		// refreshBuddyAdapter skips the requests tab, but the empty view is refreshed on every tab
		// and onBuddiesChanged then updates the index column.
		refreshBuddyAdapter(filter);
		refreshEmptyView(filter);
		onBuddiesChanged();
	}

	@Override
	public void onBuddyFilterChanged(EBuddyFilterType filterType) {

		getMainActivity().forceHideKeyboard();
		makeTabsVisible();
		setupScreenTabs(filterType);
		String text = "";
		if (mSearchEdit != null && !TextUtils.isEmpty(mSearchEdit.getText().toString())) {
			text = mSearchEdit.getText().toString();
			searchContactsGlobal(text);
		}
		refreshEmptyView(text);
	}

	@Override
	public void searchContacts(CharSequence text) {
		refreshBuddyAdapter(text.toString());

	}

	/**
	 * Writes the text into the search box and puts the cursor at its end; text must not be null
	 * because its length is read.
	 */
	public void searchContactsGlobal(CharSequence text) {
		if (mSearchEdit != null) {
			mSearchEdit.setText(text);
			mSearchEdit.setSelection(text.length());
		}
	}

	@Override
	public void onBuddyRequestNumberChanged(final int active,final int all) {
		Threading.executeOnMainThread(new Runnable() {
			public void run() {
				if(all > 1) {
                    mScreen.getLayoutAcceptDeclineAll().setVisibility(View.VISIBLE);
				}else{
                    mScreen.getLayoutAcceptDeclineAll().setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The index column is used only above API level GINGERBREAD_MR1. It is built 500 ms later so
	 * layout has run before setupIndexLetters reads the list parent's height; each rebuild first
	 * removes all letters, so repeated posts leave a single set.
	 */
	public void onBuddiesChanged() {
		if (mBuddyListAdapter.getCount() > 0) {
			if (mSearchHandler == null) {
				mSearchHandler = new SearchControlHandler(mSearchView, mBuddyListView, getMainActivity());
			}

			if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1){
				mBuddyListIndex.setVisibility(View.VISIBLE);

				mUiHandler.postDelayed(new Runnable() {
					public void run() {
						setupIndexLetters();
					}
				}, 500);
			}
		} else {
			mBuddyListIndex.removeAllViews();
			mBuddyListIndex.setVisibility(View.GONE);
		}
	}

	/**
	 * Letter size is 0.7 of the parent height divided by the section count, in integer division
	 * first, capped at mMaxLetterSize. Example: 1000 px and 26 sections give 1000/26 = 38, then
	 * 26.6 px. With no sections the size stays 0 and the loop adds nothing.
	 */
	private void setupIndexLetters() {
		try {
			mBuddyListIndex.removeAllViews();

			int layoutHeight = ((ViewGroup) mBuddyListView.getParent()).getHeight();
			float itemHeight = 0;
			final String[] sectionList = (String[]) mBuddyListAdapter.getSections();

			if(sectionList.length != 0){
				itemHeight = 0.7F * (layoutHeight / sectionList.length);
			}

			if(itemHeight > mMaxLetterSize){
				itemHeight = mMaxLetterSize;
			}

			ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			if(settingsUiCtrl == null){
				return;
			}

			// Each letter has zero height and weight 1, so the letters share the column equally
			// whatever their text size.
			for (int i=0; i<sectionList.length; i++) {
				TextView letter = new TextView(getMainActivity());
				String value = sectionList[i];
				letter.setText(value);

				String hexColor = settingsUiCtrl.getStr(ESetting.ColorBrandTint);
				int intColor = ColoringHelper.convertToColorInt(hexColor);
				letter.setTextColor(intColor);

				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight);
				letter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

				letter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

				letter.setLayoutParams(lp);
				Utils.applyFontToTextView(letter, false);
				mBuddyListIndex.addView(letter);
				letter.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						TextView curLetter = (TextView) v;
						// A position of -1 means the adapter has no such section, and the list
						// does not move.
						int itemPosition = mBuddyListAdapter.getListPositionForSection(curLetter.getText().toString());
						if (itemPosition > -1) {
							mBuddyListView.setSelection(itemPosition);
						}
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasSipAccounts = hasSipAccountsWithIM();
		boolean hasXmppAccounts = hasXmppAccounts();

		if (hasSipAccounts || hasXmppAccounts) {
			menu.add(0, R.id.menu_new_buddy, 0, R.string.tAddBuddy);
		}
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {

		// Other items are ignored, but true is still returned for them.
		switch (item.getItemId()) {
			case R.id.menu_new_buddy:

				handleAddContact();

				break;
		}
		return true;
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {

	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenStateStorage) {

	}

    @Override
    protected void onRefresh() {

        super.onRefresh();

        if (mSearchEdit != null) {
            refreshBuddyAdapter(mSearchEdit.getText().toString());
        }
        if (mAddContactBtn != null) {
            mAddContactBtn.setEnabled(hasSipAccountsWithIM() || hasXmppAccounts());
        }

        makeTabsVisible();
        setupScreenTabs(getBuddyUICtrl().getBuddyFilterType());

    }

	public void onNewContactAdded(ContactData contact) {

	}

	@Override
	public void onContactsLoaded() {

	}

	@Override
	public void onContactListChanged() {
		// A null search box means a null filter, which shows the full list for the current tab.
		refreshBuddyAdapter(mSearchEdit != null ? mSearchEdit.getText().toString() : null);
	}

	@Override
	public void onContactFilterChanged(EContactFilterType filterType) {
		contactFilterChanged(filterType);
	}

	/**
	 * Only eContacts leaves this screen, for GBAllContacts or AllContacts as genbandEnabled
	 * decides; any other filter value is only logged.
	 */
	private void contactFilterChanged(EContactFilterType filterType){

		if (filterType == EContactFilterType.eContacts) {

			Log.d(LOG_TAG, "contactFilterChanged(eContacts) - change active screen!");

			ISettingsUiCtrlActions settingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			EScreen screen = settingsUiCtrl.genbandEnabled() ? EScreen.GBAllContacts : EScreen.AllContacts;
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					screen,
					false);

		} else {

			Log.d(LOG_TAG, "contactFilterChanged(eBuddies) - just setting up envirement!");
		}
	}

	@Override
	public void onContactDeleted() {

	}
	@Override
	protected void recolorTabs() {
		super.recolorTabs();

        ViewGroup filterLayout =  (ViewGroup) getScreenLayout().findViewById(R.id.buddy_screen_filter_layout);
        ViewGroup subfilterLayout =  (ViewGroup) getScreenLayout().findViewById(R.id.buddy_screen_subfilter_layout);

		ColoringHelper.colorTabsRow(new int[]{
                R.id.b_switch_to_contacts, R.id.b_switch_to_buddies,
				R.id.b_switch_to_ldap, R.id.b_buddies_switch_to_broadworks
		}, filterLayout);

        ColoringHelper.colorTabsRow(new int[]{
                R.id.b_display_all_buddies, R.id.b_display_online_buddies,
                R.id.b_display_buddy_requests
        }, subfilterLayout);
	}
}
