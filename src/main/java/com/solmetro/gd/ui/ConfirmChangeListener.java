/*
 * Dialog button handler that, whichever button id is pressed, hands its configuration panel to the
 * static ConfigurationPanel.confirmChange.
 */
package com.solmetro.gd.ui;

final class ConfirmChangeListener implements android.content.DialogInterface.OnClickListener 
{
    ConfirmChangeListener( ConfigurationPanel configPanel)
    {
    	_configPanel = configPanel;
    }
    
    @Override
    public final void onClick( android.content.DialogInterface dialog, int id) 
    {
    	ConfigurationPanel.confirmChange(_configPanel);
    }
    
    final ConfigurationPanel _configPanel;
}
