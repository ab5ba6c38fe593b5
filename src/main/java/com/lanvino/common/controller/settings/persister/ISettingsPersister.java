package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Storage of raw (serialized) setting values.
 */
public interface ISettingsPersister {

	boolean isPersisted(ESetting setting);

	ArrayList<String> readRaw(ESetting setting);

	/**
	 * Reads a value stored under a raw name; a complex value is stored as name_0, name_1, ...
	 */
	ArrayList<String> readRaw(String name, boolean isSimple);

	void writeRaw(ESetting setting, String[] value);

	void writeSettingValue(ESetting setting, SettingValue value);

	/** Commits the staged writes. */
	void flush();
}
