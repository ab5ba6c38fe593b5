package com.lanvino.common.controller.phone;

/**
 * What a CallStatHandler reports to and asks of the phone controller.
 */
interface IPhoneCtrlCallStat {

	/**
	 * ePacketLossEvent carries the transmit loss in percent; eNetworkissueEvent carries whether
	 * the network is poor.
	 */
	enum ECallStatEvent {
		ePacketLossEvent,
		eNetworkissueEvent
	}

	void fireCallStatEvent(ECallStatEvent event, boolean flag, int value, int callId);

	void updateReceivingVideostate(int callId, boolean receiving);

	boolean isThisVersionRated();

	boolean showingPacketLossInfo();
}
