/*
 * Describes one location by URI, phone number, active flag and description. Values come in through
 * the constructor or setters; of the four, only the phone number can be read back with a getter.
 * clone() rebuilds an independent copy from all four.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class Location implements Serializable{
	private static final long serialVersionUID = 4595273248750020390L;
	private String locationUri;
	private String phoneNumber;
	private boolean active;
	private String description;
	
	/**
	 * The no-argument form leaves the strings null and active false until the setters run.
	 */
	public Location() {}
	
	public Location(String locationUri, String phoneNumber, boolean active, String description){
		this.locationUri = locationUri;
		this.phoneNumber = phoneNumber;
		this.active = active;
		this.description = description;
	}
	
	public Location clone(){
		return new Location(locationUri, phoneNumber, active, description);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocationUri(String locationUri) {
		this.locationUri = locationUri;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		return "Location [locationUri=" + locationUri + ", phoneNumber="
				+ phoneNumber + ", active=" + active + ", description="
				+ description + "]";
	}

	
}
