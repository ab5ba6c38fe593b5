package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * Calls of the phone controller: dialling, the list of calls and what can be done with them, the
 * audio output and microphone, recording, and the state of the device's own (native) calls.
 */
public interface IPhoneCtrlEvents {

	/**
	 * State of the phone as a whole: idle, an outgoing call ringing, an incoming VoIP call
	 * waiting for an answer, in a call, or the last call just ended.
	 */
	enum EPhoneState {
		eIdle,
		eRinging,
		eIncomingVoipCall,
		eInCall,
		eCallEnded
	}

	// dialling
	boolean call(String number, String nickname);

	boolean call(String number, String nickname, String displayName);

	boolean callVideo(String number, String nickname);

	boolean callVideo(String number, String nickname, String displayName);

	boolean prefixCall(String number, String nickname, String displayName);

	boolean grabCall(String grabCallSipUri, String nickname);

	void callBack(String number);

	String callVoiceMail(String nickname);

	String getVoiceMailNumber(String nickname);

	void dialNative(String number, boolean pushToCell);

	void onNativeDialedNumber(String number);

	String getFormattedNumber(String number, boolean withQsParam);

	PhoneNumberData getPhoneNumber(String number);

	String getLastCalled();

	CallData getLastCall();

	BriaError getLastError();

	int getGenbandSpecificCallCode();

	void startTimerForPriDialer();

	// calls
	CallData getCall(int callId);

	int getCallCount();

	int getOngoingCallCount();

	ArrayList<CallData> getCallListCopy();

	ArrayList<CallData> getCallsForAccount(String nickname);

	boolean isIncomingCallInProgress();

	void incomingVoipCallAccepted(int callId);

	void incomingVoipCallDeclined(int callId);

	boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean userAction);

	int hangup(int callId);

	boolean hangupAll();

	boolean hold(int callId);

	boolean resume(int callId);

	void swap();

	void idle(int callId);

	void sendDtmf(int callId, String dtmf);

	void transfer(int callId, String number, String nickname);

	void transferReplace(int callId1, int callId2);

	void conference(int callId1, int callId2);

	void splitConference(int callId1, int callId2);

	void resetPhoneState(EPhoneState phoneState);

	boolean isAudioMediaActive(int callId);

	void handleVQmonAlert(int callId, int alertLevel, int alertType, String payload);

	boolean tryToFixAudio(CallData callData, EConnType netType);

	void doNotFixAudio(EConnType netType);

	// audio
	EPhoneAudioOutput getPhoneAudioOutput();

	EPhoneAudioOutput getPreviousPhoneAudioOutput();

	void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput);

	void resetPhoneAudioOutput();

	boolean toggleSpeakerphone();

	void checkAudioOutput();

	void onAudioStreamChanged(int streamType);

	void changeVolume(float gain);

	boolean isWiredHeadsetOn();

	boolean getWiredHeadsetIsPlugged();

	void setWiredHeadsetIsPlugged(boolean plugged);

	boolean isMicrophoneMuted();

	void setMicrophoneMute(boolean mute);

	void onMicrophoneMuteChanged();

	int getCurrentMicrophoneLevelDb();

	int getCurrentSpeakerLevelDb();

	int getMaxMicrophoneLevelDb();

	int getMaxSpeakerLevelDb();

	// recording
	void startCallRecording(int callId);

	void stopCallRecording(int callId);

	boolean isCallRecordingActive();

	boolean isCallRecordingActive(int callId);

	boolean isCallRecordingPaused();

	// native (cellular) calls
	boolean isNativeCallInProgress();

	boolean isNativeCallRinging();

	boolean isPushedToCell();
}
