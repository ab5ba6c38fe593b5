/*
 * Builds and drives the list on the main "More" screen. synchronizeViewWithData rebuilds an
 * ordered list of item types from settings, the GUI visibility map and the app's base license
 * type. getCount, getView, getItemType and onItemClick all read that list by position, so
 * positions stay aligned between what is drawn and what a click dispatches. mItems starts empty,
 * so nothing shows until synchronizeViewWithData has run. onItemClick switches on the item type to
 * open screens, activities, dialogs, external URLs or call-management web views.
 */
package com.lanvino.voip.ui.more;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.WebViewActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.share.ShareActivity;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MainMoreScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,ISettingsUiObserver 
{

	/**
	 * Host activity. It is the entry point to every UI controller used here and the context for
	 * inflating rows and starting activities.
	 */
	private MainActivity				mMainActivity;
	
	/**
	 * Ordered item types, one per list row, with divider rows stored as eDivider entries. eDivider
	 * can appear more than once, for example when both call-management blocks are enabled.
	 */
	private ArrayList<EMainMoreScreenItemType>	mItems		= new ArrayList<EMainMoreScreenItemType>();
	
	/**
	 * Web view controller events, fetched once in the constructor and reused for showing, clearing
	 * and refreshing call-management web views.
	 */
	private IWebViewUICtrlEvents mWebviewUICtrl;
	private MainMoreScreen mMainMoreScreen;
	
	/**
	 * Registers this adapter as a settings observer for the Test group only, then caches the web
	 * view controller. The host activity's UI controller must already be available when the
	 * adapter is constructed.
	 */
	public MainMoreScreenListAdapter(MainActivity aMainActivity, MainMoreScreen aMainMoreScreen)
	{
		mMainActivity = aMainActivity;
		mMainMoreScreen = aMainMoreScreen;
	    mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().attachObserver(this, new ESettingGroup[]{ESettingGroup.Test});
	    mWebviewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
	}

	/**
	 * Hands the chosen call-management item to the web view controller, which opens its web view
	 * on the host activity.
	 */
	private void showWebScreen(CallManagementItem item) {
		mWebviewUICtrl.showWebView(mMainActivity, item);
	}
	
	public void clearWebViews()
	{
		mWebviewUICtrl.clearWebViews(mMainActivity);
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	/**
	 * Returns the position itself, boxed as an Integer, not the item type; callers wanting the
	 * type must use getItemType.
	 */
	@Override
	public Object getItem(int aPosition)
	{
		return aPosition;
	}

	@Override
	public long getItemId(int aPosition)
	{
		return aPosition;
	}
	
	/**
	 * Same indexing as getView and onItemClick; throws IndexOutOfBoundsException for a position
	 * outside the current list.
	 */
	public EMainMoreScreenItemType getItemType(int aPosition)
	{
		return mItems.get(aPosition);
	}

	/**
	 * Ignores aConvertView and inflates a new row on every call. Each row layout holds both a
	 * divider part and a content part, and exactly one of them is made visible.
	 */
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		LinearLayout l = (LinearLayout) View.inflate(mMainActivity, R.layout.more_main_screen_list_item, null);
		EMainMoreScreenItemType item = mItems.get(aPosition);

		// Divider rows show only the divider view and skip text, icon and font handling entirely.
		boolean bolDividerType = (item == EMainMoreScreenItemType.eDivider);
		l.findViewById(R.id.MainMoreScreenItemDivider).setVisibility(bolDividerType? View.VISIBLE: View.GONE);
		l.findViewById(R.id.MainMoreScreenItemContent).setVisibility(bolDividerType? View.GONE: View.VISIBLE);
		
		if (bolDividerType)
		{
			List<ColoringData> coloring = new ArrayList<ColoringData>();
			// The divider takes its color from the ColorSelection setting in simple coloring mode.
			coloring.add(new ColoringData(R.id.MainMoreScreenItemDivider, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple));
			ColoringHelper.colorViews(l, coloring);
		}
		else
		{
			ImageView iv = (ImageView) l.findViewById(R.id.iv_MainMoreScreenItem);
			// With icons turned off, the icon view is removed from layout (GONE) rather than left
			// blank, so the text shifts into its space.
			if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowIconsInSettings))
			{
				iv.setImageResource(item.getImageResId());
			}
			else
			{
				iv.setVisibility(View.GONE);
			}

			TextView tv = (TextView) l.findViewById(R.id.tv_MainMoreScreenItem);
			// Comparing enum names gives the same result as item == eAbout. The About label is
			// plain, or a branded "about app" string when the screen asks for the app name to be
			// appended.
			if (item.name().contentEquals(EMainMoreScreenItemType.eAbout.name()))
			{
			    //handle the about string differently for branding
			    if (!mMainMoreScreen.isAboutAppendAppName()) {
			        tv.setText(LocalString.getStr(R.string.tAbout));
			    } else {
			        tv.setText(LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
			    }
			}
			else
			{
			    // Only while the web-tab feature is on does the extra settings item take its label
			    // from the WebName setting. Every other item, and that item with the feature off,
			    // uses the item type's own string.
			    if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureShowWebTab))
			    {
			        if (item.name().contentEquals(EMainMoreScreenItemType.eExtraSettingsItemOne.name())) {
			            tv.setText(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.WebName));
			        }
			        else
			        {
		                tv.setText(item.getString());
		            }
			    } else {
	                tv.setText(item.getString());
	            }
			}


			// Active-rule indicator for the three call-management items. It is made visible with
			// the inactive icon first, then switched to the active icon only if the controller
			// reports some active rule and that item's own entry is active.
			ImageView ivActiveRule = (ImageView)l.findViewById(R.id.iv_MainMoreScreenItemActiveRule);
		       
             if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement))
            {
                    ICallManagementUICtrlActions callManagement =  mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                    if (item.name().contentEquals(EMainMoreScreenItemType.eDoNotDisturb.name()) ||
                            item.name().contentEquals(EMainMoreScreenItemType.eForwardMyCalls.name()) ||
                            item.name().contentEquals(EMainMoreScreenItemType.eRingMyNumbers.name()))
                    {
                        ivActiveRule.setVisibility(View.VISIBLE);
                        ivActiveRule.setImageResource(R.drawable.icon_rmr_inactive);
                        if (callManagement.hasActiveRule())
                        {
                            if (item.name().contentEquals(EMainMoreScreenItemType.eDoNotDisturb.name()))
                            {
                                // The lookup keys used here are the same ones onItemClick passes
                                // to the controller, so the indicator and the opened web view
                                // refer to the same entry.
                                CallManagementItem dnd = callManagement.getItem("call_management_DoNotDisturb");
                                if (dnd.isActive()) {
                                    ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                                }
                            }
                            else if (item.name().contentEquals(EMainMoreScreenItemType.eForwardMyCalls.name()))
                            {
                                CallManagementItem fmc = callManagement.getItem("call_management_CallForwarding");
                                if (fmc.isActive()) {
                                    ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                                }
                            }
                            else if (item.name().contentEquals(EMainMoreScreenItemType.eRingMyNumbers.name()))
                            {
                                CallManagementItem rmn = callManagement.getItem("call_management_RingMyNumbers");
                                if (rmn.isActive()) {
                                    ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                                }
                            }
                        }    
                    }
                }	
			
			// Fonts are applied only to content rows, since divider rows never reach this branch.
			Utils.applyFontsToAllChildViews(l, true);
		}

		return l;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Every row reports enabled, dividers included. A tap on a divider reaches onItemClick and
		// is ignored there.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
	{
		// Resolves the tapped position through the same list getView drew from, so the list must
		// not be rebuilt between drawing and the click.
		EMainMoreScreenItemType item = mItems.get(aPosition);
		switch (item)
        {
             case eDivider:
                // No-op
                break;
            case eSignOut:
                 Log.d("MoreScreen", "onItemClick() Sign Out");
                 ISettingsUiCtrlActions uiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                 // With one-time provisioning on, FeatureProvisioning is forced true first, so the
                 // logout branch below always runs in that case. Without provisioning, a sign-out
                 // tap only logs.
                 if (uiCtrl.getBool(ESetting.FeatureProvisioningOnce))
                     uiCtrl.set(ESetting.FeatureProvisioning, true);
                 
                 if (uiCtrl.getBool(ESetting.FeatureProvisioning)){
                     if (uiCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
                         // The stored provisioning password is blanked in a committed transaction
                         // before logOut is requested, so the cleared value is already saved when
                         // logout starts.
                         SettingsCtrl.SettingsUpdateTransaction transaction = uiCtrl.startUpdateTransaction();
                         transaction.set(ESetting.ProvisioningPassword, "");
                         transaction.commitUpdates();
                     }
                     mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
                 }
                 break;
            case eUpgradeToPremiumInApp:
                Log.d("MoreScreen", "onItemClick() UpgradeToPremiumInApp");
               mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
                break;
            case eUpgradeToPremium:
                Log.d("MoreScreen", "onItemClick() UpgradeToPremium");
                // Opens the license screen keyed by screen id plus license type, so the same
                // screen serves the G729 upgrade here and the base license in the next case.
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eG729License));
                break;
            case eBaseLicence:
                Log.d("MoreScreen", "onItemClick() BaseLicence");
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eBaseLicense));
                break;
            case eAbout:
                Log.d("MoreScreen", "onItemClick() About");
                new AboutDialog(mMainActivity).showAboutDialog();
                break;
            case ePreferences:
                Log.d("MoreScreen", "onItemClick() Preferences");
                // The analytics event is sent before the preferences activity starts.
                mMainMoreScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
                Intent appIntentPref = new Intent().setClass(mMainActivity, PreferencesAct.class);
                mMainActivity.startActivity(appIntentPref);
                break;
            case eAdvancedSettings:
                Log.d("MoreScreen", "onItemClick() Advanced Settings");
                Intent appIntent = new Intent().setClass(mMainActivity, AdvancedSettingsAct.class);
                mMainActivity.startActivity(appIntent);
                break;
            case eDoNotDisturb:
            {
                Log.d("MoreScreen", "onItemClick() Do Not Disturb webview");
                // Each call-management case follows the same pattern: look up the entry by key,
                // make it the controller's current item, then open its web view. The current item
                // is set before the web view is shown.
                ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem dnd = callManagement.getItem("call_management_DoNotDisturb");
                callManagement.setCallManagementItem(dnd);
                showWebScreen(dnd);
                break;
            }
            case eForwardMyCalls:
            {
                Log.d("MoreScreen", "onItemClick() Forward My Calls webview");
                ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem fmc = callManagement.getItem("call_management_CallForwarding");
                callManagement.setCallManagementItem(fmc);
                showWebScreen(fmc);
                break;
            }
            case eRingMyNumbers:
            {
                Log.d("MoreScreen", "onItemClick() Ring My Numbers webview");
                ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem rmn = callManagement.getItem("call_management_RingMyNumbers");
                callManagement.setCallManagementItem(rmn);
                showWebScreen(rmn);
                break;
            }
            case e911WebView:
            {
                Log.d("MoreScreen", "onItemClick() e911 webview");
                ICallManagementUICtrlActions callManagement =mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem e911 = callManagement.getItem("call_management_911");
                callManagement.setCallManagementItem(e911);
                showWebScreen(e911);
                break;
            }
            case eBlockedNumbersWebView:
            {
                Log.d("MoreScreen", "onItemClick() block numbers webview");
                ICallManagementUICtrlActions callManagement = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem blockNumbers = callManagement.getItem("call_management_BlockNumbers");
                callManagement.setCallManagementItem(blockNumbers);
                showWebScreen(blockNumbers);
                break;
            }
            case eRemoteDebug:
            {
                 Log.d("MoreScreen", "onItemClick() remote debug");
                 // When the remote debug connection is Closed, the cached help desk text is
                 // cleared so the dialog opens empty. Otherwise the previously cached message is
                 // shown again.
                 if (mMainActivity.getUIController().getRemoteDebugUICBase().getUICtrlEvents().getStatus() == RemoteDebugConnectionStatus.Closed) {
                    mMainMoreScreen.mHelpDeskCachedMessage = "";
                 }
                 mMainMoreScreen.showHelpDeskDialog(mMainMoreScreen.mHelpDeskCachedMessage);
                break;
            }
            case eAccounts2:
                Log.d("MoreScreen", "onItemClick() Accounts");
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
               break;
            case eExtraSettingsItemOne:
                ISettingsUiCtrlActions settingsActions = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                // Every literal "loginusername" in the WebUrl setting is replaced with the
                // provisioning username. For example, "…?u=loginusername" with username 42 becomes
                // "…?u=42". The result is passed to the web view activity under the "webview_url"
                // extra.
                String url = settingsActions.getStr(ESetting.WebUrl).replace("loginusername", settingsActions.getStr(ESetting.ProvisioningUsername));
                Log.d("MainMoreScreen", "onItmeClick() to launch the web broswer: URL =  "+url);
                Intent webViewIntent = new Intent(mMainActivity, WebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("webview_url", url);
                webViewIntent.putExtras(extras);
                mMainActivity.startActivity(webViewIntent);
                break;
            case eSocialMediaShare:
                Log.d("MoreScreen", "onItemClick() SocialMediaShare");
                Intent shareIntent = new Intent(mMainActivity, ShareActivity.class);
                mMainActivity.startActivity(shareIntent);
                break;
            case eHelp:
                mMainMoreScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
                Log.d("MoreScreen", "onItemClick() Help");
                ISettingsUiCtrlActions settingCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                String helpUrl = settingCtrl.getStr(ESetting.HelpServerUrl);
                // The help URL opens only when web help is enabled and HelpServerUrl is non-empty;
                // otherwise the tap only sends analytics and logs. "${langCode}" is replaced by
                // the device locale's language, for example "en", before branding is applied.
                if (settingCtrl.getBool(ESetting.FeatureWebHelp) && !TextUtils.isEmpty(helpUrl))
                {
                    String lang = mMainActivity.getResources().getConfiguration().locale.getLanguage();
                    helpUrl = LocalString.getBrandedString(helpUrl.replace("${langCode}", lang));                    
                    Log.d("MoreScreen", "Opening URL '" + helpUrl + "' in web browser");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));                    
                    // Opened through a generic VIEW intent in a new task, bringing an existing
                    // task to the front if there is one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mMainActivity.startActivity(i);
                }
                break;
            case eBroadWorks:
                Log.d("MoreScreen", "onItemClick() BroadWorks");
                CustomToast.makeCustText(mMainActivity, R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();
                Intent bwIntent = new Intent();
                // The target activity is named by a class-name string inside this app's package,
                // and a toast is shown before it starts.
                bwIntent.setComponent(new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.bw.ServiceMgtActivity"));
                mMainActivity.startActivity(bwIntent);
                break;
            default:
                // Reached by any item type that has no case above.
                Log.e("UI", "unexpected EMainMoreScreenItemType value");
                break;
        }
	}
	
	/**
	 * Clears and rebuilds mItems in a fixed order: web item, accounts, preferences, advanced
	 * settings, service management, license options, call-management block, E911 block, help, help
	 * desk, About (always added), share, sign out. This method does not call notifyDataSetChanged
	 * itself.
	 */
	public void synchronizeViewWithData()
	{
		ISettingsUiCtrlActions uiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// Raw map. A key that is absent returns null, and null never equals Hidden, so GUI keys
		// missing from the map count as visible.
		Map guiVisibilityMap = uiCtrl.getGuiVisibilities();
        IGuiKeyMap guiKeys = uiCtrl.getGuiKeyMap();
        mItems.clear();

        // The web item is listed first, and only when the feature is on and a URL is configured,
        // which keeps its click from building an empty URL.
        if (uiCtrl.getBool(ESetting.FeatureShowWebTab) && !TextUtils.isEmpty(uiCtrl.getStr(ESetting.WebUrl)))
            mItems.add(EMainMoreScreenItemType.eExtraSettingsItemOne);		
		
		if (guiVisibilityMap.get(guiKeys.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden)
		{
			mItems.add(EMainMoreScreenItemType.eAccounts2);
		}
		if (guiVisibilityMap.get(guiKeys.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden)
		{
			mItems.add(EMainMoreScreenItemType.ePreferences);
		}
		if (guiVisibilityMap.get(guiKeys.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden)
		{
			mItems.add(EMainMoreScreenItemType.eAdvancedSettings);
		}
		if (uiCtrl.broadWorksEnabled())
		    mItems.add(EMainMoreScreenItemType.eBroadWorks);
		
		ILicenseUiCtrlActions licUiCtrl = mMainActivity.getUIController().getLicenseUICBase().getUICtrlEvents();
		// License rows depend on the base license type. Trial adds none. Free and market builds
		// add the in-app upgrade only if billing is available and neither the setting nor the GUI
		// map hides premium features. The eCounterpath case adds nothing under provisioning;
		// otherwise it adds the base license row if that is missing, or else the premium row if
		// G729 is missing and not hidden. Every other type adds nothing.
		switch(LicenseUtil.getAppBaseLicenseType())
		{
		case	eTrial:
			Log.d("Free/Trial mode. No need for licensing options");
			 break;
		case	eFree:
        case eAndroidMarket:
            if (BillingUtils.isBillingAvailable()) {
    			if (!uiCtrl.getBool(ESetting.FeatureHidePremiumFeatures) && guiVisibilityMap.get(guiKeys.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden)
    			{
    				mItems.add(EMainMoreScreenItemType.eUpgradeToPremiumInApp);
    			}
            }
    		break;
		case	eCounterpath:
            if (uiCtrl.getBool(ESetting.FeatureProvisioning)){
                Log.d("Provisioning Server. No need for licensing options");
            } else if (!licUiCtrl.isLicensed(ELicenseType.eBaseLicense)) {
            	mItems.add(EMainMoreScreenItemType.eBaseLicence);
    		} else if (!licUiCtrl.isLicensed(ELicenseType.eG729License)) {
    			//Skip upgrade option in case it's hidden by branding
    			if (!uiCtrl.getBool(ESetting.FeatureHidePremiumFeatures))
    			    mItems.add(EMainMoreScreenItemType.eUpgradeToPremium);
    		}
    		break;
        default:
            break;
		}
		
		// Call management features
        if (uiCtrl.getBool(ESetting.FeatureRogersCallManagement))
        {
            // The call-management block starts with its own divider. With both this block and E911
            // enabled, the order is divider, the four call-management items, E911, divider.
            mItems.add(EMainMoreScreenItemType.eDivider);
            mItems.add(EMainMoreScreenItemType.eDoNotDisturb);
            mItems.add(EMainMoreScreenItemType.eForwardMyCalls);
            mItems.add(EMainMoreScreenItemType.eRingMyNumbers);
            
            // Block Numbers
            mItems.add(EMainMoreScreenItemType.eBlockedNumbersWebView);
        }
        
        if (uiCtrl.getBool(ESetting.FeatureRogersE911Address))
        {
            mItems.add(EMainMoreScreenItemType.e911WebView);
            // The E911 item is followed by a divider that separates it from the help and About
            // rows.
            mItems.add(EMainMoreScreenItemType.eDivider);
        }
        
		// Help
        if (!uiCtrl.getBool(ESetting.FeatureHideHelpScreen) 
                && guiVisibilityMap.get(guiKeys.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden 
                && uiCtrl.getBool(ESetting.FeatureWebHelp))
        {
            // Help is listed only when all three conditions hold: not hidden by setting, not
            // hidden in the GUI map, and web help enabled.
            mItems.add(EMainMoreScreenItemType.eHelp);
        }
				
		// Help Desk 
		if (uiCtrl.remoteDebugEnabled())
			mItems.add(EMainMoreScreenItemType.eRemoteDebug);
		
		// About
		mItems.add(EMainMoreScreenItemType.eAbout);

        // Social Media Share
        if (uiCtrl.getBool(ESetting.FeatureSocialMediaShare)) {
            // Sharing is listed after About, and before sign out when both are present.
            mItems.add(EMainMoreScreenItemType.eSocialMediaShare);
        }
		
		if (uiCtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {			
		    // Sign out, when enabled, is always the last row.
		    mItems.add(EMainMoreScreenItemType.eSignOut);
		}
		
	}

    /**
     * Empty, so changes in the observed Test group do not rebuild or redraw the list.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
    }
    
    /**
     * Asks the web view controller to reload every call-management web view.
     */
    public void refreshAll ()
    {	
    	mWebviewUICtrl.refreshAllCallManagementWebViews();
    }
    
    public void refreshAllExceptCurrent(CallManagementItem current)
    {    	
    	// Reloads every call-management web view except the one for the given item.
    	mWebviewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(current);
    }
    
    public void refreshWebview(CallManagementItem err)
    {    	
    	// Reloads only the call-management web view for the given item.
    	mWebviewUICtrl.refreshCallManagementWebView(err);
    }
}
