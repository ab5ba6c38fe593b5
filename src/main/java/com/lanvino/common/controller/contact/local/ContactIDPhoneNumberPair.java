package com.lanvino.common.controller.contact.local;

/**
 * A contact id with one of its phone numbers, as found by a phone number lookup.
 */
public class ContactIDPhoneNumberPair
{
	public int id;
	public String phoneNumber;

	public ContactIDPhoneNumberPair(int id, String phoneNumber)
	{
		this.id = id;
		this.phoneNumber = phoneNumber;
	}
}
