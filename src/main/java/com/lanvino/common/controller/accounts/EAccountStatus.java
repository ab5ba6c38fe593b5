package com.lanvino.common.controller.accounts;

/**
 * Registration state of an account. Every state but Disabled counts as enabled; Registered and
 * RegisteredOutboundOnly count as registered. The tag carries extra text for the last reported
 * state, such as the certificate details of a failed TLS registration.
 */
public enum EAccountStatus {
	Unregistered,
	TryingToRegister,
	Registered,
	RegisteredOutboundOnly,
	RegistrationFailed,
	Deregistered,
	Disabled;

	private String mTag;

	public boolean isEnabled() {
		return this != Disabled;
	}

	public boolean isRegistered() {
		return this == Registered || this == RegisteredOutboundOnly;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}
}
