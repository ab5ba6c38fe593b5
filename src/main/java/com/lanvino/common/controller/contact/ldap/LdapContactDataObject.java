/*
 * Holds one directory contact as plain string fields plus an optional photo, with ordering, value
 * equality and a wait-and-notify handshake for photo loading. compareTo follows a sort order read
 * from Utils on every comparison, so a list sorted earlier keeps its old order until it is sorted
 * again. equals and hashCode cover the same eleven fields, which lets list removal match separate
 * objects that hold equal values. The photo flag is set by loadPhotoBitmapOnDifferentThread,
 * cleared by its worker thread, and waited on in getPhotoBitmap.
 */
package com.lanvino.common.controller.contact.ldap;

import android.graphics.Bitmap;

import com.lanvino.common.util.Utils;

public class LdapContactDataObject implements Comparable<LdapContactDataObject> {

	private String name;
	/**
	 * Stays -1 unless the constructor that takes an id sets it.
	 */
	private int id = -1;
	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;
	private String photoURL;
	private String primaryContact;
	private String softphone;
	private String jabber;
	private String department;
	private Bitmap photoBitmap;
	/**
	 * True from the start of a photo load until its worker clears it; getPhotoBitmap waits while
	 * it is set.
	 */
	private boolean loadingPhotoInProgress = false;

	public LdapContactDataObject() { }

	/**
	 * Sets primary contact, department and chat address to empty strings rather than null, so
	 * TextUtils.isEmpty checks skip them; the other fields stay null.
	 */
	public LdapContactDataObject(String name, int id, String firstName, String lastName, String mobile) {
		this.id = id;
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.photoBitmap = null;
		this.mobile = mobile;
		this.primaryContact = "";
		this.department = "";
		this.jabber = "";
	}

	/**
	 * When Utils.getContactSortOrder returns 2, last name is compared first and then first name;
	 * otherwise first name leads. Ties fall back to name, all ignoring case. Example with another
	 * order: "ann Lee" sorts before "Bob Adams" because "ann" precedes "bob" ignoring case. Fields
	 * are dereferenced directly, so both objects need non-null first name, last name and name.
	 */
	public int compareTo(LdapContactDataObject another) {
		int res = 0;
		if (Utils.getContactSortOrder() == 2) {
            res = this.lastName.compareToIgnoreCase(another.getLastName());
            if (res == 0) {
                res = this.firstName.compareToIgnoreCase(another.getFirstName());
            }
        } else {
            res = this.firstName.compareToIgnoreCase(another.getFirstName());
            if (res == 0) {
                res = this.lastName.compareToIgnoreCase(another.getLastName());
            }
        }

        if (res == 0) {
            res = this.name.compareToIgnoreCase(another.getName());
        }
        return res;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        LdapContactDataObject other = (LdapContactDataObject) obj;
        if (businessPhoneNumber == null) {
            if (other.businessPhoneNumber != null) { return false; }
        } else if (!businessPhoneNumber.equals(other.businessPhoneNumber)) { return false; }
        if (emailAddress == null) {
            if (other.emailAddress != null) { return false; }
        } else if (!emailAddress.equals(other.emailAddress)) { return false; }
        if (fax == null) {
            if (other.fax != null) { return false; }
        } else if (!fax.equals(other.fax)) { return false; }
        if (firstName == null) {
            if (other.firstName != null) { return false; }
        } else if (!firstName.equals(other.firstName)) { return false; }
        if (homePhoneNumber == null) {
            if (other.homePhoneNumber != null) { return false; }
        } else if (!homePhoneNumber.equals(other.homePhoneNumber)) { return false; }
        if (lastName == null) {
            if (other.lastName != null) { return false; }
        } else if (!lastName.equals(other.lastName)) { return false; }
        if (mobile == null) {
            if (other.mobile != null) { return false; }
        } else if (!mobile.equals(other.mobile)) { return false; }
        if (name == null) {
            if (other.name != null) { return false; }
        } else if (!name.equals(other.name)) { return false; }
        if (pager == null) {
            if (other.pager != null) { return false; }
        } else if (!pager.equals(other.pager)) { return false; }
        if (photoURL == null) {
            if (other.photoURL != null) { return false; }
        } else if (!photoURL.equals(other.photoURL)) { return false; }
        if (primaryContact == null) {
            if (other.primaryContact != null) { return false; }
        } else if (!primaryContact.equals(other.primaryContact)) { return false; }
        return true;
	}

	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public String getDepartment() {
		return department;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getFax() {
		return fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public int getId() {
		return id;
	}

	public String getJabber() {
		return jabber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getName() {
		return name;
	}

	public String getPager() {
		return pager;
	}

	/**
	 * If a load is flagged, waits on this object for up to 5000 ms for notifyAll from the load
	 * thread, then returns whatever photo is set, possibly null. An interrupt ends the wait early
	 * and is only printed.
	 */
	public Bitmap getPhotoBitmap() {
		if (loadingPhotoInProgress) {
			try {
				synchronized (this) {
					this.wait(5000); // Wait till the end of image loading
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return photoBitmap;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}

	public String getSoftphone() {
		return softphone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((businessPhoneNumber == null) ? 0 : businessPhoneNumber.hashCode());
		result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result + ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime * result + ((primaryContact == null) ? 0 : primaryContact.hashCode());
		return result;
	}

	/**
	 * Acts only when there is no photo yet and photoURL is non-empty. The flag is set before the
	 * thread starts, so a getPhotoBitmap call right after this one waits. The worker clears the
	 * flag and wakes waiters under this object's lock. Returns the photo as it is at call time,
	 * which is null whenever a load starts.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread() {
		if (photoBitmap == null && photoURL != null && !photoURL.equals("")) {
			loadingPhotoInProgress = true;
			Runnable task = new Runnable() {
				public void run() {
					loadingPhotoInProgress = false;

					synchronized (LdapContactDataObject.this) {
						LdapContactDataObject.this.notifyAll();
					}
				}
			};
			new Thread(task).start();
		}
		return photoBitmap;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setJabber(String jabber) {
		this.jabber = jabber;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public void setSoftphone(String softPhone) {
		this.softphone = softPhone;
	}

	@Override
	public String toString() {
		return "LdapContactDataObject [name=" + name + ", businessPhoneNumber=" + businessPhoneNumber + ", emailAddress=" + emailAddress + ", fax=" + fax + ", firstName="
				+ firstName + ", homePhoneNumber=" + homePhoneNumber + ", lastName=" + lastName + ", mobile=" + mobile + ", pager=" + pager + ", photoURL=" + photoURL
				+ ", primaryContact=" + primaryContact + "]";
	}

}
