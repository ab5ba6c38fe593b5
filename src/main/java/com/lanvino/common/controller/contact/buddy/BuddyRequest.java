/*
 * Carries one incoming buddy request: the requester's URI, a display name, the nickname of the
 * receiving account, the request type and a flag telling whether the request is new. Only the new
 * flag can change after construction.
 */
package com.lanvino.common.controller.contact.buddy;

public class BuddyRequest implements IBuddyRequest {

	String mUri;
	String mDisplayName;
	String mAccountNickname;
	EBuddyRequestType mType;
	
	boolean mIsNewRequest;

	public BuddyRequest(String uri, String displayName, String accountNickname, EBuddyRequestType type, boolean isNew) {
		mUri = uri;
		mDisplayName = displayName;
		mAccountNickname = accountNickname;
		mType = type;
		mIsNewRequest = isNew;
	}
	
	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public EBuddyRequestType getType() {
		return mType;
	}

	@Override
	public String getUri() {
		return mUri;
	}
	
	@Override
	public String toString() {
		return "BuddyRequest [mUri=" + mUri + ", mDisplayName=" + mDisplayName
				+ ", mAccountNickname=" + mAccountNickname + ", mType="
				+ mType + ", mIsNewRequest=" + mIsNewRequest + "]";
	}

	
	public boolean isNewRequest() {
		return mIsNewRequest;
	}
	
	public void setIsNewRequest(boolean isNewRequest){
		mIsNewRequest = isNewRequest;
	}

	/**
	 * Hashes only the account nickname, type and URI, the same fields equals compares, so changing
	 * the new flag or the display name leaves hash and equality unchanged; with all three null the
	 * result is 31*(31*(31*1)) = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccountNickname == null) ? 0 : mAccountNickname.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a BuddyRequest.
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest)obj;
		if (mAccountNickname == null) {
			if (other.mAccountNickname != null)
				return false;
		} else if (!mAccountNickname.equals(other.mAccountNickname))
			return false;
		if (mType != other.mType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}
}
