/*
 * Wraps a list of SimRingLocation entries with chained adding, counting, iteration and a deep
 * clone, and SimultaneousRingPersonal holds one of these as its locations.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimRingLocations implements Serializable {

	private static final long serialVersionUID = -2496067747805932851L;

	private List<SimRingLocation> simRinglocationList;

	public SimRingLocations() {
		simRinglocationList = new ArrayList<SimRingLocation>();
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here; a null list makes
	 * add, count and iterate throw NullPointerException.
	 */
	public SimRingLocations(final List<SimRingLocation> simRinglocationList) {
		this.simRinglocationList = simRinglocationList;
	}

	public SimRingLocations addSimRingLocation(SimRingLocation simRingLocation) throws IndexOutOfBoundsException {
		simRinglocationList.add(simRingLocation);
		return this;
	}

	@Override
    public SimRingLocations clone() {
		List<SimRingLocation> clonedList = null;
        if (this.simRinglocationList != null) {
        	clonedList = new ArrayList<SimRingLocation>();
        	for (SimRingLocation s : this.simRinglocationList) {
        		// Each element is cloned, so the copy shares no SimRingLocation objects with this
        		// one, while a null list stays null.
        		clonedList.add(s.clone());
        	}
        }
        return new SimRingLocations(clonedList);
    }

    public int getSimRingLocationCount() {
		return simRinglocationList.size();
	}

	public Iterator<SimRingLocation> iterateSimRingLocation() {
		return simRinglocationList.iterator();
	}

    @Override
    public String toString() {
        return "SimRingLocations [simRinglocationList=" + simRinglocationList + "]";
    }
}
