package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

/**
 * Told which existing contact a number should be added to.
 */
public interface IContactsAddToExistingCallback {
	void onExistingContactSelected(ContactFullInfo contact, String number);
}
