/*
 * Stores the remote office setting, an on/off flag and the remote office number, as a Serializable
 * holder with getters, setters, clone() and toString().
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class RemoteOffice implements Serializable{
	private static final long serialVersionUID = -7551325299173969753L;
	
	private boolean active;
	private String remoteOfficeNumber;
	
	public RemoteOffice() {}
	
	public RemoteOffice(boolean active, String remoteOfficeNumber){
		this.active = active;
		this.remoteOfficeNumber = remoteOfficeNumber;
	}
	
	/**
	 * The fields are a boolean and an immutable String, so the new instance is independent of this
	 * one.
	 */
	public RemoteOffice clone(){
		return new RemoteOffice(active, remoteOfficeNumber);
	}

	public String getRemoteOfficeNumber() {
		return remoteOfficeNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRemoteOfficeNumber(String remoteOfficeNumber) {
		this.remoteOfficeNumber = remoteOfficeNumber;
	}

	@Override
	public String toString() {
		return "RemoteOffice [active=" + active + ", remoteOfficeNumber="
				+ remoteOfficeNumber + "]";
	}
}
