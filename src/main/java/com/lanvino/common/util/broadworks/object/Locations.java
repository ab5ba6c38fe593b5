/*
 * Keeps an ordered list of Location items that callers extend with the chainable addLocation, walk
 * with iterateLocation and deep-copy with clone(). BroadWorksAnywhere holds one of these as its
 * locations.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Locations implements Serializable{
	private static final long serialVersionUID = -267431738169745990L;
	
	private List<Location> locationList;
	
	public Locations(){
		locationList = new ArrayList<Location>();
	}
	
	public Locations(List<Location> locationList){
		this.locationList = locationList;
	}
	
	public Locations addLocation(Location location) throws IndexOutOfBoundsException {
		locationList.add(location);
		return this;
	}
	
	/**
	 * Every Location is cloned in order into a new ArrayList, and a null list stays null in the
	 * copy.
	 */
	public Locations clone(){
		List<Location> list = null;
		if(locationList != null){
			list = new ArrayList<Location>();
			for(Location location : locationList){
				list.add(location.clone());
			}
		}
		return new Locations(list);
	}
	
	public Iterator<Location> iterateLocation() {
		return locationList.iterator();
	}

	@Override
	public String toString() {
		return "Locations [locationList=" + locationList
				+ "]";
	}

	
}
