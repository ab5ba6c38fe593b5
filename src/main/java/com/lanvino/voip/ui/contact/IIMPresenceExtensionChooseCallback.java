package com.lanvino.voip.ui.contact;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

/**
 * Told about the softphone (IM/presence) number of a contact being edited.
 */
public interface IIMPresenceExtensionChooseCallback {
	/** The extension picked in an ExtensionDialogChoose, or an empty string for "none". */
	void onIMPresenceChoosen(String extension);

	void onSoftphoneSubTypeChanged(int previousSubType, PhoneNumber number);

	void onSoftphoneDeleted(PhoneNumber number);

	void onSoftphoneNumberChanged(String oldNumber, PhoneNumber newNumber);
}
