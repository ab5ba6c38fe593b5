/*
 * Declares the calls a phone screen can make on its controller: placing voice, video, prefixed and
 * voicemail calls, ending, holding, resuming and transferring them, conferencing, DTMF, mute and
 * audio routing, call recording, and reading call and device state. Callers mostly name calls by
 * integer handles or indexes and pass an account nickname when dialing. The nested EPhoneUIState
 * enum lets the screen track finer states than the controller while still mapping each one back to
 * a controller phone state.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

public interface IPhoneUIEvents extends IUICtrlEvents {

    boolean call(String aNumber, String aNickname);
    /**
     * The same as the two-argument call, with a display name for the callee as well.
     */
    boolean call(String aNumber, String aNickname, String displayName);

    boolean callVideo(String aNumber, String aNickname);
    /**
     * The video counterpart of the three-argument call overload.
     */
    boolean callVideo(String aNumber, String aNickname, String displayName);

    void callBack(String aNumber);
    boolean callFromDialer(String aNumber, String aNickname);
    String callVoiceMail(String aNickname);
    boolean prefixCall(String aPrefix, String aNumber, String aNickname);
    boolean pullCall(String aNickname);
    String pushToVoIP(String aNickname);
    boolean pushToCell(String aNickname);
    boolean isNativeCallInProgress();
    int getCurrentSpeakerLevelDb();
    int getCurrentMicrophoneLevelDb();
    boolean isHeadsetPlugged();
    boolean isWiredHeadsetOn();
    void onNativeDialedNumber(String aNumber);
    String getFormattedNumber(String aNumber, boolean aBtnPressed);

    void idle(int aCallIndex);
    boolean hangupAll();
    int hangup(int aCallHandle);
    void sendDtmf(int aAudioCallHandle, String aDigits);

    void checkAudioOutput();

    boolean isMicrophoneMuted();
    void setMicrophoneMute(boolean aMute);

    int getOngoingCallCount();
    boolean isVoIPOutgoingCallAvailable();
    boolean isAnyOutgoingCallPermitted();
    void setPoorNetworkIndicatorFlag(boolean value);

    //Call Control Support
    ArrayList<CallData> getCallListCopy();
    void startCallRecording(int callId);
    void stopCallRecording(int callId);
    boolean isCallRecordingActive();
    boolean isCallRecordingActive(int callId);
    boolean isCallRecordingPaused();
    boolean isAudioMediaActive(int callId);
    /**
     * The signature allows any Throwable, so callers must catch or declare Throwable, not just
     * Exception.
     */
    void incomingVoipCallAccepted(int callId) throws Throwable;
    /**
     * Like incomingVoipCallAccepted, this can throw any Throwable.
     */
    void incomingVoipCallDeclined(int callId) throws Throwable;

    void transfer(int aCallId, String aNumber, String aNickname);
    void swap();
    boolean isCellServiceAvailable();

    /**
     * Several UI states share one phone state. For example, eInCallKeypad, eInCallAdd,
     * eInCallVideo and eQuickStartInCall all report EPhoneState.eInCall, and eQuickStart reports
     * eIdle. Code can therefore compare a screen state with the controller's state without listing
     * every screen variant.
     */
    enum EPhoneUIState implements IUIStateEnum
    {   eIdle(IPhoneCtrlEvents.EPhoneState.eIdle),
        eInCall(IPhoneCtrlEvents.EPhoneState.eInCall),
        eInCallKeypad(IPhoneCtrlEvents.EPhoneState.eInCall),
        eInCallAdd(IPhoneCtrlEvents.EPhoneState.eInCall),
        eInCallVideo(IPhoneCtrlEvents.EPhoneState.eInCall),
        eIncomingVoipCall(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall),
        eRinging(IPhoneCtrlEvents.EPhoneState.eRinging),
        eCallEnded(IPhoneCtrlEvents.EPhoneState.eCallEnded),
        eQuickStart(IPhoneCtrlEvents.EPhoneState.eIdle),
        eQuickStartInCall(IPhoneCtrlEvents.EPhoneState.eInCall);

        /**
         * Set once by the constructor from the constant's argument and never changed afterwards.
         */
        private IPhoneCtrlEvents.EPhoneState mPhoneState;

        EPhoneUIState(IPhoneCtrlEvents.EPhoneState aPhoneState)
        {  mPhoneState=aPhoneState;}

        /**
         * Gives the coarser controller state paired with this UI state, e.g. eInCallVideo gives
         * eInCall.
         */
        public IPhoneCtrlEvents.EPhoneState getPhoneState(){
            return mPhoneState;
        }
    }

    void regeventLogout();
    void dispositionSendToVoicemail(int aCallHandle);
    void dispositionPushToMobile(int aAudioCallHandle);
    String getVoiceMailNumber(String aNickname);
    EPhoneUIState getPhoneUIState();
    void resetPhoneUIState(EPhoneUIState aNewState);
    void switchToState(EPhoneUIState aNewState);

    void doNotFixAudio(INetworkCtrlObserver.EConnType connType);
    /**
     * Takes the call to act on together with the current connection type. doNotFixAudio takes only
     * the connection type.
     */
    boolean tryToFixAudio(CallData aCall, INetworkCtrlObserver.EConnType aConnType);

    void removeAddInCall();

    String getLastCalled();
    int getCallCount();
    boolean resume(int aResumeCallHandle);
    boolean hold(int aHoldCallHandle);
    EPhoneAudioOutput getPhoneAudioOutput();
    EPhoneAudioOutput getPreviousPhoneAudioOutput();
    void setPhoneAudioOutput(EPhoneAudioOutput aAudioOutput);
    boolean isAudioOutBT();

    String meetMeConference(String aNickname);

    void changeVolume(float aGain);
    void changeWakeLockToBright(boolean aLockToBright);

    boolean toggleSpeakerphone();

    void startTimerForPriDialer();

    //Conference Control Support
    void conference(int aHostCallIndex, int aSlaveCallIndex);
    /**
     * Uses the same index style as conference: one index forks off and the other remains.
     */
    void splitConference(int aForkCallIndex, int aRemainCallIndex);
    void transferReplace(int aHostCallIndex, int aSlaveCallIndex);
    /**
     * The boolean chooses whether the grab uses SIP, and the result comes back as a String.
     */
    String callGrabber(String aNickname, boolean useSipGrab);

    // Genband specific code methods
    boolean isIncomingVoIPAvailable(String aNickname);
    int getGenbandSpecificCallCode();

    ////////video call////////////////////////////////////////////
    void removeVideoInCall();

    // Whether main act needs to be destroyed if call UI misses in action
    void setDestroyMainActIfUserMissesCall(boolean value);
    /**
     * Reads back the flag stored by setDestroyMainActIfUserMissesCall.
     */
    boolean getDestroyMainActIfUserMissesCall();
    BriaError getLastError();
    CallData getLastCall();
    void showAddInCall();
    void showVideoInCall();

    /**
     * Together with isPushedToVoip, this reports the direction of the last push between VoIP and
     * cell.
     */
    boolean isPushedToCell();
    boolean isPushedToVoip();
}
