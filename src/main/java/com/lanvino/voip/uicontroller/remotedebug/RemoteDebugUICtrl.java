/*
 * Connects the UI layer to the remote-debug controller. The constructor caches the controller's
 * action interface and attaches itself as its observer. UI actions are forwarded to that
 * interface, and start shows the help-desk dialog instead of starting when a session is already
 * connected. Controller events come back through onStatusChanged, which converts each status into
 * a status-bar message, a notification icon update or a help-desk dialog. Other callbacks close
 * the app or write settings to the log. onUiCtrlShutDown detaches the observer attached in the
 * constructor.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

public class RemoteDebugUICtrl extends
		SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState>
		implements IRemoteDebugCtrlObserver, IUIBaseType.RemoteDebug,
		IRemoteDebugUICtrlActions {

    /**
     * The canonical class name serves as the log tag.
     */
    static final String LOG_TAG = RemoteDebugUICtrl.class.getCanonicalName();

	private IController mController;
    private IUIController mUIController;
	private IRemoteDebugCtrlActions mRemoteDebugCtrl;

	public RemoteDebugUICtrl(UIController uiController,
            final IController controller,
			final Context context) {

		mController = controller;
        mUIController = uiController;
		// Resolved once, so getRemoteDebugCtrl must be non-null when constructed.
		mRemoteDebugCtrl = mController.getRemoteDebugCtrl().getEvents();

		// register
		mController.getRemoteDebugCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public void disconnect() {
		mRemoteDebugCtrl.disconnect();
	}

	/**
	 * Wraps the dialog request in a notification action and passes it to the base class's
	 * notifyObserver, so the registered UI observers receive showHelpDeskDialog with the text.
	 */
	void fireShowHelpDeskDialog(final String aTextMsg) {
		notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() {
			@Override
			public void execute(IRemoteDebugUICtrlObserver aObserver) {
				aObserver.showHelpDeskDialog(aTextMsg);
			}
		});

	}

	@Override
	public RemoteDebugConnectionStatus getStatus() {
		return mRemoteDebugCtrl.getStatus();
	}

	@Override
	public IRemoteDebugUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onAppExit() {
        // Guards against no main activity being present, for example when the UI is not showing.
        if(mUIController.getMainActivity() != null) {
            mUIController.getMainActivity().killActivityAndService();
        }
	}


	@Override
	public void onLogSettingsToLog() {
		// Hands the settings UI controller's actions to the log helper, which writes the current
		// settings to the log.
		BriaSendLog.logSettingsToLog(mUIController.getSettingsUICBase()
				.getUICtrlEvents());
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onStatusChanged(final RemoteDebugStatusMessage aStatusMsg) {
		// create copy
		StatusMessage msg = new StatusMessage();
		// Title and message are copied into a new status-bar message rather than passing the
		// remote-debug object on.
		msg.Title = aStatusMsg.getTitle();
		msg.Message = aStatusMsg.getMessage();
		
		// PHONE maps to the phone category. REMOTE_DEBUG maps to the other category and also
		// updates the remote-debug notification icon. Any other category maps to the other
		// category.
		if (aStatusMsg.getCategory() == RemoteDebugStatusMessage.ECategory.PHONE) {
			msg.Category = StatusMessage.EStatusMsgCategory.PHONE_CATEGORY;
		}
		else if (aStatusMsg.getCategory() == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
			// set remote debug icon
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(aStatusMsg.getNotifBar());
			msg.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}
		else {
			msg.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}

		// Only WARNING and ERROR post to the status bar. INFO opens the help-desk dialog with the
		// message and posts nothing. For example, a REMOTE_DEBUG INFO message updates the icon,
		// shows the dialog and sends no status-bar message. A type matching none of the three
		// branches is neither shown nor sent.
		if (aStatusMsg.getType() == RemoteDebugStatusMessage.EType.INFO) {
			msg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_STATUS;
			
			// show dialog
			fireShowHelpDeskDialog(msg.Message);
		}
		else if (aStatusMsg.getType() == RemoteDebugStatusMessage.EType.WARNING) {
			msg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
            mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
		}
		else if (aStatusMsg.getType() == RemoteDebugStatusMessage.EType.ERROR) {
			msg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_ERROR;
            mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
		}
	}

	@Override
	public void onUiCtrlShutDown() {
		// remove async observables
		mController.getRemoteDebugCtrl().getObservable().detachObserver(this);
	}

	
	@Override
	public void start(String aTextMsg) {
		// When already connected, the given text is shown in the help-desk dialog. Otherwise a new
		// session starts and the text is not used.
		if ( mRemoteDebugCtrl.getStatus() == RemoteDebugConnectionStatus.Connected ) {
			// show dialog
			fireShowHelpDeskDialog(aTextMsg);
		}
		else {
			mRemoteDebugCtrl.start();
		}
	}


}
