package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

/**
 * Element names, service end points and the namespace of the BroadWorks XSI documents that
 * XsiParser reads and XsiSerializer writes.
 */
public final class XsiNames {

	public static final String XML_NAMESPACE_NAME = "xmlns";
	public static final String XML_NAMESPACE_VALUE = "http://schema.broadsoft.com/xsi";
	public static final Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;

	// document roots, also used as service and directory end points
	public static final String BROADWORKS_ANYWHERE = "BroadWorksAnywhere";
	public static final String BROADWORKS_ANYWHERE_LOCATION = "BroadWorksAnywhereLocation";
	public static final String BW_ANYWHERE_LOCATION = "Location";
	public static final String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
	public static final String CALL_FORWARDING_BUSY = "CallForwardingBusy";
	public static final String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
	public static final String CALL_LOGS = "CallLogs";
	public static final String DO_NOT_DISTURB = "DoNotDisturb";
	public static final String ENTERPRISE = "Enterprise";
	public static final String REMOTE_OFFICE = "RemoteOffice";
	public static final String SIMULTANEOUS_RING = "SimultaneousRingPersonal";

	// child elements
	public static final String ACTIVE = "active";
	public static final String ADDRESS = "address";
	public static final String ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS = "alertAllLocationsForClickToDialCalls";
	public static final String ANSWER_CONFIRMATION_REQUIRED = "answerConfirmationRequired";
	public static final String BROADWORKS_CALL_CONTROL = "broadworksCallControl";
	public static final String CALLLOGID = "callLogId";
	public static final String CALL_LOGS_ENTRY = "callLogsEntry";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String CRITERIA_ACTIVATION = "criteriaActivation";
	public static final String CRITERIA_NAME = "criteriaName";
	public static final String DESCRIPTION = "description";
	public static final String DIRCTORY_DETAILS = "directoryDetails";
	public static final String ENTERPRISE_DIRECTORY = "enterpriseDirectory";
	public static final String EXTENSION = "extension";
	public static final String FIRST_NAME = "firstName";
	public static final String FORWARD_TO_PHONE_NUMBER = "forwardToPhoneNumber";
	public static final String GROUP_ID = "groupId";
	public static final String INCOMING_CALLS = "incomingCalls";
	public static final String LAST_NAME = "lastName";
	public static final String LOCATION = "location";
	public static final String LOCATIONS = "locations";
	public static final String LOCATION_URI = "locationUri";
	public static final String MISSED = "missed";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String NUMBER_OF_RECORDS = "numberOfRecords";
	public static final String NUMBER_OF_RINGS = "numberOfRings";
	public static final String OUTBOUND_ALTERNATE_NUMBER = "outboundAlternateNumber";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String PLACED = "placed";
	public static final String RECEIVED = "received";
	public static final String REMOTE_OFFICE_NUMBER = "remoteOfficeNumber";
	public static final String RING_SPLASH = "ringSplash";
	public static final String SIM_RING_LOCATION = "simRingLocation";
	public static final String SIM_RING_LOCATIONS = "simRingLocations";
	public static final String START_INDEX = "startIndex";
	public static final String TIME = "time";
	public static final String TOTAL_AVAILABLE_RECORDS = "totalAvailableRecords";
	public static final String URI = "uri";
	public static final String USER_ID = "userId";
	public static final String USE_DIVERSION_INHIBITOR = "useDiversionInhibitor";

	private XsiNames() {
	}
}
