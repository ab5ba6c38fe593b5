/*
 * Turns the app's analytics events into AppMeasurement calls. The constructor configures one
 * tracker. Both collectAnalyticsData overloads end in a switch that maps each handled event to a
 * constant string array. That array is sent either as a custom link event through trackLink or as
 * a page view through track. Each send writes its fields on the shared tracker and then fires it,
 * and events with no case are only logged.
 */
package com.lanvino.common.controller.analytics.rogers;

import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.omniture.AppMeasurement;

public class RogersAnalyticsController implements IAnalyticsCtrlActions {
	/**
	 * Tag for the debug log line written when an event has no mapping.
	 */
	private String LOG_TAG = "RogersAnalyticsController";
	
	private IController mController;

	/**
	 * Created once per controller and reused by every report.
	 */
	private AppMeasurement appMeasurement;
	
	/**
	 * controller must be non-null, because its context is read at once to build the tracker.
	 */
	public RogersAnalyticsController(IController controller) {
		mController = controller;

		//Initiating the AppMeasurement Class
		appMeasurement = new AppMeasurement(mController.getContext());
		// The account, tracking server and SSL setting are all set here, before this object can
		// send any report.
		appMeasurement.account = "YOUR_REPORT_SUITE_ID";

		//Turning off debug tracking
		appMeasurement.debugTracking = false;
		appMeasurement.trackingServer = "analytics.example";
		appMeasurement.ssl = true;
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents eventType) {

		// A null event is ignored without logging. The AnalyticsData overload also arrives here,
		// with whatever event it carries.
		if (eventType != null) {

			switch (eventType) {
				case EAnalyticsEvent_VoiceCall:
					sendEventAnalyticsReport(RogersAnalyticsConstants.VoiceCallAccessedEvent);
					break;
					
				case EAnalyticsEvent_VideoCall:
					sendEventAnalyticsReport(RogersAnalyticsConstants.VideoCallAccesssedEvent);
					break;

				// The dial pad is the only case that sends both kinds of report: the event first,
				// then the page view.
				case EAnalyticsEvent_DialpadOpen: 
					sendEventAnalyticsReport(RogersAnalyticsConstants.DialpadOpenEvent);
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.DialpadOpenActivity);
					break;
					
				case EAnalyticsEvent_ComposeSMS:
					sendEventAnalyticsReport(RogersAnalyticsConstants.SmsComposeOpenEvent);
					break;

				case EAnalyticsEvent_SendSMS:
					sendEventAnalyticsReport(RogersAnalyticsConstants.SmsSentEvent);
					break;
					
				// Screen and tab openings are reported as page views through
				// sendUserActivityAnalyticsReport.
				case EAnalyticsEvent_AccessContacts:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.ContactsTabOpenActivity);
					break;

				case EAnalyticsEvent_AccessCallHistory:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsTabOpenActivity);
					break;
				
				case EAnalyticsEvent_AccessCallHistory_All:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenActivity);
					break;

				case EAnalyticsEvent_AccessCallHistory_All_ViewContact:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenViewContactActivity);
					break;
					
				case EAnalyticsEvent_AccessCallHistory_Out:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessCallHistory_Out_ViewContact:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenViewContactActivity);
					break;
					
				case EAnalyticsEvent_AccessCallHistory_In:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenActivity);
					break;

				case EAnalyticsEvent_AccessCallHistory_In_ViewContact:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenViewContactActivity);
					break;
					
				case EAnalyticsEvent_AccessCallHistory_Missed:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessCallHistory_Missed_ViewContact:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenViewContactActivity);
					break;
					
				case EAnalyticsEvent_AccessVoicemail:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.VoicemailTabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessCallMgmt_RMR:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessCallMgmt_RMR_DND:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenDNDSelectedActivity);
					break;

				case EAnalyticsEvent_AccessCallMgmt_RMR_Forward:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenForwardSelectedActivity);
					break;

				case EAnalyticsEvent_AccessCallMgmt_RMR_Ring:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenRingNumbersSelectedActivity);
					break;
					
				case EAnalyticsEvent_AccessCallMgmt_Blocked:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtBlockedNumbersTabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessCallMgmt_911:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmt911TabOpenActivity);
					break;
					
				case EAnalyticsEvent_AccessPreferenceSettings:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsPreferenceSelectedActivity);
					break;
					
				case EAnalyticsEvent_AccessHelpSettings:
					sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsHelpSelectedActivity);
					break;
					
				// Setting toggles use the event form, with a separate constant for each on and off
				// pair.
				case EAnalyticsEvent_EnableSetting_SMS:
					sendEventAnalyticsReport(RogersAnalyticsConstants.SmsEnableSettingEvent);
					break;
					
				case EAnalyticsEvent_DisableSetting_SMS:
					sendEventAnalyticsReport(RogersAnalyticsConstants.SmsDisableSettingEvent);
					break;
					
				case EAnalyticsEvent_EnableSetting_Video:
					sendEventAnalyticsReport(RogersAnalyticsConstants.VideoEnableSettingEvent);
					break;
					
				case EAnalyticsEvent_DisableSetting_Video:
					sendEventAnalyticsReport(RogersAnalyticsConstants.VideoDisableSettingEvent);
					break;
					
					// Any other enum value is only logged at debug level, so a new event type
					// sends nothing until a case is added for it.
					default:
					Log.d(LOG_TAG, "Analytics event not implemented: " + eventType.toString());
					break;
					
			}
		}

	}

	@Override
	public void collectAnalyticsData(AnalyticsData dataObject) {
		
		// A null data object is skipped; otherwise only its event type is used.
		if (dataObject != null) {
			collectAnalyticsData(dataObject.getAnalyticsEvent());
		}
	}
	
	/**
	 * event must hold at least two strings. Index 0 is the events value and is also named as the
	 * event to track on the link, and index 1 is the link name. A shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void sendEventAnalyticsReport(String []event) {

		appMeasurement.linkTrackVars = "events";
		appMeasurement.events = event[0];
		appMeasurement.linkTrackEvents = event[0];
		
		//Sending the Event to the Server
		appMeasurement.trackLink(null, "o", event[1]);
	}

	/**
	 * pageName must hold at least three strings. Index 0 goes to events, index 1 to the page name,
	 * and index 2 to both eVar3 and prop3. A shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void sendUserActivityAnalyticsReport(String [] pageName) {
		
		// Send Adobe Page event for corresponding event selected
		appMeasurement.events = pageName[0];
		appMeasurement.pageName = pageName[1];
		// The channel is the same fixed text for every page view.
		appMeasurement.channel = "Tablet  - Android";
		appMeasurement.eVar3 = pageName[2];
		appMeasurement.prop3 = pageName[2];
		
		//Sending the Event to the Server
		appMeasurement.track();
	}
}
