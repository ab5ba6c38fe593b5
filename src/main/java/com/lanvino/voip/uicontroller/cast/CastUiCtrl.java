/*
 * Gives the UI the cast media route selector and the video frame buffer by delegating to the cast
 * controller. That controller's events object is resolved once, in the constructor, from the base
 * controller. The class registers no observers, and both shutdown callbacks are empty, so nothing
 * has to be undone at shutdown.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CastUiCtrl extends SpecUICtrl<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState> implements IUIBaseType.Cast, ICastUiCtrlActions {

    private IUIController mUiCtrl;
    private ICastCtrlActions mCastCtrl;
    private IRealCtrlBase<IControllerObserver, IController> mController;

    public CastUiCtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> baseController) {
        mUiCtrl = uiController;
        mController = baseController;
        // Resolved once here, so every getter below reads from this same cast events object.
        mCastCtrl = mController.getEvents().getCastCtrl().getEvents();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {

    }

    @Override
    public void onUiCtrlShutDown() {

    }

    @Override
    public ICastUiCtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public MediaRouteSelector getMediaRouteSelector(){
        return mCastCtrl.getMediaRouteSelector();
    }

	@Override
	public VideoFrameBuffer getVideoFrameBuffer() {
		return mCastCtrl.getVideoFrameBuffer();
	}
}
