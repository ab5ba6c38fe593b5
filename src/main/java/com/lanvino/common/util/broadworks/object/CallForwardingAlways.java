/*
 * Stores the state of an always-forward rule: whether it is on, the number calls go to, and
 * whether a ring splash is played. It is a flat Serializable holder whose clone() builds a new
 * instance from the same three values, and whose toString() prints them for logging.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CallForwardingAlways implements Serializable{
	private static final long serialVersionUID = -1306950857738905979L;

	private boolean active;
	private String forwardToPhoneNumber;
	private boolean ringSplash;
	
	public CallForwardingAlways() {}
	
	public CallForwardingAlways(boolean active, String forwardToPhoneNumber, boolean ringSplash){
		this.active = active;
		this.forwardToPhoneNumber = forwardToPhoneNumber;
		this.ringSplash = ringSplash;
	}
	
	/**
	 * Each field is a boolean or an immutable String, so this shallow rebuild already gives an
	 * independent copy.
	 */
	public CallForwardingAlways clone(){
		return new CallForwardingAlways(active, forwardToPhoneNumber, ringSplash);
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	@Override
	public String toString() {
		return "CallForwardingAlways [active=" + active
				+ ", forwardToPhoneNumber=" + forwardToPhoneNumber
				+ ", ringSplash=" + ringSplash + "]";
	}
	
	

}
