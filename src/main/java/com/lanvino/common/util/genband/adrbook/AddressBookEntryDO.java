/*
 * Carries one address book entry as a ksoap2 KvmSerializable, so it can be written into and read
 * from a SOAP envelope. ksoap2 walks the fields by index. getPropertyCount bounds the range,
 * getPropertyInfo names and types each index, and getProperty and setProperty move the values.
 * Indexes 0 to 11 must mean the same field in all three switches. Buddy at index 1 is the only
 * boolean.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class AddressBookEntryDO implements KvmSerializable {
	private String name;
	private boolean buddy;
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
			
	/**
	 * No-argument constructor that lets ksoap2 create an instance and fill it through setProperty.
	 * AddressBookSopiClient also creates one only to obtain the class for addMapping.
	 */
	public AddressBookEntryDO() {
		super();
	}

	public AddressBookEntryDO(String name, boolean buddy,
			String businessPhoneNumber, String emailAddress, String fax,
			String firstName, String homePhoneNumber, String lastName,
			String mobile, String pager, String photoURL, String primaryContact) {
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
		this.primaryContact = primaryContact;
	}

	@Override
	public Object getProperty(int index) {
		// Indexes outside 0 to 11 fall through the switch and return null. Index 1 returns the
		// boolean autoboxed to Boolean.
		Object ret = null;
		switch(index) {
		case 0:
			ret = name;
			break;
		case 1:
			ret = buddy;
			break;
		case 2:
			ret = businessPhoneNumber;
			break;
		case 3:
			ret = emailAddress;
			break;
		case 4:
			ret = fax;
			break;
		case 5:
			ret = firstName;
			break;
		case 6:
			ret = homePhoneNumber;
			break;
		case 7:
			ret = lastName;
			break;
		case 8:
			ret = mobile;
			break;
		case 9:
			ret = pager;
			break;
		case 10:
			ret = photoURL;
			break;
		case 11:
			ret = primaryContact;
			break;  // IMPORTANT TO FIX THE OBJECT INDEXES IF THESE ARE ADDED OR REMOVED
		}
		return ret;
	}

	@Override
	public int getPropertyCount() {		
		// Must equal the number of switch cases, because ksoap2 asks for indexes 0 through count
		// minus 1. 12 covers indexes 0 to 11.
		return 12;  // IMPORTANT TO KEEP THIS ACCURATE
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable a, PropertyInfo info) {
		// The name strings here become the element names on the wire and match the keys in
		// AddrBookObjectConversion. An unknown index leaves info unchanged.
		switch(index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "name";
			break;
		case 1:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "buddy";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "businessPhoneNumber";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "emailAddress";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "fax";
			break;
		case 5:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "firstName";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "homePhoneNumber";
			break;
		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "lastName";
			break;
		case 8:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "mobile";
			break;
		case 9:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "pager";
			break;
		case 10:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "photoURL";
			break;
		case 11:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "primaryContact";
		}

	}

	@Override
	public void setProperty(int index, Object value) {
		// Every case calls value.toString(), so a null value throws NullPointerException. Unknown
		// indexes are ignored.
		switch(index) {
		case 0:
			name = value.toString();
			break;
		case 1:
			// Parses the text, so "TRUE" gives true and "yes" gives false. The Boolean is then
			// unboxed into the field.
			buddy = new Boolean(value.toString());
			break;
		case 2:
			businessPhoneNumber = value.toString();
			break;
		case 3:
			emailAddress = value.toString();
			break;
		case 4:
			fax = value.toString();
			break;
		case 5:
			firstName = value.toString();
			break;
		case 6:
			homePhoneNumber = value.toString();
			break;
		case 7:
			lastName = value.toString();
			break;
		case 8:
			mobile = value.toString();
			break;
		case 9:
			pager = value.toString();
			break;
		case 10:
			photoURL = value.toString();
			break;
		case 11:
			primaryContact = value.toString();
			break;
		}				
	}

}
