/*
 * Instant-messaging variant of the vCard viewing screen. It reports its own screen id and the Im
 * group, and it gives no adapter and no contact search.
 */
package com.lanvino.voip.ui.im;

import android.widget.BaseAdapter;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contact.ViewVCardScreen;

public class ImVCardScreen extends ViewVCardScreen
{

    public ImVCardScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);
    }

    /**
     * Returns no adapter, and searchContacts does nothing, so this screen offers no list and no
     * filtering.
     */
    @Override
    protected BaseAdapter getCurrentAdapter() 
    {
        // stub
        return null;
    }

    @Override
    protected void searchContacts(CharSequence aStartsWith) 
    {
        // stub
        
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.ImVCardScreen;
    }
    
    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }
}
