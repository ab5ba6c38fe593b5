/*
 * SIP buddy that adds a contact id, which is -1 until set, and shows its IM address whenever the
 * stored display name is null or empty.
 */
package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class SipBuddy extends Buddy {
	
	private int mContactId = -1;
	
	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.SIP;
	}
	
	public int getContactId() {
		return mContactId;
	}
	
	@Override
	public String getDisplayName() {
		String displayName = super.getDisplayName();
		if(TextUtils.isEmpty(displayName)) {
			return getImAddress();
		}
		return displayName;
	}

	public void setContactId(int mContactId) {
		this.mContactId = mContactId;
	}

}
