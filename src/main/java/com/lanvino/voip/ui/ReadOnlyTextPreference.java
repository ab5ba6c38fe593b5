package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Custom Preference class to allow a read only Preference to be used in 
 * PreferenceActivities.
 *
 */
public class ReadOnlyTextPreference extends Preference {

	private TextView mTextView;
	
	/**
	 * The row view is inflated here and again by onCreateView() while the current one is still attached; setText() updates the current one.
	 */
	public ReadOnlyTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextView = (TextView) View.inflate(context, R.layout.read_only_text_pref, null);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		if (mTextView.getParent() != null) {
			CharSequence text = mTextView.getText();
			mTextView = (TextView) View.inflate(getContext(), R.layout.read_only_text_pref, null);
			mTextView.setText(text);
		}
		return mTextView;
	}
	
	public void setText(String t) {
		mTextView.setText(t);
	}
	
	@Override
	protected boolean shouldPersist() {
		return false;
	}

}
