package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that drops its eldest entry once it holds more than maxCapacity entries.
 * 
 */
public class CachedMap<K,V> extends LinkedHashMap<K,V> {

	private static final long serialVersionUID = -3424891797929864976L;
	int maxCapacity;

	public CachedMap (int maxCapacity) {
		super();
		this.maxCapacity = maxCapacity;
	}
	
	protected boolean removeEldestEntry (Map.Entry<K,V> eldest) {
		// Checked after each insert; with maxCapacity 3, adding a fourth key drops the first one
		// inserted.
		return size() > maxCapacity;
	}
	
}
