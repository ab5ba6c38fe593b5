/*
 * Connects the UI layer to the push controller in both directions. The constructor caches the push
 * controller's action interface and attaches itself as that controller's observer. Every UI action
 * then forwards its arguments unchanged to the cached interface. Push events come back through
 * onPushInitiatedShutdown, which stops the running service. onUiCtrlShutDown undoes the
 * constructor's attach, so the push controller stops calling this object.
 */
package com.lanvino.voip.uicontroller.push;

import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class PushUICtrl extends
        SpecUICtrl<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState>
        implements IPushCtrlObserver, IUIBaseType.PushInterface, IPushUICtrlActions,
        IPushUICtrlObserver {


    private IController mController;
    private IPushCtrlActions mPushCtrl;

    public PushUICtrl(IController aController, IUIController uiController) {
        Log.d("PushUICtrl", "Creating Push UI Controller");
        mController = aController;
        // Resolved once here, so getPushCtrl must already return a non-null controller when this
        // constructor runs.
        mPushCtrl = mController.getPushCtrl().getEvents();
        mController.getPushCtrl().getObservable().attachObserver(this);
    }

    @Override
    public String getGcmRegistrationId(int appversion) {
        return mPushCtrl.getGcmRegistrationId(appversion);
    }

    @Override
    public IPushUICtrlActions getUICtrlEvents() {
        // Returns itself because this class implements the action interface directly.
        return this;
    }

    @Override
    public void onPushInitiatedShutdown() {
        // Instance() may be null when the service is not running; the check avoids a null
        // dereference before killService.
        if (BriaVoipService.Instance() != null) {
            BriaVoipService.Instance().killService();
        }
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaching is skipped when the push controller is already gone.
        if (mController.getPushCtrl() != null) {
            mController.getPushCtrl().getObservable().detachObserver(this);
        }
    }

    @Override
    public void prepareAppShutdown() {
        mPushCtrl.prepareAppShutdown();
    }

    @Override
    public void registerToPushServer(boolean enableNotification) {
        mPushCtrl.registerToPushServer(enableNotification);
    }

    @Override
    public void saveGcmRegistrationId (String regId, int appversion) {
        mPushCtrl.saveGcmRegistrationId(regId, appversion);
    }

}
