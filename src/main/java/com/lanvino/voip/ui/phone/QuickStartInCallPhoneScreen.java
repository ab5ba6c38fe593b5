/*
 * A QuickStartPhoneScreen that differs from its parent only by reporting EScreen.eQuickStartInCall
 * as its screen.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

public class QuickStartInCallPhoneScreen extends QuickStartPhoneScreen
{
	public QuickStartInCallPhoneScreen(MainActivity mainActivity)
    {
        super(mainActivity);
    }
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.eQuickStartInCall;
	}
}
