/*
 * Describes one BroadWorks Anywhere location: its phone number, description, on/off state,
 * alternate outbound number, three call-handling flags and an optional CriteriaActivation. Values
 * arrive through the full constructor or the setters and are read back through getters. clone()
 * copies the flags and strings and clones the nested CriteriaActivation, and toString() lists
 * every field for logging.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class BroadWorksAnywhereLocation implements Serializable{
	private static final long serialVersionUID = -5382840530595163568L;
	private String phoneNumber;
	private String description;
	private boolean active;
	private String outboundAlternateNumber;
	private boolean broadworksCallControl;
	
	private boolean useDiversionInhibitor;
	
	private boolean answerConfirmationRequired;
	
	/**
	 * This nested object is optional and may be null; clone() and toString() both accept null
	 * here.
	 */
	private CriteriaActivation criteriaActivation;
	
	/**
	 * The no-argument form leaves the strings and criteriaActivation null and all flags false, the
	 * Java defaults.
	 */
	public BroadWorksAnywhereLocation() {}
	
	/**
	 * Arguments follow the field declaration order. The last three booleans sit next to each
	 * other, so swapping any two of them still compiles and silently stores the wrong flags.
	 */
	public BroadWorksAnywhereLocation(String phoneNumber, String description, boolean active,
			String outboundAlternateNumber, boolean broadworksCallControl,
			boolean useDiversionInhibitor, boolean answerConfirmationRequired,
			CriteriaActivation criteriaActivation) {
		this.phoneNumber = phoneNumber;
		this.description = description;
		this.active = active;
		this.outboundAlternateNumber = outboundAlternateNumber;
		this.broadworksCallControl = broadworksCallControl;
		this.useDiversionInhibitor = useDiversionInhibitor;
		this.answerConfirmationRequired = answerConfirmationRequired;
		this.criteriaActivation = criteriaActivation;
	}
	
	/**
	 * Strings are shared because they are immutable, and only criteriaActivation gets its own
	 * clone, so the copy and the source share no mutable member.
	 */
	public BroadWorksAnywhereLocation clone(){
		return new BroadWorksAnywhereLocation(phoneNumber, description, active, outboundAlternateNumber, 
				broadworksCallControl, useDiversionInhibitor,
				answerConfirmationRequired,
				criteriaActivation != null ? criteriaActivation.clone() : null);
	}

	public CriteriaActivation getCriteriaActivation() {
		return criteriaActivation;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * This value is set only through the eight-argument constructor, since the class has no setter
	 * for it.
	 */
	public String getOutboundAlternateNumber() {
		return outboundAlternateNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public boolean isBroadworksCallControl() {
		return broadworksCallControl;
	}

	public boolean isUseDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		this.broadworksCallControl = broadworksCallControl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}

	@Override
	public String toString() {
		return "BroadWorksAnywhereLocation [phoneNumber=" + phoneNumber
				+ ", description=" + description + ", active=" + active
				+ ", outboundAlternateNumber=" + outboundAlternateNumber
				+ ", broadworksCallControl=" + broadworksCallControl
				+ ", useDiversionInhibitor=" + useDiversionInhibitor
				+ ", answerConfirmationRequired="
				+ answerConfirmationRequired + ", criteriaActivation="
				+ criteriaActivation + "]";
	}

}
