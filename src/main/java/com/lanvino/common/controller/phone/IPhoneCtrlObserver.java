package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the phone controller.
 */
public interface IPhoneCtrlObserver extends IRealCtrlObserver {

	void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState);

	void OnCallDataUpdated(CallData callData);

	void OnCallVideoStateChanged(CallData callData);

	void OnBringGuiToForegroundDueToIncomingCall();

	void OnMissedCall();

	void OnNewCommLog(ICommLog commLog);

	void OnDisplayMessage(String message);

	void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint messageFormatHint);

	void OnNativeCallTerminated();

	void OnKeyguardDisable();

	void OnKeyguardEnable();

	void OnPowerManagerActivate();

	void OnPowerManagerDeactivate();

	void OnWiredHeadsetStateChanged(boolean plugged);

	void onAudioStreamChanged(int streamType);

	void onMicrophoneMuteChanged();

	void OnPktLossInfo(int lossRatio);

	void OnPoorNetworkQuality(boolean poor);

	void OnGoodQualityProven();

	void OnManualHandoff(boolean waitingForUserChoice);

	void onNoAudioFix(CallData callData, EConnType netType);

	void OnVQmonAlert(int callId, int alertLevel, int alertType, String payload);

	void OnVQmonServerPostFinished(boolean success, Exception e);
}
