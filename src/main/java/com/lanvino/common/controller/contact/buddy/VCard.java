/*
 * Holds a contact's vCard-style profile: names, formatted name, JID, email, organization, account,
 * avatar bitmap and a list of typed phone numbers. Fields are set one by one and read back as
 * stored, except the phone list, which grows only through insertPhoneNumber.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class VCard {
	private String _familyName;
	private String _givenName;
	private ArrayList<PhoneNumberType> _phoneNumber = new ArrayList<PhoneNumberType>();
	private String _jid;
	private Bitmap _avatar = null;
	private String _email = null;
	private String _formattedName;
	private String _account;
	private String _organization;
	
	public String getFamilyName() {
		return _familyName;
	}
	
	public String getGivenName() {
		return _givenName;
	}
	
	/**
	 * Returns a shallow copy, so adding or removing entries in the result leaves the card's own
	 * list alone, but the PhoneNumberType objects and their public fields are shared with the
	 * card.
	 */
	public ArrayList<PhoneNumberType> getPhoneList() {
		return (ArrayList<PhoneNumberType>)_phoneNumber.clone();
	}
	
	public String getJid() {
		return _jid;
	}
	
	public Bitmap getAvatar() {
		return _avatar;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public String getFormattedName() {
		return _formattedName;
	}

	public String getAccount() {
		return _account;
	}
	
	
	
	public String getOrganization() {
		return _organization;
	}

	public void setFamilyName(String familyName) {
		_familyName = familyName;
	}
	
	public void setGivenName(String givenName) {
		_givenName = givenName;
	}
	
	/**
	 * Appends in call order with no duplicate check, so inserting the same number twice yields two
	 * entries.
	 */
	public void insertPhoneNumber(EPhoneType eType, final String sNumber) {
		PhoneNumberType pPhone = new PhoneNumberType();
		pPhone.phoneType = eType;
		pPhone.number = sNumber;
		_phoneNumber.add(pPhone);
	}
	
	public void setJid(String jid) {
		_jid = jid;
	}
	
	public void setAvatar(Bitmap bm) {
		_avatar = bm;
	}
	
	public void setEmail(String _email) {
		this._email = _email;
	}
	
	public void setFormattedName(String formattedName) {
		this._formattedName = formattedName;
	}

	public void setAccount(String account) {
		this._account = account;
	}
	
	public void setOrganization(String organization) {
		this._organization = organization;
	}



	static public enum EPhoneType {
		Home, Work, Voice, Fax, Pager, Cell, Video, Bbs, Modem, Isdn, Pcs, Preferred
	};
	
	/**
	 * This is a non-static inner class, so each entry is tied to an enclosing VCard instance.
	 */
	public class PhoneNumberType {
		public EPhoneType phoneType;
		public String number;
	}
	
}
