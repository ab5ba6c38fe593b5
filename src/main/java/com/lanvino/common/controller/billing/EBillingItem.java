/*
 * Purchasable items, each tied to a setting that, when true, makes BillingCtrl.isPurchased report
 * the item as bought; constant names are persisted in settings.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.settings.ESetting;

public enum EBillingItem{

    G729Codec(ESetting.FeatureAutoBuyG729),
    IMPSFeature(ESetting.FeatureAutoBuyImps),
    BroadWorksFeature(ESetting.FeatureAutoBuyBW),
    VideoFeature(ESetting.FeatureAutoBuyVideo),
    AMRWBCodec(ESetting.FeatureAutoBuyAmrwb);

    private ESetting mAutoBuySetting = null;

    EBillingItem(ESetting autoBuySetting) {
        mAutoBuySetting = autoBuySetting;
    }

    public ESetting getAutoBuySetting() {
        return mAutoBuySetting;
    }
}
