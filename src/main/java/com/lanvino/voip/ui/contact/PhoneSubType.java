package com.lanvino.voip.ui.contact;

/**
 * A phone number sub type offered in a chooser: its code and shown name.
 */
class PhoneSubType {
	public int Code;
	public String Name;
}
