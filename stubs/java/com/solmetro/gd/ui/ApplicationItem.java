// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.Context;

import com.solmetro.gd.ndkproxy.enterprise.GDEActivationManager;

import java.util.List;

/**
 * One enterprise's group of applications able to activate this one.
 */
final class ApplicationItem {

    final List<GDEActivationManager.Application> applications;

    ApplicationItem(List<GDEActivationManager.Application> applications, Context context) {
        this.applications = applications;
    }
}
