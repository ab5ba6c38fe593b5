/*
 * Builds a settings screen whose preference tree comes from a subclass and whose values are read
 * and written through the subclass's tag/property accessors. A top-level instance starts and binds
 * BriaVoipService to get the UI controller. A child instance uses its BriaTabActivity parent's
 * controller instead. Once connected, it applies the subclass's visibility map (removing hidden
 * preferences via the parent map built in onCreate), registers as an observer, loads stored
 * values, and may replay one remembered preference click. onStop writes the values back. The class
 * also recolors preference lists, shows urgent status messages in a single dialog, handles
 * GDStateListener callbacks and relaunches MainActivity on destroy.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.BriaTabActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the preference XML, the visibility map and four accessors, all keyed by an
 * IGuiKey tag plus the preference key used as property name.
 */
public abstract class SettingsActivityBase extends PreferenceActivity 
										implements Preference.OnPreferenceClickListener, 
										ISettingsUiObserver, IStBarUICtrlObserver, ITabUICtrlObserver, GDStateListener {
	protected IUIController mUiController;
	protected ISettingsUiCtrlActions mSettingsUiCtrl ;
	private boolean mIsActive;
	private boolean mDialogShowing;
	private AlertDialog mDialog;
    private BriaSendLog mBSL;
    /**
     * Static, so it survives this activity being recreated. A nonzero value is a string resource
     * id whose text is a preference key; onConnected clicks that preference once and resets the
     * value to 0.
     */
    protected static int smPrefKeyIdToEmulateClickAfterRestart = 0;
    /**
     * Maps each preference key to its parent group's key. It is filled once in onCreate from the
     * complete tree, before any preference is removed, so hidePreference can still find parents
     * later. It is null before onCreate.
     */
    private HashMap<String, String> mPrefGroupMap = null;
    /**
     * onStop resets this to true, so setSaveSettingsOnStop(false) skips saving for the next stop
     * only.
     */
    protected boolean mSaveSettingsOnStop = true;

    protected void setSaveSettingsOnStop(boolean saveSettingsOnStop) {
        mSaveSettingsOnStop = saveSettingsOnStop;
    }
    
    protected abstract void loadPreferencesFromResource();
    protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();
    /**
     * tag comes from IGuiKey.getTag() and property is the preference key, as used by the save and
     * update helpers below.
     */
    protected abstract void setBoolValue(Object tag, String property, boolean val);
    protected abstract boolean getBoolValue(Object tag, String property);
    protected abstract void setStringValue(Object tag, String property, String val);
    protected abstract String getStringValue(Object tag, String property);

    /**
     * Static and shared by all instances: onCreate of any instance sets it and onDestroy of any
     * instance clears it.
     */
    private static boolean mSettingsActAlive = false;
    
    public static boolean isSettingsActAlive()
    {
    	return mSettingsActAlive;
    }
    
	/**
	 * Used only by a top-level instance; child instances never bind, so these callbacks never fire
	 * for them.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Assumes the binder came from BriaService; the cast fails otherwise.
			BriaService briaService = ((BriaService.ServiceBinder)service).getService();
			mUiController = (IUIController) briaService.GetUIController();

           	onConnected(mUiController);
               
		}

		public void onServiceDisconnected(ComponentName className)
		{
			onDisconnected();
		}
	};

	/**
	 * mSettingsUiCtrl must be assigned first because updateVisibilities and updateValues both look
	 * up preferences in its GUI key map. Visibilities are applied before values, so removed
	 * preferences are already out of the tree and updateValues skips them.
	 */
	protected void onConnected(IUIController uiController) {
		mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		updateVisibilities(getPreferenceVisibilities());
		mUiController.getStatusBarUICBase().getObservable().attachObserver(this);
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.MediaSettings, ESettingGroup.TravStrategySettings, ESettingGroup.OtherSettings, ESettingGroup.SipSettings});
		mUiController.getTabUICBase().getObservable().attachObserver(this);
		updateValues();
		
		// The static id is cleared before the emulated click, so the replay happens once per
		// stored id.
		if(smPrefKeyIdToEmulateClickAfterRestart != 0)
		{
	        Preference sipSettings = findPreference(LocalString.getStr(smPrefKeyIdToEmulateClickAfterRestart));
	        smPrefKeyIdToEmulateClickAfterRestart = 0;
	        emulateClickOnPreference(sipSettings);
		}
	}

	protected void onDisconnected() {}
    
	/**
	 * Each id is resolved through LocalString to a preference key, and that preference gets this
	 * activity as its click listener. Every key must exist in the current tree, because
	 * findPreference's result is used without a check.
	 */
	protected void setClickablePreferences( int[] aPrefKeyIdArr ){
    	for (int lPrefKeyId : aPrefKeyIdArr) {
    		final String lStrPrefKey = LocalString.getStr(lPrefKeyId);
    		findPreference(lStrPrefKey).setOnPreferenceClickListener(this);
    	}
    }

	/**
	 * In the child case mUiController is never set, because only top-level instances bind the
	 * service, so the parent's controller is used. A null result is logged but still returned.
	 */
	public final IUIController getUIController() {
		IUIController controller;
		if (isChild()) {
			BriaTabActivity parentAct = (BriaTabActivity) getParent();
			controller = (IUIController) parentAct.getUIController();
		}
		else {
			controller = mUiController;
		}
		
		if (controller == null) {
			Log.e("getController()", "controller is not initialized !");
		}
		
		return controller;
	}
	
    @Override
    @SuppressLint("InlinedApi") 
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature and setTheme must run before super.onCreate for the window feature
        // and the pre-API-11 theme to apply.
        UtilsController.init(getApplicationContext(), false);
        LocalString.setContext(getApplicationContext());
        Log.d("SettingsActivityBase" , "SettingsActivityBase::onCreate() called");
        mSettingsActAlive  = true;
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        	setTheme(R.style.PreferencesTheme);
    	}

        super.onCreate(savedInstanceState);

        // Registers this activity with GDAndroid only in GD builds; only then do the
        // GDStateListener callbacks below matter.
        if (Utils.isGoodDynamicsBuild()) {
            GDAndroid.getInstance().activityInit(this);
        }

        // Only a top-level instance starts and binds the service. startService keeps the service
        // running independently of this binding. If the bind fails, it is only logged and
        // onConnected never runs, so values are never loaded.
        if (!isChild()) {
	        Intent broadSrvInt = new Intent(this, BriaVoipService.class);
	        broadSrvInt.putExtra("EXTRA_INTENT_SOURCE", "SettingsActivityBase intSrcThis=" + this);
	        startService(broadSrvInt);
	          
	        if (!bindService(new Intent(this, BriaVoipService.class), mServiceConn, Context.BIND_AUTO_CREATE)) {
	            Log.e("LOG_APP", "Failed to bind to service");
	        }
        }        
        
        // A hidden or undefined hardware keyboard gives portrait; an exposed keyboard gives
        // landscape. The device check in Utils overrides this with portrait.
        int keyboardOrientation = getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO ? 
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(Utils.isMotorolaDroidPro() ? 
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
                keyboardOrientation);
        
        // The tree must be loaded before the parent map is built and before recoloring, since both
        // walk getPreferenceScreen(). mBSL is created lazily in onNewStatusMessage or set via
        // setBriaSendLog.
        loadPreferencesFromResource();
        mPrefGroupMap = createPreferenceGroupMap();
        recolorScreen();
        mBSL = null;
    }

	 /**
     * This method recursively creates a HashMap<String, String>, that serves as an cache to
     * determine the parent preference group of a preference. This way there is no need to parse many time the
     * whole hierarchy of a root {@link PreferenceScreen}.<br> 
     * It is a recursive walk over the whole hierarchy. So use it only in {@link #onCreate}.
     * 
     * @return the fulfilled HashMap.
     */
    private HashMap<String, String> createPreferenceGroupMap() {
    	// Example: root "r" holding category "c" with checkbox "k" yields c→r and k→c. The root
    	// itself has no entry, so hidePreference cannot remove it.
    	HashMap<String, String> preferenceGroupMap = new HashMap<String, String>();
    	addChildrenToMap((PreferenceGroup)getPreferenceScreen(), preferenceGroupMap);
		return preferenceGroupMap;
    }
    
    /**
     * This method is called by {@link #createPreferenceGroupMap} recursively to add all direct child preferences
     * of a nested PreferenceGroup.<br>
     * This method is the "recursive element" of {@link #createPreferenceGroupMap}.
     * 
     * @param prefGroup the current PreferenceGroup.
     * @param map the map that has to be filled with entries.
     */
    private void addChildrenToMap(PreferenceGroup prefGroup, HashMap<String, String> map) {
		int prefCount = prefGroup.getPreferenceCount();
		String parentKey = prefGroup.getKey();
		// A group without a key is still recorded as a null parent for its children.
		// hidePreference then logs "could not find parent" for them. A later duplicate key
		// overwrites an earlier entry.
		if(parentKey == null) {
			Log.e("SettingsActivityBase", "unexpected case: found PreferenceGroup without key!; prefGroup's title==" + prefGroup.getTitle());
		}
		for(int i = 0; i < prefCount; i++) {
			Preference pref = prefGroup.getPreference(i);
			map.put(pref.getKey(), parentKey);
			if (pref instanceof PreferenceGroup) {
				addChildrenToMap((PreferenceGroup)pref, map);
			}
		}
	}

	@Override        	        	 
	protected void onStart() 
	{         
		super.onStart(); 
		mIsActive = true;	 
	}	
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
	    mSettingsActAlive = false;
	    Log.d("SettingsActivityBase", "#3# SettingsActivityBase::onDestroy(): mbStartMainActOnDestroy=" + mbStartMainActOnDestroy);
	    // mUiController is non-null only after onConnected ran, which is also when the observers
	    // were attached, so detaching is skipped otherwise.
	    if (mUiController != null)
		{
		    mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
		    mSettingsUiCtrl.detachObserver(this);
		    mUiController.getTabUICBase().getObservable().detachObserver(this);
		}
		Log.i("SettingsActivityBase", "Activity Destroyed");
        // Unbinds only where onCreate bound, that is, for top-level instances.
        if (!isChild())
        {
            unbindService(mServiceConn);          
        }
        
        // Relaunches MainActivity on every destroy, including finish() in onUpdateConfig, unless
        // onMainActDestroyed cleared the flag first. REORDER_TO_FRONT brings an existing instance
        // forward instead of stacking a new one.
        if (mbStartMainActOnDestroy) {
        	Intent mainActIntent = new Intent(this, MainActivity.class);
        	mainActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	startActivity(mainActIntent);
        }
        
        recolorScreen();
        super.onDestroy();		    
	}
    
	public void onNewStatusMessage(StatusMessage statusMessage)	
	{		
		Log.d("SettingsActivityBase", "SettingsActivityBase::onNewStatusMessage called");
		// Only urgent messages with text are shown; everything else is ignored.
		if (null == statusMessage.Message || StatusMessage.EStatusMsgType.MSG_TYPE_URGENT != statusMessage.Type) 
		{
			return;
		}
        // Send-log messages show the BriaSendLog success view instead of a dialog. The helper is
        // created on first use with the status bar events.
        if (StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY == statusMessage.Category) 
        {
            if(mBSL ==null)
            {
                IStBarUICtrlEvents statusBarUICtrlEvents = mUiController.getStatusBarUICBase().getUICtrlEvents();
            
                mBSL = new BriaSendLog(this, mUiController, statusBarUICtrlEvents);
            }
            mBSL.showLogSuccess();
            return;
        }		
		showNotificationDialog( statusMessage.Title, statusMessage.Message );
	}

    @Override
    protected void onStop( )
    {
    	// Values are written back before super.onStop, while the tree and controller are still
    	// usable.
    	if( mSaveSettingsOnStop )
    		saveValues();
    	
        if( mBSL != null ){
    		mBSL.activityStopped();
    	}
    	
    	super.onStop();
    	mIsActive = false;
    	mSaveSettingsOnStop = true;
    	
        Log.d("SettingsActivityBase", "onStop() called");
    }
    
    @Override
	protected void onPause() {
	    // Tells the send-log helper about the pause, if one exists, before the framework pause.
	    if( mBSL != null ){
    		mBSL.activityPaused();
    	}
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// Recolors again because lists may have been rebuilt while the activity was away, then
		// re-raises any pending dialog or send-log result.
		recolorScreen();
		AlertDialogBringToFront();
	}
    
    /**
     * Walks top-level preferences: groups are recursed into and leaves are filled via
     * updatePreferenceValue. Values come from the subclass getters using each preference's GUI key
     * tag.
     */
    protected void updateValues() {
    	PreferenceScreen root = getPreferenceScreen();
    	for(int i = 0; i < root.getPreferenceCount(); i++) {
    		Preference pref = root.getPreference(i);
    		if (pref instanceof PreferenceGroup) {
    			PreferenceGroup group = (PreferenceGroup) pref;
    			updateValuesForChildPrefs(group);
    		}
    		else {
    			updatePreferenceValue(pref);
    		}
    	}
    }
    
    /**
     * Only these four types receive values; other leaf types are left unchanged. Checks run in
     * this order, so the first matching type wins.
     */
    private void updatePreferenceValue(Preference pref) {
    	if (pref instanceof CheckBoxPreference) {
    		updateValueOfCheckBoxPreference((CheckBoxPreference)pref);
    	}
    	else if (pref instanceof ListPreference) {
    		updateValueOfListPreference((ListPreference)pref);
    	}
    	else if (pref instanceof EditTextPreference) {
    		updateValueOfEditTextPreference((EditTextPreference)pref);
    	}
    	else if(pref instanceof CustomRingtonePreference) {
    		updateValueOfRingtonePreference((CustomRingtonePreference)pref);
    	}
    }

    private void updateValueOfRingtonePreference(CustomRingtonePreference pref) {
    	String prefName = pref.getKey();
    	// Every preference reaching this method needs an entry in the GUI key map, since the
    	// lookup result is used directly.
    	Object tag = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName).getTag();
    	String value = getStringValue(tag, prefName);
    	pref.setRingtoneUriStr(value);
    	
	}

	/**
     * Iteratively updates the values of all child preferences of a given top-level preference tree.
     * 
     * @param PreferenceGroup, the group object of the top-level preference object
     */
    
    private void updateValuesForChildPrefs(PreferenceGroup root) {
    	// Recurses into nested groups, so depth follows XML nesting.
    	int count = root.getPreferenceCount();
    	for(int idx = 0; idx < count; idx++) {
    		Preference pref = root.getPreference(idx);
    		
    		if (pref instanceof PreferenceGroup) {
    			PreferenceGroup group = (PreferenceGroup) pref;
    			updateValuesForChildPrefs(group);
    		}
    		else {
    			updatePreferenceValue(pref);
    		}
    	}
    }

    private void updateValueOfEditTextPreference(EditTextPreference pref) {
    	String prefName = pref.getKey();
    	Object tag = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName).getTag();
    	String value = getStringValue(tag, prefName);
    	pref.setText(value);
    }

    private void updateValueOfListPreference(ListPreference pref) {
    	String prefName = pref.getKey();
    	Object tag = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName).getTag();
    	String value = getStringValue(tag, prefName);
    	pref.setValue(value);
    }

    private void updateValueOfCheckBoxPreference(CheckBoxPreference pref) {
    	String prefName = pref.getKey();
    	Object tag = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName).getTag();
    	boolean value = getBoolValue(tag, prefName);
    	pref.setChecked(value);
    }

    /**
     * Mirror of updateValues: every leaf still in the tree, including read-only ones, is written
     * back. Removed (hidden) preferences are skipped, so their stored values stay as they were.
     */
    protected void saveValues() {
    	PreferenceScreen root = getPreferenceScreen();
    	for(int i = 0; i < root.getPreferenceCount(); i++) {
    		Preference pref = root.getPreference(i);
    		if (pref instanceof PreferenceGroup) {
    			PreferenceGroup group = (PreferenceGroup) pref;
    			saveValuesFromChildPrefs(group);
    		}
    		else {
    			saveValueFromPref(pref);
    		}
    	}
    }
    
    /**
     * Uses the same type order as updatePreferenceValue, so load and save handle the same
     * preferences.
     */
    private void saveValueFromPref(Preference pref) {
    	if (pref instanceof CheckBoxPreference) {
    		saveValueFromCheckBoxPreference((CheckBoxPreference)pref);
    	}
    	else if (pref instanceof ListPreference) {
    		saveValueFromListPreference((ListPreference)pref);
    	}
    	else if (pref instanceof EditTextPreference) {
    		saveValueFromEditTextPreference((EditTextPreference)pref);
    	}
    	else if(pref instanceof CustomRingtonePreference) {
    		saveValueFromRingtonePreference((CustomRingtonePreference)pref);
    	}
	}

    private void saveValueFromRingtonePreference(CustomRingtonePreference pref) {
    	String prefName = pref.getKey();
    	IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName);    	
		// An unmapped preference is logged and skipped, so the remaining preferences are still
		// saved.
		if(guiKey == null) {
			Log.e("SettingsActivityBase", "Gui key not defined for preference: " + prefName);
		}
		else {
			String val = pref.getRingtoneUriStr();
			setStringValue(guiKey.getTag(), prefName, val);
		}
		return;
	}
    
	/**
     * Iteratively saves the values of all child preferences of a given top-level preference tree.
     * 
     * @param PreferenceGroup, the group object of the top-level preference object
     */
    private void saveValuesFromChildPrefs(PreferenceGroup prefGroup) {
    	int count = prefGroup.getPreferenceCount();
    	for(int i = 0; i < count; i++) {
    		Preference pref = prefGroup.getPreference(i);
    		if (pref instanceof PreferenceGroup) {
    			PreferenceGroup group = (PreferenceGroup) pref;
    			saveValuesFromChildPrefs(group);
    		}
    		else {
    			saveValueFromPref(pref);
    		}
    	}
    }

    private void saveValueFromCheckBoxPreference(CheckBoxPreference pref) {
    	String prefName = pref.getKey();
    	IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName);
		// Stores the checkbox state as a boolean through the subclass setter under the key's tag.
		if(guiKey == null) {
			Log.e("SettingsActivityBase", "Gui key not defined for preference: " + prefName);
		}
		else {
			boolean val = pref.isChecked();
			setBoolValue(guiKey.getTag(), prefName, val);
		}
		return;
	}

    private void saveValueFromEditTextPreference(EditTextPreference pref) {
    	String prefName = pref.getKey();
    	IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName);
		if(guiKey == null) {
			Log.e("SettingsActivityBase", "Gui key not defined for preference: " + prefName);
		}
		else {
			// getText() may be null if the field was never set; it is passed on unchanged.
			String val = pref.getText();
			setStringValue(guiKey.getTag(), prefName, val);
		}
		return;
	}

    private void saveValueFromListPreference(ListPreference pref) {
    	String prefName = pref.getKey();
    	IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefName);
		if(guiKey == null) {
			Log.e("SettingsActivityBase", "Gui key not defined for preference: " + prefName);
		}
		else {
			// getValue() returns the selected entry value string, not the displayed label.
			String val = pref.getValue();
			setStringValue(guiKey.getTag(), prefName, val);
		}
		return;
	}

	/**
	 * Fires for the four setting groups registered in onConnected. It only recolors; preference
	 * values are not reloaded here.
	 */
	public void onSettingsChanged(Set<ESetting> aUpdatedGroup)
	{
		recolorScreen();
	}

	/**
	 * Helper for visibility definitions.
     * Applies the given visibilities to the preferences of the root preference screen
     * via {@link #updateChildPreferenceVisibilities}.
	 * @param visibilities In-parameter. Contains entries for each preference key that could be found in the preference resource xml,
	 * and its visibility.
	 */
    protected void updateVisibilities(Map<IGuiKey, EGuiVisibility> visibilities) {
    	updateChildPreferenceVisibilities(getPreferenceScreen(), visibilities);
    }

    
    /**
     * This method iterates over all child preferences of the parameter PreferenceGroup and sets their visibility according to entries in the
     * parameter map. It works recursively, since it calls itself if one child preference is a PreferenceGroup and does the
     * same thing for all enabled child preferences of that group.
     * 
     * @param prefGroup The top-level preference tree root element to start the recursive preference visibility scan from.
     * @param visibilities In-parameter. Contains entries for each preference key that could be found in the preference resource xml,
     * and its visibility.
     */
    private void updateChildPreferenceVisibilities(PreferenceGroup prefGroup, Map<IGuiKey, EGuiVisibility> visibilities) {
    	// A subclass returning null skips all visibility handling, so every preference stays
    	// visible.
    	if (visibilities == null) {
    		Log.w("SettingsActivityBase", "Parameter visibilities is null!");
    		return;
    	}
    	String prefGroupKey = prefGroup.getKey();
    	if(prefGroupKey == null) {
			Log.e("SettingsActivityBase", "unexpected case: found PreferenceGroup without key!; prefGroup's title==" + prefGroup.getTitle());
		}
    	// Iterates backwards because hiding removes children from this same group. Example:
    	// children [a,b,c] with b hidden: going 2,1,0, removing index 1 leaves index 0 still "a".
    	// A forward loop would shift "c" to index 1 and never visit it.
    	for (int i=prefGroup.getPreferenceCount()-1; i >= 0; i--) {
    		Preference pref = prefGroup.getPreference(i);
    		String prefKey = pref.getKey();
    		if(prefKey == null) {
    			Log.e("SettingsActivityBase", "unexpected case: found Preference without key!; pref's title==" + pref.getTitle());
	    		continue;
	    	}
    		IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
    		EGuiVisibility eVis = visibilities.get(guiKey);
    		// Preferences missing from the map default to Enabled and stay visible.
    		if(eVis == null) {
    			Log.e("SettingsActivityBase", "unexpected case: (eVis==null) " + prefKey);
    			eVis = EGuiVisibility.Enabled;
    		}
    		updateVisibilityOfPref(pref, eVis);
    		// Only enabled groups are descended into. Children of hidden or read-only groups keep
    		// whatever state they had.
    		if (pref instanceof PreferenceGroup && eVis == EGuiVisibility.Enabled) {
    			PreferenceGroup group = (PreferenceGroup) pref;
    			updateChildPreferenceVisibilities(group, visibilities);
    		}
		}
    	// Also catches categories emptied by this pass, since the count is read after the loop.
    	// Empty PreferenceScreens are kept.
    	if (prefGroup.getPreferenceCount() == 0 && prefGroup instanceof PreferenceCategory) {
    		/* Categories left without any child elements are removed. */
    		hidePreference(prefGroup);
    	}
    }

    
    /**
     * Hides a {@link Preference} object if necessary, dependent of its visibility-state defined in the parameter.
     * 
     * @param pref the Preference object relevant for this operation.
     * @param eVis the EGuiVisibility enum member defining the visibility of the preference.
     */
	private void updateVisibilityOfPref(Preference pref, EGuiVisibility eVis) {
		if(pref == null) {
			Log.e("SettingsActivityBase", "unexpected case: pref==null)");
			return;
		}
		// Read-only preferences stay in the tree, so they are still loaded and saved.
		switch(eVis) {
		case Enabled:
			break;
		case Hidden:
			hidePreference(pref);
			break;
		case Readonly:
			pref.setEnabled(false);
			break;
		}
	}
	
	/**
     * This method hides a preference of the current PreferenceScreen. This is done by <br>
     * <pre>1.</pre>looking up the key of its parent PreferenceGroup using the {@link #mPrefGroupMap} lookup-container, then<br>
     * <pre>2.</pre>looking up the {@link PreferenceGroup} object of the parent itself, and<br>
     * <pre>3.</pre>removing this preference from it.<br>
     * @param pref The {@link Preference} that has to be hidden
     */
	private void hidePreference(Preference pref) {
		String prefKey = pref.getKey();
		if(TextUtils.isEmpty(prefKey)) {
			Log.e("SettingsActivityBase", "unexpected case: preference without key");
			return;
		}
		// The lookup uses the map built before any removals, so the parent is known even if the
		// preference was already detached.
		String parentKey = mPrefGroupMap.get(prefKey);
		if(parentKey == null) {
			Log.e("SettingsActivityBase", "could not find parent PreferenceGroup of preference with key==" + prefKey);
			return;
		}
		// findPreference searches the current tree, so a parent that was itself removed earlier
		// yields null and the removal is skipped.
		PreferenceGroup parent = (PreferenceGroup) findPreference(parentKey);
		if(parent == null) {
			Log.e("SettingsActivityBase", "could not find PreferenceGroup with key==" + parentKey);
			return;
		}
		boolean isSuccess = parent.removePreference(pref);
		if (!isSuccess) {
			Log.e("SettingsActivityBase", "could not remove preference " + prefKey + " from parent " + parentKey);
		}
	}
	
	

    public void showNotificationDialog(String title, String message) 
    {
		Log.d("SettingsActivityBase", "SettingsActivityBase::showNotificationDialog called");

		// Only one dialog is kept; any previous one is dismissed and replaced.
		if (mDialog != null)
			mDialog.dismiss();
		
		// show a confirm dialog with the argument message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Non-cancelable, so only the OK button clears mDialog and mDialogShowing, which
		// AlertDialogBringToFront relies on.
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
		       .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
					mDialog.dismiss();
					mDialog = null;
		        	mDialogShowing = false;
		           }
		       });
		mDialog = builder.create();
		mDialog.show();
		mDialogShowing = true;		
	}
    
	private void recolorScreen( )
	{
		// Colors the root list, then walks the tree, which also re-applies layouts and click
		// listeners after each recolor.
		ListView listView = getListView();
        ColoringHelper.colorListSelector(listView);
        recolorSubScreens(getPreferenceScreen());
	}
    
	private void recolorSubScreens( PreferenceGroup aPrefGroup ) {
        int count=aPrefGroup.getPreferenceCount();
        for (int i=0; i<count; ++i) {
            Preference p=aPrefGroup.getPreference(i);
			
    		// On API 14+ the standard preference types get a custom layout
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            {
        		// The exact-class test on Preference leaves unlisted subclasses with their own
        		// layouts.
        		if(p instanceof CheckBoxPreference
        				|| p instanceof ListPreference
        				|| p instanceof EditTextPreference
        				|| p instanceof RingtonePreference
        				|| p instanceof PreferenceScreen
        				|| p.getClass() == Preference.class ) {
        			p.setLayoutResource(R.layout.custom_preference_4_x);
        		}
            }

            // Exact class match, so PreferenceScreen subclasses get no listener. Reassigning on
            // every recolor just overwrites the same listener.
            if (p.getClass() == PreferenceScreen.class) {
            	p.setOnPreferenceClickListener(this);
            }
            
            if (p instanceof PreferenceGroup) {
                recolorSubScreens((PreferenceGroup) p);
            }
        }
    }
	
	public void emulateClickOnPreference(Preference pref) {
        try {
            // Calls Preference's non-public onClick() by reflection. invoke dispatches virtually,
            // so a subclass override still runs. Any failure is printed and otherwise ignored.
            Method m = Preference.class.getDeclaredMethod("onClick");
            m.setAccessible(true);
            m.invoke(pref);
        } 
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        } 
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } 
        catch (IllegalAccessException e) {
            e.printStackTrace();
        } 
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
	
	protected void setBriaSendLog(BriaSendLog bsl) {
		mBSL = bsl;
		// Uses getUIController() so the status bar also receives the helper when this activity is
		// a tab child.
		getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(mBSL);
	}

	protected void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents aEvent)
	{
       // Reports only when the FeatureAnalytics setting is on. It uses mUiController, so it needs
       // a completed service connection.
       if (mUiController.getSettingsUICBase().
               getUICtrlEvents().getBool(ESetting.FeatureAnalytics))
        {
            mUiController.getAnalyticsUICBase().
            getUICtrlEvents().collectAnalyticsData(aEvent);
        }	    
	}
	
	private void AlertDialogBringToFront() {
	    Log.d("SettingsActivityBase" , "AlertDialogBringToFront called");
	    // Hiding then showing re-raises a dialog that is still pending. With no dialog pending, a
	    // stored send-log success is shown again.
	    if(mDialog!=null && mDialogShowing)
	    {
	        mDialog.hide();
	        mDialog.show();
	    }
	    else
	    {
	        if(mBSL!=null)
	            mBSL.showLogSuccess();
	    }
	}

    /**
     * If a child {@link PreferenceScreen} is clicked, the {@link Preference} items have to be recolored with
     * the correct background colors, so we need to find the corresponding {@link ListView} object and call
     * {@link ColoringHelper#colorListSelector}.<br>
     * This method therefore starts a recursive search through the layout hierarchy of this {@link PreferenceScreen}.
     * 
     * @param preferenceScreen the {@link PreferenceScreen} that was clicked on.
     * @return the {@link ListView} object that was found in its layout hierarchy, or <code>null</code> if no {@link ListView} was found.
     */
    @SuppressLint("NewApi")
    private ListView _getListViewFromPreferenceScreen(PreferenceScreen preferenceScreen) {
    	// Returns null if the screen has no dialog at this point.
    	Dialog dialog = preferenceScreen.getDialog();
    	if(dialog == null) {
    		return null;
    	}
    	ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
    	return _getFirstListViewFromViewGroup(decorView);
    }
    
    /**
	 * This method is the recursive element of {@link #_getListViewFromPreferenceScreen} and searches the most outer {@link ListView}
	 * in the layout hierarchy of the parameter {@link ViewGroup}.
	 * 
	 * @param viewGroup the current ViewGroup to search through its child {@link View}s.
	 * @return the first found {@link ListView} object in the layout hierarchy, or <code>null</code> if no such object was found.
	 */
	private ListView _getFirstListViewFromViewGroup(ViewGroup viewGroup) {
		// Checks all direct children before descending, then searches each child group depth-first
		// in order. So a ListView nested in the first child group wins over one nested in a later
		// child.
		for(int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if(child instanceof ListView) {
				return (ListView) child;
			}
		}
		for(int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if(child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				ListView list = _getFirstListViewFromViewGroup(group);
				if(list != null) {
					return list;
				}
			}
		}
		return null;
	}


    @Override
    public boolean onPreferenceClick(Preference preference){
    	if (preference.getClass() == PreferenceScreen.class) {
			PreferenceScreen prefScreen = (PreferenceScreen) preference;
	    	ListView list = _getListViewFromPreferenceScreen(prefScreen);
	    	if(list != null) {
	    		ColoringHelper.colorListSelector(list);
	    	}
	    	else {
	    		Log.e("SettingsActivityBase", "ListView could not be found, so preference items on child preference screen could not be recolored");
	    	}    		
    	}
        // Returning false lets the framework's normal click handling continue.
        return false;
    }

	/**
	 * Cleared only by onMainActDestroyed, so onDestroy otherwise always relaunches MainActivity.
	 */
	private boolean mbStartMainActOnDestroy = true;
	
	public void onMainActDestroyed(){
		Log.d("SettingsActivityBase", "#3# -> SettingsActivityBase::onMainActDestroyed(): destroying this activity !");
		// Cleared before finish() so the resulting onDestroy does not start MainActivity again.
		mbStartMainActOnDestroy = false;
		finish();
	}

    @Override
    public void onAuthorized() {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onAuthorized() called.");
    }

    @Override
    public void onLocked() {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onLocked() called.");
    }

    @Override
    public void onWiped() {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onWiped() called.");

        // Wipes all data through MdmUtils when the GD runtime reports a wipe.
        MdmUtils.wipeAllData();

        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onWiped() finished. The wipe method has been executed.");
    }

    @Override
    public void onUpdateServices() {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdateServices() called.");
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> gdPolicy) {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdatePolicy() called. Parameter: " + gdPolicy);
    }

    @Override
    public void onUpdateConfig(Map<String, Object> gdConfig) {
        Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdateConfig() called. Parameter: " + gdConfig);

        boolean isDataLeakagePolicyEnforced = MdmUtils.isDataLeakagePolicyEnforced();

        // mSettingsUiCtrl is null before the service connects, so the share setting is only
        // updated once connected. The clipboard restriction applies either way.
        if (mSettingsUiCtrl != null) {
            mSettingsUiCtrl.set(ESetting.FeatureSocialMediaShare, !isDataLeakagePolicyEnforced);
        }

        if (isDataLeakagePolicyEnforced) {
            MdmUtils.restrictClipboard();
        } else {
            MdmUtils.unrestrictClipboard();
        }

        String tDataLeakageStatus = isDataLeakagePolicyEnforced ?
                getResources().getString(R.string.tDataLeakageEnforced) : getResources().getString(R.string.tDataLeakageNotEnforced);
        CustomToast.makeCustText(this, getResources().getString(R.string.tDataLeakageMessage) + " "
                + tDataLeakageStatus, Toast.LENGTH_SHORT).show();
        
        // Restarts the activity with its own intent so the screen is rebuilt under the new policy.
        // onStop saves values first, and onDestroy also starts MainActivity because the flag is
        // still true.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    
}
