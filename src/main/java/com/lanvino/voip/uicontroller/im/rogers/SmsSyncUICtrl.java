/*
 * Relays SMS sync state between the SMS sync controller, account status events and UI observers.
 * The constructor caches the sync controller's action interface and subscribes to both the sync
 * controller and the accounts UI controller. Sync controller callbacks for pause, resume, success
 * and failure are re-sent to UI observers through the private fire methods. Account registration
 * starts a sync, with a 5 second hold-off after a disable or registration failure, and the main
 * activity stopping pauses it. mSmsSyncCtrlActions is set to null when the sync controller shuts
 * down, and the start and pause methods check for that.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Date;

public class SmsSyncUICtrl extends
        SpecUICtrl<ISmsSyncUICtrlObserver, ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState> implements
        ISmsSyncCtrlObserver,
        IUIBaseType.SmsSyncInterface,
        IAccountsUiCtrlObserver,
        ISmsSyncUICtrlEvents
{
    private IUIController mUICtrl;
    private IController mCtrl;
    private ISmsSyncCtrlActions mSmsSyncCtrlActions;
    /**
     * Time of the first Disabled or RegistrationFailed status not yet answered by a sync start or
     * a Deregistered status; null means no hold-off is pending.
     */
    private Date mDeregistrationTime;

    public SmsSyncUICtrl(IUIController uiCtrl, IController ctrl) {
        mUICtrl = uiCtrl;
        mCtrl = ctrl;

        mSmsSyncCtrlActions = mCtrl.getSmsSyncCtrl().getEvents();

        mCtrl.getSmsSyncCtrl().getObservable().attachObserver(this);
        mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and hands it to
     * notifyObserver from SpecUICtrl.
     */
    private void fireOnSmsSyncFailed() {
        notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
            @Override
            public void execute(ISmsSyncUICtrlObserver observer) {
                observer.onSmsSyncFailed();
            }});
    }

    private void fireOnSmsSyncPaused() {
        notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
            @Override
            public void execute(ISmsSyncUICtrlObserver observer) {
                observer.onSmsSyncPaused();
            }});
    }

    private void fireOnSmsSyncStarted() {
        notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
            @Override
            public void execute(ISmsSyncUICtrlObserver observer) {
                observer.onSmsSyncStarted();
            }});
    }

    private void fireOnSmsSyncSucceeded() {
        notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
            @Override
            public void execute(ISmsSyncUICtrlObserver observer) {
                observer.onSmsSyncSucceeded();
            }});
    }

    public boolean canRequestMoreMessages() {
        return mSmsSyncCtrlActions.canRequestMoreMessages();
    }

    /**
     * The class implements ISmsSyncUICtrlEvents itself, so its own instance serves as the events
     * interface.
     */
    public ISmsSyncUICtrlEvents getUICtrlEvents() {
        return this;
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus status, int errorCode, String statusText) {
        if (status == EAccountStatus.Disabled || status == EAccountStatus.RegistrationFailed) {
            // Only the first failure is recorded, so repeated failures do not push the 5 second
            // window later.
            if(mDeregistrationTime == null) {
                mDeregistrationTime = new Date();
            }

        } else if(status == EAccountStatus.Registered) {
            if(mDeregistrationTime != null) {
                //do not start sms sync if registered after deregistering less than 5 sec
                long timeBetweenDeregAndReg = new Date().getTime() - mDeregistrationTime.getTime();
                // Example: a failure at t=0 and Registered at t=3000 ms gives 3000 < 5000, so
                // nothing starts and the stored time stays; a second Registered at t=6000 starts
                // sync and clears it.
                if(timeBetweenDeregAndReg >= 5000L) {
                    startSmsSync();
                    mDeregistrationTime = null;
                }
            } else {
                // No failure pending, so sync starts as soon as the account registers.
                startSmsSync();
            }
        } else if(status == EAccountStatus.Deregistered) {
            // An explicit deregistration drops the hold-off, so the next Registered starts sync at
            // once.
            mDeregistrationTime = null;
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail newVoiceMail) {
    }

    @Override
    public void onFailedToRetrieveSmsMessagesOlderOrEqual(String accountId) {
    }

    @Override
    public void onMainActStopped() {
        pauseSmsSync();
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAcc) {
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> RCtrl) {
        // The actions reference is cleared only on SmsSyncController's shutdown.
        // Methods that use it need it non-null.
        if (RCtrl.getClass() == SmsSyncController.class) {
            mSmsSyncCtrlActions = null;
            ((RCtrlBase)RCtrl).detachObserver(this);
        }
    }

    @Override
    public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult smsMessages, String accountId) {

    }

    @Override
    public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason) {
        // Observers hear of the failure before the retry decision, so a retry produces a failed
        // notification followed by a started one.
        fireOnSmsSyncFailed();
        
        // Retries only when the reason is not NoInternet, the main activity is Running, Started or
        // Restarted, and more messages can still be requested; a NoInternet failure never restarts
        // sync here.
        if(reason != SmsSyncController.ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet && 
        		(mUICtrl.getMainActivityState() == EActivityState.Running || 
        		mUICtrl.getMainActivityState() == EActivityState.Started || 
        		mUICtrl.getMainActivityState() == EActivityState.Restarted) && mSmsSyncCtrlActions.canRequestMoreMessages()) {
        	startSmsSync();
        }


    }

    @Override
    public void onSmsSyncPaused() {
        fireOnSmsSyncPaused();
    }

    @Override
    public void onSmsSyncResumed() {
        // A resumed sync is reported to UI observers as a started sync.
        fireOnSmsSyncStarted();
    }

    @Override
    public void onSmsSyncSucceeded() {
        fireOnSmsSyncSucceeded();
    }

    @Override
    public void onSmsThreadsRetrieved(SmsThreadsParsedResult smsThreads) {
    }

    @Override
    public void onUiCtrlShutDown() {
        mCtrl.getSmsSyncCtrl().getObservable().detachObserver(this);
    }

    public void pauseSmsSync() {
        // Observers are told of the pause even after the sync controller has shut down and the
        // actions reference is null.
        fireOnSmsSyncPaused();
        if (mSmsSyncCtrlActions != null) {
            mSmsSyncCtrlActions.pauseSmsSync();
        }
    }

    public void requestOlderMessagesForImSession(ImSession imSession, int smallestMsgIdSeen) {
        mSmsSyncCtrlActions.requestSmsMessagesOlderOrEqual(imSession, 0, smallestMsgIdSeen);
    }

    public void startSmsSync() {
        // Observers are told of the start even when no sync request can be sent.
        fireOnSmsSyncStarted();
        if (mSmsSyncCtrlActions != null) {
            mSmsSyncCtrlActions.startSmsSync();
        }
    }
}
