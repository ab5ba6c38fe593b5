package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Hears Genband directory and friends list updates.
 */
public interface IGenbandContactUICtrlObserver extends IUICtrlObserver {

	enum ECommunityFindStatus {
		eNotStarted
	}

	void onDirectoryContactListUpdated();

	void onFriendsContactListUpdated();
}
