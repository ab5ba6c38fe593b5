/*
 * Wraps an ordered list of CallLogsEntry items, built either empty or around a list the caller
 * passes in, which is kept by reference. Entries are appended with the chainable addCallLogsEntry,
 * read through an iterator, and deep-copied by clone().
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallLogsEntries implements Serializable{
	private static final long serialVersionUID = 1411571475166661547L;
	private List<CallLogsEntry> callLogsEntryList;
	
	public CallLogsEntries(){
		callLogsEntryList = new ArrayList<CallLogsEntry>();
	}
	
	public CallLogsEntries(List<CallLogsEntry> callLogsEntryList){
		this.callLogsEntryList = callLogsEntryList;
	}
	
	public CallLogsEntries addCallLogsEntry(CallLogsEntry callLogsEntry) throws IndexOutOfBoundsException {
		callLogsEntryList.add(callLogsEntry);
		return this;
	}
	
	/**
	 * A null list stays null in the copy; otherwise each entry is cloned into a fresh ArrayList in
	 * the same order.
	 */
	public CallLogsEntries clone(){
		List<CallLogsEntry> list = null;
		if(callLogsEntryList != null){
			list = new ArrayList<CallLogsEntry>();
			for(CallLogsEntry entry : callLogsEntryList)
				list.add(entry.clone());
		}
		return new CallLogsEntries(list);
	}
	
	public Iterator<CallLogsEntry> iterateCallLogsEntry() {
		return callLogsEntryList.iterator();
	}

	@Override
	public String toString() {
		return "CallLogsEntries [callLogsEntryList=" + callLogsEntryList + "]";
	}

	
}
