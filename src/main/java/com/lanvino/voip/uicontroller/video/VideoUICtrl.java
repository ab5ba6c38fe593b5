/*
 * Adapts the video call controller to the UI controller framework: the constructor takes the video
 * controller's events interface from the real controller and registers this object as its
 * observer. Each UI call passes the call id straight through and returns the controller's boolean
 * unchanged. onUiCtrlShutDown detaches the observer again, so it has to run before the object is
 * dropped.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class VideoUICtrl extends SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState>
		implements IVideoUICtrlEvents, IVideoCtrlObserver, IUIBaseType.VideoInterface {
	private UIController mUIController;
	private IVideoCtrlEvents mVideoCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	public VideoUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = uiCtrl;
		mCtrl = ctrl;
		// Cached once, and every forwarding method below uses this reference instead of looking it
		// up again.
		mVideoCtrl = mCtrl.getEvents().getVideoCtrl().getEvents();
		mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IVideoUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {

	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches from the same observable that the constructor attached to.
		mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver(this);
	}

	@Override
	public boolean pauseVideoTransmit(int videoCallId) {
		return mVideoCtrl.pauseVideoTransmit(videoCallId);
	}

	@Override
	public boolean addVideo(int videoCallId) {
		return mVideoCtrl.addVideo(videoCallId);
	}

	@Override
	public boolean resumeVideoTransmit(int videoCallId) {
		return mVideoCtrl.resumeVideoTransmit(videoCallId);
	}

	@Override
	public boolean removeVideo(int videoCallId) {
		return mVideoCtrl.removeVideo(videoCallId);
	}

	@Override
	public boolean isVideoTransmitStarted(int videoCallId) {
		return mVideoCtrl.isVideoTransmitStarted(videoCallId);
	}
}
