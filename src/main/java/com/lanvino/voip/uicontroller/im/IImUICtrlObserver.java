package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * Hears the IM events that ImUICtrl passes on to the IM screens.
 */
public interface IImUICtrlObserver extends IUICtrlObserver {

	void onAccountChangedDeletedOrAdded();

	void onError(IImManager.EImErrorType aErrorType, BriaError aError, Object aErrorObject);

	void onImSessionListChanged();

	/**
	 * The IM UI controller is going down.
	 */
	void onImUIShutdown();

	void onMessageDeliveryFailed(InstantMessage aMessage);

	void onMessageQueued(InstantMessage aMessage, String aResult);

	void onMessageReceived(InstantMessage aMessage);

	void onMessagesAddedToSession();

	void onPresenceUpdate(Presence aPresence);

	void onRemotePartyPresenceUpdate(Presence aPresence);

	/**
	 * @param aNumberOfUnreadMessages the unread IM and SMS messages together
	 */
	void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages);

	void onUserTyping(ImSession aImSession);
}
