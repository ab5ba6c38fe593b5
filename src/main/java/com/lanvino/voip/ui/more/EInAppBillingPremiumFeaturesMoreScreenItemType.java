/*
 * Lists the premium features offered on the in-app billing screen, each pairing a label string
 * resource with an icon resource; the two codec entries share one icon.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.common.util.LocalString;
import com.solmetro.gd.R;

enum EInAppBillingPremiumFeaturesMoreScreenItemType {

    eG729Codec(R.string.tG729codec, R.drawable.premium_features_codec),
    eAMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
    eIMPS(R.string.tIMPS, R.drawable.premium_features_imps),
    eBW(R.string.tBWFeature, R.drawable.more_premium_features),
    eVideo(R.string.tVideoFeature, R.drawable.premium_features_video);

    private int mStringResId;
    private int mImageResId;

    private EInAppBillingPremiumFeaturesMoreScreenItemType(int stringResId, int imageResId) {
        mStringResId = stringResId;
        mImageResId = imageResId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    /**
     * Looks up the localized text on each call rather than storing it.
     */
    public String getString() {
        return LocalString.getStr(mStringResId);
    }

}
