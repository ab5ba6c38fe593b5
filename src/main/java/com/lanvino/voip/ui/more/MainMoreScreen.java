/*
 * Builds the "More" screen: a list of menu entries backed by MainMoreScreenListAdapter, plus a
 * logout button, a cast route button and a remote-debug support dialog. The constructor attaches
 * the screen as an observer to the settings and billing controllers, and to the call management,
 * E911, provisioning and remote-debug controllers when their feature flags are on. onDestroy
 * detaches it from the same set under the same flags. Controller callbacks mostly funnel into
 * refresh(), which re-syncs the adapter with current data and redraws the list. Logout and the
 * remote-debug connect toggle go through the UI controller's action interfaces.
 */
package com.lanvino.voip.ui.more;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MainMoreScreen extends MoreBaseScreen
implements AdapterView.OnItemSelectedListener, IBillingUiCtrlObserver,
           ICallManagementUICtrlObserver, IE911AddressManagementUICtrlObserver,
           IProvisioningUiCtrlObserverCallMgmt, IRemoteDebugUICtrlObserver,
           ISettingsUiObserver
{
    /**
     * Last non-null debug key passed to showHelpDeskDialog; a null key leaves the previous value
     * in place.
     */
    public String mHelpDeskCachedMessage;

    /**
     * GUI keys resolved once by name in the constructor; their visibility is checked later through
     * getSettingsUICtrl().getGuiVisibility.
     */
    private IGuiKey mAboutAppendAppNameGuiKey, mAboutCopyRightsLicensorsGuiKey, mAboutCounterPathCopyRightsGuiKey, mAboutThirdPartyCreditsGuiKey,
                     mCoBrandingLogo;

    // views
    private ListView mListView;

    private MainMoreScreenListAdapter mMainMoreScreenListAdapter;       // item list
    /**
     * Set by onItemSelected from the adapter's item type at the selected position, and cleared to
     * null by onNothingSelected.
     */
    private EMainMoreScreenItemType mSelectedItem = null;        // selected item from item list

    private NotificationDialog mNotificationDialog;             // Billing notifications dialog
    /**
     * At most one remote-debug dialog is tracked; showHelpDeskDialog dismisses the previous one
     * before replacing this reference.
     */
    private Dialog mRemoteDebugDialog;               // RemoteDebug dialog

    private MainActivity mMainActivity;
    /**
     * elapsedRealtime of the last connect click that was acted on; 0 means none yet, so the first
     * click passes the pause check.
     */
    private long lastClickRemoteDebugConnectButtonTime = 0;
    // minimum time between two handled clicks on the remote debug connect button
    private long PAUSE_BETWEEN_TWO_CLICKS_MILLIS = 2000;

    public MainMoreScreen(MainActivity mainActivity)
    {
        super(mainActivity);
        mMainActivity = mainActivity;

        // The settings observer is attached unconditionally, so onDestroy detaches it
        // unconditionally as well.
        getSettingsUICtrl().attachObserver(this, new ESettingGroup[] {ESettingGroup.SettingsData, ESettingGroup.AppFeatures});

        mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
        mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
        mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
        mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
        mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

        mListView = (ListView)getScreenLayout().findViewById(R.id.lvMainMore);

        // The adapter gets this screen so it can query the GUI-key getters and visibility helpers
        // below; it is synced before being set on the ListView so the first layout already has
        // data.
        mMainMoreScreenListAdapter = new MainMoreScreenListAdapter(mainActivity, this);
        mMainMoreScreenListAdapter.synchronizeViewWithData();
        // Clicks are handled by the adapter itself, while selection changes come back to this
        // screen through onItemSelected.
        mListView.setOnItemClickListener(mMainMoreScreenListAdapter);
        mListView.setAdapter(mMainMoreScreenListAdapter);
        mListView.setOnItemSelectedListener(this);

        getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);
        // Each feature-gated attach here has a matching detach in onDestroy gated by the same
        // setting.
        if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement))
        {
            getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
        }

        if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address))
        {
            getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
        }

        if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning))
        {
            getMainActivity().getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
        }

        if( getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRemoteDebug) )
        {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
        }
    }

    @Override
    protected int getLayoutResourceId() { return R.layout.more_main_screen; }

    @Override
    public EScreen getScreen() { return EScreen.MainMoreScreen; }

    @Override
    public EScreenGroup getScreenGroup() { return EScreenGroup.Settings;    }

    public IGuiKey getAboutCopyRightsLicensorsGuiKey()
    {
        return mAboutCopyRightsLicensorsGuiKey;
    }

    public IGuiKey getAboutCounterPathCopyRightsGuiKey()
    {
        return mAboutCounterPathCopyRightsGuiKey;
    }

    public IGuiKey getAboutThirdPartyCreditsGuiKey()
    {
        return mAboutThirdPartyCreditsGuiKey;
    }

    /**
     * Returns true only when the key's visibility is Enabled; Readonly, Hidden or null all give
     * false.
     */
    public Boolean isAboutAppendAppName()
    {

        EGuiVisibility vissibility = getSettingsUICtrl().getGuiVisibility(mAboutAppendAppNameGuiKey);
        return ((vissibility != null) && (vissibility == EGuiVisibility.Enabled))? true : false ;
    }

    /**
     * Same rule as isAboutAppendAppName, but for any key the caller passes in.
     */
    public Boolean isShowThisGui(IGuiKey key)
    {

        EGuiVisibility vissibility = getSettingsUICtrl().getGuiVisibility(key);
        return ((vissibility != null) && (vissibility == EGuiVisibility.Enabled))? true : false ;
    }

    public IGuiKey getCoBrandingLogoGuiKey()
    {
        return mCoBrandingLogo;
    }

    @Override protected void mapColoringViews() {
        super.mapColoringViews();

        // Header background takes the nav bar colour, and the header text uses the same colour in
        // Inverse mode so it contrasts with that background.
        addColorViewMapping(R.id.rlHeader_MoreMainScreen, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.tvHeader_MoreMainScreen,
                            null,                                   //background
                            ESetting.ColorNavBar,                   //text color
                            ColoringHelper.EColoringMode.Inverse);
        // The logout button uses the brand default colour for both mapped roles.
        addColorViewMapping(R.id.tvLogoutButton_MainMoreScreen, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.lvMainMore, null, ESetting.ColorSelection);
    }

   @Override
    protected void onCreate()
    {
        super.onCreate();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        TextView btnLogout = (TextView)getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen);

        // The GUI visibility sets a first value: Enabled or Readonly shows the button, anything
        // else hides it. The feature checks below can override that.
        EGuiVisibility vissibility = getSettingsUICtrl().getGuiVisibility("ProvisionLogout");
        if ((vissibility == EGuiVisibility.Enabled) || (vissibility == EGuiVisibility.Readonly) )
            btnLogout.setVisibility(View.VISIBLE);
        else
            btnLogout.setVisibility(View.GONE);

        // With login options on, the provisioning feature alone decides: provisioning on shows the
        // button, provisioning off hides it. With login options off, the GUI visibility above
        // stands.
        if(getSettingsUICtrl().getBool(ESetting.FeatureProvisioning) &&
                getSettingsUICtrl().getBool(ESetting.FeatureProvisioningLoginOptions))
        {
            btnLogout.setVisibility(View.VISIBLE); // show logout button
        }
        else if(!getSettingsUICtrl().getBool(ESetting.FeatureProvisioning) &&
                getSettingsUICtrl().getBool(ESetting.FeatureProvisioningLoginOptions))
        {
            btnLogout.setVisibility(View.GONE);
        }

        btnLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doLogout();
            }
        });

        // Fonts are applied after the visibility changes, to every child of the screen layout.
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);

        MediaRouteButton mediaRoutebutton =  (MediaRouteButton)getScreenLayout().findViewById(R.id.media_route_button);
        // The cast button is shown only when the feature and the user setting are both on; it then
        // gets its route selector from the cast UI controller.
        if (getSettingsUICtrl().getBool(ESetting.FeatureChromecast) &&
            getSettingsUICtrl().getBool(ESetting.ChromecastEnabled))
        {
            mediaRoutebutton.setVisibility(View.VISIBLE);
            mediaRoutebutton.bringToFront();
            mediaRoutebutton.setRouteSelector(mMainActivity.getUIController().getCastUICBase().getUICtrlEvents().getMediaRouteSelector());
        }
        else
        {
            mediaRoutebutton.setVisibility(View.GONE);
        }

        Utils.applyFontToTextView(btnLogout, false);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Dismiss the billing notification dialog before teardown, but only if it exists and is
        // showing.
        if (mNotificationDialog != null && mNotificationDialog.isShown())
            mNotificationDialog.dismiss(getMainActivity());

        getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);

        // These flags are read again here, so the detaches follow the current setting values.
        if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement))
        {
            getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
        }

        if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address))
        {
            getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
        }

        if(getSettingsUICtrl().getBool(ESetting.FeatureProvisioning))
       {
           getMainActivity().getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
       }

        if( getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRemoteDebug) )
        {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().detachObserver(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
    {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
    {
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        // Re-syncs the adapter and redraws, so a refresh request always rebuilds the list from
        // current data.
        refresh();
    }

    private void setupActiveRuleIndicator()
    {
        refresh();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
        // Maps the list position to the adapter's item type and remembers it.
        EMainMoreScreenItemType item = mMainMoreScreenListAdapter.getItemType(i);
        mSelectedItem = item;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview)
    {
        mSelectedItem = null;
    }



    @Override
    public void onActiveRuleUpdated(boolean listHasChanged)
    {
        // This first re-syncs the whole adapter through refresh(); the branch below then asks the
        // adapter to refresh its items.
        setupActiveRuleIndicator();
        if (listHasChanged)
        {
            // When the rule list changed, every item except the current call management item is
            // refreshed, which leaves that one as it is. Otherwise all items are refreshed.
            mMainMoreScreenListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().
                                                               getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
        }
        else
        {
            mMainMoreScreenListAdapter.refreshAll();
        }
    }


    @Override
    public void onBillingNotificationPending() {
        // NOP
    }

    @Override
    public void onItemPurchasedStateChange(EBillingItem billingItem, boolean purchased)
    {
        Log.d("MoreTab.onItemPurchaseStateChanged", billingItem.name()+", purchased: "+purchased);

        // The G729 codec and BroadWorks purchases only need a list refresh. The IMPS purchase also
        // flips three messaging-related GUI keys.
        if(billingItem == EBillingItem.G729Codec)
            refresh();
        else if(billingItem == EBillingItem.IMPSFeature)
        {
            refresh();
            Map<IGuiKey, EGuiVisibility> guiVis = new HashMap<IGuiKey, EGuiVisibility>();
            IGuiKeyMap keyMap = getSettingsUICtrl().getGuiKeyMap();
            // The messaging category, global IM/presence and global SMS keys are set together in
            // one map and one setGuiVisibilities call: Enabled when purchased, Hidden when not.
            if(purchased)
            {
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Enabled);
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Enabled);
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Enabled);

                getSettingsUICtrl().setGuiVisibilities(guiVis);
            }
            else
            {
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
                guiVis.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);

                getSettingsUICtrl().setGuiVisibilities(guiVis);
            }
        }
        else if(billingItem == EBillingItem.BroadWorksFeature)
        {
            Log.d("MoreTab.onItemPurchaseStateChanged", "FeatureBroadWorks updated.");
            refresh();
        }
    }

    public void refresh()
    {
        // The adapter is synced with its data first, then notified, so the ListView redraws from
        // the updated state.
        mMainMoreScreenListAdapter.synchronizeViewWithData();
        mMainMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onE911AddressUpdated()
    {
        // The E911 entry is found through the call management item with id "call_management_911".
        // Its web view is refreshed only when both the controller and that item exist; otherwise
        // nothing happens.
        ICallManagementUICtrlActions callManagement = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
        if (callManagement != null)
        {
            CallManagementItem item = callManagement.getItem("call_management_911");
            if (item != null)
                mMainMoreScreenListAdapter.refreshWebview(item);
        }
    }

    public void onE911WebViewDisplayRequested()
    {
        //NO-OP
    }

    @Override
    public void showHelpDeskDialog(final String aDebugKey)
    {
        // The dialog is only built while provisioning is logged in; in any other state the call
        // does nothing, and the key is not cached.
        if(getMainActivity().getUIController().getProvisioningUICBase().getState() == IProvisioningUiCtrlActions.EProvisioningUiState.eLoggedIn)
        {
            // The old dialog is dismissed before a new one is created, so two support dialogs
            // never stack.
            if (mRemoteDebugDialog!=null)
            {
                getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mRemoteDebugDialog);
            }

            if(aDebugKey!=null)
            {
                mHelpDeskCachedMessage =aDebugKey;
            }

            final IRemoteDebugUICtrlActions remoteDebugUICtrl=getMainActivity().getUIController().getRemoteDebugUICBase().getUICtrlEvents();

            mRemoteDebugDialog = new Dialog(getMainActivity());
            mRemoteDebugDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View rootView = View.inflate(getMainActivity(), R.layout.remote_debug_dlg, null);
            TextView description = (TextView)rootView.findViewById(R.id.tvText_remoteDebugDialog);
            // The description shows the key passed to this call; a null key gives empty text,
            // while the cached message keeps its earlier value.
            description.setText(aDebugKey);

            TextView title =(TextView)rootView.findViewById(R.id.tvTitleText_remoteDebugDialog);
            title.setText(R.string.tSupportService);

            Button close=(Button)rootView.findViewById(R.id.btnHide_remoteDebugDialog);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mRemoteDebugDialog);
                }
            });

            Button connect=(Button)rootView.findViewById(R.id.btnConnection_remoteDebugDialog);
            connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Clicks closer than PAUSE_BETWEEN_TWO_CLICKS_MILLIS to the last handled one
                    // are dropped. Example: a click handled at 10000 ms, then one at 11500 ms
                    // gives 1500 < 2000, so it is ignored; a click at 12100 ms gives 2100 and is
                    // handled.
                    if(SystemClock.elapsedRealtime()-lastClickRemoteDebugConnectButtonTime < PAUSE_BETWEEN_TWO_CLICKS_MILLIS)
                    {
                        return; //ignore this click
                    }
                    lastClickRemoteDebugConnectButtonTime  = SystemClock.elapsedRealtime();
                    // The button toggles: any status other than Closed disconnects, and Closed
                    // starts a session using the key this dialog was built with.
                    if(remoteDebugUICtrl.getStatus()!= RemoteDebugConnectionStatus.Closed)
                        remoteDebugUICtrl.disconnect();
                    else
                        remoteDebugUICtrl.start(aDebugKey);
                }
            });

            // The label follows the connection status when the dialog is built, with Disconnect
            // for an open or pending connection and Connect when it is closed. Nothing here
            // updates it after a click.
            connect.setText(remoteDebugUICtrl.getStatus() != RemoteDebugConnectionStatus.Closed ? R.string.tRemoteDebugDisconnect : R.string.tRemoteDebugConnect);
            mRemoteDebugDialog.setContentView(rootView);
            IPhoneUIEvents phoneUiEvents =  getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
            // During an incoming VoIP call the dialog is built and kept in mRemoteDebugDialog but
            // not shown.
            if(phoneUiEvents.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall)
            {
                getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mRemoteDebugDialog);
            }
        }
    }

    @Override
    public void showRegeventDialog()
    {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings)
    {
        // A refresh happens only when GUI visibilities changed, or when the social media share
        // feature changed in a build where the Utils build check holds; all other setting changes
        // are ignored.
        if(settings.contains(ESetting.GuiVisibilities) ||
           (Utils.isGoodDynamicsBuild() && settings.contains(ESetting.FeatureSocialMediaShare)))
        {
            refresh();
        }
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState eState)
    {
        // Only LoggedOut acts here; other login states leave the screen unchanged.
        if (EProvisioningLoginState.LoggedOut == eState)
        {
            // logged out, so web-views are not valid, clean this screen
            mMainMoreScreenListAdapter.clearWebViews();
        }
    }

    @Override
    public void onRefreshWebview(CallManagementItem item)
    {
        // The adapter refreshes just the web view belonging to this call management item.
        mMainMoreScreenListAdapter.refreshWebview(item);
    }

    @Override
    public void onProvisioningError(ProvisioningError eError)
    {
    }

    private void doLogout()
    {
        ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        // FeatureProvisioningOnce forces FeatureProvisioning on first, so the logout branch below
        // runs for it.
        if(settings.getBool(ESetting.FeatureProvisioningOnce))
            settings.set(ESetting.FeatureProvisioning, true);
        // With provisioning off, logout does nothing.
        if(settings.getBool(ESetting.FeatureProvisioning))
        {
            if(settings.getBool(ESetting.FeaturePush))
            {
                // The push server registration is changed with false only when push is enabled and
                // at least one SIP account has push enabled.
                if(!getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getEnabledPushAccounts(EAccountType.Sip).isEmpty())
                    getMainActivity().getUIController().getPushUICBase().getUICtrlEvents().registerToPushServer(false);
            }
            if(settings.getBool(ESetting.FeatureClearPasswordOnProvLogout))
            {
                // The password is cleared in its own transaction and committed before logOut is
                // called.
                SettingsCtrl.SettingsUpdateTransaction trans = settings.startUpdateTransaction();
                trans.set(ESetting.ProvisioningPassword, "");
                trans.commitUpdates();
            }
            getMainActivity().getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
            // An active remote-debug session is disconnected after logout is requested, when
            // remote debugging is enabled.
            if(settings.remoteDebugEnabled())
                getMainActivity().getUIController().getRemoteDebugUICBase().getUICtrlEvents().disconnect();
        }
    }
}
