// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.view.View;

final class LearnMoreClickListener implements View.OnClickListener {

    final ActivationDelegateView owner;

    LearnMoreClickListener(ActivationDelegateView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        ActivationDelegateView.openLearnMore();
    }
}
