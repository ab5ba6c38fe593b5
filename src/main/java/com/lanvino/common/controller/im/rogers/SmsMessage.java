/*
 * Mutable holder for one SMS message, filled field by field while parsing; subject and body
 * default to empty strings.
 */
package com.lanvino.common.controller.im.rogers;

import java.util.Date;

public class SmsMessage {
	public Date date;
	public String from;
	public SmsSyncController.ESmsMessageDirection direction;
	public String subject = "";
	public String body = "";
	public String to;
	public String messageId;
	
	public SmsMessage() {
	}
	
	public SmsMessage(String id) {
		messageId = id;
	}
}
