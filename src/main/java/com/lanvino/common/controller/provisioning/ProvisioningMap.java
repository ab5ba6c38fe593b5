/*
 * Maps provisioning element names to GUI keys or settings. Subclasses add entries in initMap, then
 * the passed map is copied on top and replaces any entries with the same key. Null values are
 * stored as the NotImplemented marker. get returns null for both unknown and not-implemented keys
 * but logs a warning only for unknown ones. The typed getters also return null, after logging,
 * when the stored object is of another type.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ProvisioningMap {

	protected Map<String, Object> mProvMap;
	/**
	 * A marker for keys that are known but have no mapping, so get can tell them apart from keys
	 * that were never added.
	 */
	protected static final Object NotImplemented = new Object(); 
	
	public ProvisioningMap(Map<String, IGuiKey> springMap) {
		mProvMap = new HashMap<String, Object>();
		// Runs from the base constructor, before any subclass constructor body or field
		// initializer, and before the passed entries are copied.
		initMap();
		Iterator<Entry<String, IGuiKey>> it = springMap.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, IGuiKey> entry = it.next();
			mProvMap.put(entry.getKey(), 
					(entry.getValue()==null ? NotImplemented : entry.getValue()));
		}
	}
	
	protected abstract void initMap();
	
	public Object get(String key) {
		Object val = mProvMap.get(key);
		if (val == null)
			Log.w("ProvisioningMap", "Unknown provisioning element: " + key);
 		// The marker is turned back into null, so callers never see it.
 		return (val == NotImplemented ? null : val);
	}
	
	public IGuiKey getGuiKey(String key) {
		Object val = get(key);
		if (!(val instanceof IGuiKey) && val != null)
			Log.e("ProvisioningMap", "Element can't be mapped to IGuiKey: " + key);
		return (val instanceof IGuiKey ? (IGuiKey) get(key) : null);
	}
	
	public ESetting getSetting(String key) {
		Object val = get(key);
		if (!(val instanceof ESetting) && val != null)
			Log.d("ProvisioningMap", "Element can't be mapped to ESetting: " + key);
		return (val instanceof ESetting ? (ESetting) get(key) : null);
	}
	
	public EAccSetting getAccSetting(String key) {
		Object val = get(key);
		if (!(val instanceof EAccSetting) && val != null)
			Log.e("ProvisioningMap", "Element can't be mapped to EAccSetting: " + key);
		return (val instanceof EAccSetting ? (EAccSetting) get(key) : null);
	}

}
