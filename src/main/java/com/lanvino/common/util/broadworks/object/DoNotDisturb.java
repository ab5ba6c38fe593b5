/*
 * Holds the do-not-disturb state as two flags, whether it is on and whether a ring splash plays,
 * with getters, setters, a copying clone() and a toString() for logs.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class DoNotDisturb implements Serializable{
	private static final long serialVersionUID = 1415675601369902766L;
	private boolean active;
	private boolean ringSplash;
	
	/**
	 * The no-argument form leaves both flags false.
	 */
	public DoNotDisturb() {}
	
	public DoNotDisturb(boolean active, boolean ringSplash){
		this.active = active;
		this.ringSplash = ringSplash;
	}
	
	public DoNotDisturb clone(){
		return new DoNotDisturb(active, ringSplash);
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
	
	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}
	
	@Override
	public String toString() {
		return "DoNotDisturb [active=" + active + ", ringSplash=" + ringSplash + "]";
	}

	
}
