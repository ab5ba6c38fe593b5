/*
 * Declares the calls that other code makes on the status-bar UI controller. These calls post
 * status, error and urgent messages, update unread-message, remote-debug and buddy-request
 * notifications, and hold the current send-log and account notification objects.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

public interface IStBarUICtrlEvents extends IUICtrlEvents
{

	/**
	 * Declares no constants, so this controller defines no UI states.
	 */
	public enum EStBarUIState implements IUIStateEnum {
	}

    public void onLocaleChanged();

    public void sendNewMsg(StatusMessage msg);

    public void sendNewStatusMsg(final String text, final StatusMessage.EStatusMsgCategory category);

    /**
     * Takes no title, unlike the overload below.
     */
    public void sendNewErrorMsg(final String errMsg, final StatusMessage.EStatusMsgCategory category);

    /**
     * This overload also carries a title, which the urgent variant takes as well.
     */
    public void sendNewErrorMsg(final String title, final String message, final StatusMessage.EStatusMsgCategory category);

    /**
     * Takes the same arguments as the titled error overload but names the urgent kind of message.
     */
    public void sendNewUrgentMsg(final String title, final String message, final StatusMessage.EStatusMsgCategory category);

    /**
     * The count is passed together with the session type it belongs to.
     */
    public void updateUnreadMessagesNotification(int unreadMessagesNum, ImSession.ESessionType eImType);

    public BriaSendLog getBriaSendLog();

    public void setBriaSendLog(BriaSendLog briaSendLog);

    /**
     * Returns an Android Notification paired with the setter below.
     */
    public Notification getAccountNotification();

    public void setAccountNotification(Notification notification);

    public void updateRemoteDebugNotification(boolean isRemoteDebugOn);

    public void updateBuddySubscReqNotification(boolean isNewRequest);
}
