/*
 * A preference that stores a color as a persisted int, shows a square preview in its widget frame,
 * and opens a ColorPickerDialog when clicked. The dialog's choice arrives in onColorChanged, which
 * passes the color to the change listener, this object, so onPreferenceChange persists it and
 * redraws the preview. Choosing the brand default color also pushes derived colors to three
 * related preferences. The context must be a CustomColorPickerPreferenceActivity; its list view is
 * refreshed and its apply and reset buttons are enabled after each pick.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

public class ColorPickerPreference extends Preference implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ColorPickerDialog.IOnColorChangedListener{

	private View				mView;
	private float 				mDensity = 0;
	/**
	 * Opaque black unless init finds an android:defaultValue in XML.
	 */
	int 						mDefaultValue = 0xFF000000;
	private int 				mValue = mDefaultValue;
	private ColorPickerDialog	mPickerDlg;
	private boolean 			mbAlphaSliderEnabled = false;

	private CustomColorPickerPreferenceActivity mActivity;
	private Context mContext;
	
	public ColorPickerPreference(Context context)
	{
		super(context);
		mContext = context;
		// This cast requires the context to be a CustomColorPickerPreferenceActivity; any other
		// context throws ClassCastException.
		mActivity = (CustomColorPickerPreferenceActivity) context;
		init(context, null);

	}

	public ColorPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mActivity = (CustomColorPickerPreferenceActivity) context;
		init(context, attrs);

	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		mActivity = (CustomColorPickerPreferenceActivity) context;
		init(context, attrs);

	}

	/**
	 * Accepts an optional "#", "0x" or "0X" prefix, then either 8 hex digits (AARRGGBB) or 6
	 * (RRGGBB, with alpha 255); for example, "#3366CC" gives argb(255, 0x33, 0x66, 0xCC), which is
	 * 0xFF3366CC. Non-hex digits throw NumberFormatException from parseInt.
	 */
	public static int convertToColorInt(String argb)throws NumberFormatException
	{

		if (argb.startsWith("#")) {
			argb = argb.replace("#", "");
		}
		if (argb.startsWith("0x")) {
			argb = argb.replace("0x", "");
		}
		if (argb.startsWith("0X")) {
			argb = argb.replace("0X", "");
		}
		int alpha = -1, red = -1, green = -1, blue = -1;
		if (argb.length() == 8) {
			alpha = Integer.parseInt(argb.substring(0, 2), 16);
			red = Integer.parseInt(argb.substring(2, 4), 16);
			green = Integer.parseInt(argb.substring(4, 6), 16);
			blue = Integer.parseInt(argb.substring(6, 8), 16);
		}
		else if (argb.length() == 6) {
			alpha = 255;
			red = Integer.parseInt(argb.substring(0, 2), 16);
			green = Integer.parseInt(argb.substring(2, 4), 16);
			blue = Integer.parseInt(argb.substring(4, 6), 16);
		}
		return Color.argb(alpha, red, green, blue);
	}

	private Bitmap getPreviewBitmap(){
		// A square 31 density units wide; at density 2.0 that is 62 by 62 pixels.
		int d = (int)(31 * mDensity);
		int color = getValue();
		Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		int width = bm.getWidth();
		int height = bm.getHeight();
		int i, j;
		for (i = 0; i < width; i ++){
			// Visits only pixels with j≥i and mirrors each across the diagonal. Pixels within two
			// of any edge get grey 0xFF888888 as a border, and the rest get the color; at 62
			// pixels, indices 2 to 59 are colored.
			for (j = i; j < height; j ++)
			{
				int c = 0;
				if (i > 1 && j > 1 && (i < width - 2)
						&& (j < height - 2)){
					c = color;
				}
				else{
					c = 0xFF888888;
				}
				bm.setPixel(i, j, c);
				if (i != j){
					bm.setPixel(j, i, c);
				}
			}
		}
		return bm;
	}
	private void init(Context context, AttributeSet attrs){
		mDensity = getContext().getResources().getDisplayMetrics().density;
		setOnPreferenceClickListener(this);
		setOnPreferenceChangeListener(this);
		if (attrs != null){
			// A literal "#..." default is parsed, and a bad one is logged and replaced with opaque
			// black; otherwise a resource reference is read as an integer.
			String defaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
			if (defaultValue != null && defaultValue.startsWith("#")){
				try{
					mDefaultValue = convertToColorInt(defaultValue);
				}catch(NumberFormatException e){
					Log.e("ColorPickerPreference", "Wrong color: " + defaultValue);
					mDefaultValue = convertToColorInt("#FF000000");
				}
			}
			else{
				int resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
				if (resourceId != 0){
					mDefaultValue = context.getResources().getInteger(resourceId);
				}
			}

			// Read from an alphaSlider attribute with no namespace; false when absent.
			mbAlphaSliderEnabled = attrs.getAttributeBooleanValue(null, "alphaSlider", false);
		}
		// mValue starts at the default until getValue reads the persisted value.
		mValue = mDefaultValue;
	}

	private void setPreviewColor()
	{
		// mView is set only in onBindView, so before binding there is no row to draw into.
		if (mView == null) 
			return;

		ImageView iView = new ImageView(getContext());
		LinearLayout widgetFrameView = ((LinearLayout)mView.findViewById(android.R.id.widget_frame));
		if (widgetFrameView == null) return;
		widgetFrameView.setVisibility(View.VISIBLE);
		widgetFrameView.setPadding(
				widgetFrameView.getPaddingLeft(),
				widgetFrameView.getPaddingTop(),
				(int)(mDensity * 8),
				widgetFrameView.getPaddingBottom()
				);
		// remove already created preview image
		int count = widgetFrameView.getChildCount();
		if (count > 0) {
			widgetFrameView.removeViews(0, count);
		}
		// Each call adds a fresh ImageView, with an AlphaPatternDrawable background and the
		// preview bitmap on top.
		widgetFrameView.addView(iView);
		iView.setBackgroundDrawable(new AlphaPatternDrawable((int)(5 * mDensity)));
		iView.setImageBitmap(getPreviewBitmap());
	}

	public void activityStopped()
	{
		// Dismisses the dialog only if it is showing, then drops the reference so the next click
		// builds a new one.
		if( null != mPickerDlg && mPickerDlg.isShowing() )
		{
			mPickerDlg.dismiss();
			mPickerDlg = null;
		}
	}

	public int getValue() {
		try {
			// A persisted int takes priority; if the stored value under the key is not an int,
			// ClassCastException falls back to the default.
			if (isPersistent()){
				mValue = getPersistedInt(mDefaultValue);
			}
		} catch (ClassCastException e) {
			mValue = mDefaultValue;
		}
		return mValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The bound row is kept so setPreviewColor can redraw it after later picks.
		mView = view;
		setPreviewColor();
	}

	@Override
	public void onColorChanged(int color)
	{
		mValue = color;
		if (mActivity != null && mActivity.getListView() != null)
			mActivity.getListView().invalidateViews();
			
		try{
			// Alpha is stripped here, so 0x80FF0000 becomes "#FF0000". For the brand default key,
			// the text is adjusted for that setting's transparency and converted back to an int.
			String sNewColor = String.format("#%06X", 0xFFFFFF & color);
			if(getKey().equals(mContext.getResources().getString(R.string.ColorBrandDefault_PrefKey))){
				sNewColor = Utils.correctTransparencyIfNecessary(sNewColor, ESetting.ColorBrandDefault);
				getOnPreferenceChangeListener().onPreferenceChange(this, 
                                        convertToColorInt(sNewColor));		
			
				// The same RGB is fed to three related preferences, each corrected for its own
				// setting's transparency and sent to that preference's change listener.
				Preference selectionPref = getPreferenceManager().findPreference(mContext.getResources().getString(R.string.ColorSelection_PrefKey));
				Preference segControlPref = getPreferenceManager().findPreference(mContext.getResources().getString(R.string.ColorSegControl_PrefKey));
				Preference phoneSelectionPref = getPreferenceManager().findPreference(mContext.getResources().getString(R.string.ColorPhoneSelection_PrefKey));
				sNewColor = String.format("#%06X", 0xFFFFFF & color);
			    String selectionColor = Utils.correctTransparencyIfNecessary(sNewColor, ESetting.ColorSelection);
			    String segControlColor = Utils.correctTransparencyIfNecessary(sNewColor, ESetting.ColorSegControl);
			    String phoneSelectionColor = Utils.correctTransparencyIfNecessary(sNewColor, ESetting.ColorPhoneSelection);
			    selectionPref.getOnPreferenceChangeListener().onPreferenceChange(selectionPref, 
                        convertToColorInt(selectionColor));
				segControlPref.getOnPreferenceChangeListener().onPreferenceChange(segControlPref, 
                        convertToColorInt(segControlColor));
				phoneSelectionPref.getOnPreferenceChangeListener().onPreferenceChange(phoneSelectionPref, 
                        convertToColorInt(phoneSelectionColor));

			}else{

				// Other keys receive the full color, with alpha, through this object's own
				// listener, which persists it and redraws.
				getOnPreferenceChangeListener().onPreferenceChange( this, mValue );
			}			
		}
		catch(Exception e)
		{
			// Any failure, such as a parse error or a missing related preference, is printed and
			// skipped; the buttons below are still enabled.
			e.printStackTrace();
		}

		mActivity.getApplyColorButton().setEnabled(true);
		mActivity.getResetColorButton().setEnabled(true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newVal) {
		if (isPersistent())
			persistInt((Integer)newVal);
		setPreviewColor();
		// Returns false; the value was already persisted above when the preference is persistent.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each click builds a new dialog from the current value and the alpha flag; the reference
		// is kept for activityStopped.
		mPickerDlg = new ColorPickerDialog(mContext, getValue(), mbAlphaSliderEnabled);
		mPickerDlg.setOnColorChangedListener(this);
		mPickerDlg.show();
		return false;
	}
}
