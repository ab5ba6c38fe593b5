/*
 * Builds its button layout once in the constructor and returns that same view from every
 * onCreateView, so the button keeps its click listener across rebinds. The button text is copied
 * from the preference title only at construction.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

/**
 * Non-persisting preference shown as a button; a click notifies the preference
 * click listener and the button preference listener.
 */
public class ButtonPreference2 extends Preference implements OnClickListener {
	
	private ViewGroup mInflatedLayout;
	private Button mButton;
	
	/**
	 * Package-visible and null by default; when set, it receives the preference key on each click.
	 */
	IButtonPreferenceListener mListener = null;
	
	public ButtonPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflatedLayout = (ViewGroup)View.inflate(context, R.layout.button_pref, null);
		mButton = (Button)mInflatedLayout.findViewById(R.id.btnPreference);
		mButton.setOnClickListener(this);
		mButton.setText(getTitle());
	}
		
	@Override
	protected boolean shouldPersist() {
		return false;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {	
		// A view can have only one parent, so the layout is detached from the previous row before
		// it is handed out again; removeViewInLayout does this without requesting a new layout.
		if (mInflatedLayout.getParent() instanceof ViewGroup) {
			((ViewGroup)mInflatedLayout.getParent()).removeViewInLayout(mInflatedLayout);
		}
		return mInflatedLayout;
	}

	@Override
	public void onClick(View v) {
		
		OnPreferenceClickListener listener = getOnPreferenceClickListener();
		
		// Both listeners are called, the preference click listener first; its return value is
		// ignored.
		if (listener != null) {
			listener.onPreferenceClick(this);
		}
		if (mListener != null) {
			mListener.onButtonPreferenceClick(getKey());
		}
		Log.d(ButtonPreference2.class.getSimpleName(), "ButtonPreference2 clicked");
	}
		

	
}
