/*
 * Lists the operations a call-history controller offers to screens. These cover reading and
 * counting entries, creating, deleting and marking entries, linking entries to contacts, and
 * choosing the active filter.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogCtrlEvents {

	// Method for getting the remembered position in the communication list.
	public int getPositionForScreen();

	/**
	 * Stores the position that getPositionForScreen later returns.
	 */
	public void setPositionForScreen(int position);

	public int getListSize();

	public int getMissedCallCount();

	public CommLogDataObject getCommLogItem(int position);

	public String getNumberWithoutDomain(CommLogDataObject item);

	public String getNumberWithDomain(CommLogDataObject item);
	
	/**
	 * Accepts any ICommLog, including records that fail validateCallLog.
	 */
	public void createNewLog(ICommLog callLog);

	public int updateContactNameById(String displayName, long id);

	public int updateContactIdByPhoneNumberAndName(String phoneNumber, String displayName, long id);

	/**
	 * Updates CommLogs with given contact list.
	 * @param contactList values to change.
	 */
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contactList, CommLogDataObject item);
	public int updateXMPPBuddies(ArrayList<XmppBuddy> genericList, CommLogDataObject item);
	public int updateGenband(List<GenbandContactDataObject> contact, CommLogDataObject callLog);

	public void deleteLog(int id, String number, int action);

	public void deleteMissedCallsLog();
	public void deleteIncomingCallsLog();
	public void deleteOutgoingCallsLog();
	public void deleteAllLog();

	public CommLogDataObject getLastMissedCall();

	public void refreshCallList();

	public void reloadCommLogData();

	public int markAllRead();
	
	public CommLogDataObject getCommLogDataObject();

	public int updateNumberType(String numberType, int id);
	
	public void setCallLogFilterType(LocalCommLogController.ECallLogFilterType type);
	public LocalCommLogController.ECallLogFilterType getCallLogFilterType();


	public void setCommLogDataObject(CommLogDataObject callLogDataObject);
	
	/**
	 * The three check methods pair with the update methods above by type. checkGenericOnly returns
	 * the ContactIDPhoneNumberPair list that updateGenericList takes, checkXMPPBuddiesOnly returns
	 * the XmppBuddy list for updateXMPPBuddies, and checkGenbandOnly returns the list for
	 * updateGenband.
	 */
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject callLog);
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject item);
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject item);


}
