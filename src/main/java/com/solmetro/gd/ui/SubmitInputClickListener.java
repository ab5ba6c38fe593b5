/*
 * Button version of the Done key handling: a click submits the configuration panel's input and
 * then clears it.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class SubmitInputClickListener implements View.OnClickListener 
{
    SubmitInputClickListener( ConfigurationPanel configPanel)
    {
    	_configPanel = configPanel;
    }
    
    @Override
    public final void onClick( View v)
    {
    	ConfigurationPanel.submitInput(_configPanel);
    	ConfigurationPanel.clearInput(_configPanel);
    }
    
    final ConfigurationPanel _configPanel;
}
