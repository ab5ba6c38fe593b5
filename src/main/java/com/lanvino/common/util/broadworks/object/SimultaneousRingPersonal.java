/*
 * Holds one simultaneous-ring setting made of an on/off flag, an incomingCalls string and a
 * SimRingLocations collection. Getters and setters pass references straight through, while clone
 * gives a copy whose locations are deep-cloned through SimRingLocations.clone.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class SimultaneousRingPersonal implements Serializable {

	private static final long serialVersionUID = 6789012737663008338L;

	private boolean active;
    
    private String incomingCalls;
    
    private SimRingLocations simRingLocations;
    
    public SimultaneousRingPersonal() {
    }

    public SimultaneousRingPersonal(boolean active, String incomingCalls,
			SimRingLocations simRingLocations) {
		super();
		this.active = active;
		this.incomingCalls = incomingCalls;
		this.simRingLocations = simRingLocations;
	}

	@Override
    public SimultaneousRingPersonal clone() {
        // The flag and string are copied as they are, since a String cannot change; the locations
        // are deep-cloned, and a null locations value stays null instead of throwing.
        return new SimultaneousRingPersonal(this.active, this.incomingCalls, this.simRingLocations == null ? null : this.simRingLocations.clone());
    }
    
    public String getIncomingCalls() {
        return incomingCalls;
    }
    
    /**
     * Returns the held object rather than a copy, so changes made through it alter this setting.
     */
    public SimRingLocations getSimRingLocations() {
        return simRingLocations;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public void setIncomingCalls(String incomingCalls) {
        this.incomingCalls = incomingCalls;
    }
    
    public void setSimRingLocations(SimRingLocations simRingLocations) {
        this.simRingLocations = simRingLocations;
    }

	@Override
	public String toString() {
		return "SimultaneousRingPersonal [active=" + active + ", incomingCalls=" + incomingCalls + ", simRingLocations=" + simRingLocations
				+ "]";
	}

}
