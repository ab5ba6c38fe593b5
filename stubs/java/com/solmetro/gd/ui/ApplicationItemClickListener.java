// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.view.View;
import android.widget.AdapterView;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * A picked application group; no application can be asked to activate here.
 */
final class ApplicationItemClickListener implements AdapterView.OnItemClickListener {

    final ActivationDelegateView owner;

    ApplicationItemClickListener(ActivationDelegateView owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GDLog.log(14, "Activation delegate " + position + " picked; activation delegation is not available\n");
    }
}
