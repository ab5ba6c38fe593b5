/*
 * Relays presence changes from the core presence controller to UI observers. The constructor
 * registers with the presence controller's observable. Each onPresenceStatusChanged callback is
 * then passed on unchanged to every attached IPresenceUIObserver. onUiCtrlShutDown ends the link
 * by detaching and dropping the controller.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class PresenceUICtrl extends SpecUICtrl<IPresenceUIObserver, IPresenceUIEvents, IPresenceUIEvents.EPresenceUIState>
        implements IPresenceCtrlObserver, IUIBaseType.PresenceInterface, IPresenceUIEvents   {

    /**
     * Held from construction until onUiCtrlShutDown sets it to null. Any later use would
     * dereference null.
     */
    private IController mController;

	public PresenceUICtrl(IController aController)
	{
        mController = aController;
        // Registering here means presence callbacks can arrive as soon as the constructor returns.
        mController.getPresenceCtrl().getObservable().attachObserver(this);
    }

    private void fireOnPresenceStatusChanged(final Account aAccount,
                                             final String aRemoteAddress,
                                             final Presence.EPresenceStatus aNewPresenceStatus,
                                             final String aPresenceNote)
    {
        // notifyObserver runs the action once for each attached observer. The arguments are final
        // so the anonymous class can capture them.
        notifyObserver(new INotificationAction<IPresenceUIObserver>() {
            @Override
            public void execute(IPresenceUIObserver aObserver) {
                aObserver.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
            }
        });
    }

	@Override
    public IPresenceUIEvents getUICtrlEvents() {
		// The object is its own events interface, so UI code calls it directly.
		return this;
	}

    @Override
    public void onPresenceStatusChanged(Account aAccount, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
        fireOnPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
    }

    /**
     * Left empty, so the presence controller shutting down does nothing here. Detaching happens
     * only in onUiCtrlShutDown.
     */
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaching must come before the null assignment, because it goes through mController.
        mController.getPresenceCtrl().getObservable().detachObserver(this);
        mController = null;
    }

}
