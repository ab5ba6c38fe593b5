/*
 * Holds the settings of one BroadWorks Anywhere service: a flag for alerting all locations on
 * click-to-dial calls, and an optional Locations collection. It is a Serializable value holder,
 * filled through the two-argument constructor or the setters. clone() gives a copy whose Locations
 * is copied too.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class BroadWorksAnywhere implements Serializable{
	private static final long serialVersionUID = 2606558184147712449L;
	/**
	 * Defines if an alert to all the locations for a click to dial call is performed.
	 */
	private boolean alertAllLocationsForClickToDialCalls;
	
	/**
	 * BroadWorks Anywhere Locations
	 */
	private Locations locations;
	
	public BroadWorksAnywhere() {}
	
	public BroadWorksAnywhere(boolean alertAllLocationsForClickToDialCalls,  Locations locations){
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
		this.locations = locations;
	}
	
	/**
	 * This is a deep copy: the Locations is cloned, so changes to the copy's list don't reach this
	 * object, and a null locations stays null.
	 */
	public BroadWorksAnywhere clone(){
		return new BroadWorksAnywhere(alertAllLocationsForClickToDialCalls,
				locations != null ? locations.clone() : null);
	}

	public Locations getLocations() {
		return locations;
	}

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(
			boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	@Override
	public String toString() {
		return "BroadWorksAnywhere [alertAllLocationsForClickToDialCalls="
				+ alertAllLocationsForClickToDialCalls + ", locations="
				+ locations + "]";
	}

}
