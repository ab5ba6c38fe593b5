/*
 * Shows the list of accounts on a settings details screen and switches between that list and an
 * empty-state layout, with a Facebook login checkbox row in the list footer. The constructor
 * registers with the accounts, Facebook and AppFeatures settings controllers and wires the views.
 * onDestroy detaches from all three. onStart syncs the adapter, refreshes the add button, chooses
 * a layout and hides the navigation screen, and onStop reverses the layout and navigation changes.
 * Add taps check the MaxAccounts limit, then either open template selection or launch
 * AccountDetailsAct with the single template; controller callbacks refresh the list, the layout or
 * the checkbox.
 */
package com.lanvino.voip.ui.more;

import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Handles clicks for the add icon, the empty-view add button and the Facebook checkbox, and
 * receives account, Facebook and settings callbacks, which it expects on the main thread.
 */
public class AccountsMoreScreen extends MoreBaseScreen implements View.OnClickListener, IAccountsUiCtrlObserver,
        IFacebookUiCtrlObserver, ISettingsUiObserver {
    private static final String LOG_TAG = "AccountsMoreScreen";
    /**
     * Instance initializers run after the superclass constructor returns, so getMainActivity() is
     * already usable here; this same events object is queried later for login state and for login
     * and logout.
     */
    private IFacebookUiCtrlEvents mFacebookController = getMainActivity().getUIController().getFacebookUICBase()
            .getUICtrlEvents();

    private ListView mListView;
    private View mIvAddAccount;
    private ViewGroup mHasAccountsLayout, mNoAccountsLayout;
    /**
     * Serves as the list's item click listener and its context menu source, so item taps and
     * long-press menus are handled by the adapter rather than by this screen.
     */
    private AccountsListAdapter mListAdapter;
    private Button mBtnAddAccountEmptyView;
    private View mSocialFacebookLayout;
    /**
     * Shows login state as a selected or unselected box image; it is set from isLoggedIn() in the
     * constructor and again on every login state change.
     */
    private ImageView mSocialFacebookCheckbox;

    public AccountsMoreScreen(MainActivity activity) {
        super(activity);
        // Each registration here is paired with a detach in onDestroy; for settings, only the
        // AppFeatures group is subscribed.
        getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
        getSettingsUICtrl().attachObserver(this, new ESettingGroup[] { ESettingGroup.AppFeatures });

        mHasAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.Accounts_hasAccountsLayout);
        mNoAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.Accounts_noAccountsLayout);
        mListView = (ListView) getScreenLayout().findViewById(R.id.lvAccounts_Accounts);
        // The footer is added before setAdapter because older platform ListView versions reject
        // footers added after an adapter is set; passing false makes the footer row unselectable.
        mListView.addFooterView(View.inflate(getMainActivity(), R.layout.more_accounts_2_facebook, null), null, false);
        mIvAddAccount = getScreenLayout().findViewById(R.id.ivAddAccount_Accounts);

        mIvAddAccount.setOnClickListener(this);

        // Disables the add icon early; onStart calls updateAddAccountButton, which applies this
        // flag again together with the account limit.
        if (getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)) {
            mIvAddAccount.setClickable(false);
            mIvAddAccount.setFocusable(false);
        }

        mListAdapter = new AccountsListAdapter(activity);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mListAdapter);
        mListView.setOnCreateContextMenuListener(mListAdapter);

        TextView view = (TextView) getScreenLayout().findViewById(R.id.tvCloud_AccountsEmptyScreen);
        // The empty-state hint embeds the localized add-account label into its own text.
        view.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts, LocalString.getStr(R.string.tAddAccount)));

        String deviceModel = Utils.getDeviceModel();
        Log.d(LOG_TAG, "Device model: " + deviceModel);
        // Fixed text size for the empty-screen hint on these device models
        String[] PhoneModels = { "GT-I9505", "GT-I9500", "PN0711000", "PN0714000", "PN0710000", "PN0712000",
                "PN0720000", "PN0740000", "HTC One" };
        // The match on the trimmed model is exact and case-sensitive; a null model keeps the
        // layout's default text size.
        if (deviceModel != null && Arrays.asList(PhoneModels).contains(deviceModel.trim())) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        mBtnAddAccountEmptyView = (Button) getScreenLayout().findViewById(R.id.btnAddAccount);
        mBtnAddAccountEmptyView.setOnClickListener(this);

        mSocialFacebookLayout = getScreenLayout().findViewById(R.id.Accounts_SocialFacebookLayout);
        mSocialFacebookCheckbox = (ImageView) getScreenLayout().findViewById(R.id.Accounts_ivSocialFacebookCheckbox);
        mSocialFacebookCheckbox.setOnClickListener(this);
        if (mFacebookController.isLoggedIn()) {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_selected);
        }
        else {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_unselected);
        }

    }

    /**
     * onClick stores eCreateNew with a template on the accounts controller before calling this.
     */
    private void _launchAccountDetailsActivity() {
        Intent intent = new Intent().setClass(getMainActivity(), AccountDetailsAct.class);
        getMainActivity().startActivity(intent);
    }

    /**
     * Together with showNoAccountsLayout, keeps exactly one of the two layouts visible after
     * either helper runs.
     */
    private void hideNoAccountsLayout() {
        mNoAccountsLayout.setVisibility(View.GONE);
        mHasAccountsLayout.setVisibility(View.VISIBLE);
    }

    private void hideSocialFacebook() {
        mSocialFacebookLayout.setVisibility(View.GONE);
    }

    private void showNoAccountsLayout() {
        mHasAccountsLayout.setVisibility(View.GONE);
        mNoAccountsLayout.setVisibility(View.VISIBLE);
    }

    private void showSocialFacebook() {
        mSocialFacebookLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Disables the add icon and hides the empty-view button when the feature flag hides adding or
     * the limit is reached. For example, with MaxAccounts 3 and 3 accounts, 3 >= 3 disables both,
     * while 2 accounts leave them enabled; a limit of 0 always disables.
     */
    private void updateAddAccountButton() {
        int accountsCount = getAccountsUICtrl().getAccounts().size();
        int accountsLimit = getSettingsUICtrl().getInt(ESetting.MaxAccounts);

        if (getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || accountsCount >= accountsLimit) {
            ((ImageView) mIvAddAccount).setImageResource(R.drawable.icon_add_disabled);
            mIvAddAccount.setClickable(false);
            mIvAddAccount.setFocusable(false);
            mBtnAddAccountEmptyView.setVisibility(View.GONE);
        }
        else {
            ((ImageView) mIvAddAccount).setImageResource(R.drawable.icon_add);
            mIvAddAccount.setClickable(true);
            mIvAddAccount.setFocusable(true);
            mBtnAddAccountEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_accounts_2;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AccountsMoreScreen2;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    /**
     * Adds this screen's view-to-color mappings after the base class's mappings.
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();

        addColorViewMapping(R.id.accounts_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.accounts_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.ivAddAccount_Accounts, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);

        addColorViewMapping(R.id.lvAccounts_Accounts, null, ESetting.ColorSelection);

        addColorViewMapping(R.id.btnAddAccount, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.IconOnly);
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
        Log.d(LOG_TAG, "onAccountChangedDeletedOrAdded(), accountNickname=" + account.getNickname());
        // Off-main-thread calls are only logged; the code below still runs.
        if (!Utils.isMainThread()) {
            Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
        }
        if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountsMoreScreen2) {
            // Update displayed accounts list
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    EScreen.AccountsMoreScreen2, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ScreenManager screenManager = getMainActivity().getScreenManager();
            if (screenManager.getForceGoingBackToIdleScreen()) {
                screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
                screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
                screenManager.setForceGoingBackToIdleScreen(false);
                return true;
            }
            else if (screenManager.getScreenBackStack(EScreenGroup.Settings).isEmpty()) {
                screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {
        Log.d(LOG_TAG, "newPrimaryAccount(), newPrimaryAccountNickname=" + (account == null ? "null" : account.getNickname()));
        // A null new primary account leaves the list unchanged.
        if (account != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus oldStatus, int StatusCode, String StatusInfo) {
        Log.d(LOG_TAG, "onAccountStatusChanged(), accountNickname=" + account.getNickname()
                + " status=" + account.getAccountStatus());
        if (!Utils.isMainThread()) {
            Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
        }
        // Syncs the adapter with current data before notifying, so the redraw reflects the new
        // status.
        mListAdapter.synchronizeViewWithData();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vmNumber) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.Accounts_ivSocialFacebookCheckbox:
            // Without the Facebook app installed, only a toast is shown and the login state is
            // left alone.
            if (!mFacebookController.isFacebookAppInstalled(getMainActivity())) {
                CustomToast.makeCustText(getMainActivity(), R.string.tFacebookNotInstalled,
                        Toast.LENGTH_LONG).show();
                break;
            }

            // The checkbox image is not changed here; it updates when onFacebookLoginStateChanged
            // arrives.
            if (mFacebookController.isLoggedIn()) {
                mFacebookController.doLogout();
            }
            else {
                mFacebookController.doLogin(getMainActivity());
            }
            break;
        case R.id.ivAddAccount_Accounts:
        case R.id.btnAddAccount:
            int accountsCount = getAccountsUICtrl().getAccounts().size();
            int accountsLimit = getSettingsUICtrl().getInt(ESetting.MaxAccounts);

            // The limit is checked again at click time, independent of the icon state; for
            // example, a limit of 5 with 5 accounts shows the toast with 5 formatted into the
            // text.
            if (accountsCount >= accountsLimit) {
                Log.d(LOG_TAG, "Max accounts number == " + accountsLimit);
                CustomToast.makeCustText(
                        getMainActivity(),
                        String.format(LocalString.getStr(R.string.tNotPossibleToAddAccount), accountsLimit),
                        Toast.LENGTH_LONG).show();
                break;
            }

            List<AccTemplate> accountTemplates = getSettingsUICtrl().getAccountTemplates();
            // The selection screen is used when the ITSP feature is on or the template count is
            // anything other than one, including zero. With the feature off and exactly one
            // template, that template goes straight to the details activity.
            if ((getSettingsUICtrl().getBool(ESetting.FeatureItsp)) || (accountTemplates.size() != 1)) {
                if (getMainActivity() != null) {
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                            EScreen.AccountTemplateSelectMoreScreen);
                }
            }
            else {
                AccTemplate accountTemplate = accountTemplates.get(0);
                // The template is stored on the shared enum constant, so it stays attached to
                // eCreateNew for any later reader of that action.
                EAccountAction.eCreateNew.setAccTemplate(accountTemplate);
                getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
                _launchAccountDetailsActivity();
            }
            break;
        default:
            Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
            break;
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onDestroy() {
        // Undoes the three registrations made in the constructor.
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
        getSettingsUICtrl().detachObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        recolorScreen();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        mListAdapter.synchronizeViewWithData();
        updateAddAccountButton();
        mListAdapter.notifyDataSetChanged();

        // The empty-state layout appears only with zero accounts, adding not hidden by the feature
        // flag, and no Facebook login. For example, a user logged in to Facebook with no accounts
        // still sees the list layout with the Facebook footer.
        if (getAccountsUICtrl().getAccountsSize() == 0
                && !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)
                && !getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().isLoggedIn()) {
            showNoAccountsLayout();
        }
        else {
            hideNoAccountsLayout();
        }

        if (getSettingsUICtrl().getBool(ESetting.FeatureFacebook)) {
            showSocialFacebook();
        }
        else {
            hideSocialFacebook();
        }
        // Navigation is hidden while this screen is started; onStop shows it again.
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(
                EScreenContainer.NavigationScreen);
        navigationScreen.hideNavigationScreen();

        Utils.applyFontsToAllChildViews(mHasAccountsLayout, true);
        Utils.applyFontsToAllChildViews(mNoAccountsLayout, false);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets to the list layout so the empty state is not left visible; onStart chooses again
        // on the next show.
        hideNoAccountsLayout();
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(
                EScreenContainer.NavigationScreen);
        navigationScreen.showNavigationScreen();
    }

    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {

    }

    @Override
    public void onFacebookLoginStateChanged() {
        if (!getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents().isLoggedIn()
                && getAccountsUICtrl().getAccountsSize() == 0
                && !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)) {
            showNoAccountsLayout();
        }
        else {
            hideNoAccountsLayout();
        }
        if (mFacebookController.isLoggedIn()) {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_selected);
        }
        else {
            mSocialFacebookCheckbox.setImageResource(R.drawable.check_box_unselected);
        }
    }

    @Override
    public void onFacebookFriendPictureChanged() {
    }

    @Override
    public void onFacebookFriendStatusChanged() {
    }

    public void onFacebookCurrentUserChanged(GraphUser user) {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> keys) {
        // Only the hide-add-button flag is acted on; other AppFeatures changes are ignored.
        if (keys.contains(ESetting.FeatureHideAddAccountButton)) {
            updateAddAccountButton();
        }
    }

}
