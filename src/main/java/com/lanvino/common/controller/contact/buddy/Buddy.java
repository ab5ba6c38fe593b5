/*
 * Holds the fields every buddy kind shares: IM address, first and last name, display name,
 * presence and account. Subclasses supply the buddy type and may override the name getters to
 * derive values.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

public abstract class Buddy implements IBuddy {

	/**
	 * Address, display name and account start as empty strings, while first name, last name and
	 * presence start null until set.
	 */
	private String mAddress = "";
	private String mFirstName;
	private String mLastName;
	private String mDisplayName = "";
	private Presence mPresence = null;
	private String mAccount = "";
	
	
	@Override
	public String getAccount() {
		return mAccount;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getImAddress() {
		return mAddress;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}
	
	@Override
	public Presence getPresence() {
		return mPresence;
	}

	public void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}
	
	@Override
	public void setDisplayName(String mDisplayName) {
		this.mDisplayName = mDisplayName;
	}

	/**
	 * This setter and setLastName are package-private, so the stored names can be changed only
	 * from this package.
	 */
	void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setImAddress(String address) {
		mAddress = address;
	}

	void setLastName(String lastName) {
		mLastName = lastName;
	}

	@Override
	public void setPresence(Presence presence) {
		mPresence = presence;
	}

}
