/*
 * XMPP buddy whose names fall back on an attached VCard and on the display name. getDisplayName
 * tries the stored display name, then the vCard's formatted name, then its given and family names
 * joined by a space, then the IM address. The first and last name getters prefer the vCard and
 * otherwise split the resolved display name at its first space, storing the piece; setDisplayName
 * stores such a split at once.
 */
package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

public class XmppBuddy extends Buddy {
	
	private VCard mVCard;
	
	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.XMPP;
	}
	
	@Override
	public String getDisplayName() {
		String displayName = super.getDisplayName();
		if(TextUtils.isEmpty(displayName) && mVCard != null) {
			
			displayName = mVCard.getFormattedName();
			
			// Example: with no formatted name, given name "Ann" and an empty family name, the
			// result is "Ann" with no trailing space.
			if(TextUtils.isEmpty(displayName)) {
				displayName = "";
				if(!TextUtils.isEmpty(mVCard.getGivenName())) {
					displayName = mVCard.getGivenName();
				}
				if(!TextUtils.isEmpty(mVCard.getFamilyName())) {
					if(!TextUtils.isEmpty(displayName)) {
						displayName += " ";
					}
					displayName += mVCard.getFamilyName();
				}
			}
		}
		
		if(TextUtils.isEmpty(displayName)) {
			return getImAddress();
		}
		
		return displayName;
		
	}
	
	@Override
	public String getFirstName() {
		String firstName;
		if(mVCard != null) {
			firstName = mVCard.getGivenName();
			if(firstName != null && !TextUtils.isEmpty(firstName)) {
				
				if(TextUtils.equals(super.getFirstName(), firstName)) {
					setFirstName(firstName);
				}
				if(firstName == null) {
					firstName = "";
				}
				return firstName;
			}
		}
		
		// Fallback to the first word of the resolved display name, so "Ann Lee" gives "Ann". If
		// the display name fell back to the IM address, that address is returned as the first name
		// but not stored.
		firstName = super.getFirstName();
		final String displayName = getDisplayName();
		if(TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(displayName)) {
			firstName = displayName;
			if(firstName.contains(" ")) {
				firstName = firstName.substring(0, firstName.indexOf(" "));
			}
			if(!TextUtils.equals(firstName, super.getImAddress())) {
				setFirstName(firstName);
			}
		}
		
		if(firstName == null) {
			firstName = "";
		}
		
			
		return firstName;
	}
	
	@Override
	public String getLastName() {
		String lastName;
		if(mVCard != null) {
			lastName = mVCard.getFamilyName();
			if(lastName != null && !TextUtils.isEmpty(lastName)) {
				
				if(TextUtils.equals(super.getLastName(), lastName)) {
					setLastName(lastName);
				}
				if(lastName == null) {
					lastName = "";
				}
				return lastName;
			}
		}
			
			// Fallback to everything after the first space, so "Ann Lee Smith" gives "Lee Smith";
			// a one-word display name leaves the last name as "".
			lastName = super.getLastName();
			final String displayName = getDisplayName();
			if(TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(displayName)) {
				if(displayName.contains(" ")) {
					lastName = displayName.substring(displayName.indexOf(" ") + 1, displayName.length());
					setLastName(lastName);
				}
			}
			
			if(lastName == null) {
				lastName = "";
			}
			
				
			return lastName;
	}

	public VCard getVCard() {
		return mVCard;
	}
	
	@Override
	public void setDisplayName(String displayName) {
		super.setDisplayName(displayName);
		
		String firstName = null;
		String lastName = null;
		
		// A null or empty name clears both stored names to null. Otherwise the text before the
		// first space becomes the first name and the trimmed rest becomes the last name, so "Ann
		// Lee" gives "Ann" and "Lee".
		if(!TextUtils.isEmpty(displayName)) {
			if(displayName.contains(" ")) {
				firstName = displayName.substring(0, displayName.indexOf(" ")).trim();
				lastName = displayName.substring(displayName.indexOf(" ")).trim();
			} 
			else {
				firstName = displayName;
			}
		}

		setFirstName(firstName);
		setLastName(lastName);		
	}

	public void setVCard(VCard vCard) {
		mVCard = vCard;
	}

}
