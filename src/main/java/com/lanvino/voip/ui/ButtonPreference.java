/*
 * All constructors chain down to the one taking a style, which turns persistence off;
 * shouldPersist also returns false, so even a later setPersistent(true) stores nothing.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference that never persists its value.
 */
public class ButtonPreference extends Preference {

	public ButtonPreference(Context context) {
		this(context, null);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPersistent(false);
	}

	@Override
	protected boolean shouldPersist() {
		return false;
	}
}
