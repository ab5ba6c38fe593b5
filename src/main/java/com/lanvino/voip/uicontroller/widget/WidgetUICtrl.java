/*
 * Keeps the home screen widget in step with messaging settings by sending broadcasts to the widget
 * provider. The constructor attaches to the settings UI controller's observable and sends a
 * start-up update; after that, only changes to ImPresence or Sms send another update. Both
 * broadcasts carry the same IMPSFeature flag built by putSettingsExtra and differ only in their
 * action. The account callbacks are empty.
 */
package com.lanvino.voip.uicontroller.widget;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import java.util.Set;

public class WidgetUICtrl extends
		SpecUICtrl<IWidgetUICtrlObserver, IWidgetUICtrlActions, IWidgetUICtrlActions.EWidgetUICtrlState> implements
		IUIBaseType.Widget, IAccountsUiCtrlObserver, ISettingsUiObserver, IWidgetUICtrlActions, IWidgetUICtrlObserver {

	private UIController mUIController;
	private ISettingsUiCtrlActions mSettingsUICtrl;

	public WidgetUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {

		mSettingsUICtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();

		mUIController = uiCtrl;
		uiCtrl.getSettingsUICBase().getObservable().attachObserver(this);
		
		// Runs last because it reads mUIController and mSettingsUICtrl, both assigned above.
		updateAtStart();
	}
	
	/**
	 * Sets IMPSFeature to true only when the FeatureImps app feature is on and at least one of
	 * ImPresence or Sms is enabled. For example, feature on, presence off and SMS on gives true,
	 * while feature off always gives false. Returns the same intent it was given.
	 */
	private Intent putSettingsExtra(Intent i) {
		boolean imps = mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps);
		boolean imp = mSettingsUICtrl.getBool(ESetting.ImPresence);
		boolean sms = mSettingsUICtrl.getBool(ESetting.Sms);
		
		if (imps && (imp || sms))
			i.putExtra("IMPSFeature", true);
		else
			i.putExtra("IMPSFeature", false);
		
		return i;
	}
	
	private void updateAtStart() {
		Intent i = new Intent(mUIController.getContext(), SmartphoneAppWidgetProvider.class);
		putSettingsExtra(i);
		i.setAction("ACTION_WIDGET_SMP_UPDATE_AT_START");
		mUIController.getContext().sendBroadcast(i);
	}
	
	
	private void updateFromSettings() {
		Intent i = new Intent(mUIController.getContext(), SmartphoneAppWidgetProvider.class);
		putSettingsExtra(i);
		i.setAction("ACTION_WIDGET_SMP_SETTINGS_CHANGED");
		mUIController.getContext().sendBroadcast(i);
	}

	@Override
	public IWidgetUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {

	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches before the fields are cleared, since the detach goes through mUIController.
		mUIController.getSettingsUICBase().getObservable().detachObserver(this);
		mSettingsUICtrl = null;
		mUIController = null;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aKeys) {
		// A change to FeatureImps alone sends nothing here; only these two settings trigger a
		// broadcast.
		if (aKeys.contains(ESetting.ImPresence) || aKeys.contains(ESetting.Sms))
			updateFromSettings();
	}

	@Override
	public void onPrimaryAccountChanged(Account aNewPrimary) {
		
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aErrorCode,
			String aErrorMessage) {
		
	}
}
