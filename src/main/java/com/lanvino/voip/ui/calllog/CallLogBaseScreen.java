/*
 * Supplies call-log screens with four UI-controller handles. The constructor fetches them once
 * from the main activity's UI controller and keeps them in protected fields, which subclasses read
 * directly or through the getters. The four lifecycle overrides only pass through to BaseScreen,
 * so subclasses that override them still call super.
 */
package com.lanvino.voip.ui.calllog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

public abstract class CallLogBaseScreen extends BaseScreen {

	protected IAccountsUiCtrlActions mAccountUICtrl;
	protected ICommLogUICtrlEvents mCallLogUICtrl;
	protected IContactsUICtrlEvents mContactUICtrl;
	protected IPhoneUIEvents mPhoneUICtrl;

	/**
	 * The BaseScreen constructor runs first. Then the activity's getUIController() and each of its
	 * four bases are dereferenced, so all of them must be non-null when a screen is built.
	 */
	public CallLogBaseScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mPhoneUICtrl = aMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactUICtrl = aMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mCallLogUICtrl = aMainActivity.getUIController().getLogUICBase().getUICtrlEvents();
		mAccountUICtrl = aMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
	}
	
	public IAccountsUiCtrlActions getAccountUICtrl() {
		return mAccountUICtrl;
	}

	public ICommLogUICtrlEvents getCallLogUICtrl() {
		return mCallLogUICtrl;
	}

	public IContactsUICtrlEvents getContactUICtrl() {
		return mContactUICtrl;
	}

	public IPhoneUIEvents getPhoneUICtrl() {
		return mPhoneUICtrl;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
