/*
 * Records whether a named criteria is on and the URI it is tied to, as a Serializable value set
 * only through its constructor (it has no setters) and read through getters.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CriteriaActivation implements Serializable{
	private static final long serialVersionUID = 456194142183554757L;
	private String criteriaName;
	private boolean active;
	private String uri;
	
	public CriteriaActivation() {}
	
	public CriteriaActivation(String criteriaName, boolean active, String uri){
		this.criteriaName = criteriaName;
		this.active = active;
		this.uri = uri;
	}
	
	/**
	 * All three fields are primitive or immutable, so this rebuild is a full copy.
	 */
	public CriteriaActivation clone(){
		return new CriteriaActivation(criteriaName, active, uri);
	}

	public String getCriteriaName() {
		return criteriaName;
	}

	public String getUri() {
		return uri;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		return "CriteriaActivation [criteriaName=" + criteriaName + ", active="
				+ active + ", uri=" + uri + "]";
	}
	
}
