/*
 * A checkbox preference that is never persisted, wraps its labels across multiple lines, and
 * reacts to clicks according to its key. Clicking the STUN, STUN 3G or DNS SRV box gathers all
 * three box states into a traversal-strategy map and sends it to the settings UI controller.
 * Clicking the miscellaneous box enables or disables the Rport and Prack preferences. Both paths
 * look up sibling preferences in the hosting PreferenceActivity, so those keys must exist on the
 * same screen.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.EnumMap;
import java.util.Map;

public class CustomCheckBoxPreference extends CheckBoxPreference {

    public CustomCheckBoxPreference(Context context) {
        super(context);
    }
    
    /**
     * Only this constructor sets the custom widget layout; the context-only constructor keeps the
     * default checkbox widget.
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWidgetLayoutResource(R.layout.custom_checkbox_preference_widget);
    }
    
    @Override
    protected boolean shouldPersist() {
        return false; 
    }
    
    @Override
    public void onClick() {
    	// super.onClick toggles the checked state first, so the lookups below read the new state.
    	super.onClick();
    	
    	String prefKey = getKey();
    	
    	// The hosting context must be a PreferenceActivity, or this cast throws.
    	PreferenceActivity prefActivity = (PreferenceActivity)getContext();
    	if (TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun_PrefKey))
    			|| TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun3G_PrefKey))
    			|| TextUtils.equals(prefKey, LocalString.getStr(R.string.DnsSrv_PrefKey))) {
    		    			
    		updateCustomStrategy(prefActivity);
    	} else if(TextUtils.equals(prefKey, LocalString.getStr(R.string.ShowMiscellaneous_PrefKey))){
    		UpdateMisc(prefActivity);
    	}
    }

	private void UpdateMisc(PreferenceActivity prefActivity) {
		
		// Both dependent preferences follow the misc box: checked enables them, unchecked disables
		// them.
		final CheckBoxPreference miscChecked = (CheckBoxPreference) prefActivity.findPreference(LocalString.getStr(R.string.ShowMiscellaneous_PrefKey));
		
		prefActivity.findPreference(LocalString.getStr(R.string.SupportRport_PrefKey)).setEnabled(miscChecked.isChecked());
		prefActivity.findPreference(LocalString.getStr(R.string.SupportPrack_PrefKey)).setEnabled(miscChecked.isChecked());
	}
    
    /**
     * Walks the view tree recursively and turns off single-line mode and ellipsizing on every
     * TextView it finds, so long titles and summaries wrap.
     */
    protected void makeMultiline(View view) {
 
        if(view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            for(int index = 0; index < group.getChildCount(); index++) {
                final View child = group.getChildAt(index);
                makeMultiline(child);
            }
        } else if(view instanceof TextView) {
            final TextView textView = (TextView)view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        }
 
    }
 
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Runs after super has bound the row, so it adjusts the views that were just filled.
        makeMultiline(view);
    }
    
    private void updateCustomStrategy(PreferenceActivity prefActivity) {
    	Log.d("CustomCheckBoxPref", "Update ESetting.TravStrategyUser");
    	// The context must also be a SettingsActivityBase, whose controller chain supplies the
    	// settings action interface.
    	SettingsActivityBase testPref = (SettingsActivityBase) getContext(); 
        if (testPref == null) {
        	Log.e("CustomCheckBoxPref", "_setTravStrategyValue - settings activity is null.");
            return;
        }
        
        ISettingsUiCtrlActions uiActions = testPref.getUIController()
                .getSettingsUICBase().getUICtrlEvents();
        // Logs and returns without sending anything when the controller gives no action interface.
        if (uiActions == null) {
        	Log.e("CustomCheckBoxPref", "_setTravStrategyValue - can not get settings ui controller.");
            return;
        }
        
    	final CheckBoxPreference stunChecked = (CheckBoxPreference) prefActivity.findPreference(LocalString.getStr(R.string.Stun_PrefKey));
    	final CheckBoxPreference stun3GChecked = (CheckBoxPreference) prefActivity.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
    	final CheckBoxPreference dnsSrvChecked = (CheckBoxPreference) prefActivity.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));
    	// For example, STUN on, STUN 3G off and DNS on give Stun=true, Stun3G=false and Dns=true.
    	Map<ETravStrategyElem,Boolean> travStrategy = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
    	travStrategy.put(ETravStrategyElem.Stun, stunChecked.isChecked());
		travStrategy.put(ETravStrategyElem.Stun3G, stun3GChecked.isChecked());
		travStrategy.put(ETravStrategyElem.Dns, dnsSrvChecked.isChecked());
		// The whole map is sent under TravStrategyUser each time any of the three boxes is
		// clicked.
		uiActions.set( ESetting.TravStrategyUser, travStrategy);
    }
}
