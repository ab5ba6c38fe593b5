/*
 * Shows the premium features whose feature-flag settings are on, marks the ones already owned, and
 * starts purchases through the billing controller. The constructor gets the license and billing
 * controllers, registers this screen as a billing observer, reads billing support once, and then
 * builds the list adapter. The adapter calls back into isAvailableForPurchase, isPurchased and
 * purchase, so all feature-to-setting, license and billing mapping is kept here. A billing state
 * change only redraws the rows. While the screen is started, the navigation screen is hidden, and
 * it is shown again on stop.
 */
package com.lanvino.voip.ui.more;

import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.solmetro.gd.R;

public class InAppBillingPremiumFeaturesMoreScreen extends MoreBaseScreen implements IBillingUiCtrlObserver
{
    private static final String LOG_TAG = "InAppBillingMoreScreen";
    private InAppBillingPremiumFeaturesMoreScreenListAdapter mMoreScreenListAdapter;
    private ListView mListView;
    private IBillingUiCtrlActions mBillingUiCtrl;
    private ILicenseUiCtrlActions mLicenceUiCtrl;
    /**
     * Read once in the constructor and never refreshed, so purchase() and isBillingSupported()
     * report support as it was when the screen was built.
     */
    private boolean mBillingSupported;


    public InAppBillingPremiumFeaturesMoreScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);
        mLicenceUiCtrl = aMainActivity.getUIController().getLicenseUICBase().getUICtrlEvents();
        mBillingUiCtrl = aMainActivity.getUIController().getBillingUICBase().getUICtrlEvents();
        // Paired with detachObserver in onDestroy; without it onItemPurchasedStateChange is never
        // called and rows keep a stale purchased state.
        aMainActivity.getUIController().getBillingUICBase().getObservable().attachObserver(this);
        mBillingSupported = mBillingUiCtrl.isBillingSupported();

        mListView = ((ListView)getScreenLayout().findViewById(R.id.lvMainMore));
        // Created only after both controller fields are set, because rows and the log lines below
        // call isPurchased, which reads mLicenceUiCtrl and mBillingUiCtrl.
        mMoreScreenListAdapter = new InAppBillingPremiumFeaturesMoreScreenListAdapter(aMainActivity, this);
        mMoreScreenListAdapter.synchronizeViewWithData();
        // The adapter handles taps and long-press menus itself, asking this screen for purchase
        // state and to run purchases.
        mListView.setOnItemClickListener(mMoreScreenListAdapter);
        mListView.setOnCreateContextMenuListener(mMoreScreenListAdapter);
        mListView.setAdapter(mMoreScreenListAdapter);

        
        ((TextView)getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen)).setText(LocalString.getStr(R.string.tPremiumFeatures));
        
        // Each call goes through the per-type lookup in isPurchased; the G.729 entry asks the
        // license controller.
        Log.d(LOG_TAG, "g729 purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec));
        Log.d(LOG_TAG, "IMPS feature purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eIMPS));
        
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        // The layout from getLayoutResourceId also contains a logout button; it is hidden on this
        // screen.
        getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen).setVisibility(View.GONE);
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.InAppBillingPremiumFeaturesMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Settings;
    }


    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.more_main_screen;
    }

    @Override
    protected void onRefresh()
    {
        // Rebuilds the item list from the current feature-flag settings before the base refresh
        // runs.
        mMoreScreenListAdapter.synchronizeViewWithData();
        super.onRefresh();
    }
    
    /**
     * No state is kept; the list is rebuilt from settings each time, so there is nothing to
     * restore or save.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState)
    {

    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState)
    {

    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.rlHeader_MoreMainScreen, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.tvHeader_MoreMainScreen, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

        addColorViewMapping(R.id.lvMainMore, null, ESetting.ColorSelection);
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        // notifyDataSetChanged is needed here so the ListView redraws from the rebuilt item list.
        mMoreScreenListAdapter.synchronizeViewWithData();
        mMoreScreenListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onItemPurchasedStateChange(EBillingItem aItem, boolean aPurchased)
    {
        // The item and flag are ignored: redrawing makes getView call isPurchased again for every
        // row, which updates the tick and dimmed text. The item set is not rebuilt, since it
        // depends on settings and not on purchases.
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    
    @Override
    public void onBillingNotificationPending()
    {
        
    }

    /**
     * Maps each item type to its feature-flag setting; a type with no case stays false. For
     * example, with FeatureVideo false, eVideo returns false and is left out of the list.
     */
    public boolean isAvailableForPurchase(EInAppBillingPremiumFeaturesMoreScreenItemType aItemType) 
    {
        boolean result = false;
        
        switch(aItemType)
        {
        case eG729Codec:
            result = getSettingsUICtrl().getBool(ESetting.FeatureG729);
            break;
        case eIMPS:
            result = getSettingsUICtrl().getBool(ESetting.FeatureImps);
            break;
        case eBW:
            result = getSettingsUICtrl().getBool(ESetting.FeatureBroadWorks);
            break;
        case eVideo:
            result = getSettingsUICtrl().getBool(ESetting.FeatureVideo);
            break;
        case eAMRWB:
            result = getSettingsUICtrl().getBool(ESetting.FeatureAmrwb);
            break;
        }
        
        return result;
    }

    /**
     * Ownership comes from a different source per type: the license controller for G.729, the
     * billing record for BroadWorks, and an app-feature check for IMPS, video and AMR-WB. A type
     * with no case returns false.
     */
    public boolean isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType aItemType)
    {
        boolean result = false;
        
        switch(aItemType)
        {
        case eG729Codec:
            result = mLicenceUiCtrl.isLicensed(ELicenseType.eG729License);
            break;
        case eIMPS:
            result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureImps);
            break;
        case eBW:
            result = mBillingUiCtrl.isPurchased(EBillingItem.BroadWorksFeature);
            break;
        case eVideo:
            result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureVideo);
            break;
        case eAMRWB:
            result = getSettingsUICtrl().checkAppFeature(ESetting.FeatureAmrwb);
            break;
        }
        
        return result;        
    }

    public boolean isBillingSupported()
    {
        return mBillingSupported;
    }

    /**
     * Maps the screen item type to its billing item and hands the activity to the billing
     * controller. If billing was unsupported at construction, a long toast is shown instead.
     */
    public void purchase(EInAppBillingPremiumFeaturesMoreScreenItemType aItemType)
    {
        if(mBillingSupported)
        {
            switch(aItemType)
            {
            case eG729Codec:
                mBillingUiCtrl.purchase(EBillingItem.G729Codec, getMainActivity());
                break;
            case eIMPS:
                mBillingUiCtrl.purchase(EBillingItem.IMPSFeature, getMainActivity());
                break;
            case eBW:
                mBillingUiCtrl.purchase(EBillingItem.BroadWorksFeature, getMainActivity());
                break;
            case eVideo:
                mBillingUiCtrl.purchase(EBillingItem.VideoFeature, getMainActivity());
                break;
            case eAMRWB:
                mBillingUiCtrl.purchase(EBillingItem.AMRWBCodec, getMainActivity());
                break;
            }
        }
        else
        {
            CustomToast.makeCustText(getMainActivity(), R.string.tInAppBillingNotSupported, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        MediaRouteButton mMediaRouteButton = (MediaRouteButton)getScreenLayout().findViewById(R.id.media_route_button);
        // The cast button is shown only when both the Chromecast feature flag and the Chromecast
        // enabled setting are true; in every other case it is removed from the layout.
        if(getSettingsUICtrl().getBool(ESetting.FeatureChromecast) && getSettingsUICtrl().getBool(ESetting.ChromecastEnabled))
        {
            mMediaRouteButton.setVisibility(View.VISIBLE);
            mMediaRouteButton.bringToFront();
            mMediaRouteButton.setRouteSelector(getMainActivity().getUIController().getCastUICBase().getUICtrlEvents().getMediaRouteSelector());
        }
        else
        {
            mMediaRouteButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
    }
    
    @Override
    protected void onDestroy()
    {
        // Detached before the base teardown, so the billing observable no longer calls back into
        // this destroyed screen.
        getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }
}
