package com.lanvino.voip.ui.navigation;

import com.lanvino.voip.ui.base.EScreenGroup;

/**
 * The tabs of the navigation bar, each with the screen group it opens.
 */
public enum ENavigation {
	Phone( EScreenGroup.Phone ),
	Contacts( EScreenGroup.Contact ),
	CallLog( EScreenGroup.CallLog ),
	Im( EScreenGroup.Im ),
	More( EScreenGroup.Settings );

	private EScreenGroup mScreenGroup;

	ENavigation( EScreenGroup screenGroup ) {
		mScreenGroup = screenGroup;
	}

	public EScreenGroup getScreenGroup() {
		return mScreenGroup;
	}
}
