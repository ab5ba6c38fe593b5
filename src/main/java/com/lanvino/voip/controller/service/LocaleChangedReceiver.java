/*
 * Passes system locale changes to the status-bar UI controller so it can react to the new locale,
 * doing nothing while the service or its UI controller is absent.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

public class LocaleChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		BriaVoipService bvs = BriaVoipService.Instance();
		// These null checks cover the period before onCreate finishes and the invalid-installation
		// case, when no UI controller exists.
		if(bvs == null) return;
		IUIController uiCtrlBase = bvs.GetUIController();
		if(uiCtrlBase == null) return;
		IStBarUICtrlEvents uiCtrlEvents = uiCtrlBase.getStatusBarUICBase().getUICtrlEvents();
		if (uiCtrlEvents != null)
		{
			uiCtrlEvents.onLocaleChanged();
		}
	}
	
}
