/*
 * Base for instant-messaging screens: the constructor fetches the IM, status bar, settings,
 * accounts, buddy and dialog controller interfaces from the main activity once and keeps them in
 * protected fields for subclasses. The Genband contact controller is fetched only when Genband is
 * enabled, so otherwise it stays null and subclasses must check it before use. The lifecycle
 * overrides only pass through to BaseScreen.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

public abstract class IMBaseScreen extends BaseScreen
{
	protected IImUICtrlEvents mImUICtrl;
	protected IStBarUICtrlEvents mStBarUICtrl;
	protected ISettingsUiCtrlActions mSettingsUICtrl;
	protected IAccountsUiCtrlActions mAccountsUICtrl;
	protected IBuddyUICtrlEvents mBuddyUICtrl;
	protected IDialogUiCtrlActions mDialogUICtrl;
	protected IGenbandContactUICtrlEvents mGenbandContactUICtrl;

	public IMBaseScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		
		mImUICtrl = getMainActivity().getUIController().getImUICBase().getUICtrlEvents();
		mStBarUICtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
		mSettingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		mBuddyUICtrl = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();
		mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
		// Read once at construction, so enabling Genband later leaves this field null for an
		// existing screen.
		if (mSettingsUICtrl.genbandEnabled())
		{
			mGenbandContactUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
		}
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Dismisses through the dialog controller, and only when the dialog exists and is showing, so
	 * callers may pass null or an already closed dialog.
	 */
	protected void dismissDialog(Dialog d)
	{
		if(d != null && d.isShowing())
		{
			mDialogUICtrl.dismiss(d);
		}
	}
}
