/*
 * Turns one BroadWorks directory entry into a ContactFullInfo. Non-empty first and last names are
 * copied and joined into a display name, the number becomes a phone entry and the user ID becomes
 * a softphone entry.
 */
package com.lanvino.common.controller.contact.bw;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public class BWContactDataConversion {

	public static ContactFullInfo getContactFullInfo(BWContactDataObject r) {
		ContactFullInfo result = new ContactFullInfo();
		StringBuilder displayName = new StringBuilder("");
		
		if(!TextUtils.isEmpty(r.getFirstName())) {
			result.setFirstName(r.getFirstName());
			displayName.append(r.getFirstName());
			displayName.append(" ");
		}
		if(!TextUtils.isEmpty(r.getLastName())) {
			result.setLastName(r.getLastName());
			displayName.append(r.getLastName());
		}
		
		// Trimming drops the separator when only a first name exists, so "Ann" alone gives "Ann";
		// with neither name, no display name is set.
		if(displayName.length() > 0) {
			result.setDisplayName(displayName.toString().trim());
		}

		String n = r.getNumber();
		if(!TextUtils.isEmpty(n)) {
			result.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, 2, null, n, false, null);
		}
		
		String uid = r.getUserID();
		if(!TextUtils.isEmpty(uid)) {
			PhoneNumber nn = new PhoneNumber();
			nn.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			nn.setSubType(-999);
			nn.setNumber(uid);
			result.getSoftphones().add(nn);
		}
		
		return result;
	}
}
