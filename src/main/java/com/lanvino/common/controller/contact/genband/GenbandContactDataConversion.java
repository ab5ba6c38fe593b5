/*
 * Converts contacts between GenbandContactDataObject, the app's ContactFullInfo, and the SIP and
 * XMPP buddy types. The private getContactFullInfo does the shared field copy, and
 * getDirectoryContactFullInfo and getFriendsContactFullInfo each call it and then add a type, plus
 * either photo loading or buddy presence. The getDataObject overloads go the other way. The
 * ContactFullInfo overload reads phones back by the same subtype numbers that getContactFullInfo
 * writes, and takes the softphone with subtype -999 as the primary contact. Photo reads go through
 * getPhotoBitmap, which can block while a background load runs.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

/**
 * Conversion methods for contact data objects
 */
public class GenbandContactDataConversion {

	/**
	 * Get basic ContactFullInfo from GenbandContactDataObject
	 */
	private static ContactFullInfo getContactFullInfo(GenbandContactDataObject genbandDataObject) {
		ContactFullInfo contactFullInfo = new ContactFullInfo();
		
		contactFullInfo.setId(genbandDataObject.getId());
		contactFullInfo.setRawKey(genbandDataObject.getName());
		
		// The primary contact becomes a softphone entry with subtype -999 whether or not it is
		// empty; getDataObject(ContactFullInfo) finds it again by that subtype and restores it as
		// the primary contact.
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		phoneNumber.setSubType(-999);
		phoneNumber.setNumber(genbandDataObject.getPrimaryContact());
		contactFullInfo.getSoftphones().add(phoneNumber);
		String primaryContact = genbandDataObject.getPrimaryContact();
		if (!TextUtils.isEmpty(primaryContact)) {
			// Only a non-empty primary contact is split; its Address part becomes the extension
			// and its Domain part the domain, otherwise both keep whatever ContactFullInfo starts
			// with.
			IImCtrlEvents.SplittedAddress numberToCallAddress = new IImCtrlEvents.SplittedAddress(primaryContact);
			contactFullInfo.setExtension(numberToCallAddress.Address);
			contactFullInfo.setDomain(numberToCallAddress.Domain);
		}
		
		// The name feeds both the raw key and the nickname; getDataObject(ContactFullInfo) reads
		// the nickname back into name.
		contactFullInfo.setNickname(genbandDataObject.getName());
		contactFullInfo.setAccount(genbandDataObject.getAccountId());
		contactFullInfo.setDisplayName(genbandDataObject.getDisplayName());
		
		// Empty names and phones are skipped, so ContactFullInfo's own values stay in place and no
		// blank phone entries are added.
		if (!TextUtils.isEmpty(genbandDataObject.getFirstName())) {
			contactFullInfo.setFirstName(genbandDataObject.getFirstName());
		}
		if (!TextUtils.isEmpty(genbandDataObject.getLastName())) {
			contactFullInfo.setLastName(genbandDataObject.getLastName());
		}

		// Sub types: 1 home, 2 mobile, 3 work, 5 fax, 6 pager
		if (!TextUtils.isEmpty(genbandDataObject.getMobile())) {
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,2,null,genbandDataObject.getMobile(),false,null);
		}
		if (!TextUtils.isEmpty(genbandDataObject.getHomePhoneNumber())) {
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,1,null,genbandDataObject.getHomePhoneNumber(),false,null);
		}
		if (!TextUtils.isEmpty(genbandDataObject.getBusinessPhoneNumber())) {
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,3,null,genbandDataObject.getBusinessPhoneNumber(),false,null);
		}
		if (!TextUtils.isEmpty(genbandDataObject.getFax())) {
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,5,null,genbandDataObject.getFax(),false,null);
		}
		if (!TextUtils.isEmpty(genbandDataObject.getPager())) {
			contactFullInfo.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber,6,null,genbandDataObject.getPager(),false,null);
		}
		contactFullInfo.setEmail(genbandDataObject.getEmailAddress());
		// getPhotoBitmap can block for up to 5 seconds when a background load is running, as in
		// the directory path, so the photo is set here only if it arrives within that wait.
		contactFullInfo.setPhoto(genbandDataObject.getPhotoBitmap());
		
		return contactFullInfo;
	}

	/**
	 * Create GenbandContactDataObject from SipBuddy
	 */
	public static GenbandContactDataObject getDataObject(SipBuddy buddy) {
		GenbandContactDataObject dataObject = new GenbandContactDataObject();
		// SIP buddies carry their contact id; the XMPP overload below sets none, leaving the
		// default -1. The whole display name goes to firstName with an empty last name, so
		// getDisplayName shows just that name.
		dataObject.setType(ContactType.eSip);
		dataObject.setId(buddy.getContactId());
		dataObject.setAccountId(buddy.getAccount());
		dataObject.setBuddy(true);
		dataObject.setFirstName(buddy.getDisplayName());
		dataObject.setLastName("");
		dataObject.setPrimaryContact(buddy.getImAddress());
		dataObject.setPresence(buddy.getPresence());
		// Subscription is flagged on the presence only when there is one; the object's own
		// subscribed flag is set in every case.
		if (dataObject.getPresence() != null) {
			dataObject.getPresence().setSubscription(true);
		}
		dataObject.setSubscribed(true);
		if (buddy.getPresence() != null && buddy.getPresence().getImage() != null) {
			dataObject.setPhotoBitmap(buddy.getPresence().getImage());
		}
		return dataObject;
	}

	/**
	 * Create GenbandContactDataObject from XmppBuddy
	 */
	public static GenbandContactDataObject getDataObject(XmppBuddy buddy) {
		GenbandContactDataObject dataObject = new GenbandContactDataObject();
		dataObject.setAccountId(buddy.getAccount());
		dataObject.setType(ContactType.eXmpp);
		dataObject.setBuddy(true);
		dataObject.setFirstName(buddy.getDisplayName());
		dataObject.setLastName("");
		dataObject.setPrimaryContact(buddy.getImAddress());
		dataObject.setPresence(buddy.getPresence());
		if (dataObject.getPresence() != null) {
			dataObject.getPresence().setSubscription(true);
		}
		dataObject.setSubscribed(true);
		// The vCard avatar is read after the presence image so that, when a vCard exists, it
		// replaces the presence image; the photo is stored only if the final value is non-null.
		Bitmap bitmap = null;  
		if (buddy.getPresence() != null) {
			bitmap = buddy.getPresence().getImage();
		}
		if (buddy.getVCard() != null) {
			bitmap = buddy.getVCard().getAvatar();  // vcard has precedence
		}
		if (bitmap != null) {
			dataObject.setPhotoBitmap(bitmap);
		}

		return dataObject;
	}


	/**
	 * Create GenbandContactDataObject from ContactFullInfo
	 */
	public static GenbandContactDataObject getDataObject(ContactFullInfo contactFullInfo) {
		GenbandContactDataObject dataObject = new GenbandContactDataObject();
		
		
		// Only the two Genband list types map to a contact type; any other type leaves it null.
		if (contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends) {
			dataObject.setType(ContactType.ePab);
		} else if (contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.eGenbandDirectory) {
			dataObject.setType(ContactType.eGab);
		}
		
		dataObject.setName(contactFullInfo.getNickname());
		dataObject.setAccountId(contactFullInfo.getAccountId());
		dataObject.setFirstName(contactFullInfo.getFirstName());
		dataObject.setLastName(contactFullInfo.getLastName());
		dataObject.setEmailAddress(contactFullInfo.getEmail());
		// Phones map back by the subtype numbers getContactFullInfo writes; other subtypes are
		// dropped, and when two phones share a subtype the later one wins.
		for (PhoneNumber phoneNumber : contactFullInfo.getPhones()) {
			
			switch (phoneNumber.getSubType()) {
			case 1:
				dataObject.setHomePhoneNumber(phoneNumber.getNumber());
				break;
			case 3:
				dataObject.setBusinessPhoneNumber(phoneNumber.getNumber());
				break;
			case 6:
				dataObject.setPager(phoneNumber.getNumber());
				break;
			case 2:
				dataObject.setMobile(phoneNumber.getNumber());
				break;
			case 5:
				dataObject.setFax(phoneNumber.getNumber());
				break;
			}
		}
		// Only the softphone with subtype -999 is read back; if none exists, the primary contact
		// keeps its empty default.
		for (PhoneNumber phoneNumber : contactFullInfo.getSoftphones()) {
			
			switch (phoneNumber.getSubType()) {
			case -999:	
				dataObject.setPrimaryContact(phoneNumber.getNumber());
				break;
			}
		}
		dataObject.setBuddy(contactFullInfo.isBuddyContact());
		dataObject.setPresence(contactFullInfo.getPresence());

		return dataObject;
	}
	
	/**
	 * Get full ContactFullInfo (with loading photo) from GB directory GenbandContactDataObject
	 */
	public static ContactFullInfo getDirectoryContactFullInfo(GenbandContactDataObject genbandDataObject) {
		// Start loading the photo in the background
		genbandDataObject.loadPhotoBitmapOnDifferentThread();
		
		// Get contact full info
		ContactFullInfo contactFullInfo = getContactFullInfo(genbandDataObject);
		
		// Set full info type
		contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.eGenbandDirectory);
		
		return contactFullInfo;
	}

	/**
	 * Get ContactFullInfo (with BUDDY and PRESENCE information) from GB buddy/friends GenbandContactDataObject
	 */
	public static ContactFullInfo getFriendsContactFullInfo(GenbandContactDataObject genbandDataObject) {
		// No background photo load is started here, so the photo comes from the bitmap already
		// held or from a load already running.
		ContactFullInfo contactFullInfo = getContactFullInfo(genbandDataObject);
		
		// Set full info type
		contactFullInfo.setType(ContactFullInfo.ContactFullInfoType.eGenbandFriends);
		// Presence is copied only for buddies; non-buddies keep ContactFullInfo's default
		// presence.
		if (genbandDataObject.isBuddy()) {
			contactFullInfo.setPresence(genbandDataObject.getPresence()); 
			contactFullInfo.setBuddyContact(true);
		} else {
			contactFullInfo.setBuddyContact(false);
		}
		
		return contactFullInfo;
	}

	/**
	 * Get XmppBuddy from GenbandContactDataObject
	 */
	public static XmppBuddy getXmppBuddy(GenbandContactDataObject genbandDataObject) {
		// firstName serves as both display name and vCard formatted name, matching how
		// getDataObject(XmppBuddy) stores the display name there.
		XmppBuddy xmppBuddy = new XmppBuddy();
		xmppBuddy.setAccount(genbandDataObject.getAccountId());
		xmppBuddy.setDisplayName(genbandDataObject.getFirstName());
		xmppBuddy.setImAddress(genbandDataObject.getPrimaryContact());
		xmppBuddy.setPresence(genbandDataObject.getPresence());
		xmppBuddy.setDisplayName(genbandDataObject.getFirstName());
		// A vCard, keyed by the primary contact as its JID, is built only when there is a photo;
		// each getPhotoBitmap call here may wait for a running load.
		if (genbandDataObject.getPhotoBitmap() != null) {
			VCard vCard = new VCard();
			vCard.setJid(genbandDataObject.getPrimaryContact());
			vCard.setAvatar(genbandDataObject.getPhotoBitmap());
			vCard.setFormattedName(genbandDataObject.getFirstName());
			xmppBuddy.setVCard(vCard);
		}
		
		return xmppBuddy;
	}

}
