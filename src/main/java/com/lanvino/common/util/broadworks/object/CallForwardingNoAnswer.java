/*
 * Holds a forward-on-no-answer setting: an on/off flag, the target number and the ring count
 * before forwarding. All three values pass through the constructor or setters, and clone()
 * rebuilds an equal, independent instance.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CallForwardingNoAnswer implements Serializable{
	private static final long serialVersionUID = -431553226445798860L;
	private boolean active;
	private String forwardToPhoneNumber;
	/**
	 * The ring count is kept as a String, not a number, so it is stored exactly as supplied with
	 * no parsing or range check; a null or non-numeric value is accepted.
	 */
	private String numberOfRings;

	public CallForwardingNoAnswer() {}
	
	public CallForwardingNoAnswer(boolean active, String forwardToPhoneNumber, String numberOfRings){
		this.active = active;
		this.forwardToPhoneNumber = forwardToPhoneNumber;
		this.numberOfRings = numberOfRings;
	}

	public CallForwardingNoAnswer clone(){
		return new CallForwardingNoAnswer(active, forwardToPhoneNumber, numberOfRings);
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public String getNumberOfRings() {
		return numberOfRings;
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

	public void setNumberOfRings(String numberOfRings) {
		this.numberOfRings = numberOfRings;
	}

	@Override
	public String toString() {
		return "CallForwardingNoAnswer [active=" + active
				+ ", forwardToPhoneNumber=" + forwardToPhoneNumber
				+ ", numberOfRings=" + numberOfRings + "]";
	}
	
}
