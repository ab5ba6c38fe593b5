/*
 * Handles the keyboard Done action on a text field by submitting and then clearing the
 * configuration panel's input.
 */
package com.solmetro.gd.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener 
{
    EditorActionListener(ConfigurationPanel configPanel)
    {
    	_configPanel = configPanel;
    }
    
    @Override
    public final boolean onEditorAction( TextView view, int actionId, KeyEvent event)
    {
    	boolean result = false;
    	
    	if (actionId == EditorInfo.IME_ACTION_DONE) 
    	{
    		ConfigurationPanel.submitInput(_configPanel);
    		ConfigurationPanel.clearInput(_configPanel);
    		// Returning true marks the action as consumed; any other action id returns false so
    		// the system handles it as usual.
    		result = true;
    	}

       return result;
    }
    
    final ConfigurationPanel _configPanel;
}
