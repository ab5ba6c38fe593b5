/*
 * Holds one contact's fields, tagged with one of the four ContactType values, and fetches its
 * photo from photoURL. loadPhotoBitmapOnDifferentThread raises loadingPhotoInProgress and starts a
 * thread that fills photoBitmap, then clears the flag and calls notifyAll on this object.
 * getPhotoBitmap waits on the same monitor for up to 5 seconds while the flag is set.
 * loadPhotoBitmap fetches on the caller's thread instead. compareFull orders contacts by their
 * contact details, while compareTo and getDisplayName follow the name-order settings in Utils.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandUtils;

/**
 * One contact from any of the four sources. compareTo sorts by name only. equals and hashCode use
 * id, account, type, buddy, the contact strings and name, but not presence, photo bitmap,
 * loadingPhotoInProgress, subscribed or sopiObjectString.
 */
public class GenbandContactDataObject implements Comparable<GenbandContactDataObject>
{
	public enum ContactType {
		ePab,
		eGab,
		eSip,
		eXmpp;
	}

	/**
	 * The id stays -1 until a constructor or setId supplies one; the XMPP conversion never sets
	 * it.
	 */
	private int 		id						= -1;
	private String 		accountId 				= null;
	private ContactType type					= null;
	private String 		name;
	private boolean 	buddy;
	private boolean 	subscribed				= false;
	/**
	 * Contact strings default to empty rather than null, but setters and the full constructor can
	 * still store null, which compareTo and compareFull skip when it is on this object's side.
	 */
	private String 		businessPhoneNumber		= "";
	private String 		emailAddress			= "";
	private String 		fax						= "";
	private String 		firstName				= "";
	private String 		homePhoneNumber			= "";
	private String 		lastName				= "";
	private String 		mobile					= "";
	private String 		pager					= "";
	private String 		photoURL				= "";
	/**
	 * The field is volatile because the background loader writes it while other threads read it
	 * through getPhotoBitmap.
	 */
	private volatile Bitmap 	photoBitmap;
	private String 		primaryContact			= "";
	private Presence 	presence;
	private String 		sopiObjectString;
	/**
	 * The flag is set true before the loader thread starts and cleared under this object's monitor
	 * when the load ends; getPhotoBitmap checks it under the same monitor before waiting.
	 */
	private volatile boolean loadingPhotoInProgress = false;	


	public GenbandContactDataObject() {
		super();
	}

	/**
	 * presence is not set here and stays null; sopiObjectString and photoBitmap start null and
	 * subscribed starts false.
	 */
	public GenbandContactDataObject(ContactType type, String name, int id, String accountId, boolean buddy, String businessPhoneNumber,
			String emailAddress, String fax, String firstName, String homePhoneNumber,
			String lastName, String mobile, String pager, String photoURL, String primaryContact) {

		this.type = type;
		this.id = id;
		this.accountId = accountId;
		this.name = name;
		this.buddy = buddy;
		this.businessPhoneNumber = businessPhoneNumber;
		this.emailAddress = emailAddress;
		this.fax = fax;
		this.firstName = firstName;
		this.homePhoneNumber = homePhoneNumber;
		this.lastName = lastName;
		this.mobile = mobile;
		this.pager = pager;
		this.photoURL = photoURL;
		this.photoBitmap = null;
		this.primaryContact = primaryContact;	
		this.subscribed = false;	// false by default
		this.sopiObjectString = null;
	}

	/**
	 * Copies every field except sopiObjectString and loadingPhotoInProgress, sharing the bitmap
	 * reference. Presence becomes a new Presence built from d's only when clonePresence is true
	 * and d has one; otherwise any presence this object held is replaced with null.
	 */
	public void clone(GenbandContactDataObject d, boolean clonePresence) 
	{
		this.id = d.id;
		this.accountId = d.accountId;
		this.type = d.type;
		this.name = d.name;
		this.buddy = d.buddy;
		this.businessPhoneNumber = d.businessPhoneNumber;
		this.emailAddress = d.emailAddress;
		this.fax = d.fax;
		this.firstName = d.firstName;
		this.homePhoneNumber = d.homePhoneNumber;
		this.lastName = d.lastName;
		this.mobile = d.mobile;
		this.pager = d.pager;
		this.photoURL = d.photoURL;
		this.photoBitmap = d.photoBitmap;
		this.primaryContact = d.primaryContact;
		this.subscribed = d.subscribed;

		if (clonePresence && d.presence != null) {
			this.presence = new Presence(d.presence);
		}
		else {
			this.presence = null;
		}
	}

	// Compares contact fields only - ignores id, account, type and computed fields (display name, photo bitmap, presence)
	public int compareFull(GenbandContactDataObject o) {

		// Fields are compared case-insensitively in the order written, returning the first
		// non-zero result. A null field here is skipped, but a null in o where this field is set
		// throws NullPointerException from compareToIgnoreCase. If all fields match, buddy
		// decides: a buddy sorts after a non-buddy, so this.buddy true and o.buddy false gives 1.
		int res = 0;

		if (businessPhoneNumber != null) {
			if ((res = businessPhoneNumber.compareToIgnoreCase(o.businessPhoneNumber)) != 0) return res;
		}

		if (emailAddress != null) {
			if ((res = emailAddress.compareToIgnoreCase(o.emailAddress)) != 0) return res;
		}

		if (fax != null) {
			if ((res = fax.compareToIgnoreCase(o.fax)) != 0) return res;
		}

		if (firstName != null) {
			if ((res = firstName.compareToIgnoreCase(o.firstName)) != 0) return res;
		}

		if (homePhoneNumber != null) {
			if ((res = homePhoneNumber.compareToIgnoreCase(o.homePhoneNumber)) != 0) return res;
		}

		if (lastName != null) {
			if ((res = lastName.compareToIgnoreCase(o.lastName)) != 0) return res;
		}

		if (mobile != null) {
			if ((res = mobile.compareToIgnoreCase(o.mobile)) != 0) return res;
		}

		if (pager != null) {
			if ((res = pager.compareToIgnoreCase(o.pager)) != 0) return res;
		}

		if (photoURL != null) {
			if ((res = photoURL.compareToIgnoreCase(o.photoURL)) != 0) return res;
		}

		if (primaryContact != null) {
			if ((res = primaryContact.compareToIgnoreCase(o.primaryContact)) != 0) return res;
		}

		if (buddy) {
			res = (o.buddy) ? 0 : 1;
		}
		else {
			res = (o.buddy) ? -1 : 0;
		}

		return res;
	}

	// Sort only by name
	@Override
	public int compareTo(GenbandContactDataObject o) 
	{
		// When Utils.getContactSortOrder() is 2 the order is last name then first name, otherwise
		// first name then last name. Name is the final tie-break, and its result is returned even
		// if it is 0. For example, with order 1, the first names "ann" and "Ann" tie, then the
		// last names "Lee" and "Ray" give a negative result. A null name field here is skipped; a
		// null in o against a set field here throws.
		int res = 0;
		
		// 2 = last name first
		if(Utils.getContactSortOrder() == 2) 
		{
			if (lastName != null) 
			{
				 if ( (res = lastName.compareToIgnoreCase(o.getLastName())) != 0) 
					 return res; 
			}
			
			if (firstName != null) 
			{
				if ((res = firstName.compareToIgnoreCase(o.getFirstName())) != 0) 
					return res;
			}
		} 
		else 
		{
			if (firstName != null) 
			{
				if ((res = firstName.compareToIgnoreCase(o.getFirstName())) != 0) 
					return res;
			}
			
			if (lastName != null) 
			{
				if ( (res = lastName.compareToIgnoreCase(o.getLastName())) != 0) 
					return res; 
			}
		}

		
		if (name != null) 
		{
			res = name.compareToIgnoreCase(o.getName());
		}

		return res;
	}

	/**
	 * Comparison here is case-sensitive, unlike compareTo, so two contacts with the same names in
	 * different case, or with different ids, compare as 0 yet are not equal.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GenbandContactDataObject other = (GenbandContactDataObject) obj;
		if (accountId == null) {
			if (other.accountId != null) {
				return false;
			}
		}
		else if (!accountId.equals(other.accountId)) {
			return false;
		}

		if (buddy != other.buddy)
			return false;
		if (businessPhoneNumber == null) {
			if (other.businessPhoneNumber != null) {
				return false;
			}
		}
		else if (!businessPhoneNumber.equals(other.businessPhoneNumber)) {
			return false;
		}

		if (emailAddress == null) {
			if (other.emailAddress != null) {
				return false;
			}
		}
		else if (!emailAddress.equals(other.emailAddress)) {
			return false;
		}

		if (fax == null) {
			if (other.fax != null) {
				return false;
			}
		}
		else if (!fax.equals(other.fax)) {
			return false;
		}

		if (firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		}
		else if (!firstName.equals(other.firstName)) {
			return false;
		}

		if (homePhoneNumber == null) {
			if (other.homePhoneNumber != null) {
				return false;
			}
		}
		else if (!homePhoneNumber.equals(other.homePhoneNumber)) {
			return false;
		}

		if (id != other.id)
			return false;
		if (lastName == null) {
			if (other.lastName != null) {
				return false;
			}
		}
		else if (!lastName.equals(other.lastName)) {
			return false;
		}

		if (mobile == null) {
			if (other.mobile != null) {
				return false;
			}
		}
		else if (!mobile.equals(other.mobile)) {
			return false;
		}

		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}

		if (pager == null) {
			if (other.pager != null) {
				return false;
			}
		}
		else if (!pager.equals(other.pager)) {
			return false;
		}

		if (photoURL == null) {
			if (other.photoURL != null) {
				return false;
			}
		}
		else if (!photoURL.equals(other.photoURL)) {
			return false;
		}

		if (primaryContact == null) {
			if (other.primaryContact != null) {
				return false;
			}
		}
		else if (!primaryContact.equals(other.primaryContact)) {
			return false;
		}

		if (type != other.type)
			return false;
		return true;
	}

	public String getAccountId() 
	{
		return accountId;
	}

	public String getBusinessPhoneNumber()
	{
		return businessPhoneNumber;
	}

	// Format display name
	public String getDisplayName() 
	{
		// Utils.mDisplayOrder picks the order here, separate from the sort order that compareTo
		// reads. With first "Ann", last "Lee", name "al" and order 1, the result is "Ann Lee |
		// al". With both name parts empty and name "al", the joined " | al" loses its leading
		// separator and gives "al". An empty name gives " | ", whose trimmed form "|" makes the
		// method return the name itself; a null name with no first or last name returns null.
		String displayName;
		String first = getFirstName() != null ? getFirstName() : "";
		String last = getLastName() != null ? getLastName() : "";
		
		// 2 = last name first
		if(Utils.mDisplayOrder == 2) 
		{
			displayName = ((last + " " + first).trim()) + ((getName()==null) ? "" : " | " + getName());
		} 
		else 
		{
			displayName = ((first + " " + last).trim()) + ((getName()==null) ? "" : " | " + getName());
		}
		
		if (displayName == null || displayName.equals("") || displayName.trim().equals("|")) 
		{
			displayName = getName();
		}

		return (displayName != null && displayName.startsWith(" | ")) ? displayName.substring(3) : displayName;
	}

	public String getEmailAddress() 
	{
		return emailAddress;
	}

	public String getFax()
	{
		return fax;
	}

	public String getFirstName() 
	{
		return firstName;
	}

	public String getHomePhoneNumber() 
	{
		return homePhoneNumber;
	}

	public int getId() 
	{
		return id;
	}

	public String getLastName() 
	{
		return lastName;
	}

	public String getMobile() 
	{
		return mobile;
	}

	public String getName() 
	{
		return name;
	}

	public String getPager() 
	{
		return pager;
	}

	public Bitmap getPhotoBitmap() 
	{
		// Waits once, for at most 5000 ms, while a background load is marked in progress, then
		// returns whatever photoBitmap holds. That is null or an older value if the wait ends
		// before the load. An interrupt prints the stack trace and returns the current value.
		try {
			synchronized(this) {
				if (loadingPhotoInProgress) {
					this.wait(5000);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return photoBitmap;
	}

	public String getPhotoURL()
	{
		return photoURL;
	}

	public Presence getPresence() 
	{
		return presence;
	}

	public String getPrimaryContact() 
	{
		return primaryContact;
	}

	public ContactType getType() 
	{
		return type;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal objects hash alike; 1231 and 1237 are the
		// boolean hash constants that Boolean.hashCode uses.
		result = prime * result
				+ ((accountId == null) ? 0 : accountId.hashCode());
		result = prime * result + (buddy ? 1231 : 1237);
		result = prime
				* result
				+ ((businessPhoneNumber == null) ? 0 : businessPhoneNumber
						.hashCode());
		result = prime * result
				+ ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime
				* result
				+ ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result + id;
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result
				+ ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime
				* result
				+ ((primaryContact == null) ? 0 : primaryContact.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public boolean isBuddy()
	{
		return buddy;
	}

	public boolean isSubscribed() 
	{
		return subscribed;
	}

	public Bitmap loadPhotoBitmap() 
	{
		// Fetches on the calling thread and only when no bitmap is held. Unlike the threaded
		// variant, it does not check photoURL for empty and never sets loadingPhotoInProgress, so
		// getPhotoBitmap does not wait for it.
		if (photoBitmap == null) {
			photoBitmap = GenbandUtils.getBitmapFromURL(photoURL);
		}
		return photoBitmap;
	}

	public Bitmap loadPhotoBitmapOnDifferentThread() 
	{
		// Starts a loader only when there is no bitmap and the URL is non-empty. The flag is
		// raised before the thread starts, so a getPhotoBitmap call right after waits. The return
		// value is the bitmap as it stands now, which is null while a load has just begun.
		if (photoBitmap == null && photoURL != null && !photoURL.equals("")) {
			this.loadingPhotoInProgress = true;
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					// The bitmap is assigned unconditionally, so one stored via setPhotoBitmap
					// during the load is replaced. The volatile write happens before the flag is
					// cleared, so woken waiters read the new value.
					photoBitmap = GenbandUtils.getBitmapFromURL(photoURL);
					// The flag is cleared before notifyAll, so woken waiters skip waiting again.
					// Wake up threads waiting in getPhotoBitmap()
					synchronized(GenbandContactDataObject.this) {
						loadingPhotoInProgress = false;
						GenbandContactDataObject.this.notifyAll();
					}
				}
			};
			new Thread(runnable).start();
		}
		return photoBitmap;
	}

	public void setAccountId(String accountId) 
	{
		this.accountId = accountId;
	}

	public void setBuddy(boolean buddy)
	{
		this.buddy = buddy;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber)
	{
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setEmailAddress(String emailAddress) 
	{
		this.emailAddress = emailAddress;
	}

	public void setFax(String fax) 
	{
		this.fax = fax;
	}

	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	public void setHomePhoneNumber(String homePhoneNumber) 
	{
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setId(int id) 
	{
		this.id = id;
	}

	public void setLastName(String lastName) 
	{
		this.lastName = lastName;
	}

	public void setMobile(String mobile) 
	{
		this.mobile = mobile;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public void setPager(String pager) 
	{
		this.pager = pager;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) 
	{
		this.photoBitmap = photoBitmap;
	}

	public void setPresence(Presence presence) 
	{
		this.presence = presence;
	}

	public void setPrimaryContact(String primaryContact) 
	{
		this.primaryContact = primaryContact;
	}

	public void setSubscribed(boolean subscribed) 
	{
		this.subscribed = subscribed;
	}

	public void setType(ContactType type) 
	{
		this.type = type;
	}

	@Override
	public String toString() 
	{
		// Leaves out photoBitmap and reads no getter, so it never blocks on a running photo load.
		return "GenbandContactDataObject [id=" + id + ", accountId="
				+ accountId + ", name=" + name + ", buddy=" + buddy
				+ ", subscribed=" + subscribed + ", businessPhoneNumber="
				+ businessPhoneNumber + ", emailAddress=" + emailAddress
				+ ", fax=" + fax + ", firstName=" + firstName
				+ ", homePhoneNumber=" + homePhoneNumber + ", lastName="
				+ lastName + ", mobile=" + mobile + ", pager=" + pager
				+ ", photoURL=" + photoURL + ", primaryContact="
				+ primaryContact + ", presence=" + presence
				+ ", sopiObjectString=" + sopiObjectString + ", type=" + type
				+ ", loadingPhotoInProgress=" + loadingPhotoInProgress + "]";
	}  


}
