/*
 * Static entry point for settings storage: each method forwards to the persister returned by the
 * setting's getPersister(), so the setting, not the caller, picks the backing store. The named
 * persisters are built once during class initialization. flush() commits pending writes only for
 * the persisters listed in mPersisters.
 */
package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 *  Persists settings
 */
public final class SettingsPersister {

	// - Consts (static and dynamic)
	
	/* Available settings persisters */
	public static ISettingsPersister OldGlobalSetitngsPersister = new SharedPreferencesSettingsPersister("settings");
	/**
	 * These three keep their values in the HashMap inside CustomSettingsPersister, whose flush
	 * only clears a dirty flag.
	 */
	public static ISettingsPersister GlobalSettingsPersister = new CustomSettingsPersister("settings");
	public static ISettingsPersister AccountsSettingsPersister = new CustomSettingsPersister("accounts");
	public static ISettingsPersister AccountTemplatesSettingsPersister = new CustomSettingsPersister("account_templates");
	
	/* Persisters flushed by flush() */
	private static ISettingsPersister[] mPersisters = {
		OldGlobalSetitngsPersister
	};
	
	/* Act like a SP default */
	public static ISettingsPersister DefaultPersister = SettingsPersister.OldGlobalSetitngsPersister;
	
	
	// - Methods
	
	public static boolean isPersisted(ESetting setting) {
		return setting.getPersister().isPersisted(setting);
	}
	
	public static ArrayList<String> readRaw(ESetting setting) {
		return setting.getPersister().readRaw(setting);
	}

	public static void writeRaw(ESetting setting, String[] value) {
		setting.getPersister().writeRaw(setting, value);
	}
	
	public static void writeSettingValue(ESetting setting, SettingValue value) {
		setting.getPersister().writeSettingValue(setting, value);
	}
	
	public static void flush() {
		// mPersisters holds just the SharedPreferences-backed persister, so only its queued edits
		// reach storage here.
		for(ISettingsPersister persister : mPersisters) {
			persister.flush();
		}
	}
}
