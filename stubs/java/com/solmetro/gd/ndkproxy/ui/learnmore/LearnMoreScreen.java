// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.ui.learnmore;

import com.solmetro.gd.ndkproxy.ui.LearnMore;

public final class LearnMoreScreen {

    public static final LearnMore.Screen LEARN_MORE_ACTIVATION_DELEGATION_VIEW = LearnMore.Screen.LEARN_MORE_ACTIVATION_DELEGATION_VIEW;

    private LearnMoreScreen() {
    }
}
