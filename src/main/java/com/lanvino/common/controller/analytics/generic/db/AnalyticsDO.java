/*
 * Holds one database row as pairs of column name and string value, used both to read query results
 * and to build rows for insertion.
 */
package com.lanvino.common.controller.analytics.generic.db;

import java.util.HashMap;
import java.util.Set;

public class AnalyticsDO {
	private HashMap<String, String> mFields;

	public AnalyticsDO() {
		mFields = new HashMap<String, String>();
	}

	public Set<String> getFields() {
		return mFields.keySet();
	}

	public String getValue(String field) {
		return mFields.get(field);
	}

	public void setValue(String field, Object value) {
		// 5 is stored as "5"; null stays null rather than becoming "null".
		String sVal = value != null ? String.valueOf(value) : null;
		mFields.put(field, sVal);
	}
}
