/*
 * Maps a directory contact record onto the app's ContactFullInfo form: identity fields, a split
 * extension and domain, a display name, typed phone entries, softphone and chat addresses, email,
 * photo and department. The public entry point starts the record's photo handshake first and tags
 * the result as a directory contact, so the getPhotoBitmap call inside the mapping may wait for
 * that handshake.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;

public class LdapContactDataConversion {

	/**
	 * Phones go through addPhone with fixed subtype codes, while softphone and chat entries go
	 * into the separate softphones list with subtype -999. If the primary contact and the
	 * softphone hold the same value, two equal softphone entries are added.
	 */
	private static ContactFullInfo getContactFullInfo(LdapContactDataObject conf) {
		final ContactFullInfo cfi = new ContactFullInfo();
        cfi.setId(conf.getId());
        cfi.setRawKey(conf.getName());
        if (!TextUtils.isEmpty(conf.getPrimaryContact())) {
        	PhoneNumber softPhone = new PhoneNumber();
            softPhone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            softPhone.setSubType(-999);
            softPhone.setNumber(conf.getPrimaryContact());
            cfi.getSoftphones().add(softPhone);
        }

        // Extension comes from the primary contact, or the softphone if there is none
        String extension = conf.getPrimaryContact(); 
        if (TextUtils.isEmpty(extension)) {
        	extension = conf.getSoftphone();
        }
        if (!TextUtils.isEmpty(extension)) {
	        // SplittedAddress splits the value into Address and Domain parts, which are stored as
	        // extension and domain.
	        IImCtrlEvents.SplittedAddress sa = new IImCtrlEvents.SplittedAddress(extension);
	        cfi.setExtension(sa.Address);
	        cfi.setDomain(sa.Domain);
        }
        cfi.setNickname(conf.getName());
        // Example: first "Ann" and last null give "Ann " trimmed to "Ann"; when both are null the
        // result is an empty string, so the name is used.
        String displayName = ((conf.getFirstName() == null ? "" : conf.getFirstName()) + " "
                + (conf.getLastName() == null ? "" : conf.getLastName())).trim();
        if (displayName == null || displayName.equals("")) {
        	displayName = conf.getName(); 
        }
        cfi.setDisplayName(displayName);

        if (!TextUtils.isEmpty(conf.getFirstName())) {
            cfi.setFirstName(conf.getFirstName());
        }
        if (!TextUtils.isEmpty(conf.getLastName())) {
            cfi.setLastName(conf.getLastName());
        }

        if (!TextUtils.isEmpty(conf.getMobile())) {
            cfi.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null, conf.getMobile(), false, null);
        }
        
        if (!TextUtils.isEmpty(conf.getHomePhoneNumber())) {
        	cfi.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 1, null, conf.getHomePhoneNumber(), false, null);
        }
        if (!TextUtils.isEmpty(conf.getBusinessPhoneNumber())) {
        	cfi.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 3, null, conf.getBusinessPhoneNumber(), false, null);
        }

        if (!TextUtils.isEmpty(conf.getFax())) {
            cfi.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 5, null, conf.getFax(), false, null);
        }
        if (!TextUtils.isEmpty(conf.getPager())) {
        	cfi.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 6, null, conf.getPager(), false, null);
        }
        
        if (!TextUtils.isEmpty(conf.getSoftphone())) {
        	PhoneNumber softPhone = new PhoneNumber();
            softPhone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            softPhone.setSubType(-999);
            softPhone.setNumber(conf.getSoftphone());
            cfi.getSoftphones().add(softPhone);
        }
        
        if (!TextUtils.isEmpty(conf.getJabber())) {
        	PhoneNumber softPhone = new PhoneNumber();
            softPhone.setMainType(PhoneNumber.EPhoneNumberType.eImCustom);
            softPhone.setSubType(-999);
            softPhone.setNumber(conf.getJabber());
            cfi.getSoftphones().add(softPhone);
        }
        
        cfi.setEmail(conf.getEmailAddress());
        // May block up to five seconds while a photo load is flagged as in progress.
        cfi.setPhoto(conf.getPhotoBitmap());
        cfi.setCompany(conf.getDepartment());
        
        return cfi;
    }

	public static ContactFullInfo getDirectoryContactFullInfo(LdapContactDataObject conf) {
		// Started before mapping so that getPhotoBitmap below waits on this load.
		conf.loadPhotoBitmapOnDifferentThread();
		ContactFullInfo cfi = getContactFullInfo(conf);
		cfi.setType(ContactFullInfo.ContactFullInfoType.eLdap);
		return cfi;
	}
}
