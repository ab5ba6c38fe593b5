package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears the phone UI state, call, network quality and audio events that PhoneUICtrl passes on.
 */
public interface IPhoneUIObserver extends IUICtrlObserver {

	void OnCallDataUpdated(CallData aCallData);

	void OnCallVideoStateChanged(CallData aCallData);

	void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType);

	void onGoodQualityProven();

	void onMicrophoneMuteStateChanged();

	void onNativeCallTerminated();

	void onNewCommLog(ICommLog aCommLog);

	void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType);

	void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aState, Object[] aParams);

	void onPhoneUIShutdown();

	void onPktLossInfo(int aPktLoss);

	void onPoorNetworkQuality(boolean aPoor);

	void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aState);

	void onSetAddCallPhoneNumber(String aNumber);

	void onSetPhoneNumber(String aNumber);

	void onWiredHeadsetStateChanged(boolean aPlugged);
}
