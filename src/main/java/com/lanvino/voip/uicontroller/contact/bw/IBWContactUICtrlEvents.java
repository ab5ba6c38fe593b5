package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI-side BroadWorks directory actions.
 */
public interface IBWContactUICtrlEvents extends IUICtrlEvents {

	enum EBWContactUIState implements IUIStateEnum {
		eDefault
	}

	void setSearchString(String aString);

	int getListSize();

	BWContactDataObject getContactItem(int aRowId);
}
