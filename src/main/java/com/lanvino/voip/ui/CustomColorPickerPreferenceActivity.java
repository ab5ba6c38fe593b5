/*
 * Presents a screen of color-picker preferences and lets the user either apply the edited colors
 * to the app's color settings or reset those settings to their defaults. onCreate checks that the
 * voice service exists, fills two parallel lists (color settings and their preference-key string
 * ids), loads the preference XML and wires the Reset and Apply buttons. When the UI controller
 * connects, each setting's current color is copied as an int into default SharedPreferences under
 * its key, and Reset is enabled only if some color differs from its default. Either button opens a
 * confirmation dialog whose OK writes the colors and finishes the activity; GD state callbacks
 * handle wipe and configuration updates.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Serves as the click listener for both the Reset and Apply buttons and as the GD state listener
 * for its own callbacks.
 */
public class CustomColorPickerPreferenceActivity extends BriaPreferenceActivity<BriaVoipService, IUIController> implements View.OnClickListener, GDStateListener {
	
	/**
	 * Default SharedPreferences, holding each color as an int under the key string from mGuiKeys.
	 */
	private SharedPreferences mSharedPreferences; 
	
	private Button mResetColorBtn;
	private Button mApplyColorBtn;
	private View   mDivider;
	/**
	 * Stays null until onConnected runs; applyColor and _areColorsSameAsDefaultOnes check for null
	 * before using it.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl; 
	
	private IUIController mUiController;
	
	/**
	 * mSettings and mGuiKeys are parallel: index i of one pairs with index i of the other, so both
	 * must always grow together.
	 */
	private ArrayList<ESetting> mSettings = new ArrayList<ESetting>();
	private ArrayList<Integer> mGuiKeys = new ArrayList<Integer>();
	/**
	 * False when the service was missing at creation; onStart, onStop and onConnected then do
	 * nothing because no layout or lists were set up.
	 */
	private boolean  mbInitialized = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature has to be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState); 
		
        if (Utils.isGoodDynamicsBuild()) {
        	GDAndroid.getInstance().activityInit(this);
        }
        
        Context context = this;
        
		// Without the service, the activity sends the user to the splash screen and finishes
		// instead of building its UI.
		if(BriaVoipService.Instance() == null) {
			android.util.Log.e("ColorPickerPrefActiv", "ColorPickerPrefAct::onCreate() called when BriaVoipService is not initialized !");
			Intent intent  = new Intent(context, SplashScreenActivity.class);
			startActivity(intent);
			finish();
			mbInitialized = false;
		}
		else {
			mbInitialized = true;

			// Fills the lists first, before any lookup or connection callback can index into them.
			_fillSettingsAndGuiKeysArrays();
			
			addPreferencesFromResource(R.xml.custom_colors);
			setContentView(R.layout.color_list);

			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			mDivider = findViewById(R.id.divider);

			mResetColorBtn = (Button)findViewById(R.id.color_reset_btn);
			mResetColorBtn.setOnClickListener(this);

			mApplyColorBtn = (Button)findViewById(R.id.color_apply_btn);
			mApplyColorBtn.setOnClickListener(this);
			// Apply starts disabled, so the check below yields false and the divider is GONE; the
			// divider shows only when both buttons are enabled.
			mApplyColorBtn.setEnabled(false);
			int visibility = ((mApplyColorBtn.isEnabled() && mResetColorBtn.isEnabled()) == true) ? View.VISIBLE : View.GONE;
			mDivider.setVisibility(visibility);
		}
	}

	
	public Button getApplyColorButton() {
		return mApplyColorBtn;
	}
	
	public Button getResetColorButton() {
		return mResetColorBtn;
	}
	
	/**
	 * Does not call super, so back opens the main preferences screen and onStop then finishes this
	 * activity once it is hidden.
	 */
	@Override
	public void onBackPressed() {
		
		final Intent prefsServiceScreen = new Intent(this, PreferencesAct.class);
		startActivity(prefsServiceScreen);
	}
	
	@Override
    protected void onStop() {
    	
    	super.onStop();
    	
        if(mbInitialized) {
			// Each picker in the screen, nested ones included, is told the activity stopped before
			// the activity finishes itself.
			_callActivityStoppedOnEachColorPickerPref(getPreferenceScreen());

			// Finishing here keeps the screen from staying in the back stack after it leaves view,
			// unless it is already finishing.
			if (!isFinishing() )
			{
				android.util.Log.d("ColorPickerPrefActiv", "ColorPickerPrefAct::onStop() this=0x" + Integer.toHexString(hashCode()) + " calling this.finish()");
				finish();
			}
        }
    }
	
	@Override
    protected void onStart() {
		
		super.onStart();
		
        if(mbInitialized)
    	{
    	    recolorScreen();
    	}
	}
	
	
	/**
	 * Recurses into nested groups such as categories, so pickers at any depth are reached.
	 */
	private void _callActivityStoppedOnEachColorPickerPref(PreferenceGroup group) {
		
		int count = group.getPreferenceCount();
		for(int i = 0; i < count; i++) {
			Preference pref = group.getPreference(i);
			if(pref instanceof com.lanvino.voip.ui.ColorPickerPreference) {
				((com.lanvino.voip.ui.ColorPickerPreference)pref).activityStopped();
			}
			else if(pref instanceof PreferenceGroup) {
				_callActivityStoppedOnEachColorPickerPref((PreferenceGroup)pref);
			}
		}
	}
	
	
	/**
	 * Maps view ids to color settings and coloring modes, then applies them to the whole content
	 * view.
	 */
	private void recolorScreen() {
		
		Collection<ColoringData> colorItems = new ArrayList<ColoringData>();
		
		colorItems.add(new ColoringData(R.id.color_picker_topActionBar,    null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
		colorItems.add(new ColoringData(R.id.color_picker_title, 		   null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));		
		colorItems.add(new ColoringData(android.R.id.list, 				   null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));		
		colorItems.add(new ColoringData(R.id.color_picker_bottomActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));		

		// Each button gets two entries: the nav bar color in Inverse mode and the brand default
		// color in Simple mode with the extra flag set.
		colorItems.add(new ColoringData(R.id.color_reset_btn, 	   		   null, ESetting.ColorNavBar, 		  ColoringHelper.EColoringMode.Inverse));
		colorItems.add(new ColoringData(R.id.color_reset_btn,      		   null, ESetting.ColorBrandDefault, 	  ColoringHelper.EColoringMode.Simple, true));		
		colorItems.add(new ColoringData(R.id.color_apply_btn, 	   		   null, ESetting.ColorNavBar, 		  ColoringHelper.EColoringMode.Inverse));
		colorItems.add(new ColoringData(R.id.color_apply_btn,      		   null, ESetting.ColorBrandDefault, 	  ColoringHelper.EColoringMode.Simple, true));

		colorItems.add(new ColoringData(R.id.divider, 					   null, ESetting.ColorSegControl,     	  ColoringHelper.EColoringMode.Simple));
		
		ColoringHelper.colorViews((ViewGroup)findViewById(android.R.id.content), colorItems);
	}

	/**
	 * Copies each setting's current color string, after transparency correction, into
	 * SharedPreferences as an int under its paired key; relies on mSettingsUiCtrl already being
	 * set.
	 */
	private void editAllColors() {

		for (int i = 0; i < mSettings.size(); i++) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			int color = ColorPickerPreference.convertToColorInt(correctTransparencyIfNecessary(mSettings.get(i)));
			editor.putInt(getString(mGuiKeys.get(i)), color);
			// Commits after every entry, so each write is completed synchronously before the next
			// setting is read.
			editor.commit();
		}
	}
	
	
	/**
	 * Chooses save or restore by the button id that opened the dialog; if the controller is not
	 * yet connected, OK changes nothing.
	 */
	private void applyColor(int id) {	

		if (id == R.id.color_apply_btn) {
			// Set custom color prefs
			if (mSettingsUiCtrl != null) {
				saveColorPreferences();
			}
		}
		else if (id == R.id.color_reset_btn) {
			// Restore color preferences to defaults
			if (mSettingsUiCtrl != null) {
				restoreColorPreferences();
			}
		}
	}
	
	@Override
	public void onClick(final View v) {	
		
        // The button id doubles as the dialog id, which onCreateDialog uses to choose the text.
        showDialog(v.getId());
	}
	
	/**
	 * An id other than the two buttons leaves title and message null. The dialog is not
	 * cancelable, so only No or OK can close it.
	 */
	@Override
	protected Dialog onCreateDialog(final int BtnId) {

		Dialog dialog;

		String title = null;
		String msg   = null;

		if(BtnId == R.id.color_apply_btn) {
			title = getString(R.string.tApplyColorTitle);
			msg   = getString(R.string.tApplyColorMessage);
		}
		else if(BtnId == R.id.color_reset_btn) {
			title = getString(R.string.tResetColorTitle);
			msg   = getString(R.string.tResetColorMessage);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Context ctx = this;

		dialog = builder.setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton(getString(R.string.tNo),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.tOk),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Applies first and then finishes, so the screen closes right after the settings
				// change.
				applyColor(BtnId);
				dialog.cancel();
				((Activity)ctx).finish();
			}
		}).create();

		return dialog;
	}
	
	@Override
	protected void onConnected(final IUIController uicontroller) {
		
		// The controller must be assigned before editAllColors, which reads every setting through
		// it.
		if(mbInitialized == true) {
			mUiController  = uicontroller;
			mSettingsUiCtrl  = mUiController.getSettingsUICBase().getUICtrlEvents(); 
			editAllColors();
			// Despite its name, this value is the negation: true when at least one color differs
			// from its default, which is when Reset is enabled.
			boolean areColorsSameAsDefaultOnes = !this._areColorsSameAsDefaultOnes();
			mResetColorBtn.setEnabled(areColorsSameAsDefaultOnes);
		}
	}
	
	/**
	 * Return true if all of our color settings are same as default values.
	 */
	private boolean _areColorsSameAsDefaultOnes() {
		
		// A setting whose current value is null is skipped and so counts as matching. Returns
		// false, not true, when the controller is missing.
		if(mSettingsUiCtrl != null) {
			for (ESetting setting : mSettings) {
				String currentColor= mSettingsUiCtrl.getStr(setting);
				String defaultColor= mSettingsUiCtrl.getDefaultValues().getStr(setting);
				if(currentColor != null) {
					if (!currentColor.equalsIgnoreCase(defaultColor))
						return false;
				}
			}
			return true;
		}
		else {
			Log.w("ColorPickerPrefActiv", "this f-on is called too early, mSettingsUiCtrl is not yet initialized");
			return false;
		}
	}
	
	
	/**
	 * Writes each default color string straight into the settings; the SharedPreferences copies
	 * are left untouched.
	 */
	private void restoreColorPreferences() {

		for (ESetting setting : mSettings) {
			String color = mSettingsUiCtrl.getDefaultValues().getStr(setting);
			mSettingsUiCtrl.set(setting, color);
		}
	}
	
	/**
	 * Reads each picker's int color from SharedPreferences, falling back to -100 when the key is
	 * absent, and stores it as a hex string into the paired setting.
	 */
	private void saveColorPreferences() {
		
		for (int i = 0; i < mSettings.size(); i++) {
			// get saved color from SharedPreferences
			int savedColor = mSharedPreferences.getInt(getString(mGuiKeys.get(i)), -100);
			// convert color to hex and correct its transparency if needed
			String hex = Integer.toHexString(savedColor);
			Log.d("ColorPickerScreen", "Saving hex: " + hex);

			mSettingsUiCtrl.set(mSettings.get(i), Utils.correctTransparencyIfNecessary(hex, mSettings.get(i)));
		}
	}
	
	
	/**
	 * Reads the setting's stored string and passes it through the shared transparency correction.
	 */
	private String correctTransparencyIfNecessary(ESetting setting) {
		String currentValue = mSettingsUiCtrl.getStr(setting);
		return Utils.correctTransparencyIfNecessary(currentValue, setting);
	}
	
	
	private void _fillSettingsAndGuiKeysArrays() {
		// ESetting and GUI ids both have to be in the same order
		mSettings.add(ESetting.ColorBrandDefault); mGuiKeys.add(R.string.ColorBrandDefault_PrefKey);
		mSettings.add(ESetting.ColorBrandTint); mGuiKeys.add(R.string.ColorBrandTint_PrefKey);
		mSettings.add(ESetting.ColorSelection); mGuiKeys.add(R.string.ColorSelection_PrefKey);
		mSettings.add(ESetting.ColorTabBar); mGuiKeys.add(R.string.ColorTabBar_PrefKey);
		mSettings.add(ESetting.ColorNavBar); mGuiKeys.add(R.string.ColorNavBar_PrefKey);
		mSettings.add(ESetting.ColorAuxNavBar); mGuiKeys.add(R.string.ColorAuxNavBar_PrefKey);
		mSettings.add(ESetting.ColorSearchBar); mGuiKeys.add(R.string.ColorSearchBar_PrefKey);
		mSettings.add(ESetting.ColorSegControl); mGuiKeys.add(R.string.ColorSegControl_PrefKey);
		mSettings.add(ESetting.ColorPhoneCall); mGuiKeys.add(R.string.ColorPhoneCall_PrefKey);
		mSettings.add(ESetting.ColorPhoneNumberBackground); mGuiKeys.add(R.string.ColorPhoneNumberBackground_PrefKey);
		mSettings.add(ESetting.ColorPhoneNumberText); mGuiKeys.add(R.string.ColorPhoneNumberText_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackground); mGuiKeys.add(R.string.ColorPhoneBackground_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackgroundExt); mGuiKeys.add(R.string.ColorPhoneBackgroundExt_PrefKey);
		mSettings.add(ESetting.ColorPhoneBackgroundDividers); mGuiKeys.add(R.string.ColorPhoneBackgroundDividers_PrefKey);
		mSettings.add(ESetting.ColorPhoneText); mGuiKeys.add(R.string.ColorPhoneText_PrefKey);
		mSettings.add(ESetting.ColorPhoneSelection); mGuiKeys.add(R.string.ColorPhoneSelection_PrefKey);
		mSettings.add(ESetting.ColorCallKeypadBackground); mGuiKeys.add(R.string.ColorCallKeypadBackground_PrefKey);
		mSettings.add(ESetting.ColorCallText); mGuiKeys.add(R.string.ColorCallText_PrefKey);
		mSettings.add(ESetting.ColorCallBackground); mGuiKeys.add(R.string.ColorCallBackground_PrefKey);
	}
	
	
	@Override
	public void onWiped() {
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onWiped() called.");
		// Runs the MDM data wipe whenever the GD runtime reports that the container is wiped.
		MdmUtils.wipeAllData();
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onWiped() finished. The wipe method has been executed.");
	}

	@Override
	public void onLocked() {
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onLocked() called.");
	}

	@Override
	public void onUpdateConfig(Map<String, Object> applicationConfig) {
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdateConfig() called. Parameter: " + applicationConfig);
		// When the data-leakage policy is enforced, social media sharing is turned off and the
		// clipboard restricted; otherwise both are allowed.
		boolean dataLeakageEnforced = MdmUtils.isDataLeakagePolicyEnforced();
		if(mSettingsUiCtrl != null) {
			mSettingsUiCtrl.set(ESetting.FeatureSocialMediaShare, Boolean.valueOf(!dataLeakageEnforced));
		}
		if (dataLeakageEnforced) {
			MdmUtils.restrictClipboard();
		} else {
			MdmUtils.unrestrictClipboard();
		}
		// Tells the user whether the data-leakage policy is now enforced.
		CustomToast.makeCustText(this,
								 getResources().getString(R.string.tDataLeakageMessage) + " " + (dataLeakageEnforced ?
								 getResources().getString(R.string.tDataLeakageEnforced) : getResources().getString(R.string.tDataLeakageNotEnforced)),
								 0).show();
		
		// restart activity
		Intent intent = getIntent();
		// Finishing and then starting the same intent relaunches this screen so it rebuilds under
		// the new configuration.
		finish();
		startActivity(intent);
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> applicationPolicy) {
		// The remaining GD callbacks only log that they ran.
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdatePolicy() called. Parameter: " + applicationPolicy);
	}

	@Override
	public void onUpdateServices() {
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdateServices() called.");
	}

	@Override
	public void onAuthorized() {
		Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onAuthorized() called.");
	}
}
