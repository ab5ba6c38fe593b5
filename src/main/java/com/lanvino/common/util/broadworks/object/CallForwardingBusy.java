/*
 * Holds a forward-on-busy setting, an on/off flag plus the target number, as a Serializable value
 * with getters, setters, a copying clone() and a field-listing toString().
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CallForwardingBusy implements Serializable{
	private static final long serialVersionUID = 1132672814144327250L;

	private boolean active;
	private String forwardToPhoneNumber;

	public CallForwardingBusy() {}
	
	public CallForwardingBusy(boolean active, String forwardToPhoneNumber){
		this.active = active;
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}
	
	/**
	 * Builds a new instance with the same flag and number; because the String is immutable, later
	 * setter calls on either object don't affect the other.
	 */
	public CallForwardingBusy clone(){
		return new CallForwardingBusy(active, forwardToPhoneNumber);
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}

	@Override
	public String toString() {
		return "CallForwardingBusy [active=" + active
				+ ", forwardToPhoneNumber=" + forwardToPhoneNumber + "]";
	}

	
}
