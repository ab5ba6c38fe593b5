/*
 * Turns account, call, voicemail, IM/SMS, buddy-request and remote-debug events from the other UI
 * controllers into Android status bar notifications, and passes status messages on to this
 * controller's own observers. Each update method picks texts, icon, count and intent action. It
 * then calls updateNotificationParams, which fills the one shared NotificationParams and at once
 * calls updateStatusBarNotification. That method posts either the reused account Notification
 * under R.id.notificaitonId or a builder notification keyed by the type's ordinal. Cached on/off
 * switches gate most event handlers; they are read in the constructor and refreshed on settings,
 * service and data-connection changes. onUiCtrlShutDown must come last, because it clears every
 * notification and nulls the references the other methods use.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.util.Set;

public class StBarUICtrl extends SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> implements
		IUIBaseType.StatusBar, IAccountsUiCtrlObserver, ICommLogUICtrlObserver, INabSyncUICtrlObserver, IPhoneUIObserver, IProvisioningUiCtrlObserver,
		ISettingsUiObserver, IStBarUICtrlEvents {
	private static final String			TAG = "StBarUiCtrl";
	private Context						mAppContext;
	private IUIController 				mUICtrl;
	/**
	 * The UI controllers this one is built on.
	 */
	private Class<?>[]					mDependentUics;
	private IPhoneUIEvents 				mPhoneUiCtrl;
	private ISettingsUiCtrlActions 		mSettingsUICtrl;
	private IAccountsUiCtrlActions 		mAccountsUICtrl;
	/**
	 * Single scratch record shared by every notification update. Each updateNotificationParams
	 * call overwrites it and posts at once, so only now can be left over from an earlier call.
	 */
	private final NotificationParams 	mNotificationParams = new NotificationParams();
	/**
	 * The account (Ongoing) notification object. It is created on first use, then reused and
	 * changed on each account update; setAccountNotification can replace it from outside.
	 */
	private Notification 				mNotification;
	private NotificationManager 		mNotificationManager;
	/**
	 * Master switch cached from checkNotificationsEnabled. It gates the missed call, voicemail, IM
	 * and SMS handlers only.
	 */
	private boolean						mNotificationsEnabled = true;
	/**
	 * Per-type switches, read from settings in the constructor and refreshed in onSettingsChanged,
	 * each paired with the notification type it gates.
	 */
	private boolean						mNotificationsActiveCallEnabled = true;
	private boolean						mNotificationsMissedCallEnabled = true;
	private boolean						mNotificationsVoicemailEnabled = true;
	private boolean						mNotificationsIMEnabled = true;
	private boolean						mNotificationsSMSEnabled = true;
	/**
	 * Lets repeated logged-out account updates keep the first logged-out timestamp; see
	 * updateNotificationParams.
	 */
	private boolean						mNotificationsFirstTimeLoggedOut = true;
	private BriaSendLog 				mBSL;

	/**
	 * For builder-posted notifications the ordinal of each constant is the notification ID.
	 * Inserting or reordering constants changes which IDs later cancel calls hit.
	 */
	public enum eNotificationType {
		Ongoing, Call, MissedCall, VoiceMail, UnreadIM, UnreadSMS, ContactSync, RemoteDebug, XmppSubscRequest
	};

	/**
	 * Holds the arguments of the latest update for updateStatusBarNotification, which reads it
	 * right after it is filled.
	 */
	private class NotificationParams {
		int 					id = -1;
		String 					action = null;
		int 					iconResId = R.drawable.ic_stat_notify_notregistered;
		String 					tickerText = null;
		String 					contentTitle = null;
		String 					contentText = null;
		String					secondaryText = null;
		long 					now = 0;
		eNotificationType 		type = null;
		int						count = 0;
		/**
		 * Notification.FLAG_* bits chosen per type. The builder path turns only the auto-cancel,
		 * ongoing, high-priority and show-lights bits into builder calls.
		 */
		int 					flags = 0;
	}

	public StBarUICtrl(IUIController iUIController, IRealCtrlBase<IControllerObserver, IController> rc) {
		super();
		mUICtrl = iUIController;
		mAppContext = mUICtrl.getContext().getApplicationContext();
		mDependentUics = new Class[]{ AccountsUiCtrl.class, PhoneUICtrl.class };
		mNotificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// These three must be set before checkNotificationsEnabled runs, because it reads the
		// settings and phone controllers.
		mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();
		
		mNotificationsEnabled = checkNotificationsEnabled();
		mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
		mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
		mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
		mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
		mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);

		// Registers for accounts, phone, settings, log and provisioning events; onUiCtrlShutDown
		// detaches the same set.
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
		mUICtrl.getLogUICBase().getObservable().attachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		// The NabSync observer is tied to this feature setting. Shutdown checks the same setting,
		// so attach and detach pair only if the setting does not change in between.
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
			mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);
		
		setupNotifications();// show notifications for the current state, later updates come from events
	}
	
	/**
	 * Returns false when the NotificationsEnabled setting is off and true when the battery saver
	 * is Never. Under MobileNetwork it returns true only on WiFi with no cell service, and any
	 * other battery saver mode gives false. Example: MobileNetwork, on WiFi, with cell service
	 * available, gives false.
	 */
	private boolean checkNotificationsEnabled() {
		EBatterySaverMode batterySaver = (EBatterySaverMode)mSettingsUICtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean cellAvailable = true ;
		try {
			// The cell check runs before the early returns. A thrown exception therefore only
			// matters in MobileNetwork mode, where the default of true makes the result false.
			cellAvailable = mPhoneUiCtrl.isCellServiceAvailable();
		} catch (Exception e) {
			// keep assuming cell service is available
		}
		// check for notifications disabled
		if (!mSettingsUICtrl.getBool(ESetting.NotificationsEnabled))
			return false ;
		// check for battery saver settings
		if (batterySaver == EBatterySaverMode.Never)
			return true ;
		// with the mobile network saver, notifications stay on only over wifi without cell service
		return batterySaver == EBatterySaverMode.MobileNetwork && Utils.isConnectedToWiFi() && !cellAvailable;
	}

	/**
	 * Posts notifications for the current state: account status always, then missed calls, unread
	 * IM and SMS (only with FeatureImps) and voicemail when their counts are non-zero. It uses the
	 * live enabled check, not the cached flag, and does not look at the per-type switches or post
	 * an active-call notification. It is called from the constructor, on locale change and on
	 * provisioning login.
	 */
	private void setupNotifications() {
		if (!checkNotificationsEnabled())
			return;
		
		updateAccountNotification();

		int missedCallCount=mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
		// Both voicemail values are read before any posting; the count is used only if voicemail
		// exists for an active account.
		boolean isThereVoicemailForActiveAccounts = mAccountsUICtrl.isThereVMForActiveAccounts();
		int vMCountForAllMwiSubscribedActiveAccounts = mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts();

		if (missedCallCount > 0)
			updateMissedCallNotification(missedCallCount);
		if(mSettingsUICtrl.getBool(ESetting.FeatureImps)) {
			int NumberOfUnreadIMMessages = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadIMMessages();
			int NumberOfUnreadSMSMessages = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages();
			if ( NumberOfUnreadIMMessages > 0 )
				updateUnreadImNotification(NumberOfUnreadIMMessages);
			if ( NumberOfUnreadSMSMessages > 0 )
				updateUnreadSmsNotification(NumberOfUnreadSMSMessages);
		}
		if (isThereVoicemailForActiveAccounts)
			updateNewVoicemailNotification(vMCountForAllMwiSubscribedActiveAccounts);
	}

	/**
	 * Hands a status message to every attached IStBarUICtrlObserver through notifyObserver; all
	 * sendNew* methods end here.
	 */
	void fireOnNewStatusMessage(final StatusMessage msg) {
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>() {
			public void execute(IStBarUICtrlObserver observer) {
				observer.onNewStatusMessage(msg);
			}
		});
	}
	

	/**
	 * A count above 1 puts the count in the title with empty text, e.g. 3 formats
	 * tMultipleMissedCalls with 3. Exactly 1 shows the last missed call's name, or its remote name
	 * when the name is empty. Zero cancels only while the main activity is Running; negative
	 * counts do nothing.
	 */
	private void updateMissedCallNotification(int missedCallCount) {
		Log.d(TAG, "missed call status changed - " + missedCallCount + " " + mUICtrl.getMainActivityState());

		if (missedCallCount > 0) {
			String tickerText = null;
			String title = null;
			String text = null;
		
			if (missedCallCount > 1) {
				title = String.format(LocalString.getStr(R.string.tMultipleMissedCalls), missedCallCount);
				text = "";
					
			} else {
				title = LocalString.getStr(R.string.tSingleMissedCall);
						
				CommLogDataObject callLogData = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCall();
				
				text =  TextUtils.isEmpty(callLogData.getName()) ? callLogData.getRemoteName() : callLogData.getName();
				
			}			

			updateNotificationParams(R.drawable.ic_stat_notify_call_missed, tickerText, title, text, null, missedCallCount, "NOTIFICATION_VOIP_MISSED_CALL", eNotificationType.MissedCall);

		} else if (missedCallCount == 0 && (mUICtrl == null || mUICtrl.getMainActivityState() == EActivityState.Running)) {
			mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		}
	}		
	
	/**
	 * The argument only selects the undefined-count text when it is -1; the count shown and passed
	 * on is read again from the accounts controller. Example: argument 3 with vmCount 1 gives the
	 * single-message text and count 1. A vmCount of 0 while voicemail exists also gives the
	 * single-message text, and no voicemail for active accounts cancels.
	 */
	private void updateNewVoicemailNotification(int newMessageCount) {
		Log.d(TAG, "VM status changed");
		int vmCount = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();
		
		if(mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts()) {
			
			String text = newMessageCount == -1 ?
					LocalString.getStr(R.string.tUndefinedNumberOfVoiceMessage) :
					vmCount > 0 ?
						vmCount == 1 ?
							LocalString.getStr(R.string.tSingleVoiceMessage) :
							String.format(LocalString.getStr(R.string.tMultipleVoiceMessages), vmCount) :
						LocalString.getStr(R.string.tSingleVoiceMessage);

			updateNotificationParams(R.drawable.ic_stat_notify_vm, null, LocalString.getStr(R.string.tStatusBarNotification), text, null, vmCount, "NOTIFICATION_VOIP_VOICE_MAIL", eNotificationType.VoiceMail);
		} else {
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());			
		}
	}

	/**
	 * Copies its arguments into mNotificationParams, picks flag bits for the type and posts at
	 * once. Every posted notification passes through here.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateNotificationParams(int resId, String tickerText, String title, String text, String textBody, int count, String action, eNotificationType type) {
		// The timestamp is refreshed for any text other than the logged-out string. Null or
		// logged-out text refreshes it only the first time in a row. Example: logged out at T1 and
		// again at T2 keeps T1; a registered text at T3 then sets T3 and rearms the flag. Only the
		// Ongoing path reads now.
		if(text != null && !text.equals(LocalString.getStr(R.string.tLoggedOut))){
			mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = true;
		} else if(mNotificationsFirstTimeLoggedOut){
			mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = false;
		}
		mNotificationParams.iconResId = resId;
		mNotificationParams.tickerText = tickerText;
		mNotificationParams.contentTitle = title;
		mNotificationParams.contentText = text;
		mNotificationParams.secondaryText = textBody;
		mNotificationParams.action = action;
		mNotificationParams.type = type;
		mNotificationParams.count = count;
		// Ongoing, ContactSync and RemoteDebug are ongoing, and Call adds high priority. VoiceMail
		// is no-clear, while missed call, IM, SMS and buddy requests get lights and auto-cancel.
		switch (type) {
		case Ongoing:
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case Call:
			mNotificationParams.flags = Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_ONGOING_EVENT;
			break;
		case MissedCall:
			mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			break;
		case VoiceMail:
			mNotificationParams.flags = Notification.FLAG_NO_CLEAR ;
			break ;
		case UnreadIM:
			mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			break ;
		case UnreadSMS:
			mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			break ;
		case ContactSync: 
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case RemoteDebug: 
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case XmppSubscRequest:
			mNotificationParams.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			break;
		default:
			Log.e(TAG, "Notification type is unknown.");
			break ;
		} 
		updateStatusBarNotification();
	}
	
	/**
	 * Shows a call-in-progress notification while the phone controller reports at least one
	 * ongoing call and a non-idle current state; otherwise it cancels it. Two or more calls put
	 * the count in the title with empty text. One call shows the first call's contact display
	 * name, or its remote user when that is empty, and null text if the call list is empty. The
	 * count passed on is -1.
	 */
	private void updatePhoneNotification(EPhoneUIState phoneState) {
		Log.d(TAG, "phone status changed");
		IPhoneUIEvents phoneUIEvents = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		EPhoneUIState currentState = mUICtrl.getPhoneUICBase().getState();
		int ongoingCallCount = phoneUIEvents.getOngoingCallCount();

		if (ongoingCallCount > 0 && EPhoneUIState.eIdle != currentState) {
			String title = null;
			String text = null;
			if (ongoingCallCount > 1) {
				title = String.format(LocalString.getStr(R.string.tMultipleCallsInProgress), ongoingCallCount);
				text = "";
			} else {
				title = LocalString.getStr(R.string.tCallInProgress);
				if (phoneUIEvents.getCallListCopy().size() > 0) {
					text = phoneUIEvents.getCallListCopy().get(0).getContactDisplayName();
					if(text.equals(""))
						text = phoneUIEvents.getCallListCopy().get(0).getRemoteUser();
				} else {
					text = null;
				}
			}
				
			updateNotificationParams(R.drawable.ic_stat_notify_incall, null, title, text, null, -1, "com.lanvino.voip.action.PHONE_TAB", eNotificationType.Call);

		} else {
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateStatusBarNotification() {
		// The account notification uses the older Notification object under its own resource ID,
		// apart from the ordinal IDs. Cancel calls by type and cancelNotifications leave it; only
		// cancelAll at shutdown removes it.
		if(mNotificationParams.type == eNotificationType.Ongoing) {
			// Created once with ongoing and no-clear flags; later calls only update when, icon,
			// ticker, content and intent.
			if(mNotification == null) {
				mNotification = new Notification();
				mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			}
			mNotification.when = mNotificationParams.now;			
			Intent intent = new Intent(mAppContext, MainActivity.class);
			intent.setAction(mNotificationParams.action);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action, so the
			// account notification launches MainActivity with a fresh intent.
			PendingIntent pendIntent = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotification.icon = mNotificationParams.iconResId;
			mNotification.tickerText = mNotificationParams.tickerText;

			mNotification.setLatestEventInfo(mAppContext, mNotificationParams.contentTitle, mNotificationParams.contentText, pendIntent);
			mNotificationManager.notify(R.id.notificaitonId, mNotification); //notification ID that will be used in cancel
		} else {
			
			NotificationCompat.Builder b = null;
			// Buddy requests start from a builder with sound, vibration, auto-cancel and the
			// current time; other types start from a plain builder below.
			if(mNotificationParams.type == eNotificationType.XmppSubscRequest) {
				 b = new NotificationCompat.Builder(mAppContext);
					
				b.setWhen(System.currentTimeMillis()).setAutoCancel(true);
					
				if ((mSettingsUICtrl.getBool(ESetting.UseLEDNotifications))) {
					b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
					b.setLights(android.R.color.white, 300, 1000);
				} else {		
					b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
			}
				
			if (b == null)
				b = new NotificationCompat.Builder(mAppContext);
			b.setSmallIcon(mNotificationParams.iconResId);
			
			b.setContentTitle(mNotificationParams.contentTitle);
			b.setContentText(mNotificationParams.contentText);
			
			// The large icon is loaded through Utils by the logo's resource entry name.
			b.setLargeIcon(Utils.getResourceBitmapDrawable(mAppContext.getResources().getResourceEntryName(R.drawable.ic_company_logo)).getBitmap());
			// A non-empty secondary text, such as the body of a single unread IM or SMS, turns on
			// the expanded big text view with the content text as its summary.
			if (!TextUtils.isEmpty(mNotificationParams.secondaryText))
				b.setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationParams.secondaryText).setSummaryText(mNotificationParams.contentText));
		
			
			// Auto-cancel and ongoing come from the flag bits chosen in updateNotificationParams.
			b.setAutoCancel((mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL) > 0) ;
			b.setOngoing((mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT) > 0) ;
			
			b.setPriority(mNotificationParams.flags & Notification.FLAG_HIGH_PRIORITY);
			int use_lights = mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS;
			String brandColor = mSettingsUICtrl.getStr(ESetting.ColorBrandDefault);
			// The brand colour setting is parsed as hex and cast to int, keeping the low 32 bits
			// as an ARGB value, e.g. FF336699 gives 0xFF336699. With no setting the primaryColor
			// resource is used. The light is set only when LED notifications are on and the type
			// has the show-lights bit.
			int leColor = brandColor != null ? (int) Long.parseLong(brandColor, 16) : Utils.getResources().getColor(R.color.primaryColor);
			if ((mSettingsUICtrl.getBool(ESetting.UseLEDNotifications)) && use_lights > 0)
				b.setLights(leColor , 300, 1000);
			
			Intent intent = new Intent(mAppContext, MainActivity.class);
			intent.setAction(mNotificationParams.action);
			// Every type uses request code 0 and the same target, so PendingIntents differ only by
			// action; FLAG_UPDATE_CURRENT reuses one per action.
			PendingIntent activity = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			b.setContentIntent(activity);

			// Because the type's ordinal is the ID, a later post of the same type replaces this
			// one and cancel(type.ordinal()) removes it.
			mNotificationManager.notify(mNotificationParams.type.ordinal(), b.build());
		}
	}
	
	/**
	 * More than one message puts the count in the title with blank texts. Exactly one uses the
	 * last unread display name (held in date) as content and the body text (held in sender) as the
	 * expanded secondary text. Zero cancels; a positive count with no IM controller, or a negative
	 * count, does nothing.
	 */
	private void updateUnreadImNotification(int messages) {
		Log.d(TAG, "IM status changed");
		if(messages > 0 && mUICtrl.getImUICBase() != null)
		{
			String title;
			String date = "";
			String sender = "";
					
			if ( messages > 1 )
			{
				title = String.format(LocalString.getStr(R.string.tMultipleUnreadIm), messages);
				sender = "";
				date = "";
			}
			else
			{
				title = LocalString.getStr(R.string.tSingleUnreadIm);
				date = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
				sender = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();
			}
			
			updateNotificationParams(R.drawable.ic_stat_notify_im, null, title, date, sender, messages, "NOTIFICATION_UNREAD_IM", eNotificationType.UnreadIM);
		}
		else if(messages == 0)
		{
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		}
	}
	
	/**
	 * Same rules as updateUnreadImNotification, with the SMS strings, icon, action and type.
	 */
	private void updateUnreadSmsNotification(int messages)
	{
		Log.d(TAG, "SMS status changed");
		if(messages > 0 && mUICtrl.getImUICBase() != null)
		{
			String title;
			String date = "";
			String sender = "";
					
			if ( messages > 1 )
			{
				title = String.format(LocalString.getStr(R.string.tMultipleUnreadSms), messages);
				sender = "";
				date = "";
			}
			else
			{
				title = LocalString.getStr(R.string.tSingleUnreadSms);
				date = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageDisplayName();
				sender = mUICtrl.getImUICBase().getUICtrlEvents().getLastUnreadMessageBodyText();

			}
			
			updateNotificationParams(R.drawable.ic_stat_notify_sms, null, title, date, sender, messages, "NOTIFICATION_UNREAD_SMS", eNotificationType.UnreadSMS);
		}
		else if(messages == 0)
		{
			mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}

	
	/**
	 * ACCOUNTS OBSERVERS
	 *
	 */

	@Override
	public void onAccountStatusChanged(Account account,	 EAccountStatus accountStatus, int major, String minor) {
		// The account notification is not rebuilt while the account reports TryingToRegister.
		// Voicemail is refreshed on every SIP status change while its notifications are on.
		if (account.getAccountStatus() != EAccountStatus.TryingToRegister)
			updateAccountNotification();
		// Only SIP accounts refresh voicemail. The count passed matters only if it is -1, because
		// updateNewVoicemailNotification reads the count again.
		if (account.getType() == EAccountType.Sip && mNotificationsEnabled && mNotificationsVoicemailEnabled)
			updateNewVoicemailNotification(mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts());
	}

	/**
	 * Builds the Ongoing account notification from the total account count, the number of active
	 * SIP plus XMPP accounts, the SIP accounts with active push and the primary account's status.
	 * The icon starts as the push icon and stays so when push counts are shown. The status bar
	 * string goes in as the title, the ticker stays null and the count is -1.
	 */
	private void updateAccountNotification() {	
		
		 int id = R.drawable.ic_stat_notify_push;
		Log.d(TAG, "account reg status changed");
		String tickerText = LocalString.getStr(R.string.tStatusBarNotification);
		Account ima = mAccountsUICtrl.getPrimaryAccount();
		String action = null;
		int total= mAccountsUICtrl.getAccountsSize();
		int active = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip) + mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);
		int pushIndex = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip).size();
		String contentText = null;
		boolean anyInactive = active < total;
		// Case of no active account and either no primary or a primary that is not registered.
		// With push enabled and registered and at least one pushed SIP account, it shows the push
		// login text (with the count for several). Otherwise it shows the logged-out text with the
		// not-registered icon.
		if (active == 0 && (ima == null || 
				ima.getAccountStatus() == EAccountStatus.Disabled || 
				ima.getAccountStatus() == EAccountStatus.Deregistered || 
				ima.getAccountStatus() == EAccountStatus.Unregistered || 
				ima.getAccountStatus() == EAccountStatus.RegistrationFailed ||
				ima.getAccountStatus() == EAccountStatus.TryingToRegister)) { // no registered account
				if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && mSettingsUICtrl.getBool(ESetting.PushRegistered) && pushIndex > 0) {
					if (pushIndex == 1) {
						contentText = LocalString.getStr(R.string.tSingleLoggedInPush) ;
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
					} else {
						contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInPush), pushIndex);
						action = "NOTIFICATION_REGISTERED_ACCOUNT";
					}
				} else {
					 contentText = LocalString.getStr(R.string.tLoggedOut);
					 id = R.drawable.ic_stat_notify_notregistered;
					 action = "NOTIFICATION_UNREGISTERED_ACCOUNT";
				}
		} else if (ima != null && (ima.getAccountStatus() == EAccountStatus.Unregistered ||
				ima.getAccountStatus() == EAccountStatus.Deregistered ||
				ima.getAccountStatus() == EAccountStatus.RegistrationFailed) && anyInactive) {
			// Reached when the primary is down and some accounts are inactive. Example: total 3,
			// active 2, primary RegistrationFailed gives tPartialLoggedIn.
			contentText = LocalString.getStr(R.string.tPartialLoggedIn);
			action = "NOTIFICATION_REGISTERED_ACCOUNT";
			id = R.drawable.ic_stat_notify_registered;
		} else if (active == 1) {
			if (pushIndex > 0) {
				contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), active, pushIndex) ;
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
			} else {
				contentText = LocalString.getStr(R.string.tSingleLoggedIn);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				id = R.drawable.ic_stat_notify_registered;
			}
		} else if (active > 1) {
			if (pushIndex > 0) {
				contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), active, pushIndex) ;
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
			} else {
				contentText = String.format(LocalString.getStr(R.string.tMultipleLoggedIn), active);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				id = R.drawable.ic_stat_notify_registered;
			}
		} else {
			contentText = null;
			action = null;
			id = 0;
		}
		updateNotificationParams(id, null, tickerText, contentText, null, -1, action, eNotificationType.Ongoing);
	}

	@Override
	public void onMissedCallListUpdated(int missedCallCount) {		
		// Gated by the cached master switch and the missed call switch; a suppressed update leaves
		// any shown notification as it was.
		if(mNotificationsEnabled && mNotificationsMissedCallEnabled)
			updateMissedCallNotification(missedCallCount);
		else
			Log.d(TAG, "Missed call notification suppressed due to disabled setting");
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		// The VoiceMail's new-message count matters only when it is -1; see
		// updateNewVoicemailNotification.
		if(mNotificationsEnabled && mNotificationsVoicemailEnabled)
			updateNewVoicemailNotification(voiceMail.getNewMessageCount());
		else
			Log.d(TAG, "Voicemail notification suppressed due to disabled setting");
	}

	@Override
	public void onAccountChangedDeletedOrAdded(
			Account changedAcc) {
		// Any add, change or delete can change the active and total counts, so the account
		// notification is rebuilt.
		updateAccountNotification();
	}

	/**
	 * COMM LOG OBSERVERS
	 *
	 */
	
	@Override
	public void onLogListUpdated() {
	}
	
	/**
	 * Comm log events need no notification change; missed call counts arrive through
	 * onMissedCallListUpdated.
	 */
	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType newType) {
	}

	@Override
	public void onCallLogCursorRefreshed() {
	}
	
	/**
	 * PHONE OBSERVERS
	 *
	 */
	
	@Override
	public void onPhoneUIShutdown() {
	}

	/**
	 * Phone events other than onPhoneStatusChanged need no notification change.
	 */
	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onPktLossInfo(int count) {

	}

	@Override
	public void OnCallDataUpdated(CallData callData) {

	}

	@Override
	public void OnCallVideoStateChanged(CallData callData) {
		
	}

	@Override
	public void onNoAudioFix(CallData callData, EConnType cnn) {
		
	}

	@Override
	public void onSetPhoneNumber(String number) {

	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {

	}

	@Override
	public void onPoorNetworkQuality(boolean show) {

	}

	@Override
	public void onGoodQualityProven() {

	}

	@Override
	public void onNativeCallTerminated() {
		
	}

	@Override
	public void showRegeventDialog() {
		
	}

	@Override
	public void onPhoneStatusChanged(EPhoneUIState state, Object[] data) {
		// Only the active call switch gates this handler; the master switch is not checked.
		if(mNotificationsActiveCallEnabled)
			updatePhoneNotification(state);
		else
			Log.d(TAG, "Active call notification suppressed due to disabled setting");
	}
	
	/**
	 * IM/SMS NOTIFICATIONS
	 *
	 */
	
	@Override
	public void updateUnreadMessagesNotification(int messages, ESessionType sessionType){
		// Any session type other than eIM is handled as SMS.
		if(sessionType == ESessionType.eIM) {
			if(mNotificationsEnabled && mNotificationsIMEnabled)
				updateUnreadImNotification(messages);
			else
				Log.d(TAG, "IM notification suppressed due to disabled setting");
		} else { // SMS
			if(mNotificationsEnabled && mNotificationsSMSEnabled)
				updateUnreadSmsNotification(messages);
			else
				Log.d(TAG, "SMS notification suppressed due to disabled setting");
		}
	}
	
	@Override
	public void updateBuddySubscReqNotification(boolean isNewRequest) {
		
		
		// The count is read from the buddy controller; a false isNewRequest cancels no matter what
		// the count is.
		int nrOfNewRequests = mUICtrl.getBuddyUICBase().getUICtrlEvents().getNewRequestsCount();
		if(isNewRequest && nrOfNewRequests > 0) {
			// The text fills the title and the content stays null; for several requests the count
			// is passed to getStr.
			String text = nrOfNewRequests > 1 ?
					LocalString.getStr(R.string.tNewBuddyRequestMultiple, nrOfNewRequests):
					LocalString.getStr(R.string.tNewBuddyRequest);
			
			updateNotificationParams(R.drawable.ic_stat_notify_new_buddy, null, text, null, null, 0, "NOTIFICATION_NEW_BUDDY_REQUEST", eNotificationType.XmppSubscRequest);	
		} else {
			mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());			
		}
	}
	
	@Override
	public void updateRemoteDebugNotification(boolean isLogging){		
		// The remote debug notification is ongoing and is not among those cancelNotifications
		// clears, so only this method or shutdown removes it.
		if(isLogging)
			updateNotificationParams(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging, null,  LocalString.getStr(R.string.tRemoteDebug), LocalString.getStr(R.string.tRemoteDebugIsConnected), null, 0, "NOTIFICATION_REGISTERED_ACCOUNT", eNotificationType.RemoteDebug);
		else
			mNotificationManager.cancel(eNotificationType.RemoteDebug.ordinal());			
	}	
	
	@Override
	public void onLocaleChanged() {
		// Rebuilding all notifications redoes their localized texts; the cached enabled switches
		// stay as they are.
		setupNotifications();
	}

	@Override
	public void onUiCtrlShutDown() {
		// cancelAll also removes the account notification under its own ID. Every reference is
		// then nulled, so no other method may be called on this instance afterwards.
		mNotificationManager.cancelAll();
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
		mUICtrl.getLogUICBase().getObservable().detachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
			mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);
		
		mPhoneUiCtrl = null;
		mAccountsUICtrl = null;
		mSettingsUICtrl = null;
		mNotificationManager = null;
		mAppContext = null;
		mUICtrl = null;
	}

	@Override
	public Notification getAccountNotification() {
		// Returns the live account Notification, which is null until the first Ongoing update or a
		// setAccountNotification call.
		return mNotification;
	}

	@Override
	public void setAccountNotification(Notification notification) {
		// A replacement stored here is reused by the next account update, which overwrites only
		// when, icon, ticker, content and intent and keeps the replacement's flags.
		mNotification = notification;
	}

	@Override
	public IStBarUICtrlEvents getUICtrlEvents()
	{
		// This class serves as its own events interface.
		return this;
	}

	@Override
	public void sendNewErrorMsg(String title, String message, EStatusMsgCategory category) {
		// The status message helpers build a StatusMessage of the matching type and pass it to
		// sendNewMsg; the two-argument forms use the application name as title.
		sendNewMsg(new StatusMessage(message, title, category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}

	@Override
	public void sendNewErrorMsg(String message, EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(message, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}

	@Override
	public void sendNewStatusMsg(String message, EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(message, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));		
	}

	@Override
	public void sendNewUrgentMsg(String title, String message, EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(message, title, category, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
	}

	@Override
	public void sendNewMsg(StatusMessage msg) {
		fireOnNewStatusMessage(msg);		
	}

	@Override
	public void setBriaSendLog(BriaSendLog briaSendLog) {
		// Only stores the reference for its getter; nothing else here reads it.
		this.mBSL = briaSendLog;
		
	}

	@Override
	public BriaSendLog getBriaSendLog() {
		return mBSL;
	}

	@Override
	public void onServiceStatusChanged(EServiceState state) {
		// The battery saver decision depends on service and WiFi state, so the cached switch is
		// recomputed; shown notifications are not touched.
		mNotificationsEnabled = checkNotificationsEnabled();			
	}

	@Override
	public void onDataConnectionStatusChanged(
			EConnType connType) {
		mNotificationsEnabled = checkNotificationsEnabled();		
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> settingsSet) {
		// A master or battery saver change cancels the six typed notifications whatever the new
		// value, leaving the account, contact sync and remote debug ones. Each per-type change
		// reads its switch again and cancels that type. Nothing is posted again until the next
		// event.
		if (settingsSet.contains(ESetting.NotificationsEnabled) || settingsSet.contains(ESetting.BatterySaver)) {
			mNotificationsEnabled = checkNotificationsEnabled();	
			cancelNotifications();
		}
		if(settingsSet.contains(ESetting.NotificationsActiveCallEnabled)) {
			mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
			mNotificationManager.cancel(eNotificationType.Call.ordinal());
		}
		if(settingsSet.contains(ESetting.NotificationsMissedCallEnabled)) {
			mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
			mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		}
		if(settingsSet.contains(ESetting.NotificationsVoicemailEnabled)) {
			mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
			mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		}
		if(settingsSet.contains(ESetting.NotificationsIMEnabled)) {
			mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
			mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		}
		if(settingsSet.contains(ESetting.NotificationsSMSEnabled)) {
			mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
			mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		}
	}
	
	/**
	 * Cancels the call, missed call, voicemail, IM, SMS and buddy request notifications by
	 * ordinal; the account notification has its own ID and stays.
	 */
	private void cancelNotifications() {
		mNotificationManager.cancel(eNotificationType.Call.ordinal());
		mNotificationManager.cancel(eNotificationType.MissedCall.ordinal());
		mNotificationManager.cancel(eNotificationType.VoiceMail.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadIM.ordinal());
		mNotificationManager.cancel(eNotificationType.UnreadSMS.ordinal());
		mNotificationManager.cancel(eNotificationType.XmppSubscRequest.ordinal());
	}

	@Override
	public void onProvisioningError(ProvisioningError errCode) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> obj) {}

	@Override
	public void onNewCommLog(ICommLog newLog) {}

	@Override
	public void onProvisioningLoginStateChanged(final EProvisioningLoginState state)
	{
		// Logging out clears the typed notifications while the account one stays; logging in posts
		// the current state again. Other states change nothing.
		if (state == EProvisioningLoginState.LoggedOut)
			cancelNotifications();
		else if (state == EProvisioningLoginState.LoggedIn)
			setupNotifications();
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		// A new primary account can change which branch updateAccountNotification takes.
		updateAccountNotification();
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean plugged) {}
}
