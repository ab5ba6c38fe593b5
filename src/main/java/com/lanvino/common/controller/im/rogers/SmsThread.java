package com.lanvino.common.controller.im.rogers;

import java.util.ArrayList;

public class SmsThread {
	public String threadId;
	public ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
	
	public SmsThread() {
		//empty
	}
	
	public SmsThread(String id) {
		threadId = id;
	}
	
	/**
	 * Return other party's number. We're assuming that threads only exist between two parties.
	 */
	public String otherPartysNumber() {
		// Returns null for an empty thread. Only the first message decides: received gives its
		// sender, and anything else (sent or null direction) gives its recipient.
		if (messages.size() == 0) {
			return null;
		}
		SmsMessage msg = messages.get(0);
		if (msg.direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived) {
			return msg.from;
		} else {
			return msg.to;
		}
	}
}
