package com.lanvino.common.controller.settings.persister;

import java.util.HashMap;

/**
 * Used to persist setting to/from custom memory
 */
public final class CustomSettingsPersister extends SettingsPersisterBase {

	// - Members
	
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Set by write and remove and cleared by flush; entries are held only in mData.
	 */
	private boolean mIsDirty = false;
	
	// - Constructors, destructors, initializers
	
	public CustomSettingsPersister(String fileName) {
		super(fileName);
	}
	
	/**
	 * Runs from the base constructor before mData is assigned, so it must not touch the map.
	 */
	@Override
	protected void initialize() {}
	
	// - Override ISettingsPersister implementation
	
	@Override
	protected boolean contains(String name) {
		return mData.containsKey(name);
	}
	
	@Override
	protected String read(String name) {
		// Returns null for a name that was never written or was removed.
		return mData.get(name);
	}
	
	@Override
	protected void write(String name, String value) {
		setDirty(true);
		mData.put(name, value);
	}
	
	@Override
	protected void remove(String name) {
		setDirty(true);
		mData.remove(name);
	}
	
	@Override
	public void flush() {
		// Check if we are dirty or not
		if(isDirty()) {
		}
		setDirty(false);
	}
	
	// - Methods
	
	protected boolean isDirty() {
		return mIsDirty;
	}
	
	protected void setDirty(boolean dirty) {
		mIsDirty = dirty;
	}
}
