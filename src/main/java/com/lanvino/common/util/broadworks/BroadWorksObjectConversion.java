/*
 * Converts parsed BroadWorks call logs and enterprise directories into the app's communication-log
 * and contact data objects. toDataObjects(CallLogs) walks the placed, received and missed groups
 * in that order, tags each entry with a party type and converts its timestamp string to epoch
 * milliseconds. toDataObjects(Enterprise) maps each directory entry to a contact, and no state is
 * kept between calls.
 */
package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class BroadWorksObjectConversion {

	/**
	 * Parses a date, 'T', a time with milliseconds and an RFC 822 offset such as +0100. A new
	 * SimpleDateFormat is built on each call because its instances are not thread-safe, and any
	 * failure, including a null string, is logged and yields 0L.
	 */
	private static long convertTimeFromStringToMillis(String timeStamp) {
		
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		    
	    long result = 0L;
	    
	    try {
	     result = simpleDateFormat.parse(timeStamp).getTime();
	    } catch (Exception e) {
	    	Log.e("Alex Exception:", e.getMessage(), e);
	    }
	    
	    return result;
	}	
	
	/**
	 * Only the id, number, name, start time and partyType come from the entry; the other
	 * positional arguments are the fixed values labelled beside them, and the unlabelled 3 and 0
	 * are passed as they stand.
	 */
	private static CommLogDataObject toDataObject(CallLogsEntry callLogsEntry, int partyType) {
		
		return new CommLogDataObject(
            callLogsEntry.getIntCallLogId(),
            callLogsEntry.getPhoneNumber(),
            -1, // AccId
            callLogsEntry.getName(),
            "", // Duration string
            "", // CallTimeString
            convertTimeFromStringToMillis(callLogsEntry.getTime()),
            3,
            partyType,
            0, // LogState (new/read...)
            0,
            "", // SipCallId
            "", // ContactId
    		"", // CallerNumberFromSip
    		"", // CalleeNumberFromSip
    		"", // EncodedFields
    		"", // Metrics
    		"");// StartedByNumber
	}
	
	private static BWContactDataObject toDataObject(DirectoryDetails directoryDetails) {
		
		return new BWContactDataObject(
				directoryDetails.getFirstName(),
				directoryDetails.getLastName(),
				directoryDetails.getNumber(),
				directoryDetails.getUserId()
				);
	}	
	
	/**
	 * The result is grouped, not sorted by time: all placed entries, then received, then missed,
	 * each in its iterator's order. For example, 2 placed, 1 received and 0 missed entries give 3
	 * objects with party types 1, 1, 0.
	 */
	public static ArrayList<CommLogDataObject> toDataObjects(CallLogs callLogs) {
		
		ArrayList<CommLogDataObject> commLogDataObjects = new ArrayList<CommLogDataObject>();
		
		// party type: 1 placed, 0 received, 2 missed
		for (Iterator<CallLogsEntry> i = callLogs.getPlaced().iterateCallLogsEntry(); i.hasNext();) {
			commLogDataObjects.add(toDataObject(i.next(), 1));
		}
		
		for (Iterator<CallLogsEntry> i = callLogs.getReceived().iterateCallLogsEntry(); i.hasNext();) {
			commLogDataObjects.add(toDataObject(i.next(), 0));
		}
		
		for (Iterator<CallLogsEntry> i = callLogs.getMissed().iterateCallLogsEntry(); i.hasNext();) {
			commLogDataObjects.add(toDataObject(i.next(), 2));
		}
		
		return commLogDataObjects;
	}
	
	public static ArrayList<BWContactDataObject> toDataObjects(Enterprise enterprise) {
		
		ArrayList<BWContactDataObject> contactDataObjects = new ArrayList<BWContactDataObject>();
		
		// Produces one contact per directory entry, kept in the iterator's order.
		for (Iterator<DirectoryDetails> i = enterprise.getEnterpriseDirectory().iterateDirectoryDetails(); i.hasNext();) {
			contactDataObjects.add(toDataObject(i.next()));
		}
		
		return contactDataObjects;
	}
}
