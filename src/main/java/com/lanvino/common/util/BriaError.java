package com.lanvino.common.util;

/**
 * An error reported to the user or to an observer: its kind, a status code and a description.
 */
public class BriaError {

	public enum EErrorType {
		EERROR_GENERIC, EERROR_HTTP, EERROR_SIP
	}

	private final EErrorType mType;
	private final int mStatus;
	private String mDescription;

	public BriaError(EErrorType type, int status, String description) {
		mType = type;
		mStatus = status;
		mDescription = description;
	}

	public EErrorType getType() {
		return mType;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	@Override
	public String toString() {
		return mType + " " + mStatus + ": " + mDescription;
	}
}
