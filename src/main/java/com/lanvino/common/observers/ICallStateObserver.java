package com.lanvino.common.observers;

import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EVideoState;

/**
 * Observer of the calls handled by CallManager.
 */
public interface ICallStateObserver {

	/**
	 * Call states. The first seven follow the SIP stack's invite session states and keep its
	 * numbering (see lookup); the others are the program's own, numbered after them.
	 */
	public enum ECallStates {
		STATE_NULL(0), STATE_CALLING(1), STATE_INCOMING(2), STATE_EARLY(3), STATE_CONNECTING(4),
		STATE_CONFIRMED(5), STATE_DISCONNECTED(6), STATE_ON_HOLD(7), STATE_ATTEMPT_OUTCALL(8),
		STATE_RESET(9);

		private final int mValue;

		ECallStates(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * @return the state with this number, or STATE_NULL for an unknown number
		 */
		public static ECallStates lookup(int value) {
			for (ECallStates state : values()) {
				if (state.mValue == value)
					return state;
			}
			return STATE_NULL;
		}
	}

	/**
	 * How a message from the stack is to be shown.
	 */
	public enum EMessageFormatHint {
		MSG_FORM_TOAST, MSG_FORM_DIALOG
	}

	void OnCallStateChange(ECallStates newState, CallData callData);

	void OnCallVideoStateChange(EVideoState newState, CallData callData);

	void OnIncomingDtmf(int callId, int dtmf);

	void OnTransferStatus(int callId, int status);

	void displayMessage(String message);
}
