/*
 * Reacts to content changes by moving to the main thread and refreshing contact-dependent state:
 * the buddy list is reloaded when the genband setting is on, and IM session remote names are reset
 * when FeatureImps is on.
 */
package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.UIController;

public class ContactObserver extends ContentObserver{
	private UIController uiController;

	public ContactObserver(UIController uiController) {
		// With a null handler, onChange runs on whatever thread delivers the notification, hence
		// the explicit main-thread hop below.
		super(null);
		this.uiController = uiController;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Threading.executeOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(ContactObserver.class.getSimpleName(), "ContactObserver is triggered.");
				if(uiController.getSettingsUICBase().getUICtrlEvents().genbandEnabled())
					uiController.getGenbandContactUICBase().getUICtrlEvents().reloadBuddyList();
				
				if(uiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureImps))
					uiController.getImUICBase().getUICtrlEvents().resetSessionsRemoteNames();
			}
		});
	}

}
