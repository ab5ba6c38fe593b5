/*
 * Defines the entries of the main More menu, each holding a label string resource and an icon
 * resource exposed through two accessors. The call-management entries carry 0 as their image id,
 * and eDivider carries 0 for both ids.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.solmetro.gd.R;

enum EMainMoreScreenItemType {

    eExtraSettingsItemOne(R.string.tExtraSettingsItemOne, R.drawable.more_extra_item_one),
    eAccounts2(R.string.tAccounts, R.drawable.more_accounts),
    ePreferences(R.string.tPreferences, R.drawable.more_preferences),
    eAdvancedSettings(R.string.tAdvancedSettings, R.drawable.more_settings),
    eDoNotDisturb(R.string.call_management_DoNotDisturb, 0),
    eForwardMyCalls(R.string.call_management_CallForwarding, 0),
    eRingMyNumbers(R.string.call_management_RingMyNumbers, 0),
    eBlockedNumbersWebView(R.string.call_management_BlockNumbers, 0),

    e911WebView(R.string.call_management_911, 0),
    eHelp(R.string.tHelp, R.drawable.more_help),
    eRemoteDebug(R.string.tSupportService, R.drawable.more_helpdesk),
    eAbout(R.string.tAboutApp, R.drawable.more_about),
    eSignOut(R.string.tLogoutButton, R.drawable.more_signout),
    
    eBaseLicence(R.string.tEnterLicenceKey, R.drawable.more_base_license),
    /**
     * Has the same label and icon as eUpgradeToPremiumInApp, so the two can be told apart only by
     * constant, not by what they display.
     */
    eUpgradeToPremium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    eUpgradeToPremiumInApp(R.string.tPremiumFeatures, R.drawable.more_premium_features),
    eBroadWorks(R.string.tBroadWorks, R.drawable.more_broadband),
    eSocialMediaShare(R.string.tSocialMediaShareTitle, R.drawable.more_share),
    eDivider(0,0);
    
    private int mStringResId;
    private int mImageResId;

    private EMainMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public String getString() {
        // Resolves the resource to localized text first, then passes that text through
        // LocalString.getBrandedString before returning it.
        return LocalString.getBrandedString(LocalString.getStr(mStringResId));
    }

}
