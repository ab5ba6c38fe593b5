package com.lanvino.voip.ui.more;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base of the screens of the More tab: gives them the settings and accounts UI controllers.
 */
public abstract class MoreBaseScreen extends BaseScreen {

	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;

	public MoreBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
		mSettingsUICtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	public ISettingsUiCtrlActions getSettingsUICtrl() {
		return mSettingsUICtrl;
	}

	public IAccountsUiCtrlActions getAccountsUICtrl() {
		return mAccountsUICtrl;
	}
}
