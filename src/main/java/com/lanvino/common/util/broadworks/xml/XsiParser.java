/*
 * Turns XSI service-setting XML strings into matching object graphs, using Android's
 * callback-based SAX wrappers. Each static method first builds a tree of expected elements under a
 * RootElement in the XML_NAMESPACE_VALUE namespace. It attaches listeners that copy element text
 * into one result object, then runs a single Xml.parse over the string and returns that object.
 * For repeating entries, one scratch object per list collects child values, and the entry's end
 * listener adds its clone() result to a list object that was attached to the result before
 * parsing, so the list fills as the document is read. No state is shared between calls, and an
 * exception from parsing or from a number conversion leaves the method through its throws clause,
 * so no partial result is returned.
 */
package com.lanvino.common.util.broadworks.xml;

import static com.lanvino.common.util.broadworks.xml.XsiNames.*;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.io.ByteArrayInputStream;

/**
 * Holds only static methods and no fields; every call builds its own element tree and result
 * objects from scratch.
 */
public class XsiParser {
	
	/**
	 * Reads the anywhere settings: a click-to-dial flag plus a list of locations, each with a URI,
	 * phone number, active flag and description. Elements are matched by namespace and local name,
	 * so children outside XML_NAMESPACE_VALUE, or not declared here, are skipped without error.
	 */
	public static BroadWorksAnywhere parseBroadWorksAnywhere(String xml) throws Exception {

		// Created before the element tree because every listener below writes into it; it is
		// declared final so the anonymous listener classes can capture it.
		final BroadWorksAnywhere objBroadWorksAnywhere = new BroadWorksAnywhere();
	    // If the document's root element has a different name or namespace, android.sax rejects
	    // the document and parse throws.
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, BROADWORKS_ANYWHERE);

        Element alertAllLocationsForClickToDialCalls = root.getChild(XML_NAMESPACE_VALUE, ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);
        alertAllLocationsForClickToDialCalls.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// new Boolean(String) gives true only for "true" in any letter case, so "TRUE"
				// yields true, while "1", "yes" or empty text yield false.
				objBroadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(new Boolean(body));
			}
		});
                
        // Attached before parsing, so the result carries a Locations object even when the document
        // has no location entries; in that case the list simply stays empty.
        final Locations objLocations = new Locations();
        objBroadWorksAnywhere.setLocations(objLocations);

        Element locations = root.getChild(XML_NAMESPACE_VALUE, LOCATIONS);
        // One object is filled for every entry; a copy is stored when the entry ends
        final Location objLocation = new Location();
        // Only location elements directly under locations are matched, and the listeners below
        // fire once per entry, in document order.
        Element location = locations.getChild(XML_NAMESPACE_VALUE, LOCATION);
        
        Element locationUri = location.getChild(XML_NAMESPACE_VALUE, LOCATION_URI);
        locationUri.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				objLocation.setLocationUri(body);
			}
		});
        
        Element phoneNumber = location.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER);
        phoneNumber.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objLocation.setPhoneNumber(body);
			}
		});
        
        Element active = location.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// Same rule as the click-to-dial flag: any text other than "true" (in any case)
				// stores false.
				objLocation.setActive(new Boolean(body));
			}
		});
        
        Element description = location.getChild(XML_NAMESPACE_VALUE, DESCRIPTION);
        description.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objLocation.setDescription(body);
			}
		});

        // This end listener fires after the entry's child listeners, so every child value present
        // in the entry has already been set on objLocation when clone() is called.
        location.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objLocations.addLocation(objLocation.clone());
			}
        });


	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    // Reached only after parse returns, by which point every listener has run, so the returned
	    // object is fully populated.
	    return objBroadWorksAnywhere;
	
	}

	/**
	 * Reads the always-forward setting: an active flag, a target number and a ring-splash flag,
	 * each a direct child of the root.
	 */
	public static CallForwardingAlways parseCallForwardingAlways(String xml) throws Exception {
		
		final CallForwardingAlways objCallForwardingAlways = new CallForwardingAlways();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_ALWAYS);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingAlways.setActive(new Boolean(body));
			}
		});
        
        Element forwardToPhoneNumber = root.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER);
        forwardToPhoneNumber.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// The number is stored as the raw element text, with no trimming or validation.
				objCallForwardingAlways.setForwardToPhoneNumber(body);
			}
		});

        Element ringSplash = root.getChild(XML_NAMESPACE_VALUE, RING_SPLASH);
        ringSplash.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingAlways.setRingSplash(new Boolean(body));
			}
		});
  
	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    // Any element missing from the document leaves the matching field at whatever the
	    // CallForwardingAlways constructor set.
	    return objCallForwardingAlways;
	
	}

	/**
	 * Same shape as the always-forward parser, but it has no ring-splash element; a ring-splash
	 * child in the document would be ignored.
	 */
	public static CallForwardingBusy parseCallForwardingBusy(String xml) throws Exception {
		
		final CallForwardingBusy objCallForwardingBusy = new CallForwardingBusy();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_BUSY);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingBusy.setActive(new Boolean(body));
			}
		});
        
        Element forwardToPhoneNumber = root.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER);
        forwardToPhoneNumber.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingBusy.setForwardToPhoneNumber(body);
			}
		});
  
	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    return objCallForwardingBusy;
	
	}

	/**
	 * Reads the no-answer forwarding setting: an active flag, a target number and a ring count.
	 */
	public static CallForwardingNoAnswer parseCallForwardingNoAnswer(String xml) throws Exception {
		
		final CallForwardingNoAnswer objCallForwardingNoAnswer = new CallForwardingNoAnswer();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, CALL_FORWARDING_NO_ANSWER);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingNoAnswer.setActive(new Boolean(body));
			}
		});
        
        Element forwardToPhoneNumber = root.getChild(XML_NAMESPACE_VALUE, FORWARD_TO_PHONE_NUMBER);
        forwardToPhoneNumber.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallForwardingNoAnswer.setForwardToPhoneNumber(body);
			}
		});
        
        Element numberOfRings = root.getChild(XML_NAMESPACE_VALUE, NUMBER_OF_RINGS);
        numberOfRings.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// The ring count is passed on as raw text rather than converted here, so a value
				// such as "abc" does not throw.
				objCallForwardingNoAnswer.setNumberOfRings(body);
			}
		});
  
	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    return objCallForwardingNoAnswer;
	
	}
	
	/**
	 * Reads three call-history lists (placed, received and missed) from one document. Each list
	 * has its own element path, scratch entry and end listener, so an entry is filed by the parent
	 * element it sits under, not by any field inside it.
	 */
	public static CallLogs parseCallLogs(String xml) throws Exception {
		
		final CallLogs objCallLogs = new CallLogs();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, CALL_LOGS);

	    /**
	     * Placed Calls
	     */
	    
	    final CallLogsEntries objCallLogsEntriesPlaced = new CallLogsEntries();
	    // Attached up front, so the placed list exists and stays empty when the document has no
	    // placed section.
	    objCallLogs.setPlaced(objCallLogsEntriesPlaced);
	    
	    Element placed = root.getChild(XML_NAMESPACE_VALUE, PLACED);
	    // This single scratch entry is refilled for every placed entry; only clones of it reach
	    // the list.
	    final CallLogsEntry objCallLogsPlaced = new CallLogsEntry();
	    Element callLogsEntryPlaced = placed.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);

	    Element countryCodeP = callLogsEntryPlaced.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE);
        countryCodeP.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// new Integer(body) throws NumberFormatException for text such as "abc" or an
				// empty string. Thrown inside the listener, it ends the whole parse, and the
				// method throws.
				objCallLogsPlaced.setCountryCode(new Integer(body));
			}
		});

        Element phoneNumberP = callLogsEntryPlaced.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER);
        phoneNumberP.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsPlaced.setPhoneNumber(body);
			}
		});
        
        Element nameP = callLogsEntryPlaced.getChild(XML_NAMESPACE_VALUE, NAME);
        nameP.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsPlaced.setName(body);
			}
		});
        
        Element timeP = callLogsEntryPlaced.getChild(XML_NAMESPACE_VALUE, TIME);
        timeP.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsPlaced.setTime(body);
			}
		});
        
        // Only placed entries read a call log id; received and missed entries never set one.
        final Element callLogId = callLogsEntryPlaced.getChild(XML_NAMESPACE_VALUE, CALLLOGID);
        callLogId.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsPlaced.setCallLogId(body);
			}
		});
        
        // After storing the clone, the four text fields are cleared, so a following entry that
        // omits one of them gets null instead of this entry's value.
        callLogsEntryPlaced.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objCallLogsEntriesPlaced.addCallLogsEntry(objCallLogsPlaced.clone());
				objCallLogsPlaced.setPhoneNumber(null);
				objCallLogsPlaced.setName(null);
				objCallLogsPlaced.setTime(null);
				objCallLogsPlaced.setCallLogId(null);
			}
		});

        /**
	     * Received Calls
	     */

        final CallLogsEntries objCallLogsEntriesReceived = new CallLogsEntries();
	    // Same pattern as the placed list, but matched under the received element.
	    objCallLogs.setReceived(objCallLogsEntriesReceived);

	    Element received = root.getChild(XML_NAMESPACE_VALUE, RECEIVED);
	    final CallLogsEntry objCallLogsReceived = new CallLogsEntry();
	    Element callLogsEntryReceived = received.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);

	    Element countryCodeR = callLogsEntryReceived.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE);
        countryCodeR.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// Same conversion rule as the placed country code: non-numeric text aborts the
				// parse.
				objCallLogsReceived.setCountryCode(new Integer(body));
			}
		});

        Element phoneNumberR = callLogsEntryReceived.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER);
        phoneNumberR.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsReceived.setPhoneNumber(body);
			}
		});
        
        Element nameR = callLogsEntryReceived.getChild(XML_NAMESPACE_VALUE, NAME);
        nameR.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsReceived.setName(body);
			}
		});
        
        Element timeR = callLogsEntryReceived.getChild(XML_NAMESPACE_VALUE, TIME);
        timeR.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsReceived.setTime(body);
			}
		});
        
        // Clears the three text fields after cloning, for the same reason as in the placed list.
        callLogsEntryReceived.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objCallLogsEntriesReceived.addCallLogsEntry(objCallLogsReceived.clone());
				objCallLogsReceived.setPhoneNumber(null);
				objCallLogsReceived.setName(null);
				objCallLogsReceived.setTime(null);
			}
		});

        /**
	     * Missed Calls
	     */

        final CallLogsEntries objCallLogsEntriesMissed = new CallLogsEntries();
	    // Same pattern again, under the missed element.
	    objCallLogs.setMissed(objCallLogsEntriesMissed);

	    Element missed = root.getChild(XML_NAMESPACE_VALUE, MISSED);
	    final CallLogsEntry objCallLogsMissed = new CallLogsEntry();
	    Element callLogsEntryMissed = missed.getChild(XML_NAMESPACE_VALUE, CALL_LOGS_ENTRY);

	    Element countryCodeM = callLogsEntryMissed.getChild(XML_NAMESPACE_VALUE, COUNTRY_CODE);
        countryCodeM.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// Same conversion rule: non-numeric text aborts the parse.
				objCallLogsMissed.setCountryCode(new Integer(body));
			}
		});

        Element phoneNumberM = callLogsEntryMissed.getChild(XML_NAMESPACE_VALUE, PHONE_NUMBER);
        phoneNumberM.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsMissed.setPhoneNumber(body);
			}
		});
        
        Element nameM = callLogsEntryMissed.getChild(XML_NAMESPACE_VALUE, NAME);
        nameM.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsMissed.setName(body);
			}
		});
        
        Element timeM = callLogsEntryMissed.getChild(XML_NAMESPACE_VALUE, TIME);
        timeM.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objCallLogsMissed.setTime(body);
			}
		});
        
        // Clears the three text fields after cloning, so data from one missed entry is not carried
        // into the next.
        callLogsEntryMissed.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objCallLogsEntriesMissed.addCallLogsEntry(objCallLogsMissed.clone());
				objCallLogsMissed.setPhoneNumber(null);
				objCallLogsMissed.setName(null);
				objCallLogsMissed.setTime(null);
			}
		});

	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    // The three lists are returned in the order their entries appeared within each section.
	    return objCallLogs;
	
	}

	/**
	 * Reads the do-not-disturb setting: an active flag and a ring-splash flag.
	 */
	public static DoNotDisturb parseDoNotDisturb(String xml) throws Exception {
		
		final DoNotDisturb objDoNotDisturb = new DoNotDisturb();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, DO_NOT_DISTURB);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDoNotDisturb.setActive(new Boolean(body));
			}
		});
        
        Element ringSplash = root.getChild(XML_NAMESPACE_VALUE, RING_SPLASH);
        ringSplash.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// Any text other than "true" (in any case) stores false.
				objDoNotDisturb.setRingSplash(new Boolean(body));
			}
		});
        
	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    return objDoNotDisturb;
	
	}

	/**
	 * Reads one page of the enterprise directory: three paging counters, then a list of directory
	 * entries.
	 */
	public static Enterprise parseEnterprise(String xml) throws Exception {
		
		final Enterprise objEnterprise = new Enterprise();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, ENTERPRISE);

	    Element startIndex = root.getChild(XML_NAMESPACE_VALUE, START_INDEX);
        startIndex.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// The three counters use the same Integer conversion, so a non-numeric value in
				// any of them throws and aborts the whole parse.
				objEnterprise.setStartIndex(new Integer(body));
			}
		});
        
        Element numberOfRecords = root.getChild(XML_NAMESPACE_VALUE, NUMBER_OF_RECORDS);
        numberOfRecords.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objEnterprise.setNumberOfRecords(new Integer(body));
			}
		});

        Element totalAvailableRecords = root.getChild(XML_NAMESPACE_VALUE, TOTAL_AVAILABLE_RECORDS);
        totalAvailableRecords.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// For example, with a start index of 1, five records and 20 available records, the
				// three setters receive 1, 5 and 20.
				objEnterprise.setTotalAvailableRecords(new Integer(body));
			}
		});

        final EnterpriseDirectory objEnterpriseDirectory = new EnterpriseDirectory();
        // Attached before parsing, so an empty directory still yields an EnterpriseDirectory with
        // no entries.
        objEnterprise.setEnterpriseDirectory(objEnterpriseDirectory);

        final Element enterpriseDirectory = root.getChild(XML_NAMESPACE_VALUE, ENTERPRISE_DIRECTORY);
        final DirectoryDetails objDirectoryDetails = new DirectoryDetails();
        // Entries are matched only at the path enterpriseDirectory then DIRCTORY_DETAILS; detail
        // elements at any other depth are ignored.
        Element directoryDetails = enterpriseDirectory.getChild(XML_NAMESPACE_VALUE, DIRCTORY_DETAILS);

        Element userId = directoryDetails.getChild(XML_NAMESPACE_VALUE, USER_ID);
        userId.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setUserId(body);
			}
		});

        Element firstName = directoryDetails.getChild(XML_NAMESPACE_VALUE, FIRST_NAME);
        firstName.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setFirstName(body);
			}
		});

        Element lastName = directoryDetails.getChild(XML_NAMESPACE_VALUE, LAST_NAME);
        lastName.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setLastName(body);
			}
		});
        
        Element groupId = directoryDetails.getChild(XML_NAMESPACE_VALUE, GROUP_ID);
        groupId.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setGroupId(body);
			}
		});
        
        Element number = directoryDetails.getChild(XML_NAMESPACE_VALUE, NUMBER);
        number.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setNumber(body);
			}
		});
        
        Element extension = directoryDetails.getChild(XML_NAMESPACE_VALUE, EXTENSION);
        extension.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objDirectoryDetails.setExtension(body);
			}
		});
                
        // Adds a clone, then clears all six fields, so each entry starts blank and a field missing
        // from an entry comes out null.
        directoryDetails.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objEnterpriseDirectory.addDirectoryDetails(objDirectoryDetails.clone());
				objDirectoryDetails.setUserId(null);
				objDirectoryDetails.setFirstName(null);
				objDirectoryDetails.setLastName(null);
				objDirectoryDetails.setGroupId(null);
				objDirectoryDetails.setNumber(null);
				objDirectoryDetails.setExtension(null);
			}
		});

	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    return objEnterprise;
	
	}

	/**
	 * Reads the remote-office setting: an active flag and the remote number, both direct children
	 * of the root.
	 */
	public static RemoteOffice parseRemoteOffice(String xml) throws Exception {
		
		final RemoteOffice objRemoteOffice = new RemoteOffice();
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, REMOTE_OFFICE);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objRemoteOffice.setActive(new Boolean(body));
			}
		});
        
        Element remoteOfficeNumber = root.getChild(XML_NAMESPACE_VALUE, REMOTE_OFFICE_NUMBER);
        remoteOfficeNumber.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// The number is kept as raw text.
				objRemoteOffice.setRemoteOfficeNumber(body);
			}
		});
  
	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    // Missing elements leave the RemoteOffice fields at their constructor values.
	    return objRemoteOffice;
	
	}

	/**
	 * Reads the personal simultaneous-ring setting: an active flag, the incoming-calls value and a
	 * list of ring locations.
	 */
	public static SimultaneousRingPersonal parseSimultaneousRingPersonal(String xml) throws Exception {
		
		final SimultaneousRingPersonal objSimultaneousRingPersonal = new SimultaneousRingPersonal();
	    // The root is matched against SIMULTANEOUS_RING.
	    RootElement root = new RootElement(XML_NAMESPACE_VALUE, SIMULTANEOUS_RING);

	    Element active = root.getChild(XML_NAMESPACE_VALUE, ACTIVE);
        active.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objSimultaneousRingPersonal.setActive(new Boolean(body));
			}
		});

        Element incomingCalls = root.getChild(XML_NAMESPACE_VALUE, INCOMING_CALLS);
        incomingCalls.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// The incoming-calls value is stored as raw text, with no conversion.
				objSimultaneousRingPersonal.setIncomingCalls(body);
			}
		});

        final SimRingLocations objSimRingLocations = new SimRingLocations();
        // Attached before parsing, so the list exists even when no ring locations are present.
        objSimultaneousRingPersonal.setSimRingLocations(objSimRingLocations);

        Element simRingLocations = root.getChild(XML_NAMESPACE_VALUE, SIM_RING_LOCATIONS);
        final SimRingLocation objSimRingLocation = new SimRingLocation();
        Element simRingLocation = simRingLocations.getChild(XML_NAMESPACE_VALUE, SIM_RING_LOCATION);
        
        Element address = simRingLocation.getChild(XML_NAMESPACE_VALUE, ADDRESS);
        address.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				objSimRingLocation.setAddress(body);
			}
		});
        
        Element answerConfirmationRequired = simRingLocation.getChild(XML_NAMESPACE_VALUE, ANSWER_CONFIRMATION_REQUIRED);
        answerConfirmationRequired.setEndTextElementListener(new EndTextElementListener()
        {
			public void end(String body)
			{
				// Any text other than "true" (in any case) stores false.
				objSimRingLocation.setAnswerConfirmationRequired(new Boolean(body));
			}
		});

        // Fires after the address and confirmation listeners of the entry, so both values present
        // in that entry are set before clone() is called.
        simRingLocation.setEndElementListener(new EndElementListener()
        {
			@Override
			public void end()
			{
				objSimRingLocations.addSimRingLocation(objSimRingLocation.clone());
			}
        });


	    /**
	     * Start the parsing process...
	     */
	    android.util.Xml.parse(new ByteArrayInputStream(xml.getBytes()), XML_ENCODING, root.getContentHandler());
		
	    // Returned only after parsing completes; locations appear in document order.
	    return objSimultaneousRingPersonal;
	
	}
	
}
