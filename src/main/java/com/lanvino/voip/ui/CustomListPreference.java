/*
 * A list preference that never persists itself and acts according to its key. For the network
 * traversal strategy key, setValue normalizes the chosen value and may store a Stun/Stun3G/Dns map
 * as TravStrategyUser through the settings UI controller. It then enables or disables, checks and
 * summarizes the related Stun, Dns, Tsm and Tscf preferences in the owning activity. For the
 * contact display or sort order keys, closing the dialog with OK asks the contacts controller to
 * resort its list. Other keys just show the selected entry as the summary. The hosting context
 * must be a SettingsActivityBase, and it is also used as the PreferenceActivity that holds the
 * related preferences.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.EnumMap;
import java.util.Map;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected boolean shouldPersist() {
		// Returning false stops the base class from reading or writing SharedPreferences for this
		// key, so the shown value comes only from setValue calls made by the owning code.
		return false;
	}

	private String mOldValue; 
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		mOldValue = getValue();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On OK the base class has already passed the picked entry value to setValue, after the
		// change listener accepts it, so the traversal handling in setValue has run before the key
		// checks below.
		super.onDialogClosed(positiveResult);

		if (TextUtils.equals(getKey(), LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))) {
			SettingsActivityBase actBase = (SettingsActivityBase) getContext();
			if (positiveResult) {
			    String newValue = getValue();
			}
		} else if( TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactDisplayOrder_PrefKey)) || 
				   TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactSortOrder_PrefKey)))
		{	    		    
		    // Only a positive close triggers the resort. The cast requires the hosting context to
		    // be a SettingsActivityBase, or a ClassCastException is thrown.
		    if (positiveResult) {
			    ((SettingsActivityBase)getContext()).
			    		getUIController().getContactsUICBase().getUICtrlEvents().resortList();
		    }
		} 
	}

	@Override
	public void setValue(String value) {		
		
		// Read before super.setValue, so _setTravStrategyValue can tell whether the strategy was
		// Custom before this change. That decides whether the current checkbox states are saved as
		// the user map.
		String oldValue = getValue(); 
		
		// "Mixed" is stored as "Custom"
		if (null != value && (value.equals("Mixed"))) {
			super.setValue("Custom");
		} else {
			super.setValue(value);
		}

		String key = getKey();
		if (TextUtils.equals(key, LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))) {
			// The raw value is passed on, not the stored one, because _setTravStrategyValue treats
			// Mixed and Default as a user edit and null as Server.
			_setTravStrategyValue(value, oldValue, (PreferenceActivity) getContext());
		} else if (TextUtils.equals(key, LocalString.getStr(R.string.BatterySaverMode_PrefKey))) {
			setSummary(getEntry());
		} else {
			setSummary(getEntry());
		}
	}
	
    @Override
    public void setValueIndex(int index) {        
        // Logs an error and then Utils.getCallerStackStr for depths 0 through 7 as warnings,
        // before delegating to the base class and refreshing the summary from the new entry.
        Log.e("CustomListPref", "unexpected call to set value of ListPrerence, this f-on should be implemented in the same way as CustomListPreference::setValue(String value)");
        
        for (int i=0; i<8; ++i ) {            
            Log.w("CustomListPref", Utils.getCallerStackStr(i));
        }
        
        super.setValueIndex(index);        
        setSummary(getEntry());
    }

    /**
     * findPreference returns null when a key is not present on the current screen, so these
     * helpers skip missing preferences instead of failing.
     */
    private static void _sEnablePref(Preference pref, boolean enable) {
		if ( pref != null ) {
			pref.setEnabled(enable);
		}
	}

	private static void _sSetChecked(CheckBoxPreference pref, boolean check) {
		if ( pref != null ) {
			pref.setChecked(check);
		}
	}
    
	/**
	 * Normalizes the value and may save or reset the user traversal map. When this preference is
	 * enabled, it sets which related preferences are enabled, the summary of this preference and
	 * of the traversal screen entry, and the three checkboxes from the map stored for the chosen
	 * strategy. Finally it redraws the activity's list.
	 */
	private void _setTravStrategyValue(String value, final String oldValue, final PreferenceActivity ownerActivity) {

		Log.d("CustomListPref", "value: " + value);

		// Check if user was setting new value
		int valueModifiedByUser = 0;

		// A null value maps to Server and does not count as a user edit. Mixed and Default map to
		// Custom and count as one: for example, Default gives value Custom with
		// valueModifiedByUser 1, which resets the user map below.
		if (value == null) {
			valueModifiedByUser = 0;
			value = "Server";
		} else if (value.equals("Mixed") || value.equals("Default")) {
			valueModifiedByUser = 1;
			value = "Custom";
		} else {
			valueModifiedByUser = 0;
		}

		// Contollers
		SettingsActivityBase actBase = (SettingsActivityBase) getContext();
		ISettingsUiCtrlActions uisCon = null;

		// If either the activity or the settings controller is missing, only an error is logged
		// and no preference changes.
		if (actBase == null) {
			Log.e("CustomListPref", "_setTravStrategyValue - settings activity is null.");
		} else {
			uisCon = actBase.getUIController().getSettingsUICBase().getUICtrlEvents();
			if ( uisCon == null ) {
				Log.e("CustomListPref", "_setTravStrategyValue - can not get settings ui controller.");
			} else {

				// Preferences

				CheckBoxPreference stunPref = (CheckBoxPreference) ownerActivity.findPreference(LocalString.getStr(R.string.Stun_PrefKey));
				CheckBoxPreference stun3GPref = (CheckBoxPreference) ownerActivity.findPreference(LocalString.getStr(R.string.Stun3G_PrefKey));
				CheckBoxPreference dnsPref = (CheckBoxPreference) ownerActivity.findPreference(LocalString.getStr(R.string.DnsSrv_PrefKey));

				PreferenceScreen dnsPrefScr = (PreferenceScreen) ownerActivity.findPreference(LocalString.getStr(R.string.DnsServers_PrefKey));

				EditTextPreference tsmSrvPref = (EditTextPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TsmSrv_PrefKey));
				ListPreference tsmTransportPref = (ListPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TsmTransport_PrefKey));

				ListPreference tscfMedTranPref = (ListPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TscfMedTran_PrefKey));
				ListPreference tscfMedRedunFactPref = (ListPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TscfMedRedunFact_PrefKey));
				CheckBoxPreference tscfMedUseLdBalanPref = (CheckBoxPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TscfMedUseLdBalan_PrefKey));
				CheckBoxPreference tscfUseNaglePref = (CheckBoxPreference) ownerActivity.findPreference(LocalString.getStr(R.string.TscfUseNagle_PrefKey));

				EditTextPreference stunSrvPref = (EditTextPreference) ownerActivity.findPreference(LocalString.getStr(R.string.StunSrv_PrefKey));
				// With setShouldDisableView(true), the Tsm server and transport views are drawn
				// greyed out whenever they are disabled.
				if ( tsmSrvPref != null ) tsmSrvPref.setShouldDisableView(true);
				if ( tsmTransportPref != null ) tsmTransportPref.setShouldDisableView(true);

				EditTextPreference dnsSrv1Pref = (EditTextPreference) ownerActivity.findPreference(LocalString.getStr(R.string.DnsServer1_PrefKey));
				EditTextPreference dnsSrv2Pref = (EditTextPreference) ownerActivity.findPreference(LocalString.getStr(R.string.DnsServer2_PrefKey));

				// Disable dns preferences
				_sEnablePref(dnsSrv1Pref, false);
				_sEnablePref(dnsSrv2Pref, false);

				// When the previous value was Custom, the current Stun, Stun3G and Dns checkbox
				// states are saved as TravStrategyUser before the checkboxes are overwritten
				// below. These three checkboxes must exist here, because they are read without a
				// null check.
				if (oldValue != null && oldValue.equals("Custom")) {
					Log.d("CustomListPref", "Update ESetting.TravStrategyUser");

					Map<ETravStrategyElem,Boolean> userPrefsMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
					userPrefsMap.put(ETravStrategyElem.Stun, stunPref.isChecked());
					userPrefsMap.put(ETravStrategyElem.Stun3G, stun3GPref.isChecked());
					userPrefsMap.put(ETravStrategyElem.Dns, dnsPref.isChecked());
					uisCon.set(ESetting.TravStrategyUser, userPrefsMap);
				}

				Map<ETravStrategyElem, Boolean> networkTraversalPrefsMap = null;

				// A user edit (Mixed or Default) overwrites TravStrategyUser with Stun on, Stun3G
				// off and Dns on. This step runs after the save above, so its defaults win, and
				// this same map drives the checkboxes below.
				if (valueModifiedByUser != 0) {
					networkTraversalPrefsMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
					networkTraversalPrefsMap.put(ETravStrategyElem.Stun, true);
					networkTraversalPrefsMap.put(ETravStrategyElem.Stun3G, false);
					networkTraversalPrefsMap.put(ETravStrategyElem.Dns, true);
					uisCon.set(ESetting.TravStrategyUser, networkTraversalPrefsMap);
				}

				// While this preference is disabled, the checkboxes and the enabled states of the
				// other preferences are left as they are; only the two Dns server fields were
				// disabled above.
				if (isEnabled()) {
					// Set preference value and disable other items
					if (value.equals("Custom") || value.equals("User")) {
						// Custom or User: the Stun, Stun3G, Dns and Stun server controls become
						// editable and every Tsm and Tscf control is disabled.
						_sEnablePref(stunPref, true);
						_sEnablePref(stun3GPref, true);
						_sEnablePref(dnsPref, true);
						_sEnablePref(stunSrvPref, true);

						_sEnablePref(tsmSrvPref, false);
						_sEnablePref(tsmTransportPref, false);
						_sEnablePref(tscfMedTranPref, false);
						_sEnablePref(tscfMedRedunFactPref, false);
						_sEnablePref(tscfMedUseLdBalanPref, false);
						_sEnablePref(tscfUseNaglePref, false);

						setSummary(R.string.tTraversalEntriesUserSpecified);
						Preference pf = ownerActivity.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey));
						pf.setSummary(R.string.tTraversalEntriesUserSpecified);

						// Without a user edit, the map is read back from TravStrategyUser. With a
						// user edit, it is already the default map built above.
						if (valueModifiedByUser == 0) {
							networkTraversalPrefsMap = uisCon.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
						}

						// The Dns servers screen is enabled only when the map's Dns entry is true.
						if (networkTraversalPrefsMap.get(ETravStrategyElem.Dns)) {
							_sEnablePref(dnsPrefScr, true);
						} else {
							_sEnablePref(dnsPrefScr, false);
						}

					} else if (value.equals("Tsm")) {
						// Tsm: the map comes from TravStrategyTsm, the Stun and Dns controls are
						// disabled, all Tsm and Tscf controls are enabled, and the Dns servers
						// screen stays off whatever the map says.
						networkTraversalPrefsMap = uisCon.getMap(ESetting.TravStrategyTsm, ETravStrategyElem.class, Boolean.class);

						_sEnablePref(stunPref, false);
						_sEnablePref(stun3GPref, false);
						_sEnablePref(dnsPref, false);
						_sEnablePref(dnsPrefScr, false);
						_sEnablePref(stunSrvPref, false);

						_sEnablePref(tsmSrvPref, true);
						_sEnablePref(tsmTransportPref, true);
						_sEnablePref(tscfMedTranPref, true);
						_sEnablePref(tscfMedRedunFactPref, true);
						_sEnablePref(tscfMedUseLdBalanPref, true);
						_sEnablePref(tscfUseNaglePref, true);

						setSummary(R.string.tTraversalEntriesTsmTunnel);
						Preference pf = ownerActivity.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey));
						pf.setSummary(R.string.tTraversalEntriesTsmTunnel);
					} else {
						// Any other value: the three checkboxes are disabled but the Stun server
						// field stays editable. A map and summaries are loaded only for
						// Application and Server.
						_sEnablePref(stunPref, false);
						_sEnablePref(stun3GPref, false);
						_sEnablePref(dnsPref, false);
						_sEnablePref(stunSrvPref, true);

						_sEnablePref(tsmSrvPref, false);
						_sEnablePref(tsmTransportPref, false);
						_sEnablePref(tscfMedTranPref, false);
						_sEnablePref(tscfMedRedunFactPref, false);
						_sEnablePref(tscfMedUseLdBalanPref, false);
						_sEnablePref(tscfUseNaglePref, false);

						if (value.equals("Application")) {
							networkTraversalPrefsMap = uisCon.getMap(ESetting.TravStrategyApp, ETravStrategyElem.class, Boolean.class);
							setSummary(R.string.tTraversalEntriesApplicationManaged);
							Preference pf = ownerActivity.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey));
							pf.setSummary(R.string.tTraversalEntriesApplicationManaged);
						} else if (value.equals("Server")) {
							networkTraversalPrefsMap = uisCon.getMap(ESetting.TravStrategyServer, ETravStrategyElem.class, Boolean.class);
							setSummary(R.string.tTraversalEntriesServerManaged);
							Preference pf = ownerActivity.findPreference(LocalString.getStr(R.string.TravStrategyScreen_PrefKey));
							pf.setSummary(R.string.tTraversalEntriesServerManaged);
						}

						if (networkTraversalPrefsMap.get(ETravStrategyElem.Dns)) {
							_sEnablePref(dnsPrefScr, true);
						} else {
							_sEnablePref(dnsPrefScr, false);
						}
					}

					// Set checkbox for some boolean preferences			
					_sSetChecked(stunPref, networkTraversalPrefsMap.get(ETravStrategyElem.Stun));
					_sSetChecked(stun3GPref, networkTraversalPrefsMap.get(ETravStrategyElem.Stun3G));
					_sSetChecked(dnsPref, networkTraversalPrefsMap.get(ETravStrategyElem.Dns));
				}
				// Redraws the rows so the enabled states and summaries changed above show up at
				// once.
				ownerActivity.getListView().invalidateViews();
			}
		}
	}
}
