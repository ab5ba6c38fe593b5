/*
 * Turns a click on any view into a refresh of the configuration panel it was built with.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener
{
	RefreshClickListener( ConfigurationPanel configPanel)
	{
		_configPanel = configPanel;
	}
	
    @Override
    public final void onClick( View v) 
    {
    	ConfigurationPanel.refreshView(_configPanel);
    }
    
    final ConfigurationPanel _configPanel;
}
