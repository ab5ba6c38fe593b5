package com.lanvino.voip.uicontroller;

import android.content.Context;

import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

/**
 * The UI controller as the screens see it: the specific UI controller of each part of the
 * application, the main activity and its state, and the application's foreground/background
 * transitions.
 */
public interface IUIController extends IUIControllerBase {

	/**
	 * The application went to the background; locked forces the background work even if the
	 * application still looks to be in the foreground.
	 */
	void apkGoesToBackground(boolean locked);

	void apkGoesToForeground();

	/**
	 * Starts the main activity, if it is stopped or destroyed, with the given intent action.
	 */
	void bringMainActivityToForeground(String intentAction);

	IUIBaseType.Accounts getAccountsUICBase();

	IUIBaseType.AnalyticsInterface getAnalyticsUICBase();

	IUIBaseType.BWContact getBWContactUICBase();

	IUIBaseType.BWServiceMgt getBWServiceMgtUICBase();

	IUIBaseType.Billing getBillingUICBase();

	IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl();

	IUIBaseType.BuddyInterface getBuddyUICBase();

	IUIBaseType.CallManagementinterface getCallManagementUICBase();

	IUIBaseType.Cast getCastUICBase();

	IUIBaseType.Contacts getContactsUICBase();

	Context getContext();

	IUIBaseType.DialogInterface getDialogUICBase();

	IUIBaseType.E911AddressManagement getE911AddressManagementUICBase();

	IUIBaseType.FacebookContact getFacebookContactUICBase();

	IUIBaseType.Facebook getFacebookUICBase();

	IUIBaseType.GenbandContact getGenbandContactUICBase();

	IUIBaseType.Im getImUICBase();

	IUIBaseType.ImageInterface getImageUICBase();

	IUIBaseType.LdapContact getLdapContactUICBase();

	IUIBaseType.License getLicenseUICBase();

	IUIBaseType.CommLog getLogUICBase();

	MainActivity getMainActivity();

	EActivityState getMainActivityState();

	IUIBaseType.MoreTab getMoreTabUICBase();

	IUIBaseType.NabSyncInterface getNabSyncUICBase();

	/**
	 * The notification kept while no main activity was there to show it, or null.
	 */
	SimpleNotification getNotificationsToShow();

	IUIBaseType.Phone getPhoneUICBase();

	IUIBaseType.PresenceInterface getPresenceUICBase();

	IUIBaseType.Provisioning getProvisioningUICBase();

	IUIBaseType.PushInterface getPushUICBase();

	IUIBaseType.RemoteDebug getRemoteDebugUICBase();

	int getScreenClassId();

	IUIBaseType.Settings getSettingsUICBase();

	IUIBaseType.SmsSyncInterface getSmsSyncUICBase();

	IUIBaseType.StatusBar getStatusBarUICBase();

	IUIBaseType.Tab getTabUICBase();

	IUIBaseType.VideoInterface getVideoUICBase();

	IUIBaseType.WebViewUI getWebViewUICBase();

	void playDTMF(int digit);

	void setMainActivity(MainActivity activity);

	void setMainActivityState(EActivityState newState);

	void setScreenClassId(int id);

	/**
	 * Shows the notification in a dialog of the main activity, or keeps it until there is one.
	 */
	void showNotification(int alertDialogId, SimpleNotification simpleNotification);

	/**
	 * Shuts the real controller down.
	 */
	void shutdown();
}
