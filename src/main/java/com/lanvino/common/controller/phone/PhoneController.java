package com.lanvino.common.controller.phone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EVideoState;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.tapi.ECallStatus;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The phone: places calls through CallManager with the account's dial plan, keeps the list of
 * calls from the stack's call events, answers, holds, transfers and ends them, routes the audio,
 * follows the device's own cellular calls through TAPI, and tells its observers about calls, the
 * phone state and the call log entry of every ended call.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
		implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ILogObserver, ITAPISessionObserver {

	private static final String LOG_TAG = "PhoneController";

	/** Seconds after a call connects before missing received audio is reported. */
	private static final int NO_AUDIO_CHECK_DELAY_MS = 10000;
	/** The vibration of a ringing incoming call, repeated until it stops ringing: off, on (ms). */
	private static final long[] RING_VIBRATION_PATTERN = { 0, 1000, 1000 };

	private final IController mController;
	private final Context mContext;
	private final ISettingsCtrlActions mSettings;
	private final CallManager mCallManager;
	private final TAPICallSession mTapiSession;
	private final Handler mHandler = new Handler();
	/**
	 * The stack's sound manager, kept: shutDown, which may still have to stop the ring and give
	 * the audio back, runs after the accounts controller has ended the stack.
	 */
	private final SoundManager mSoundManager = SipStackManager.getInstance().getSoundMgr();

	private final ArrayList<CallData> mCallList = new ArrayList<CallData>();
	private final Map<Integer, CallStatHandler> mCallStats = new HashMap<Integer, CallStatHandler>();
	private final Set<EConnType> mNoAudioFixDeclined = EnumSet.noneOf(EConnType.class);

	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private EPhoneAudioOutput mAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
	private EPhoneAudioOutput mPrevAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
	private boolean mWiredHeadsetPlugged;
	private boolean mPushedToCell;
	private int mGenbandSpecificCallCode;

	private String mLastCalled = "";
	private CallData mLastCall;
	private BriaError mLastError;
	private boolean mRinging;
	private Ringtone mRingtone;

	/** What dial() knew about the number, applied to the next new outgoing call of the stack. */
	private String mPendingNumber;
	private String mPendingDisplayName;
	private String mPendingNickname;

	public PhoneController(IController controller, Context context) {
		Log.d(LOG_TAG, "PhoneController()");
		mController = controller;
		mContext = context;
		mSettings = controller.getSettingsCtrl().getEvents();

		mCallManager = CallManager.getInstance();
		mCallManager.attachObserver(this);
		mCallManager.attachLogObserver(this);

		mTapiSession = new TAPICallSession(context, mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted));
		mTapiSession.attachObserver(this);

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mWiredHeadsetPlugged = am != null && am.isWiredHeadsetOn();
		mAudioOutput = defaultOutput();
		mPrevAudioOutput = mAudioOutput;
		// the accounts controller has built the stack's SoundManager by now
		MediaButtonReceiver.mPhoneController = this;
		MediaButtonReceiver.mSoundManager = soundManager();
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d(LOG_TAG, "shutDown()");
		mHandler.removeCallbacksAndMessages(null);
		if (mRinging) {
			ring(false);
		}
		synchronized (mCallList) {
			for (CallStatHandler h : mCallStats.values()) {
				h.finishCall();
			}
			mCallStats.clear();
		}
		mCallManager.detachObserver(this);
		mCallManager.detachLogObserver(this);
		mTapiSession.detachObserver(this);
		mTapiSession.unsubscribe();
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		return this;
	}

	/**
	 * Static entry for an emergency number: opens the device's dialer with the number.
	 */
	public static void directCallToNativeDialer(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ========================================================================
	// Dialling
	// ========================================================================

	@Override
	public boolean call(String number, String nickname) {
		return dial(number, nickname, null, false);
	}

	@Override
	public boolean call(String number, String nickname, String displayName) {
		return dial(number, nickname, displayName, false);
	}

	@Override
	public boolean callVideo(String number, String nickname) {
		return dial(number, nickname, null, true);
	}

	@Override
	public boolean callVideo(String number, String nickname, String displayName) {
		return dial(number, nickname, displayName, true);
	}

	@Override
	public boolean prefixCall(String number, String nickname, String displayName) {
		return dial(mSettings.getStr(ESetting.CustomPrefixCallingNumber) + number, nickname, displayName == null ? number : displayName, false);
	}

	@Override
	public boolean grabCall(String grabCallSipUri, String nickname) {
		return dial(grabCallSipUri, nickname, null, false);
	}

	/**
	 * Asks the call back service of the settings to call the number, off the caller's thread.
	 */
	@Override
	public void callBack(final String number) {
		final String url = mSettings.getStr(ESetting.CallBackUrl);
		if (!mSettings.getBool(ESetting.FeatureCallBack) || TextUtils.isEmpty(url) || TextUtils.isEmpty(number)) {
			Log.w(LOG_TAG, "callBack: call back is not available");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					String request = url + (url.contains("?") ? "&" : "?") + "number=" + URLEncoder.encode(number, "UTF-8");
					con = (HttpURLConnection) new URL(request).openConnection();
					Log.d(LOG_TAG, "callBack: response " + con.getResponseCode());
				} catch (Exception e) {
					Log.e(LOG_TAG, "callBack failed", e);
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}, "CallBack").start();
	}

	/**
	 * Dials the voicemail number of the account. Returns null when the call was placed, otherwise
	 * what went wrong.
	 */
	@Override
	public String callVoiceMail(String nickname) {
		String number = getVoiceMailNumber(nickname);
		if (TextUtils.isEmpty(number)) {
			return "No voicemail number";
		}
		if (dial(number, nickname, null, false)) {
			return null;
		}
		return mLastError != null ? mLastError.getDescription() : "can not place call!";
	}

	@Override
	public String getVoiceMailNumber(String nickname) {
		Account account = findAccount(nickname);
		return account == null ? null : account.getVoiceMailNumber();
	}

	@Override
	public void dialNative(String number, boolean pushToCell) {
		mPushedToCell = pushToCell;
		mTapiSession.DialCall(number);
	}

	/**
	 * A number dialled in the device's dialer: remembered as the last called number.
	 */
	@Override
	public void onNativeDialedNumber(String number) {
		Log.d(LOG_TAG, "onNativeDialedNumber " + number);
		mLastCalled = number;
	}

	@Override
	public String getFormattedNumber(String number, boolean withQsParam) {
		if (number == null) {
			return null;
		}
		if (!withQsParam && number.endsWith("QS")) {
			number = number.substring(0, number.length() - 2);
		}
		return PhoneNumberUtils.getInstance().getFormattedNumber(number);
	}

	@Override
	public PhoneNumberData getPhoneNumber(String number) {
		return PhoneNumberUtils.getInstance().getPhoneNumber(number);
	}

	@Override
	public String getLastCalled() {
		return mLastCalled;
	}

	@Override
	public CallData getLastCall() {
		return mLastCall;
	}

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	@Override
	public int getGenbandSpecificCallCode() {
		return mGenbandSpecificCallCode;
	}

	/**
	 * The device's dialer is about to take over: the next cellular call counts as pushed to the
	 * cell network.
	 */
	@Override
	public void startTimerForPriDialer() {
		mPushedToCell = true;
	}

	private Account findAccount(String nickname) {
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account account = TextUtils.isEmpty(nickname) ? null : accounts.getAccount(nickname);
		return account != null ? account : accounts.getPrimaryAccount();
	}

	/**
	 * Places a call from the account (the primary one when no nickname is given). A plain number
	 * goes through the account's dial plan and is addressed at the account's domain. Calls in
	 * progress are put on hold first and resumed when the new call ends.
	 */
	private boolean dial(String number, String nickname, String displayName, boolean video) {
		mLastError = null;
		if (TextUtils.isEmpty(number)) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "No number to call");
			return false;
		}
		Account account = findAccount(nickname);
		if (account == null || !account.getAccountStatus().isRegistered()) {
			mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "No registered account to call from");
			return false;
		}
		mLastCalled = number;

		String uri = number.trim();
		if (uri.startsWith("sip:")) {
			uri = uri.substring(4);
		}
		if (uri.indexOf('@') < 0) {
			uri = DialPlanHelper.applyDialPlans(withoutSeparators(uri), DialPlanHelper.getDialingPlans(account)) + "@" + account.getDomain();
		}
		uri = "sip:" + uri;

		ArrayList<CallData> held = new ArrayList<CallData>();
		for (CallData c : getCallListCopy()) {
			if (c.getCallState() == ECallStates.STATE_CONFIRMED && !c.getOnHold() && mCallManager.holdCall(c.getCallId())) {
				held.add(c);
			}
		}

		mPendingNumber = number;
		mPendingDisplayName = displayName;
		mPendingNickname = account.getNickname();
		int result = mCallManager.dial(uri, account.getNickname(), video);
		if (result != 1) {
			mPendingNumber = null;
			mLastError = new BriaSipError(result, "Call failed");
			for (CallData c : held) {
				mCallManager.resumeCall(c.getCallId());
			}
			return false;
		}
		for (CallData c : held) {
			c.setToResume(true, null);
		}
		return true;
	}

	// ========================================================================
	// Calls
	// ========================================================================

	@Override
	public CallData getCall(int callId) {
		synchronized (mCallList) {
			for (CallData c : mCallList) {
				if (c.getCallId() == callId) {
					return c;
				}
			}
		}
		return null;
	}

	@Override
	public int getCallCount() {
		synchronized (mCallList) {
			return mCallList.size();
		}
	}

	/**
	 * Calls that are connected or on hold.
	 */
	@Override
	public int getOngoingCallCount() {
		int count = 0;
		for (CallData c : getCallListCopy()) {
			if (c.getCallState() == ECallStates.STATE_CONFIRMED || c.getCallState() == ECallStates.STATE_ON_HOLD) {
				count++;
			}
		}
		return count;
	}

	@Override
	public ArrayList<CallData> getCallListCopy() {
		synchronized (mCallList) {
			return new ArrayList<CallData>(mCallList);
		}
	}

	@Override
	public ArrayList<CallData> getCallsForAccount(String nickname) {
		ArrayList<CallData> calls = new ArrayList<CallData>();
		for (CallData c : getCallListCopy()) {
			if (nickname != null && nickname.equals(c.getAccountNickname())) {
				calls.add(c);
			}
		}
		return calls;
	}

	@Override
	public boolean isIncomingCallInProgress() {
		for (CallData c : getCallListCopy()) {
			if (isIncomingUnanswered(c)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isIncomingUnanswered(CallData c) {
		return c.getDirection() != 0 && (c.getCallState() == ECallStates.STATE_INCOMING
				|| c.getCallState() == ECallStates.STATE_EARLY);
	}

	@Override
	public void incomingVoipCallAccepted(int callId) {
		CallData call = getCall(callId);
		if (call == null) {
			Log.w(LOG_TAG, "incomingVoipCallAccepted: no call " + callId);
			return;
		}
		for (CallData c : getCallListCopy()) {
			if (c != call && c.getCallState() == ECallStates.STATE_CONFIRMED && !c.getOnHold()
					&& mCallManager.holdCall(c.getCallId())) {
				c.setToResume(true, call);
			}
		}
		mCallManager.answerCall(callId, call.getVideoData().getState() != EVideoState.Stopped, true);
	}

	@Override
	public void incomingVoipCallDeclined(int callId) {
		CallData call = getCall(callId);
		if (call != null) {
			call.setCallRejected(true);
		}
		mCallManager.hangupCallBusy(callId);
	}

	/**
	 * Sends an incoming call to voicemail or to the account's mobile number, or answers or
	 * rejects it.
	 */
	@Override
	public boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean userAction) {
		CallData call = getCall(callId);
		if (call == null) {
			return false;
		}
		switch (mode) {
		case answer:
			incomingVoipCallAccepted(callId);
			return true;
		case reject:
			incomingVoipCallDeclined(callId);
			return true;
		case sendVM:
			call.setCallDispositionVM(true);
			return mCallManager.incomingCallDisposition(callId, mode.ordinal(), null);
		default:
			Account account = findAccount(call.getAccountNickname());
			String mobile = account == null ? null : account.getStr(EAccSetting.GenbandMobileDn);
			if (TextUtils.isEmpty(mobile)) {
				return false;
			}
			mPushedToCell = userAction;
			return mCallManager.incomingCallDisposition(callId, mode.ordinal(), mobile);
		}
	}

	@Override
	public int hangup(int callId) {
		CallData call = getCall(callId);
		if (call != null) {
			call.setHangupRequested(true);
		}
		return mCallManager.hangupCall(callId);
	}

	@Override
	public boolean hangupAll() {
		for (CallData c : getCallListCopy()) {
			c.setHangupRequested(true);
		}
		return mCallManager.hangupAllCalls();
	}

	@Override
	public boolean hold(int callId) {
		if (getCall(callId) == null) {
			return false;
		}
		return mCallManager.holdCall(callId);
	}

	/**
	 * Resumes the call; any other connected call is put on hold first.
	 */
	@Override
	public boolean resume(int callId) {
		CallData call = getCall(callId);
		if (call == null) {
			return false;
		}
		for (CallData c : getCallListCopy()) {
			if (c != call && c.getCallState() == ECallStates.STATE_CONFIRMED && !c.getOnHold() && !c.getInConference()) {
				mCallManager.holdCall(c.getCallId());
			}
		}
		call.setForcedHoldByNativeCall(false);
		call.setForcedHoldByVOIPCall(false);
		return mCallManager.resumeCall(callId);
	}

	/**
	 * With one connected and one held call, holds the first and resumes the second.
	 */
	@Override
	public void swap() {
		CallData active = null;
		CallData held = null;
		for (CallData c : getCallListCopy()) {
			if (c.getCallState() == ECallStates.STATE_ON_HOLD || c.getOnHold()) {
				held = c;
			} else if (c.getCallState() == ECallStates.STATE_CONFIRMED) {
				active = c;
			}
		}
		if (held != null) {
			resume(held.getCallId());
		} else if (active != null) {
			hold(active.getCallId());
		}
	}

	/**
	 * With no call left the phone is idle again. A disconnected call is already off the list
	 * (callEnded takes it off), so there is nothing to drop for callId.
	 */
	@Override
	public void idle(int callId) {
		if (getCallCount() == 0 && mPhoneState != EPhoneState.eIdle) {
			mPhoneState = EPhoneState.eIdle;
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnPhoneStateChanged(EPhoneState.eIdle);
				}
			});
		}
	}

	@Override
	public void sendDtmf(int callId, String dtmf) {
		EDtmfType type = EDtmfType.RFC;
		CallData call = getCall(callId);
		if (call != null) {
			Account account = findAccount(call.getAccountNickname());
			if (account != null && account.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null) {
				type = (EDtmfType) account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
			}
		}
		mCallManager.sendDtmf(callId, dtmf, type);
	}

	/**
	 * Blind transfer of the call to the number, addressed like a dialled number.
	 */
	@Override
	public void transfer(int callId, String number, String nickname) {
		CallData call = getCall(callId);
		if (call == null || TextUtils.isEmpty(withoutSeparators(number))) {
			return;
		}
		String uri = number.startsWith("sip:") ? number.substring(4) : number;
		if (uri.indexOf('@') < 0) {
			uri = withoutSeparators(uri);
			Account account = findAccount(nickname != null ? nickname : call.getAccountNickname());
			if (account != null) {
				uri = DialPlanHelper.applyDialPlans(uri, DialPlanHelper.getDialingPlans(account)) + "@" + account.getDomain();
			}
		}
		call.setForwardTo(number);
		call.setmTransferUri("sip:" + uri);
		mCallManager.transferCall(callId, "sip:" + uri);
	}

	/** A phone number (no letters) without its separators, for the dial plan; anything else as given. */
	public static String withoutSeparators(String number) {
		return Validator.containsCharacters(number) ? number : android.telephony.PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * Attended transfer: the first call is replaced by the second.
	 */
	@Override
	public void transferReplace(int callId1, int callId2) {
		CallData call = getCall(callId1);
		CallData target = getCall(callId2);
		if (call != null && target != null) {
			call.setForwardTo(target.getRemoteUser());
		}
		mCallManager.transferWithReplaces(callId1, callId2);
	}

	@Override
	public void conference(int callId1, int callId2) {
		CallData c1 = getCall(callId1);
		CallData c2 = getCall(callId2);
		if (c1 == null || c2 == null) {
			return;
		}
		for (CallData c : new CallData[] { c1, c2 }) {
			c.setPreConfHold(c.getOnHold());
			if (c.getOnHold() || !mCallManager.isAudioActiveForCall(c.getCallId())) {
				mCallManager.resumeCall(c.getCallId());
			}
		}
		if (mCallManager.connectCallMedia(callId1, callId2)) {
			c1.setInConference(true);
			c2.setInConference(true);
			fireOnCallDataUpdated(c1);
			fireOnCallDataUpdated(c2);
		}
	}

	@Override
	public void splitConference(int callId1, int callId2) {
		mCallManager.splitConference(callId1, callId2);
		for (int id : new int[] { callId1, callId2 }) {
			CallData c = getCall(id);
			if (c != null) {
				c.setInConference(false);
				fireOnCallDataUpdated(c);
			}
		}
		// the second call goes back on hold, the first stays active
		hold(callId2);
	}

	@Override
	public void resetPhoneState(EPhoneState phoneState) {
		mPhoneState = phoneState;
	}

	@Override
	public boolean isAudioMediaActive(int callId) {
		return mCallManager.isAudioActiveForCall(callId);
	}

	@Override
	public void handleVQmonAlert(final int callId, final int alertLevel, final int alertType, final String payload) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnVQmonAlert(callId, alertLevel, alertType, payload);
			}
		});
	}

	/**
	 * Turns on the next NAT traversal aid not yet in use for this network: STUN, then ICE.
	 * Returns false when both are already on.
	 */
	@Override
	public boolean tryToFixAudio(CallData callData, EConnType netType) {
		boolean cell = netType == EConnType.CellHighSpeed || netType == EConnType.CellLowSpeed || netType == EConnType.CellUnknown;
		ESetting stun = cell ? ESetting.UseStun3G : ESetting.UseStun;
		ESetting ice = cell ? ESetting.UseIce3G : ESetting.UseIce;
		if (!mSettings.getBool(stun)) {
			mSettings.set(stun, true);
			return true;
		}
		if (!mSettings.getBool(ice)) {
			mSettings.set(ice, true);
			return true;
		}
		return false;
	}

	@Override
	public void doNotFixAudio(EConnType netType) {
		mNoAudioFixDeclined.add(netType);
	}

	// ========================================================================
	// Audio
	// ========================================================================

	private EPhoneAudioOutput defaultOutput() {
		return mWiredHeadsetPlugged ? EPhoneAudioOutput.eWiredHeadset : EPhoneAudioOutput.eHandsetEarpiece;
	}

	private SoundManager soundManager() {
		return mSoundManager;
	}

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mAudioOutput;
	}

	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput() {
		return mPrevAudioOutput;
	}

	/**
	 * Records the new output and, during a call, has the sound manager switch to it.
	 */
	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
		if (phoneAudioOutput == null || phoneAudioOutput == mAudioOutput) {
			return;
		}
		mPrevAudioOutput = mAudioOutput;
		mAudioOutput = phoneAudioOutput;
		if (getCallCount() > 0) {
			soundManager().setAudioOutput();
		}
	}

	@Override
	public void resetPhoneAudioOutput() {
		setPhoneAudioOutput(defaultOutput());
	}

	@Override
	public boolean toggleSpeakerphone() {
		setPhoneAudioOutput(mAudioOutput == EPhoneAudioOutput.eSpeakerPhone ? defaultOutput() : EPhoneAudioOutput.eSpeakerPhone);
		return mAudioOutput == EPhoneAudioOutput.eSpeakerPhone;
	}

	@Override
	public void checkAudioOutput() {
		soundManager().checkAudioOutput();
	}

	@Override
	public void onAudioStreamChanged(final int streamType) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onAudioStreamChanged(streamType);
			}
		});
	}

	@Override
	public void changeVolume(float gain) {
		mCallManager.changeOutputVolume(gain);
	}

	@Override
	public boolean isWiredHeadsetOn() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.isWiredHeadsetOn();
	}

	@Override
	public boolean getWiredHeadsetIsPlugged() {
		return mWiredHeadsetPlugged;
	}

	/**
	 * A plugged headset takes over from the earpiece, an unplugged one gives it back.
	 */
	@Override
	public void setWiredHeadsetIsPlugged(final boolean plugged) {
		mWiredHeadsetPlugged = plugged;
		if (plugged && mAudioOutput == EPhoneAudioOutput.eHandsetEarpiece) {
			setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
		} else if (!plugged && mAudioOutput == EPhoneAudioOutput.eWiredHeadset) {
			setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
		}
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnWiredHeadsetStateChanged(plugged);
			}
		});
	}

	@Override
	public boolean isMicrophoneMuted() {
		return mCallManager.isMicrophoneMuted();
	}

	@Override
	public void setMicrophoneMute(boolean mute) {
		mCallManager.setMicrophoneMute(mute);
		onMicrophoneMuteChanged();
	}

	@Override
	public void onMicrophoneMuteChanged() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onMicrophoneMuteChanged();
			}
		});
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mCallManager.getCurrentMicrophoneLevelDb();
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mCallManager.getCurrentSpeakerLevelDb();
	}

	@Override
	public int getMaxMicrophoneLevelDb() {
		return mCallManager.getMaxMicrophoneLevelDb();
	}

	@Override
	public int getMaxSpeakerLevelDb() {
		return mCallManager.getMaxSpeakerLevelDb();
	}

	// ========================================================================
	// Recording
	// ========================================================================

	@Override
	public void startCallRecording(int callId) {
		mCallManager.startCallRecording(callId);
		CallData call = getCall(callId);
		if (call != null && mCallManager.isCallRecordingActive(callId)) {
			call.setCallRecorded(true);
		}
	}

	@Override
	public void stopCallRecording(int callId) {
		mCallManager.stopCallRecording(callId);
	}

	@Override
	public boolean isCallRecordingActive() {
		return mCallManager.isCallRecordingActive();
	}

	@Override
	public boolean isCallRecordingActive(int callId) {
		return mCallManager.isCallRecordingActive(callId);
	}

	@Override
	public boolean isCallRecordingPaused() {
		return mCallManager.isCallRecordingPaused();
	}

	// ========================================================================
	// Native (cellular) calls
	// ========================================================================

	@Override
	public boolean isNativeCallInProgress() {
		return mTapiSession.GetCallStatus() == ECallStatus.EStatusOffHook;
	}

	@Override
	public boolean isNativeCallRinging() {
		return mTapiSession.GetCallStatus() == ECallStatus.EStatusRinging;
	}

	@Override
	public boolean isPushedToCell() {
		return mPushedToCell;
	}

	@Override
	public void OnTAPICallStatusChanged(ITAPICallSession call) {
		Log.d(LOG_TAG, "native call status " + call.GetCallStatus());
	}

	/**
	 * A cellular call takes over: connected VoIP calls are put on hold.
	 */
	@Override
	public void OnNativeIncomingCall(ITAPICallSession incomingCall) {
		for (CallData c : getCallListCopy()) {
			if (c.getCallState() == ECallStates.STATE_CONFIRMED && !c.getOnHold() && mCallManager.holdCall(c.getCallId())) {
				c.setForcedHoldByNativeCall(true);
			}
		}
	}

	@Override
	public void OnExternallyDialedNumber(String targetAddress) {
		OnNativeIncomingCall(mTapiSession);
	}

	/**
	 * The calls held for the cellular call are resumed.
	 */
	@Override
	public void OnNativeCallTerminated(ITAPICallSession call) {
		mPushedToCell = false;
		for (CallData c : getCallListCopy()) {
			if (c.getForcedHoldByNativeCall()) {
				c.setForcedHoldByNativeCall(false);
				mCallManager.resumeCall(c.getCallId());
			}
		}
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnNativeCallTerminated();
			}
		});
	}

	@Override
	public void OnPhoneReady() {
	}

	// ========================================================================
	// Call statistics [IPhoneCtrlCallStat]
	// ========================================================================

	@Override
	public void fireCallStatEvent(ECallStatEvent event, final boolean flag, final int value, int callId) {
		if (event == ECallStatEvent.ePacketLossEvent) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnPktLossInfo(value);
				}
			});
		} else {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnPoorNetworkQuality(flag);
				}
			});
		}
	}

	@Override
	public void updateReceivingVideostate(int callId, boolean receiving) {
		final CallData call = getCall(callId);
		if (call != null && call.getVideoData().getReceivingVideo() != receiving) {
			call.getVideoData().setReceivingVideo(receiving);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fireOnCallVideoStateChanged(call);
				}
			});
		}
	}

	@Override
	public boolean isThisVersionRated() {
		return Utils.getFullVersion().equals(mSettings.getStr(ESetting.AppVersionRated));
	}

	@Override
	public boolean showingPacketLossInfo() {
		return mSettings.getBool(ESetting.ShowPacketLoss);
	}

	// ========================================================================
	// Stack events [ICallStateObserver, ILogObserver]
	// ========================================================================

	@Override
	public void OnCallStateChange(ECallStates newState, CallData callData) {
		Log.d(LOG_TAG, "OnCallStateChange " + newState + " call " + callData.getCallId());
		if (newState == ECallStates.STATE_ATTEMPT_OUTCALL) {
			return;
		}
		if (newState == ECallStates.STATE_RESET) {
			for (CallData c : getCallListCopy()) {
				callEnded(c);
			}
			updatePhoneState();
			return;
		}

		CallData call = getCall(callData.getCallId());
		if (call == null) {
			if (newState == ECallStates.STATE_DISCONNECTED || newState == ECallStates.STATE_ON_HOLD) {
				return;
			}
			call = newCall(newState, callData);
		} else {
			call.setPrevCallState(call.getCallState());
			if (!TextUtils.isEmpty(callData.getMediaCodec())) {
				call.setMediaCodec(callData.getMediaCodec());
				call.setIsEncrypted(callData.getIsEncrypted());
				call.setRemoteHold(callData.getRemoteHold());
				call.setVideoRemoteHold(callData.getVideoRemoteHold());
				call.setOnHold(newState == ECallStates.STATE_ON_HOLD);
				if (newState == ECallStates.STATE_EARLY) {
					// early media leaves the call's state as it is
					newState = call.getCallState();
				}
			} else {
				call.setStatusCode(callData.getStatusCode());
				if (callData.getStatusText() != null) {
					call.setStatusText(callData.getStatusText());
				}
			}
			call.setCallState(newState);
		}

		if (newState == ECallStates.STATE_CONFIRMED) {
			callConnected(call);
		}
		fireOnCallDataUpdated(call);
		if (newState == ECallStates.STATE_DISCONNECTED) {
			callEnded(call);
		}
		updatePhoneState();
	}

	private CallData newCall(ECallStates state, CallData call) {
		call.setCallState(state);
		if (state == ECallStates.STATE_INCOMING) {
			call.setDirection(1);
			mGenbandSpecificCallCode = call.getStatusCode();
			mCallManager.startRingback(call.getCallId());
		} else {
			call.setDirection(0);
			if (mPendingNumber != null) {
				call.setRemoteUserNoDialPlanApplied(mPendingNumber);
				if (!TextUtils.isEmpty(mPendingDisplayName)) {
					call.setContactDisplayName(mPendingDisplayName);
				}
				if (TextUtils.isEmpty(call.getAccountNickname())) {
					call.setAccountNickname(mPendingNickname);
				}
				mPendingNumber = null;
			}
		}
		synchronized (mCallList) {
			mCallList.add(call);
		}
		mLastCall = call;
		if (state == ECallStates.STATE_INCOMING) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnBringGuiToForegroundDueToIncomingCall();
				}
			});
		}
		if (getCallCount() == 1) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnKeyguardDisable();
				}
			});
		}
		return call;
	}

	private void callConnected(final CallData call) {
		call.setOnHold(false);
		if (call.getCallAnswerTimestamp() != 0) {
			return;
		}
		call.setCallAnswerTimestamp(System.currentTimeMillis());
		synchronized (mCallList) {
			if (!mCallStats.containsKey(call.getCallId())) {
				mCallStats.put(call.getCallId(), new CallStatHandler(call.getCallId(), this));
			}
		}
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnPowerManagerActivate();
			}
		});
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAudioReceived(call);
			}
		}, NO_AUDIO_CHECK_DELAY_MS);
	}

	/**
	 * A connected call that still has received no audio is reported once, unless the user
	 * declined the fix for this network.
	 */
	private void checkAudioReceived(final CallData call) {
		CallStatHandler stat;
		synchronized (mCallList) {
			stat = mCallStats.get(call.getCallId());
		}
		if (stat == null || stat.isAudioProcessingStarted() || getCall(call.getCallId()) != call) {
			return;
		}
		final EConnType net = mController.getNetworkCtrl().getEvents().getConnectionStatus();
		if (net == null || mNoAudioFixDeclined.contains(net)) {
			return;
		}
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onNoAudioFix(call, net);
			}
		});
	}

	/**
	 * Takes the call off the list, hands its data to analytics, writes its call log entry, reports
	 * a missed call and resumes the calls that were held for it.
	 */
	private void callEnded(final CallData call) {
		synchronized (mCallList) {
			mCallList.remove(call);
		}
		call.setCallDisconnectTimestamp(System.currentTimeMillis());
		CallStatHandler stat;
		synchronized (mCallList) {
			stat = mCallStats.remove(call.getCallId());
		}
		boolean goodQuality = false;
		if (stat != null) {
			stat.finishCall();
			goodQuality = stat.goodQualityProven();
		}
		if (mCallManager.isCallRecordingActive(call.getCallId())) {
			mCallManager.stopCallRecording(call.getCallId());
		}
		AnalyticsData analytics = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_CallEnd);
		analytics.setParam("callData", call);
		analytics.setParam("vqmReport", mCallManager.getVQmonFinalReport(call.getCallId()));
		mController.getAnalyticsCtrl().getEvents().collectAnalyticsData(analytics);

		boolean missed = call.getDirection() != 0 && call.getCallAnswerTimestamp() == 0
				&& !call.getCallRejected() && !call.isCallDispositionVM() && !call.isHangupRequested();
		if (missed && !call.isSuppressMissedCall()) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnMissedCall();
				}
			});
		}
		if (!call.isSuppressLog()) {
			final ICommLog log = createCommLog(call, missed);
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnNewCommLog(log);
				}
			});
		}

		for (CallData c : getCallListCopy()) {
			if (c.isHoldDueToNewCall() && (c.getNewCallThatTriggeredHold() == null || c.getNewCallThatTriggeredHold() == call)) {
				c.setToResume(false, null);
				if (getCallCount() == 1) {
					mCallManager.resumeCall(c.getCallId());
				}
			}
		}

		if (getCallCount() == 0) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnPowerManagerDeactivate();
					observer.OnKeyguardEnable();
				}
			});
			if (goodQuality && !isThisVersionRated()) {
				notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
					@Override
					public void execute(IPhoneCtrlObserver observer) {
						observer.OnGoodQualityProven();
					}
				});
			}
			mAudioOutput = defaultOutput();
		}
	}

	private ICommLog createCommLog(CallData call, boolean missed) {
		CommLog log = new CommLog();
		log.setOrigCallId(call.getCallId());
		log.setAccountNickname(call.getAccountNickname());
		Account account = findAccount(call.getAccountNickname());
		if (account != null) {
			log.setAccountUsername(account.getUserName());
			log.setAccountDomain(account.getDomain());
		}
		String number = TextUtils.isEmpty(call.getRemoteUserNoDialPlanApplied()) ? call.getRemoteUser() : call.getRemoteUserNoDialPlanApplied();
		log.setRemoteExtension(number);
		log.setRemoteDomain(call.getRemoteDomain());
		log.setRemoteName(call.getRemoteDisplayName());
		log.setDisplayName(call.getRemoteDisplayName());
		log.setContactID(-1);
		log.setTime(new Date(call.getCallStartTimestamp()));
		long answered = call.getCallAnswerTimestamp();
		log.setCallDuration(answered == 0 ? 0 : (call.getCallDisconnectTimestamp() - answered) / 1000);
		log.setDirection(call.getDirection());
		log.setForwardTo(call.getForwardTo());
		log.setEnterpriseCall(call.isEnterpriseCall());

		ICommLog.ECallStatus status;
		if (!TextUtils.isEmpty(call.getForwardTo())) {
			status = ICommLog.ECallStatus.CALL_STATUS_TRANSFERED;
		} else if (call.isCallDispositionVM()) {
			status = ICommLog.ECallStatus.CALL_STATUS_VM;
		} else if (answered != 0) {
			status = ICommLog.ECallStatus.CALL_STATUS_ANSWERED;
		} else if (missed) {
			status = ICommLog.ECallStatus.CALL_STATUS_MISSED;
		} else if (call.getCallRejected()) {
			status = ICommLog.ECallStatus.CALL_STATUS_REJECTED;
		} else {
			status = ICommLog.ECallStatus.CALL_STATUS_CANCELLED;
		}
		log.setCallStatus(status);
		log.setStatus(call.getStatusCode());
		log.setCallFilterType(missed ? LocalCommLogController.ECallLogFilterType.eMissed
				: call.getDirection() == 0 ? LocalCommLogController.ECallLogFilterType.eOut
				: LocalCommLogController.ECallLogFilterType.eIn);
		return log;
	}

	/**
	 * Incoming calls waiting for an answer come first, then connected or held calls, then
	 * outgoing calls still ringing; with no call left the phone has just ended its last call, and
	 * once that is told (the observers read getLastCall then) it is idle again.
	 */
	private void updatePhoneState() {
		EPhoneState state = EPhoneState.eRinging;
		ArrayList<CallData> calls = getCallListCopy();
		if (calls.isEmpty()) {
			state = mPhoneState == EPhoneState.eIdle ? EPhoneState.eIdle : EPhoneState.eCallEnded;
		} else {
			for (CallData c : calls) {
				if (isIncomingUnanswered(c)) {
					state = EPhoneState.eIncomingVoipCall;
					break;
				}
				if (c.getCallState() == ECallStates.STATE_CONFIRMED || c.getCallState() == ECallStates.STATE_ON_HOLD
						|| c.getCallState() == ECallStates.STATE_CONNECTING) {
					state = EPhoneState.eInCall;
				}
			}
		}
		if ((state == EPhoneState.eIncomingVoipCall) != mRinging) {
			ring(!mRinging);
		}
		// in a call the state is reported again on each change, so the in-call screens show hold
		if (state != mPhoneState || state == EPhoneState.eInCall) {
			mPhoneState = state;
			final EPhoneState newState = state;
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnPhoneStateChanged(newState);
				}
			});
		}
		if (state == EPhoneState.eCallEnded) {
			idle(-1);
		}
	}

	/**
	 * While an incoming call waits the phone plays the chosen ringtone (none when Silent
	 * is chosen) on the ring stream and vibrates, as the settings say; then it stops both and
	 * gives the audio back.
	 */
	private void ring(boolean on) {
		mRinging = on;
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (!on) {
			if (mRingtone != null)
				mRingtone.stop();
			mRingtone = null;
			if (vibrator != null)
				vibrator.cancel();
			soundManager().restoreAudioAfterRingtone(false);
			return;
		}
		String tone = mSettings.getStr(ESetting.Ringtone);
		if (mSettings.getBool(ESetting.PlayRingtone) && !TextUtils.isEmpty(tone)) {
			Uri uri = Uri.parse(tone);
			mRingtone = RingtoneManager.getRingtone(mContext, uri);
			if (mRingtone != null) {
				mRingtone.setStreamType(soundManager().initAudioForRingtone());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					mRingtone.setLooping(true);
				mRingtone.play();
			} else
				Log.w(LOG_TAG, "ring: no tone for " + uri);
		}
		if (mSettings.getBool(ESetting.Vibrate) && vibrator != null)
			vibrator.vibrate(RING_VIBRATION_PATTERN, 0);
	}

	@Override
	public void OnCallVideoStateChange(EVideoState newState, CallData callData) {
		CallData call = getCall(callData.getCallId());
		if (call == null) {
			return;
		}
		if (call != callData) {
			call.getVideoData().setState(newState);
		}
		fireOnCallVideoStateChanged(call);
	}

	@Override
	public void OnIncomingDtmf(int callId, int dtmf) {
		Log.d(LOG_TAG, "incoming DTMF " + dtmf + " on call " + callId);
	}

	@Override
	public void OnTransferStatus(int callId, int status) {
		final CallData call = getCall(callId);
		if (call != null) {
			call.setTransferStatus(status);
			if (status >= 300) {
				call.setForwardTo(null);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fireOnCallDataUpdated(call);
				}
			});
		}
	}

	@Override
	public void displayMessage(final String message) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnDisplayMessage(message);
			}
		});
	}

	/**
	 * The stack asks that the call leave no call log entry.
	 */
	@Override
	public void OnLogChange(int callId, int callDirection) {
		CallData call = getCall(callId);
		if (call != null) {
			call.setSuppressLog(true);
		}
	}

	private void fireOnCallDataUpdated(final CallData call) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnCallDataUpdated(call);
			}
		});
	}

	private void fireOnCallVideoStateChanged(final CallData call) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnCallVideoStateChanged(call);
			}
		});
	}
}
