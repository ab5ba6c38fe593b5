/*
 * Immutable holder for one directory entry's first name, last name, number and user ID, ordered by
 * last name.
 */
package com.lanvino.common.controller.contact.bw;

public class BWContactDataObject implements Comparable<BWContactDataObject> {
	private String firstName;
	private String lastName;
	private String number;
	private String userID;

	public BWContactDataObject(String firstName, String lastName,
			String number, String userID) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.userID = userID;
	}

	/**
	 * Compares ignoring case, so "lee" and "Lee" compare as equal; both last names must be
	 * non-null.
	 */
	@Override
	public int compareTo(BWContactDataObject another) {
		return this.lastName.compareToIgnoreCase(another.lastName);
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNumber() {
		return number;
	}

	public String getUserID() {
		return userID;
	}
}
