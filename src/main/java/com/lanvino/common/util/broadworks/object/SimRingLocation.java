/*
 * Holds one SimRing target as an address string and a flag for requiring answer confirmation, with
 * getters, setters, a copying clone() and a toString() that prints both.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class SimRingLocation implements Serializable{
	private static final long serialVersionUID = 4238616864113110054L;
	
	/**
	 * Any String is stored with no format check, and the address is null when the object is built
	 * with the no-argument constructor.
	 */
	private String address;
	private boolean answerConfirmationRequired;
	
	public SimRingLocation() {}
	
	public SimRingLocation(String address, boolean answerConfirmationRequired){
		this.address = address;
		this.answerConfirmationRequired = answerConfirmationRequired;
	}
	
	public SimRingLocation clone(){
		return new SimRingLocation(address, answerConfirmationRequired);
	}

	public String getAddress() {
		return address;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	@Override
	public String toString() {
		return "SimRingLocation [address=" + address
				+ ", answerConfirmationRequired=" + answerConfirmationRequired
				+ "]";
	}
}
