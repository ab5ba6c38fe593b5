/*
 * An EditTextPreference that keeps its value as an int in mInt and persists it with persistInt
 * instead of as a string. The value -1 stands for no value and is shown as empty text.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditIntPreference extends EditTextPreference {
	private int mInt = -1;

	public EditIntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditIntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getText() {
		return mInt != -1? String.valueOf(mInt): "";
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		int dflt = -1;
		// Read with the current mInt as the fallback, which is -1 before any setText.
		int persisted = getPersistedInt(mInt);
		
		if (defaultValue != null) {
			// A default that is neither a parseable String nor an Integer leaves dflt at -1.
			try {
				if (defaultValue instanceof String) {
					dflt = Integer.parseInt((String) defaultValue);
				} else {
					dflt = (Integer) defaultValue;
				}
			} catch (Exception ignored) {}
		}
		setText(String.valueOf(restoreValue? persisted: dflt));
	}
	
	@Override
	public void setText(String text) {
		try {
			// Any text that is not an int, including empty or null, becomes -1 and is still
			// persisted, so clearing the field stores -1. For example, "08" parses to 8.
			mInt = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			mInt = -1;
		}
		persistInt(mInt);
	}
}
