package com.lanvino.common.controller.contact.bw;

/**
 * Calls into the BroadWorks enterprise directory controller.
 */
public interface IBWContactCtrlEvents
{
	void setSearchString(String searchString);
	int getListSize();
	BWContactDataObject getContactItem(int position);
	void reloadContactData();
}
