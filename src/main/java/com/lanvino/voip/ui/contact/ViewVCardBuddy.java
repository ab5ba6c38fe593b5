/*
 * Contact-group vCard screen built on ViewVCardScreen; it reports its screen identity, and it
 * offers no search (searchContacts does nothing) and no list adapter (getCurrentAdapter returns
 * null).
 */
package com.lanvino.voip.ui.contact;

import android.widget.BaseAdapter;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;

public class ViewVCardBuddy extends ViewVCardScreen
{
	
	public ViewVCardBuddy(MainActivity mainActivity)
	{
		super(mainActivity);
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.eViewVCard;
	}

	@Override
	protected void searchContacts(CharSequence filter) {
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}

}
