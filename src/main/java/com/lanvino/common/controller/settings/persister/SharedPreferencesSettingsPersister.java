/*
 * Stores settings as strings in a private Android SharedPreferences file named by the constructor
 * argument. Writes and removals are queued on a lazily created editor, whose presence doubles as
 * the dirty flag, and flush() commits them as one batch. Reads go straight to the
 * SharedPreferences object, so contains and read see a change only after it has been committed.
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

/**
 * Used to persist setting to/from Android SharedPreferences format
 */
public class SharedPreferencesSettingsPersister extends SettingsPersisterBase {

	// - Members
	
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	
	// - Constructors, destructors, initializers
	
	public SharedPreferencesSettingsPersister(String fileName) {
		super(fileName);
	}
	
	@Override
	protected void initialize() {
		// Runs from the base-class constructor, so Utils.getContext() must already return a
		// context when an instance is built, including during SettingsPersister's static
		// initialization.
		mSharedPreferences = Utils.getContext().getSharedPreferences(mFileName, Context.MODE_PRIVATE);
	}

	// - Override ISettingsPersister implementation
	
	@Override
	protected boolean contains(String name) {
		return mSharedPreferences.contains(name);
	}
	
	@Override
	protected String read(String name) {
		return mSharedPreferences.getString(name, null);
	}
	
	@Override
	protected void write(String name, String value) {
		setDirty(true);
		mEditor.putString(name, value);
	}
	
	@Override
	protected void remove(String name) {
		setDirty(true);
		mEditor.remove(name);
	}
	
	@Override
	public void flush() {
		// Check if we are dirty or not
		if(isDirty()) {
			boolean result = mEditor.commit();
			// On failure the editor is kept because setDirty(false) is skipped, so the queued
			// edits stay pending for a later flush.
			if(!result) {
				LogUtils.logMemoryInfo();
				final String errMsg = "initializeMaps() - could not commit shared preferences.";
				Log.e("SharedPreferencesSettingsPersister", errMsg);
				throw new RuntimeException(errMsg);
			}
			setDirty(false);
		}
	}
	
	// - Methods
	
	protected boolean isDirty() {
		return mEditor != null;
	}
	
	protected void setDirty(boolean dirty) {
		// The first write of a batch creates the editor and later writes reuse it; clearing the
		// flag drops it, which is what isDirty reads.
		if(dirty && mEditor == null) {
			mEditor = mSharedPreferences.edit();
		}
		else if(!dirty) {
			mEditor = null;
		}
	}
}
