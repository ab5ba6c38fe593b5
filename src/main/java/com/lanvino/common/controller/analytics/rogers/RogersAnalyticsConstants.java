package com.lanvino.common.controller.analytics.rogers;

/**
 * Report values of the brand's analytics: an event is {event id, link name}, a user activity is
 * {events, page name, section} (see RogersAnalyticsController's send methods).
 */
final class RogersAnalyticsConstants {

	private RogersAnalyticsConstants() {
	}

	static final String[] VoiceCallAccessedEvent = { "event1", "Voice Call Accessed" };
	static final String[] VideoCallAccesssedEvent = { "event2", "Video Call Accesssed" };
	static final String[] DialpadOpenEvent = { "event3", "Dialpad Open" };
	static final String[] SmsComposeOpenEvent = { "event4", "Sms Compose Open" };
	static final String[] SmsSentEvent = { "event5", "Sms Sent" };
	static final String[] SmsEnableSettingEvent = { "event6", "Sms Enable Setting" };
	static final String[] SmsDisableSettingEvent = { "event7", "Sms Disable Setting" };
	static final String[] VideoEnableSettingEvent = { "event8", "Video Enable Setting" };
	static final String[] VideoDisableSettingEvent = { "event9", "Video Disable Setting" };

	static final String[] DialpadOpenActivity = { "", "Dialpad Open", "Dialpad" };
	static final String[] ContactsTabOpenActivity = { "", "Contacts Tab Open", "Contacts" };
	static final String[] CallLogsTabOpenActivity = { "", "Call Logs Tab Open", "Call" };
	static final String[] CallLogsAllTabOpenActivity = { "", "Call Logs All Tab Open", "Call" };
	static final String[] CallLogsAllTabOpenViewContactActivity = { "", "Call Logs All Tab Open View Contact", "Call" };
	static final String[] CallLogsOutTabOpenActivity = { "", "Call Logs Out Tab Open", "Call" };
	static final String[] CallLogsOutTabOpenViewContactActivity = { "", "Call Logs Out Tab Open View Contact", "Call" };
	static final String[] CallLogsInTabOpenActivity = { "", "Call Logs In Tab Open", "Call" };
	static final String[] CallLogsInTabOpenViewContactActivity = { "", "Call Logs In Tab Open View Contact", "Call" };
	static final String[] CallLogsMissedTabOpenActivity = { "", "Call Logs Missed Tab Open", "Call" };
	static final String[] CallLogsMissedTabOpenViewContactActivity = { "", "Call Logs Missed Tab Open View Contact", "Call" };
	static final String[] VoicemailTabOpenActivity = { "", "Voicemail Tab Open", "Voicemail" };
	static final String[] CallMgmtRMRTabOpenActivity = { "", "Call Mgmt RMRTab Open", "Call" };
	static final String[] CallMgmtRMRTabOpenDNDSelectedActivity = { "", "Call Mgmt RMRTab Open DNDSelected", "Call" };
	static final String[] CallMgmtRMRTabOpenForwardSelectedActivity = { "", "Call Mgmt RMRTab Open Forward Selected", "Call" };
	static final String[] CallMgmtRMRTabOpenRingNumbersSelectedActivity = { "", "Call Mgmt RMRTab Open Ring Numbers Selected", "Call" };
	static final String[] CallMgmtBlockedNumbersTabOpenActivity = { "", "Call Mgmt Blocked Numbers Tab Open", "Call" };
	static final String[] CallMgmt911TabOpenActivity = { "", "Call Mgmt911 Tab Open", "Call" };
	static final String[] SettingsPreferenceSelectedActivity = { "", "Settings Preference Selected", "Settings" };
	static final String[] SettingsHelpSelectedActivity = { "", "Settings Help Selected", "Settings" };
}
