package com.lanvino.common.controller.contact.discovery;

/**
 * Calls into the contact discovery controller.
 */
public interface IContactDiscoveryCtrlActions
{
	ContactDiscoverySyncThread.Number getDiscoveryNumber(int contactId);
	boolean isDiscoveryContact(int contactId);
}
