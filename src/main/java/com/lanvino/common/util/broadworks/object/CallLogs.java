/*
 * Groups call history into three lists, placed, received and missed, each a CallLogsEntries that
 * may be null. clone() copies each list that is present through its own clone(), so the copy
 * shares no entry objects with this one.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CallLogs implements Serializable{
	private static final long serialVersionUID = 388930806831510832L;
	private CallLogsEntries placed;
	private CallLogsEntries received;
	private CallLogsEntries missed;
	
	public CallLogs(){}
	public CallLogs(CallLogsEntries placed, CallLogsEntries received, CallLogsEntries missed){
		this.placed = placed;
		this.received = received;
		this.missed = missed;
	}
	
	/**
	 * Each member is checked for null separately, so a CallLogs holding only missed calls clones
	 * to one whose placed and received are still null.
	 */
	public CallLogs clone(){
		return new CallLogs(placed != null ? placed.clone() : null,
				received != null ? received.clone() : null, 
						missed != null ? missed.clone() : null);
	}
	
	public CallLogsEntries getMissed() {
		return missed;
	}
	public CallLogsEntries getPlaced() {
		return placed;
	}
	public CallLogsEntries getReceived() {
		return received;
	}
	public void setMissed(CallLogsEntries missed) {
		this.missed = missed;
	}
	public void setPlaced(CallLogsEntries placed) {
		this.placed = placed;
	}
	public void setReceived(CallLogsEntries received) {
		this.received = received;
	}
	@Override
	public String toString() {
		return "CallLogs [placed=" + placed + ", received=" + received
				+ ", missed=" + missed + "]";
	}

	
}
