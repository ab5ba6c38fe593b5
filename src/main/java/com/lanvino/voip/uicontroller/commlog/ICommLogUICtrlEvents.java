/*
 * Declares the calls a screen can make on the call-log UI controller: relinking stored records to
 * contacts, renaming and retyping numbers, matching a call record against generic, Genband or XMPP
 * contact sources, filtering, marking read, deleting by category and reading the current list by
 * index. The screen position and current record are set and read back through matching setter and
 * getter pairs.
 */
package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogUICtrlEvents extends IUICtrlEvents {
    /**
     * UI states of the call-log controller, bound to the framework's IUIStateEnum contract so the
     * shared UI-controller base can hold them.
     */
    public enum ECommLogUIState implements IUIStateEnum {
        eDefault, eMainScreen, eDetailedScreen 
    }
    
    /**
     * The int results of this and the other update and mark methods are left to the
     * implementation; the interface fixes no meaning for them.
     */
    public int updateContactIdByPhoneNumberAndName(String aPhoneNumber, String aContactName, long aNewContactId);
    
    public int updateContactNameById(String aContactName, long aContactId);
    
    /**
     * Takes the same list type that checkGenericOnly returns, plus a default record; the Genband
     * and XMPP pairs below match their check methods' types in the same way.
     */
    public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aList, CommLogDataObject aDefCommLogRec); 
    
    public int updateGenband(List<GenbandContactDataObject> aList, CommLogDataObject aDefCommLogRec); 
    
    public int updateXMPPBuddies(ArrayList<XmppBuddy> aList, CommLogDataObject aDefCommLogRec); 
    
    public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject aPostCallObject); 
    
    public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject aPostCallObject); 
    
    public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject aPostCallObject); 
        
    public int updateNumberType(String aNumber, int aType);
    
    public void setPositionForScreen(int aPosition);

    public int getPositionForScreen();

    public void setCallLogFilterType(LocalCommLogController.ECallLogFilterType aFilterType);

    public int markAllRead();

    public void refreshCallList();

    public CommLogDataObject getCommLogDataObject();

    public void setCommLogDataObject(CommLogDataObject aDataObject);

    /**
     * Removes a single entry chosen by its direction, number and row id, while the delete methods
     * below clear a whole category.
     */
    public void deleteLog(int aDirection, String aNumber, int rowId);

    public void deleteAllLog();

    public void deleteIncomingCallsLog();

    public void deleteOutgoingCallsLog();

    public void deleteMissedCallsLog();
    
    /**
     * Both number getters take an explicit record rather than reading the one stored by
     * setCommLogDataObject.
     */
    public String getNumberWithoutDomain(CommLogDataObject aCommLogDataObject);

    public String getNumberWithDomain(CommLogDataObject aCommLogDataObject);
    
    public CommLogDataObject getLastMissedCall();
    
    public int getListSize();
    
    public CommLogDataObject getCommLogItem(int aIndex);
    
    public LocalCommLogController.ECallLogFilterType getCallLogFilterType();

    public int getMissedCallCount();
}
