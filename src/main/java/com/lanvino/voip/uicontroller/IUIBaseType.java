package com.lanvino.voip.uicontroller;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.IObservable;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlActions;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.push.IPushUICtrlActions;
import com.lanvino.voip.uicontroller.push.IPushUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlObserver;
import com.lanvino.voip.uicontroller.widget.IWidgetUICtrlActions;
import com.lanvino.voip.uicontroller.widget.IWidgetUICtrlObserver;

/**
 * What the screens see of the specific UI controllers. Each nested type names, for one specific
 * UI controller that implements it, its observer, the actions it is driven through and its state.
 */
public interface IUIBaseType {

	/**
	 * Where to attach an observer, the actions the screens may call and the current UI state.
	 */
	interface SpecUIBase<Observer extends IUICtrlObserver, Events extends IUICtrlEvents, State extends IUIStateEnum> {

		IObservable<Observer> getObservable();

		Events getUICtrlEvents();

		State getState();
	}

	interface Accounts extends SpecUIBase<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState> {}

	interface AnalyticsInterface extends SpecUIBase<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState> {}

	interface Billing extends SpecUIBase<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState> {}

	interface BuddyInterface extends SpecUIBase<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState> {}

	interface BWContact extends SpecUIBase<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState> {}

	interface BWServiceMgt extends SpecUIBase<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState> {}

	interface CallManagementinterface extends SpecUIBase<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState> {}

	interface Cast extends SpecUIBase<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState> {}

	interface CommLog extends SpecUIBase<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState> {}

	interface Contacts extends SpecUIBase<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState> {}

	interface DialogInterface extends SpecUIBase<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState> {}

	interface E911AddressManagement extends SpecUIBase<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState> {}

	interface Facebook extends SpecUIBase<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState> {}

	interface FacebookContact extends SpecUIBase<IFacebookContactUICtrlObserver, IFacebookContactUICtrlEvents, IFacebookContactUICtrlEvents.EFacebookContactUIState> {}

	interface GenbandContact extends SpecUIBase<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState> {}

	interface Im extends SpecUIBase<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState> {}

	interface ImageInterface extends SpecUIBase<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState> {}

	interface LdapContact extends SpecUIBase<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState> {}

	interface License extends SpecUIBase<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState> {}

	interface MoreTab extends SpecUIBase<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState> {}

	interface NabSyncInterface extends SpecUIBase<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState> {}

	interface Phone extends SpecUIBase<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> {}

	interface PresenceInterface extends SpecUIBase<IPresenceUIObserver, IPresenceUIEvents, IPresenceUIEvents.EPresenceUIState> {}

	interface Provisioning extends SpecUIBase<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState> {}

	interface PushInterface extends SpecUIBase<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState> {}

	interface RemoteDebug extends SpecUIBase<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState> {}

	interface Settings extends SpecUIBase<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState> {}

	interface SmsSyncInterface extends SpecUIBase<ISmsSyncUICtrlObserver, ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState> {}

	interface StatusBar extends SpecUIBase<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> {}

	interface Tab extends SpecUIBase<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> {}

	interface VideoInterface extends SpecUIBase<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> {}

	interface WebViewUI extends SpecUIBase<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState> {}

	interface Widget extends SpecUIBase<IWidgetUICtrlObserver, IWidgetUICtrlActions, IWidgetUICtrlActions.EWidgetUICtrlState> {}
}
