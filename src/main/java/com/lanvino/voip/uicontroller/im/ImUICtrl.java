package com.lanvino.voip.uicontroller.im;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;

import java.util.Collection;
import java.util.List;

/**
 * UI-side facade over the IM controller. Actions go straight to the IM controller; its events, and
 * account list changes, are passed on to the IM screens. It also keeps the session the user last
 * opened, and keeps the status bar's unread message notifications up to date.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>
		implements IImCtrlObserver, IAccountsUiCtrlObserver, IUIBaseType.Im, IImUICtrlEvents {

	private static final String TAG = "ImUICtrl";
	/**
	 * How long the new-message alert vibrates, in milliseconds.
	 */
	private static final long ALERT_VIBRATION_MS = 300;

	private IUIController mUiCtrl;
	private IController mController;
	private IImCtrlEvents mImCtrl;
	private ImSession mLastIMSession;

	/**
	 * The accounts UI controller must already be available from aUiController, because this
	 * attaches to it here.
	 */
	public ImUICtrl(IUIController aUiController, IController aController) {
		mUiCtrl = aUiController;
		mController = aController;
		mImCtrl = mController.getImCtrl().getEvents();
		mController.getImCtrl().getObservable().attachObserver(this);
		mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	/**
	 * Tells the IM screens first, then detaches from the IM and accounts controllers.
	 */
	@Override
	public void onUiCtrlShutDown() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImUIShutdown();
			}
		});
		mController.getImCtrl().getObservable().detachObserver(this);
		mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mLastIMSession = null;
	}

	/* *********************************** *
	 *        IImUICtrlEvents              *
	 * *********************************** */

	@Override
	public boolean createMUCRoom(ImSession aImSession, String aRoomName, String aRoomPurpose) {
		return mImCtrl.createMUCRoom(aImSession, aRoomName, aRoomPurpose);
	}

	/**
	 * Forgets the session as the last opened one too, when it is.
	 */
	@Override
	public boolean deleteImSession(ImSession aImSession) {
		if (aImSession == mLastIMSession)
			mLastIMSession = null;
		return mImCtrl.deleteImSession(aImSession);
	}

	@Override
	public boolean deleteInstantMessage(InstantMessage aMessage) {
		return mImCtrl.deleteMessage(aMessage);
	}

	@Override
	public Collection<ImSession> getAllActiveSessions() {
		return mImCtrl.getAllActiveSessions();
	}

	@Override
	public ImSession getLastIMSession() {
		return mLastIMSession;
	}

	@Override
	public String getLastUnreadMessageBodyText() {
		return mImCtrl.getLastUnreadMessageBodyText();
	}

	@Override
	public String getLastUnreadMessageDisplayName() {
		return mImCtrl.getLastUnreadMessageDisplayName();
	}

	@Override
	public CharSequence getMessageWithUTF8Emoticons(String aText) {
		return EMessageEmoticon.getMessageWithUTF8Emoticons(mUiCtrl.getContext(), aText);
	}

	@Override
	public List<InstantMessage> getMessages4Session(ImSession aImSession) {
		return mImCtrl.getMessages4Session(aImSession);
	}

	@Override
	public int getNumberOfUnreadIMMessages() {
		return mImCtrl.getNumberOfUnreadIMMessages();
	}

	@Override
	public int getNumberOfUnreadSMSMessages() {
		return mImCtrl.getNumberOfUnreadSMSMessages();
	}

	@Override
	public Presence getPresence() {
		return mImCtrl.getPresence();
	}

	@Override
	public ImSession.ESessionType getSessionType() {
		return mImCtrl.getSessionType();
	}

	@Override
	public boolean isPresenceChanged() {
		return mImCtrl.isPresenceChanged();
	}

	@Override
	public void markImSessionAsRead(ImSession aImSession) {
		mImCtrl.markImSessionAsRead(aImSession);
	}

	/**
	 * The tone is the one chosen in the messaging settings, or the default notification tone when
	 * none is chosen.
	 */
	@Override
	public void playNotificationSound() {
		ISettingsUiCtrlActions settings = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
		Context context = mUiCtrl.getContext();
		if (settings.getBool(ESetting.ImAlertSound)) {
			String tone = settings.getStr(ESetting.ImAlertTextTone);
			Uri uri = TextUtils.isEmpty(tone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tone);
			Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
			if (ringtone != null)
				ringtone.play();
			else
				Log.w(TAG, "playNotificationSound: no tone for " + uri);
		}
		if (settings.getBool(ESetting.ImAlertVibration)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(ALERT_VIBRATION_MS);
		}
	}

	@Override
	public boolean resendFailedMessage(InstantMessage aMessage) {
		return mImCtrl.resendFailedMessage(aMessage);
	}

	@Override
	public void resetSessionsRemoteNames() {
		for (ImSession session : mImCtrl.getAllSessions()) {
			session.setRemoteName(null);
		}
		fireOnImSessionListChanged();
	}

	@Override
	public void savePresenceToSettings(Presence aPresence) {
		mImCtrl.savePresenceToSettings(aPresence);
	}

	@Override
	public boolean sendInvite(ImSession aImSession, String aFriendsAddress) {
		return mImCtrl.sendInvite(aImSession, aFriendsAddress);
	}

	@Override
	public boolean sendMessage(InstantMessage aMessage) {
		return mImCtrl.sendMessage(aMessage);
	}

	/**
	 * Does nothing while no session has been opened.
	 */
	@Override
	public void sendTypingNotification(boolean aTyping) {
		if (mLastIMSession == null) {
			Log.d(TAG, "sendTypingNotification: no session");
			return;
		}
		mLastIMSession.setUserTyping(aTyping);
		mImCtrl.sendTypingNotification(mLastIMSession);
	}

	@Override
	public void setLastIMSession(ImSession aImSession) {
		mLastIMSession = aImSession;
	}

	@Override
	public void setSessionType(ImSession.ESessionType aSessionType) {
		mImCtrl.setSessionType(aSessionType);
	}

	@Override
	public ImSession startGroupChatSession(String aAccountName, String aRemoteAddress, String aRemoteAddress2, ImSession.ESessionType aSessionType) {
		return mImCtrl.startGroupChatSession(aAccountName, aRemoteAddress, aRemoteAddress2, aSessionType);
	}

	@Override
	public ImSession startImSession(String aAccountName, String aRemoteAddress, ImSession.ESessionType aSessionType) {
		return mImCtrl.startImSession(aAccountName, aRemoteAddress, aSessionType);
	}

	/**
	 * The presence the user picked; it is not forced to busy.
	 */
	@Override
	public void updatePresence(Presence aPresence) {
		mImCtrl.updatePresence(aPresence, false);
	}

	/* *********************************** *
	 *        IImCtrlObserver              *
	 * *********************************** */

	@Override
	public void onError(final IImManager.EImErrorType aImErrorType, final BriaError aBriaError, final Object aErrorObject) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onError(aImErrorType, aBriaError, aErrorObject);
			}
		});
	}

	@Override
	public void onImSessionDeleted(ImSession imSession) {
	}

	@Override
	public void onImSessionListChanged() {
		fireOnImSessionListChanged();
	}

	@Override
	public void onImSessionRead(ImSession imSession) {
	}

	@Override
	public void onMessageDeleted(InstantMessage aMessage) {
	}

	@Override
	public void onMessageDeliveryFailed(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageDeliveryFailed(aInstantMessage);
			}
		});
	}

	@Override
	public void onMessageQueued(final InstantMessage aInstantMessage, final String aResult) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageQueued(aInstantMessage, aResult);
			}
		});
	}

	@Override
	public void onMessageRead(InstantMessage aMessage) {
	}

	@Override
	public void onMessageReceived(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageReceived(aInstantMessage);
			}
		});
	}

	@Override
	public void onMessageSend(InstantMessage aMessage) {
	}

	@Override
	public void onMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessagesAddedToSession();
			}
		});
	}

	@Override
	public void onPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onPresenceUpdate(aPresence);
			}
		});
	}

	@Override
	public void onRemotePartyPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onRemotePartyPresenceUpdate(aPresence);
			}
		});
	}

	/**
	 * The status bar gets the count of the given session type; the screens get the IM and SMS
	 * messages together, as the IM tab shows both.
	 */
	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, ImSession.ESessionType aSessionType) {
		IUIBaseType.StatusBar statusBar = mUiCtrl.getStatusBarUICBase();
		if (statusBar != null) {
			IStBarUICtrlEvents stBar = statusBar.getUICtrlEvents();
			stBar.updateUnreadMessagesNotification(aNumberOfUnreadMessages, aSessionType);
		}
		final int total = mImCtrl.getNumberOfUnreadIMandSMSMessages();
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onUnreadMessageNumberUpdated(total);
			}
		});
	}

	@Override
	public void onUserTyping(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onUserTyping(aImSession);
			}
		});
	}

	/* *********************************** *
	 *        IAccountsUiCtrlObserver      *
	 * *********************************** */

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onAccountChangedDeletedOrAdded();
			}
		});
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aStatusCode, String aStatusText) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
	}

	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		});
	}
}
