/*
 * Carries the messages parsed from one message response, together with the paging values of the
 * request that produced them.
 */
package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;

import java.util.ArrayList;

public class SmsMessagesParsedResult {
	private ArrayList<SmsMessage> mMessages;
	public int messagesRequested;
	public int offset;
	public int count;
	public int apiVersion = 1; // 1 default for message HTTP API v1

	public ArrayList<SmsMessage> getMessages() {
		return mMessages;
	}

	/**
	 * Does nothing when the list is null or empty.
	 */
	public void removeLastMessage() {
		if(mMessages != null && mMessages.size() > 0){
			mMessages.remove(mMessages.size()-1);
		}
	}
	
	public void setMessages(ArrayList<SmsMessage> messages) {
		mMessages = messages;
	}
}
